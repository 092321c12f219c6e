/*
 * Static helpers for key handling that convert between big-endian int arrays, bytes and URL-safe
 * unpadded Base64. They also run raw AES-ECB block operations and a CBC chain built on Aes, and
 * encrypt or decrypt a node's name attribute. A name is stored as the JSON object {"n": name}
 * prefixed with "MEGA", zero-padded to whole 16-byte blocks and CBC-encrypted; decryption reverses
 * these steps and strips trailing zeros. Several methods read the shared static session key in
 * MegaApi, so they only work once that key is set. Most failures are logged and returned as null
 * instead of being thrown.
 */
package com.midanex.mega;

import android.util.Base64;
import android.util.SparseArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MegaHelper {

    /**
     * Derived password keys, keyed by the CharSequence itself and never cleared; equal Strings
     * share one entry.
     */
    private static HashMap<CharSequence, byte[]> prepare_key_pw_cache = new HashMap<CharSequence, byte[]>();

    /**
     * Runs Crypter.prepareKey on the packed words only on the first request for a password, so
     * every caller gets the same cached array instance.
     */
    public static byte[] prepare_key_pw(CharSequence password) {
        if (!prepare_key_pw_cache.containsKey(password)) {
            prepare_key_pw_cache.put(password,
                    Crypter.prepareKey(MegaHelper.str_to_a32(password)));
        }
        return prepare_key_pw_cache.get(password);
    }

    /**
     * ECB with no padding, so clear must be a multiple of 16 bytes and raw must be 16, 24 or 32
     * bytes, otherwise the Cipher throws.
     */
    public static byte[] aes_encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    public static byte[] aes_decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Encrypts the handle written twice with the session key; an 8-character handle gives exactly
     * one 16-byte block. Returns null if encryption fails, for example when the doubled bytes are
     * not a multiple of 16.
     */
    public static String crypto_handleauth(String node) {
        String result = null;
        try {
            result = base64Encode(aes_encrypt(MegaApi.session_k,
                    (node + node).getBytes()));
        } catch (Exception e) {
            log("crypto_handleauth aes error");
        }
        return result;
    }

    public static int[] aes_decrypt_int(int[] key, int[] data) throws Exception {
        return byteToInt(aes_decrypt(intToByte(key), intToByte(data)));
    }

    public static int[] aes_encrypt(int[] key, int[] data) throws Exception {
        return byteToInt(aes_encrypt(intToByte(key), intToByte(data)));
    }

    /**
     * Writes each int as four big-endian bytes, ByteBuffer's default order, so {1} becomes 00 00
     * 00 01.
     */
    public static byte[] intToByte(int[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 4);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(data);
        byte[] array = byteBuffer.array();
        return array;
    }

    /**
     * Rounds the length up to whole ints and zero-fills the tail; for example 5 bytes give 2 ints,
     * with the fifth byte in the top byte of the second.
     */
    public static int[] byteToInt(byte[] barr) {
        int size = barr.length / 4 + (barr.length % 4 == 0 ? 0 : 1);
        ByteBuffer bb = ByteBuffer.allocate(size * 4);
        bb.put(barr);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.rewind();
        IntBuffer ib = bb.asIntBuffer();
        int result[] = new int[size];
        ib.get(result);
        return result;
    }

    public static String a32_to_base64(int[] a) {
        return MegaHelper.base64Encode(intToByte(a));
    }

    public static int[] base64_to_a32(String s) {
        return byteToInt(MegaHelper.base64Decode(s));
    }

    public static String base64Encode(byte[] data) {
        String base64Encoded = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return base64Encoded;
    }

    public static byte[] base64Decode(String encoded) {
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * XORs the packed words into four slots by index mod 4, encrypts that 16-byte block 16384
     * times in a row with the given key, and returns words 0 and 2 of the result as Base64.
     */
    public static String stringhash(CharSequence s, byte[] enc_keyB) {
        int[] s32 = str_to_a32(s);
        int[] h32 = new int[4];
        for (int i = 0; i < s32.length; i++) {
            h32[i & 3] ^= s32[i];
        }
        byte[] h32b = intToByte(h32);
        Aes aes = new Aes(enc_keyB);
        int i = 16384;
        while (i-- != 0) {
            try {
                h32b = aes.encrypt(h32b);
            } catch (Exception e) {
                log("h32 error");
                throw new RuntimeException(e);
            }
        }
        h32 = byteToInt(h32b);
        return MegaHelper.a32_to_base64(new int[]{h32[0], h32[2]});
    }

    /**
     * Shifts each character's code point into byte slot 24, 16, 8 or 0 of its word, four
     * characters per word, rounding up; "ab" gives {0x61620000}, and "abcde" gives two words.
     */
    public static int[] str_to_a32(CharSequence b) {

        int[] a = new int[(b.length() + 3) >> 2];
        for (int i = 0; i < b.length(); i++) {
            a[i >> 2] |= Character.codePointAt(b, i) << (24 - (i & 3) * 8);
        }
        return a;
    }

    /**
     * Decrypts a 4-word array as one block, or longer arrays block by block in ECB. A length that
     * is not a multiple of 4 throws inside the loop and, like any other failure, returns null.
     */
    public static int[] decrypt_key(int[] key, int[] a) {

        try {
            int[] result;
            if (a.length == 4) {
                result = aes_decrypt_int(key, a);
            } else {
                result = new int[a.length];
                for (int i = 0; i < a.length; i += 4) {
                    int[] y = aes_decrypt_int(key, new int[]{a[i], a[i + 1], a[i + 2],
                            a[i + 3]});
                    result[i] = y[0];
                    result[i + 1] = y[1];
                    result[i + 2] = y[2];
                    result[i + 3] = y[3];
                }
            }
            return result;

        } catch (Exception e) {
            log("ohboye");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the bytes after the two-byte prefix as an unsigned big-endian magnitude, so the result
     * is never negative.
     */
    public static BigInteger mpiToBigInteger(byte[] mpibytes) {
        //dont count the first 2 bytes of the mpi
        return new BigInteger(1, Arrays.copyOfRange(mpibytes, 2, mpibytes.length));
    }

    public static void log(String message) {
        Util.log("MegaHelper", message);
    }

    public static String arrToString(int[] a) {
        String out = "[ ";
        for (int i : a) {
            out += i + ", ";
        }
        return out + " ]";
    }

    public static String arrToString(byte[] a) {
        String out = "[ ";
        for (int i : a) {
            out += (i & 0xFF) + ", ";
        }
        return out + " ]";
    }

    public static byte[] genAesKey() {
        return genAesKey(16);
    }

    /**
     * byteSize must be a valid AES key length (16, 24 or 32); the key's encoded bytes replace the
     * preallocated array when generation succeeds.
     */
    public static byte[] genAesKey(int byteSize) {
        byte[] bytes = new byte[byteSize];
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(byteSize * 8);
            SecretKey key = kgen.generateKey();
            bytes = key.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Decrypts data in place, so the caller's array is overwritten.
     */
    public static String decryptFileName(byte[] byteKey, byte[] data) {
        int[] key = MegaHelper.byteToInt(byteKey);
        int[] attrDecKey;
        try {
            // A 4-word key is used as it is, and an 8-word key is folded by XORing its halves.
            // Shorter keys of any other length throw here and return null.
            if (key.length == 4) {
                attrDecKey = key;
            } else {
                attrDecKey = new int[]{key[0] ^ key[4], key[1] ^ key[5], key[2] ^ key[6], key[3] ^ key[7]};
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            MegaHelper.log("can not decrypt file, ArrayIndexOutOfBounds exception");
            return null;
        }
        try {
            decrypt_ab_cbc(intToByte(attrDecKey), data);
        } catch (Exception e) {
            e.printStackTrace();
            log("can not decrypt file name attr");
            return null;
        }
        // Trims the zero padding by cutting after the last nonzero byte; an all-zero array is left
        // unchanged.
        for (int i = data.length; i > 0; i--) {
            if (data[i - 1] != 0) {
                data = Arrays.copyOfRange(data, 0, i);
                break;
            }

        }
        // Skips the four-byte prefix written by encryptFileName before parsing the JSON.
        String jsonString = new String(data).substring(4);
        try {
            JSONObject json = new JSONObject(jsonString);
            return json.getString("n");
        } catch (JSONException e) {
            log("broken json " + jsonString);
        }
        return null;
    }

    /**
     * Uses a fresh random 16-byte key when none is given. Returns {encrypted attribute, key}, both
     * in Base64, or null if encryption fails.
     */
    public static String[] encryptFileName(String name, int[] key) {
        if (key == null) {
            key = MegaHelper.byteToInt(genAesKey());
        }

        byte[] keyB = MegaHelper.intToByte(key);

        byte[] encryptionKey;

        if (key.length == 8) {
            // fold the 8-word key into 4 words
            encryptionKey = MegaHelper.intToByte(
                    new int[]{key[0] ^ key[4], key[1] ^ key[5], key[2] ^ key[6], key[3] ^ key[7]});
        } else {
            // Keys that are not 8 words use their first 16 bytes.
            encryptionKey = Arrays.copyOfRange(keyB, 0, 16);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("n", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] attrShort = ("MEGA" + json.toString()).getBytes();
        // Always adds 1 to 16 zero bytes so the length is a multiple of 16 as CBC needs; for
        // example 20 bytes become 32, and 32 bytes become 48.
        byte[] data = new byte[16 + (attrShort.length) - (attrShort.length % 16)];

        for (int i = 0, len = attrShort.length; i < len; i++) {
            data[i] = attrShort[i];
        }

        String[] ss;
        try {
            encrypt_ab_cbc(encryptionKey, data);

            String b64Attr = base64Encode(data);
            String b64Key = base64Encode(keyB);
            ss = new String[]{b64Attr, b64Key};
        } catch (Exception e) {
            log("can not encrypt file name");
            e.printStackTrace();
            ss = null;
        }
        return ss;
    }

    // AES-CBC with a zero IV, encrypts data in place
    public static void encrypt_ab_cbc(byte[] key, byte[] data) throws Exception {
        // data's length must be a multiple of 16, otherwise the inner loop runs past the end of
        // the array.
        Aes aes = new Aes(key);
        byte[] d = new byte[16];
        byte[] iv = new byte[16];
        for (int i = 0; i < data.length; i += 16) {
            for (int j = 0; j < 16; j++) {
                d[j] = (byte) (data[i + j] ^ iv[j]);
            }
            // Each ciphertext block becomes the value XORed into the next plaintext block.
            iv = aes.encrypt(d);
            for (int j = 0; j < 16; j++) {
                data[i + j] = iv[j];
            }
        }
    }

    /**
     * Reverses encrypt_ab_cbc in place, starting from the same all-zero chain value.
     */
    public static void decrypt_ab_cbc(byte[] key, byte[] data) throws Exception {
        Aes aes = new Aes(key);
        byte[] d = new byte[16];
        byte[] iv = new byte[16];
        for (int i = 0; i < data.length; i += 16) {
            for (int j = 0; j < 16; j++) {
                d[j] = data[i + j];
            }
            // t keeps the ciphertext block, which becomes the chain value for the next block after
            // decryption.
            byte[] t = d;
            d = aes.decrypt(d);
            for (int j = 0; j < 16; j++) {
                data[i + j] = (byte) (d[j] ^ iv[j]);
            }
            iv = t;
        }
    }

    /**
     * Reads four bytes at pos as a little-endian int, unlike the big-endian array conversions
     * above.
     */
    public static int btoi(byte[] a, int pos) {
        ByteBuffer buf = ByteBuffer.wrap(a, pos, 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    /**
     * Writes i little-endian into a at pos and returns that same array.
     */
    public static byte[] itob(int i, byte[] a, int pos) {
        ByteBuffer buf = ByteBuffer.allocate(4); // int -> 4 bytes
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(i);
        byte[] res = buf.array();
        a[pos] = res[0];
        a[pos + 1] = res[1];
        a[pos + 2] = res[2];
        a[pos + 3] = res[3];

        return a;
    }

    /**
     * Sorts the chunk MACs by their sparse-array keys in ascending order. Each MAC is XORed into a
     * running 16-byte value, which is then encrypted with the first 16 bytes of keyI, giving a
     * CBC-MAC over the chunk MACs. An empty map returns four zero words.
     */
    public static int[] condenseMacs(SparseArray<byte[]> macs, int[] keyI) {
        byte[] key = MegaHelper.intToByte(keyI);

        byte[] encKey = Arrays.copyOfRange(key, 0, 16);

        // Sort macs by keys
        ArrayList<Integer> macKeys = new ArrayList<Integer>();
        for (int i = 0; i < macs.size(); i++) {
            macKeys.add(macs.keyAt(i));
        }
        Collections.sort(macKeys);

        byte[] mac = new byte[16];
        for (int macKey : macKeys) {
            MegaHelper.log(macKey + " of mac key!");
            byte[] chunkMac = macs.get(macKey);

            for (int i = 0; i < 16; i++) {
                mac[i] ^= chunkMac[i];
            }
            try {
                mac = aes_encrypt(encKey, mac);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return MegaHelper.byteToInt(mac);
    }

    /**
     * Picks len characters uniformly from the 62 letters and digits using java.util.Random.
     */
    public static String makeid(int len) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        String result = "";
        Random r = new Random();
        for (int i = 0; i < len; i++) {
            int pos = r.nextInt(abc.length());
            result += abc.substring(pos, pos + 1);
        }
        return result;
    }

    /**
     * Zero-pads up to the next multiple of 16; input that is already aligned, including an empty
     * array, is returned unchanged.
     */
    public static byte[] addPadding(byte[] data) {
        if (data.length % 16 != 0) {
            //add padding
            byte[] padding = new byte[16 - (data.length % 16)];
            data = Util.concat(data, padding);
        }
        return data;
    }

    /**
     * Decrypts only keys of up to 22 Base64 characters (one 16-byte block), and only when both the
     * MegaApi RSA cipher and session key are set. Longer keys and failures return null.
     */
    public static byte[] crypto_process_sharekey(String handle, String key) {
        byte[] result = null;
        if (MegaApi.privateRsaCipher != null && MegaApi.session_k != null) {
            if (key.length() <= 22) {
                try {
                    result = aes_decrypt(MegaApi.session_k, base64Decode(key));
                } catch (Exception e) {
                    log("error decrypting aes");
                }
            }
        }
        return result;
    }

}
