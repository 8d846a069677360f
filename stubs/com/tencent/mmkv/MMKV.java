/*
 * Stand-in for MMKV (com.tencent.mmkv; its native library does not load on the JVM), with the
 * members its callers use. Each store is a key-value file under the app's files directory
 * (files/mmkv/<id>), rewritten on every put and encrypted with AES-CFB under the first 16 bytes of
 * the crypt key; a file that the key does not open reads as empty.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MMKV {
    private static File rootDir;
    private static final Map<String, MMKV> stores = new HashMap<>();

    private final File file;
    private final byte[] key;
    private final Properties values = new Properties();

    private MMKV(File file, String cryptKey) {
        this.file = file;
        this.key = keyBytes(cryptKey);
        try {
            if (file.exists()) values.load(new ByteArrayInputStream(crypt(Files.readAllBytes(file.toPath()), false)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            values.clear();
        }
    }

    public static synchronized String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        return rootDir.getAbsolutePath();
    }

    /**
     * The mode argument is ignored in this stub, unlike MMKV, where MULTI_PROCESS_MODE lets
     * several processes share one store; here stores are cached by path only inside this process.
     */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        File file = new File(rootDir, mmapID);
        String id = file.getAbsolutePath();
        MMKV store = stores.get(id);
        if (store == null || !Arrays.equals(store.key, keyBytes(cryptKey))) {
            store = new MMKV(file, cryptKey);
            stores.put(id, store);
        }
        return store;
    }

    private static byte[] keyBytes(String cryptKey) {
        return cryptKey == null ? null : Arrays.copyOf(cryptKey.getBytes(StandardCharsets.UTF_8), 16);
    }

    public synchronized long getLong(String key, long defaultValue) {
        String v = values.getProperty(key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    public synchronized int getInt(String key, int defaultValue) {
        String v = values.getProperty(key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public boolean putLong(String key, long value) {
        return put(key, Long.toString(value));
    }

    public boolean putInt(String key, int value) {
        return put(key, Integer.toString(value));
    }

    private synchronized boolean put(String key, String value) {
        values.setProperty(key, value);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            values.store(out, null);
            // Each put rewrites and re-encrypts the whole file in this stub, whereas MMKV appends
            // the change to a memory-mapped file.
            Files.write(file.toPath(), crypt(out.toByteArray(), true));
            return true;
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
    }

    private byte[] crypt(byte[] data, boolean encrypt) throws GeneralSecurityException {
        if (key == null) return data;
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        if (encrypt) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        }
        cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(Arrays.copyOf(data, 16)));
        return cipher.doFinal(data, 16, data.length - 16);
    }
}
