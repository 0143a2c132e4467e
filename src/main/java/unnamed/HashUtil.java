/*
 * Provides two kinds of helpers: chained hash-code builders and MD5 hex digests. Each hashX call
 * multiplies the running hash by 37 and adds the element's value. Callers start from SEED and feed
 * fields in order, as TransformedType does. hashObject walks arrays element by element, nested
 * arrays included, and uses hashCode for anything else. The MD5 helpers turn a string or a whole
 * stream into 32 lowercase hex characters.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    private static final int MULTIPLIER = 37;
    public static final int SEED = 23;

    private static int scaleHash(int hash) {
        return MULTIPLIER * hash;
    }

    public static int hashChar(int hash, char element) {
        return scaleHash(hash) + element;
    }

    public static int hashDouble(int hash, double element) {
        return hashLong(hash, Double.doubleToLongBits(element));
    }

    public static int hashFloat(int hash, float element) {
        return hashInt(hash, Float.floatToIntBits(element));
    }

    public static int hashInt(int hash, int element) {
        return scaleHash(hash) + element;
    }

    public static int hashLong(int hash, long element) {
        // Folds the 64 bits into 32 by XOR-ing the high half onto the low half. For example,
        // 0x100000002 becomes 1 ^ 0x100000002, which is 3 after the cast.
        return scaleHash(hash) + ((int)(element >>> 32 ^ element));
    }

    public static int hashObject(int hash, Object element) {
        int result = hash;

        // null adds 0, exactly as an int element of 0 would.
        if (element == null) {
            result = hashInt(hash, 0);
        } else {
            if (!isArray(element)) {
                result = hashInt(hash, element.hashCode());
            } else {
                // Arrays are hashed by content through reflection, which covers primitive arrays
                // too. An empty array leaves the hash unchanged.
                int length = Array.getLength(element);

                for (int i = 0 ; i < length ; i++) {
                    Object item = Array.get(element, i);
                    result = hashObject(result, item);
                }
            }
        }

        return result;
    }

    public static int hashBoolean(int hash, boolean element) {
        return scaleHash(hash) + (element ? 1 : 0);
    }

    public HashUtil() {
    }

    private static boolean isArray(Object element) {
        return element.getClass().isArray();
    }

    /**
     * getBytes uses the platform default charset, so non-ASCII text can hash differently between
     * platforms. Returns null when MD5 is not available.
     */
    public static String md5Hex(String string) {
        String result = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(string.getBytes());
            StringBuffer hash = new StringBuffer();

            for (int i = 0 ; i < digest.length ; i++) {
                // Masking to 0xFF and OR-ing 0x100 always gives three hex digits, and substring
                // keeps the last two. For example, byte 0x0A gives "10a" and then "0a".
                hash.append(Integer.toHexString( 0x100 | digest[i] & 0xFF).substring(1, 3));
            }

            result = hash.toString();
        } catch (NoSuchAlgorithmException e) {

        }

        return result;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, then closes the stream, so the caller
     * cannot read it again.
     */
    public static byte[] md5Digest(InputStream input) throws Exception {
        byte[] buffer = new byte[1024];

        MessageDigest digest;

        digest = java.security.MessageDigest.getInstance("MD5");

        int bytesRead;
        do {
            bytesRead = input.read(buffer);
            if (bytesRead > 0) {
                digest.update(buffer, 0, bytesRead);
            }
        } while (bytesRead != -1);

        input.close();

        return digest.digest();
    }

    public static String md5HexOfStream(InputStream input) throws Exception {
        String result = "";
        byte[] digest = md5Digest(input);

        for (int i = 0; i < digest.length; i++) {
            // Uses the same padding trick as md5Hex: adding 0x100 gives three digits, and dropping
            // the first keeps the last two.
            result += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
        }

        return result;
    }
}
