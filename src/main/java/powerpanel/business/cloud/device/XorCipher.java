package powerpanel.business.cloud.device;

import java.security.SecureRandom;

/**
 * The key is chosen once per JVM, so output from one run cannot be reversed in another run.
 */
public class XorCipher {

    //Create Virtual Key
    public static char key;
    static {
        key = generateKey();
    }
    //Generate key
    private static char generateKey() {
        //Requested ASCII char printable range (32-126). |  X=32 + Random(0,94). 94=(126-32)
        return (char) (new SecureRandom().nextInt(95) + 32);
    }

    /**
     * Applying xor twice with the same key restores the input. Input must not be null.
     */
    public static String xor(String input) {
        //convert string to char array
        char[] chars = input.toCharArray();
        char[] encryption = new char[chars.length];

        //apply XOR. note: char ^ char --> java automatically performs the mathematical operation on each char unicode
        for(int i = 0; i < chars.length; i++) {
            encryption[i] = (char) (chars[i] ^ key);
        }

        return new String(encryption);
    }
}
