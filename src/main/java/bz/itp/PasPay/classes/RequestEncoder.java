/*
 * Signs request text with HMAC-SHA256 and encrypts or decrypts text with AES in CBC mode,
 * returning Base64 strings. Key material comes from the private "OfflineData" preferences:
 * prm_xps_dsk for the signing key, and prm_aes_k and prm_aes_i for the AES key and IV. These
 * entries must be stored before the stored-key methods are used. hmacSha256Base64 is the one
 * method that takes its key from the caller.
 */
package bz.itp.PasPay.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RequestEncoder {
    /**
     * Same computation as hmacSha256Base64, with the key read from preferences; key and parameters
     * are turned into bytes with the platform default charset, which the verifying side must
     * match.
     */
    public static String signWithStoredKey(Context con, String parameters) throws SignatureException {
        SharedPreferences offlineData = con.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);

        try {
            String key = offlineData.getString("prm_xps_dsk", "");
            Key sk = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(parameters.getBytes());
            // Base64.DEFAULT appends a line break: a 32-byte HMAC becomes 44 characters plus a
            // trailing newline, and, unlike encryptAes, nothing strips it here.
            return new String(android.util.Base64.encode(hmac, android.util.Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            // Both checked failures are rethrown as SignatureException without the original
            // exception attached.
            throw new SignatureException("error building signature, no such algorithm in device " + "HmacSHA256");
        } catch (InvalidKeyException e) {
            throw new SignatureException("error building signature, invalid key " + "HmacSHA256");
        }
    }

    public static String hmacSha256Base64(String parameters, String key) throws SignatureException {

        try {
            Key sk = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(parameters.getBytes());
            return new String(android.util.Base64.encode(hmac, android.util.Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            throw new SignatureException("error building signature, no such algorithm in device " + "HmacSHA256");
        } catch (InvalidKeyException e) {
            throw new SignatureException("error building signature, invalid key " + "HmacSHA256");
        }
    }

    /**
     * Reverses encryptAes. The AES key must be 16, 24 or 32 bytes and the IV 16 bytes, or init
     * throws. Every failure, including bad Base64, a wrong key or bad padding, is printed and
     * turns into an empty string, so an empty result cannot be told apart from an empty plaintext.
     */
    public static String decryptAes(String encrypted_string, Context con) {

        try {
            SharedPreferences offlineData = con.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
            String key = offlineData.getString("prm_aes_k", "");
            String ivString = offlineData.getString("prm_aes_i", "");

            IvParameterSpec iv = new IvParameterSpec(ivString.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted_string, Base64.DEFAULT));
            return new String(decrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns an empty string for empty input, null when anything throws (a null plain_text fails
     * at isEmpty and lands in the catch), and otherwise single-line Base64; a 5-byte text pads to
     * one 16-byte block and encodes to 24 characters.
     */
    public static String encryptAes(String plain_text, Context con) {
        try {
            SharedPreferences offlineData = con.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
            String key = offlineData.getString("prm_aes_k", "");
            String ivString = offlineData.getString("prm_aes_i", "");

            if (!plain_text.isEmpty()) {
                IvParameterSpec iv = new IvParameterSpec(ivString.getBytes());
                SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

                byte[] encrypted = cipher.doFinal(plain_text.getBytes());
                // Base64.DEFAULT wraps lines; the line breaks are stripped
                String encryptedString = new String(android.util.Base64.encode(encrypted, android.util.Base64.DEFAULT))
                        .replace(System.getProperty("line.separator"), "");
                Log.d("warlock", "encryptedString ==>> " + encryptedString);
                return encryptedString;
            } else {
                Log.d("warlock", "strText is empty");
                return "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
