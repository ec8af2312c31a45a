/*
 * Keeps string-keyed settings in a map in memory and persists it with Java serialization to
 * properties.xml in a directory given to init. init must run first: it sets the file, starts
 * watching the directory and loads the map. setProperty changes memory only; flush writes the
 * whole map. A watcher reloads the map when the file changes from outside, using flushing and
 * lastWriteTime to skip its own writes.
 */
package config

import android.annotation.SuppressLint
import android.os.FileObserver
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass

@SuppressLint("DiscouragedPrivateApi")
object PropertyStore {
    /**
     * load replaces this map with a new one, so a reference kept by a caller can go stale.
     */
    var properties = HashMap<String, Any>()

    /**
     * Serves as the initialized flag: null until init, which checkInitialized relies on.
     */
    var file: File? = null
    var observer: PropertiesObserver? = null
    var lastWriteTime = 0L

    fun checkInitialized(operation: String) {
        if (file == null) {
            throw IllegalStateException("$operation() used without init()!")
        }
    }

    /**
     * Nothing reaches disk until flush is called; note the value-then-key argument order.
     */
    fun setProperty(value: Any, key: String) {
        checkInitialized("writeProperty")
        properties[key] = value
    }

    fun init(dir: String) {
        val propertiesFile = File(dir, "properties.xml")
        // Stopping the previous watcher keeps a second init from leaving two observers reloading.
        observer?.stopWatching()
        propertiesFile.parentFile?.mkdirs()
        observer = PropertiesObserver(propertiesFile).apply {
            startWatching()
        }
        // Set before load because load reads this.file.
        file = propertiesFile
        load()
    }

    @Synchronized
    fun flush() {
        this.checkInitialized("flushProperties")
        flushing = true
        try {
            // Write errors are swallowed, yet lastWriteTime is still updated below.
            ObjectOutputStream(FileOutputStream(this.file)).use { stream -> stream.writeObject(this.properties) }
        } catch (ignored: Throwable) {
        }
        this.lastWriteTime = SystemClock.uptimeMillis()
        flushing = false
    }

    @Synchronized
    fun load() {
        this.properties =
            try {
                // A missing file or a non-HashMap object gives an empty map; the cast does not
                // check key or value types.
                FileInputStream(this.file).use { input -> openPropertiesInput(input).readObject() as? HashMap<String, Any> } ?: HashMap()
            } catch (ignored: Throwable) {
                HashMap()
            }
    }

    /**
     * Matched exactly by name; Number is listed because the boxed numeric types name it as their
     * superclass in the stream. Any other class aborts the read and load falls back to an empty
     * map.
     */
    private val allowedPropertyClasses = setOf(
        "java.util.HashMap",
        "java.lang.String",
        "java.lang.Number",
        "java.lang.Long",
        "java.lang.Integer",
        "java.lang.Short",
        "java.lang.Byte",
        "java.lang.Float",
        "java.lang.Double",
        "java.lang.Boolean",
        "java.lang.Character"
    )

    private fun openPropertiesInput(input: FileInputStream): ObjectInputStream =
        object : ObjectInputStream(input) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name !in allowedPropertyClasses) {
                    throw InvalidClassException(desc.name, "Unexpected class in properties")
                }
                return super.resolveClass(desc)
            }
        }

    var flushing = false

    /**
     * Watches the parent directory, so creation and deletion of the file are also seen.
     */
    class PropertiesObserver(val file: File) : FileObserver(file.parentFile, FileObserver.MODIFY or FileObserver.CREATE or FileObserver.DELETE) {
        // Reloads on outside changes, skipping events caused by our own flush
        override fun onEvent(event: Int, path: String?) {
            // Example: a flush ending at uptime 5000 ignores an event at 5008, but one at 5020
            // reloads.
            if (this.file.name == path && !flushing && SystemClock.uptimeMillis() - lastWriteTime > 10L) {
                load()
            }
        }
    }
}
