package com.galvano.android.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The encoding of the keys that the billing server sends: the text's UTF-8 bytes XORed with the
 * key's, repeated, then Base64.
 */
public class CryptUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String deCrypt(String data, String key) throws Exception {
        // Base64 is decoded first, then XORed. The key must not be empty, because i % 0 throws.
        return new String(xor(Base64.decode(data, Base64.NO_WRAP), key.getBytes(UTF8)), UTF8);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats: with a 3-byte key, data[3] is XORed with key[0].
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }
}
