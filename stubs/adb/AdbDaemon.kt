/*
 * Stand-in for the car's ADB daemon (adbd) and its shell, which this host does not have. It
 * listens on a loopback port and sets `service.adb.tcp.port` to it, speaks the ADB wire protocol
 * (key authentication, the user's "allow" being implied, and the shell v2 service), and carries out
 * each command: `app_process ... <class>` runs that class's main on a thread of its own (this host
 * has no app_process; the class is already loaded here), anything else runs in `sh -c`.
 */
package adb

import android.os.SystemProperties
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object AdbDaemon {
    private const val CNXN = 0x4e584e43
    private const val AUTH = 0x48545541
    private const val OPEN = 0x4e45504f
    private const val OKAY = 0x59414b4f
    private const val CLSE = 0x45534c43
    private const val WRTE = 0x45545257
    private val SHA1_INFO = BigInteger("3021300906052b0e03021a05000414", 16).toByteArray()

    private val allowedKeys = CopyOnWriteArrayList<PublicKey>()

    private val server: ServerSocket by lazy {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { socket ->
            thread(isDaemon = true, name = "adbd") {
                while (true) {
                    val client = socket.accept()
                    thread(isDaemon = true, name = "adbd-client") { runCatching { client.use { serve(it) } } }
                }
            }
        }
    }

    /** Starts the daemon once and points the app's `service.adb.tcp.port` at it. */
    fun start() {
        SystemProperties.set("service.adb.tcp.port", server.localPort.toString())
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        var token = ByteArray(20).also { SecureRandom().nextBytes(it) }
        while (true) {
            val header = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            header.int
            val data = ByteArray(header.int).also { input.readFully(it) }
            when {
                command == CNXN -> send(output, AUTH, 1, 0, token)
                command == AUTH && arg0 == 2 && allowedKeys.any { verify(it, token, data) } -> connected(output)
                command == AUTH && arg0 == 3 -> {
                    allowedKeys += parseKey(data)
                    connected(output)
                }
                command == AUTH -> {
                    token = ByteArray(20).also { SecureRandom().nextBytes(it) }
                    send(output, AUTH, 1, 0, token)
                }
                command == OPEN -> {
                    val request = String(data).trimEnd('\u0000')
                    send(output, OKAY, arg0, arg0)
                    val (text, code) = run(request.substringAfter(':'))
                    val packets = ByteBuffer.allocate(11 + text.size).order(ByteOrder.LITTLE_ENDIAN)
                    packets.put(1.toByte()).putInt(text.size).put(text).put(3.toByte()).putInt(1).put(code.toByte())
                    send(output, WRTE, arg0, arg0, packets.array())
                    send(output, CLSE, arg0, arg0)
                }
            }
        }
    }

    private fun connected(output: OutputStream) =
        send(output, CNXN, 0x01000001, 256 * 1024, "device::features=shell_v2\u0000".toByteArray())

    private fun verify(key: PublicKey, token: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance("NONEwithRSA").run {
            initVerify(key)
            update(SHA1_INFO + token)
            runCatching { verify(signature) }.getOrDefault(false)
        }

    private fun parseKey(data: ByteArray): PublicKey {
        val raw = Base64.getDecoder().decode(String(data).substringBefore(' ').trimEnd('\u0000'))
        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val modulus = BigInteger(1, raw.copyOfRange(8, 264).reversedArray())
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, BigInteger.valueOf(buffer.getInt(520).toLong())))
    }

    private fun run(command: String): Pair<ByteArray, Int> {
        val words = command.substringBefore('>').substringBefore('&').trim().split(Regex("\\s+"))
        val start = words.indexOf("app_process")
        if (start >= 0) {
            // app_process [vm options] <parent dir> [--options] <class> [args]
            val rest = words.drop(start + 1).dropWhile { it.startsWith("-") }.drop(1).dropWhile { it.startsWith("--") }
            val main = Class.forName(rest[0]).getMethod("main", Array<String>::class.java)
            thread(isDaemon = true, name = rest[0]) { main.invoke(null, rest.drop(1).toTypedArray()) }
            return ByteArray(0) to 0
        }
        val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
        val text = ByteArrayOutputStream().also { process.inputStream.copyTo(it) }.toByteArray()
        return text to process.waitFor()
    }

    private fun send(output: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val buffer = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data)
        output.write(buffer.array())
        output.flush()
    }
}
