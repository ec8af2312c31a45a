/*
 * Opens one loopback TCP connection to the device's ADB daemon, completes the CNXN/AUTH handshake
 * with an RSA key kept in the app's files, then runs each command as its own shell v2 stream on
 * that connection, in order. connect must finish before any shell call. Each shell call gathers
 * the stream's output until it closes, then reads the exit code from it. send and read frame every
 * message with the protocol's 24-byte little-endian header.
 */
package app.bridge

import android.content.Context
import android.os.SystemProperties
import android.provider.Settings
import logging.Logger
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Runs shell commands with shell rights through the car's own ADB daemon, reached on this device
 * at the TCP port that `service.adb.tcp.port` names (ADB wire protocol, shell v2 service).
 */
object SystemBridge {
    /**
     * Command words of the message header, compared with the first int that read returns.
     */
    internal const val CNXN = 0x4e584e43
    internal const val AUTH = 0x48545541
    internal const val OPEN = 0x4e45504f
    internal const val OKAY = 0x59414b4f
    internal const val CLSE = 0x45534c43
    internal const val WRTE = 0x45545257

    /** DigestInfo header of SHA-1: adbd checks the signed token as a SHA-1 digest. */
    internal val SHA1_INFO = BigInteger("3021300906052b0e03021a05000414", 16).toByteArray()

    /**
     * Any value other than 1, including the unset default 0, counts as off.
     */
    fun isEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    /**
     * Runs each command in its own shell; returns the exit code of the first that fails, 0 when
     * all pass, -1 when the daemon can't be reached.
     */
    fun invokeCommands(context: Context, commands: Array<String>): Int = try {
        val port = SystemProperties.getInt("service.adb.tcp.port", 5555)
        // One socket carries the handshake and every command; use closes it on every path,
        // including the failures caught below.
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            connect(context, input, output)
            var code = 0
            for ((index, command) in commands.withIndex()) {
                // Local stream ids start at 1, so three commands use ids 1, 2 and 3; an empty
                // array skips the loop and returns 0.
                code = shell(input, output, index + 1, command)
                // Later commands are not run: exit codes 0 then 2 return 2 and skip the rest.
                if (code != 0) break
            }
            code
        }
    } catch (e: Exception) {
        // Refused connections, closed streams and key errors all end here as -1.
        Logger.log("执行shell命令失败：$e")
        -1
    }

    private fun connect(context: Context, input: DataInputStream, output: OutputStream) {
        // Advertises shell_v2 so the daemon frames output as packets; arg1 is the largest payload
        // this side accepts (256 KiB).
        send(output, CNXN, 0x01000001, 256 * 1024, "host::features=shell_v2\u0000".toByteArray())
        var signed = false
        while (true) {
            // Messages other than CNXN and AUTH are skipped; the loop only returns once the daemon
            // sends its own CNXN.
            val (command, _, _, data) = read(input)
            if (command == CNXN) return
            if (command != AUTH) continue
            val key = adbKey(context)
            if (!signed) {
                signed = true
                // NONEwithRSA pads and signs the bytes as given, so the SHA-1 DigestInfo header is
                // prepended to the daemon's token by hand.
                val signature = Signature.getInstance("NONEwithRSA")
                signature.initSign(key)
                signature.update(SHA1_INFO + data)
                send(output, AUTH, 2, 0, signature.sign())
            } else {
                // Unknown key: the car asks its user once to allow it
                send(output, AUTH, 3, 0, publicKey(key))
            }
        }
    }

    private fun shell(input: DataInputStream, output: OutputStream, id: Int, command: String): Int {
        // raw asks for no terminal; the trailing NUL ends the service name.
        send(output, OPEN, id, 0, "shell,v2,raw:$command\u0000".toByteArray())
        val stream = ByteArrayOutputStream()
        while (true) {
            val (type, remote, _, data) = read(input)
            if (type == WRTE) {
                stream.write(data)
                // Each WRTE is acknowledged with this side's id and the daemon's id (arg0) so the
                // daemon sends more.
                send(output, OKAY, id, remote)
            } else if (type == CLSE) {
                break
            }
        }
        // Shell v2 packets: id byte, little-endian length, payload; id 3 carries the exit code
        val packets = ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        // Stays -1 when no exit packet arrives.
        var code = -1
        // Five bytes are the smallest packet (id plus 4-byte length); a shorter tail is ignored.
        while (packets.remaining() >= 5) {
            val packetId = packets.get().toInt()
            // Bytes 03 01 00 00 00 00 give id 3, length 1, payload [0], so code 0.
            val payload = ByteArray(packets.int).also { packets.get(it) }
            if (packetId == 3) code = payload[0].toInt() and 0xff else Logger.log(String(payload).trim())
        }
        return code
    }

    private fun adbKey(context: Context): RSAPrivateCrtKey {
        val file = File(context.filesDir, "adbkey")
        // Generated once as a 2048-bit key and saved in PKCS#8 form, so the same key is offered on
        // every later run.
        if (!file.exists()) {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048)
            file.writeBytes(generator.generateKeyPair().private.encoded)
        }
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(file.readBytes())) as RSAPrivateCrtKey
    }

    /** The key in adbd's format: word count, n0inv, modulus, R² mod n (little-endian), exponent. */
    private fun publicKey(key: RSAPrivateCrtKey): ByteArray {
        val n = key.modulus
        val word = BigInteger.ONE.shiftLeft(32)
        // 524 bytes = word count 4 + n0inv 4 + modulus 256 + R² 256 + exponent 4.
        val buffer = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
        // 64 words of 32 bits cover 2048 bits; n0inv is -n⁻¹ mod 2³², e.g. n mod 2³² = 3 has
        // inverse 0xAAAAAAAB, giving 0x55555555.
        buffer.putInt(64).putInt(word.subtract(n.mod(word).modInverse(word)).toInt())
        // toByteArray is big-endian with a possible leading zero sign byte; reversed, that byte
        // lands last and copyOf(256) drops it.
        buffer.put(n.toByteArray().reversedArray().copyOf(256))
        // R is 2²⁰⁴⁸ for a 2048-bit modulus, so R² is 2⁴⁰⁹⁶ mod n.
        buffer.put(BigInteger.ONE.shiftLeft(4096).mod(n).toByteArray().reversedArray().copyOf(256))
        buffer.putInt(key.publicExponent.toInt())
        return (Base64.getEncoder().encodeToString(buffer.array()) + " smarttravel@car\u0000").toByteArray()
    }

    internal fun send(output: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val buffer = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        // The checksum is the sum of unsigned data bytes (0x01, 0xFF gives 256) and the magic is
        // the command with all bits flipped.
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data)
        output.write(buffer.array())
        output.flush()
    }

    internal data class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    internal fun read(input: DataInputStream): Message {
        /**
         * readFully blocks until all bytes arrive and throws EOFException if the socket closes
         * first; the payload length is the fourth header int.
         */
        val header = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
        val command = header.int
        val arg0 = header.int
        val arg1 = header.int
        return Message(command, arg0, arg1, ByteArray(header.int).also { input.readFully(it) })
    }
}
