/*
 * Provides string-level crypto helpers: Triple DES in CBC mode with PKCS5 padding, whose
 * ciphertext travels as uppercase hex, plus MD5 and HMAC-SHA512 digests in hex and Base64
 * encoding. encrypt and decrypt are a pair: encrypt's toHex output is exactly what decrypt's
 * fromHex reads, and both derive the key and IV the same way. encrypt, decrypt, the digests and
 * the Base64 encoders catch their exceptions, log them through AppLog and return null, so null is
 * the failure signal callers must check.
 */
package powerpanel.business.cloud.device;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils{

    private static final String DESEDE_ALGORITHM = "DESede";
    private static final String DESEDE_TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    /**
     * check only decryptable or not, not decrypted string
     */
    public static final Boolean canDecrypt(String secretKey, String iv, String string){
        // Null or empty input counts as decryptable without any attempt. Otherwise a full decrypt
        // runs and only whether it returned null matters, so a failure in hex parsing, key setup
        // or padding yields false.
        if(string == null || string.isEmpty()){
            return true;
        }
        String str = decrypt(secretKey, iv, string);
        if(str == null){
            return false;
        }
        return true;
    }

    /**
     * 暗号化
     */
    public static String encrypt(String key, String iv, String text) {
        try {

            String _key = key;
            String _iv = iv;

            // Keeps the first 24 characters, the length a DESede key needs. DESedeKeySpec then
            // reads the first 24 bytes of their default-charset encoding; a shorter key makes it
            // throw, which is logged and gives null.
            if(key.length() > 24){
                _key = key.substring(0,24);
            }

            // DESede in CBC mode takes an 8-byte IV, so the IV is cut to 8 characters; with a
            // shorter one cipher.init throws and the result is null.
            if(iv.length() > 8){
                _iv = iv.substring(0,8);
            }

            SecureRandom sr = new SecureRandom();
            DESedeKeySpec dks = new DESedeKeySpec(_key.getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance(DESEDE_ALGORITHM);
            SecretKey secretKey = skf.generateSecret(dks);
            IvParameterSpec ivspec = new IvParameterSpec(_iv.getBytes());
            Cipher cipher = Cipher.getInstance(DESEDE_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec, sr);
            // Plaintext bytes come from the platform default charset, and decrypt rebuilds the
            // string with the same default.
            byte[] encryptedData = cipher.doFinal(text.getBytes());
            return  toHex(encryptedData);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * 復号化
     */
    public static String decrypt(String key,String iv,String encrypted) {
        try {
            String _key = key;
            String _iv = iv;

            if(key.length() > 24){
                _key = key.substring(0,24);
            }

            if(iv.length() > 8){
                _iv = iv.substring(0,8);
            }

            SecureRandom sr = new SecureRandom();
            DESedeKeySpec dks = new DESedeKeySpec(_key.getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance(DESEDE_ALGORITHM);
            SecretKey secretKey = skf.generateSecret(dks);
            IvParameterSpec ivspec = new IvParameterSpec(_iv.getBytes());
            Cipher cipher = Cipher.getInstance(DESEDE_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec, sr);

            // The hex text is read as bytes and turned back into ciphertext; an odd length makes
            // fromHex throw, and the catch below turns that into null.
            byte[] encryptedData = encrypted.getBytes();
            byte[] decryptedValue = fromHex(encryptedData);
            byte[] plain = cipher.doFinal(decryptedValue);
            return new String(plain);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }


    /**
     * Each byte is masked to 0..255 and padded to two digits: byte -1 gives "ff", and 10 gives
     * "a", padded to "0a". The output is therefore two uppercase characters per byte, so {-1, 10}
     * becomes "FF0A".
     */
    public static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            String s = Integer.toHexString(buf[i] & 0xff);
            if (s.length() == 1) {
                s = "0" + s;
            }
            result.append(s);
        }

        return result.toString().toUpperCase();
    }

    /**
     * Each pair of hex characters forms one byte, with the high digit shifted left by 4: "0A"
     * gives (0 << 4) + 10 = 10. Character.digit accepts either case, so toHex's uppercase output
     * round-trips.
     */
    public static byte[] fromHex(byte[] buf) {
        if (buf.length % 2 != 0){
            throw new IllegalArgumentException("length must be multiple of 2");
        }
        byte[] result = new byte[buf.length / 2];
        for (int i = 0; i < buf.length; i += 2){
            result[i / 2] = (byte) ((Character.digit((char) buf[i], 16) << 4)
                    + Character.digit((char) buf[i + 1], 16));
        }
        return result;
    }

    /**
     * Hashes the UTF-8 bytes and returns the 16-byte digest as 32 uppercase hex characters.
     */
    public static String md5(String text) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            m.update(data);
            byte[] byteData = m.digest();
            return toHex(byteData);
        }catch(Exception e){
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Returns the 64-byte MAC as 128 uppercase hex characters. The secret's bytes use the default
     * charset, and an empty secret makes SecretKeySpec throw, which gives null.
     */
    public static String hmacSha512(String text,String secret){
        try
        {
            String HMAC_SHA512 = "HmacSHA512";
            // 暗号化アルゴリズムの指定
            Mac mac = Mac.getInstance(HMAC_SHA512);
            // Secretキーの指定
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(), HMAC_SHA512);
            mac.init(key);
            // テキストを処理
            byte[] hash = mac.doFinal(text.getBytes());
            // バイト配列を16進文字に変換
            return toHex(hash);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            return null;
        }
    }

    public static String base64EncodeUtf8(String text) {
        try {
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }catch(Exception e){
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Null input is logged and yields null instead of throwing.
     */
    public static String base64Encode(byte[] str) {
        String rs = null;
        try {
            rs = Base64.getEncoder().encodeToString(str);
        }catch(Exception e){
            AppLog.logException(e);
        }
        return rs;
    }
}
