// Stand-in replacing Tencent MMKV (com.tencent:mmkv), whose Android-only native library cannot
// load on the JVM host. Each id is a java.util.Properties file named by the id in the root folder,
// with "<id>.crc" beside it holding the CRC32 of that file, so values survive a restart.
package com.tencent.mmkv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

public class MMKV {
    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException ignored) {
            }
        }
    }

    public static String initialize(String root) {
        synchronized (instances) {
            new File(root).mkdirs();
            rootDir = root;
            instances.clear();
        }
        return root;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static MMKV mmkvWithID(String id) {
        synchronized (instances) {
            if (rootDir == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            MMKV kv = instances.get(id);
            if (kv == null) {
                kv = new MMKV(new File(rootDir, id));
                instances.put(id, kv);
            }
            return kv;
        }
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    /**
     * Every encode rewrites the whole properties file and its .crc in this stub, unlike MMKV,
     * which appends to a memory-mapped file. On an IOException it returns false, but the value has
     * already changed in memory.
     */
    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            values.store(out, null);
            byte[] data = out.toByteArray();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            CRC32 crc = new CRC32();
            crc.update(data);
            Files.write(new File(file.getPath() + ".crc").toPath(),
                    Long.toString(crc.getValue()).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
