/*
 * Stand-in for the car's ADB daemon (adbd) and its shell, which this host does not have. It
 * listens on a loopback port and sets `service.adb.tcp.port` to it, speaks the ADB wire protocol
 * (key authentication, the user's "allow" being implied, and the shell v2 service), and carries out
 * each command: `app_process ... <class>` runs that class's main on a thread of its own (this host
 * has no app_process; the class is already loaded here), anything else runs in `sh -c`.
 */
package adb

import app.bridge.SystemBridge.AUTH
import app.bridge.SystemBridge.CLSE
import app.bridge.SystemBridge.CNXN
import app.bridge.SystemBridge.OKAY
import app.bridge.SystemBridge.OPEN
import app.bridge.SystemBridge.SHA1_INFO
import app.bridge.SystemBridge.WRTE
import app.bridge.SystemBridge.read
import app.bridge.SystemBridge.send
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
            val (command, arg0, _, data) = read(input)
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
}
