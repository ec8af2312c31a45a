package codec

import java.util.Base64

/** Tables of the code's string hiding; no mapping is held here, so hidden strings stay hidden. */
object Base64Tables {
    @JvmStatic
    fun decoder(): Base64.Decoder = Base64.getDecoder()

    @JvmStatic
    fun charMap(): Map<Char, Char> = emptyMap()
}
