/*
 * Computes a SHA-512 digest of a file by streaming it in 4 KB blocks and returns the 64-byte
 * digest as 88 Base64 characters. If the file can't be opened or read, the failure is logged and
 * null is returned.
 */
package powerpanel.business.cloud.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher {

    public static String sha512File(final File f) {
        try (final InputStream is = new FileInputStream(f)) {

            MessageDigest digest = MessageDigest.getInstance("SHA-512");

            byte[] buffer = new byte[4096];
            int numRead = 0;
            while ((numRead = is.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }

            return CryptoUtils.base64Encode(digest.digest());

        }catch(final Exception e){
            AppLog.logException(e);
            return null;
        }
    }
}
