/*
 * Computes an MD5 digest of a byte array and renders bytes as a lowercase hex string with two
 * digits per byte.
 */
package unnamed;

/**
 * Hashing utility class
 */
public final class HashUtil {
    /**
     * generate a byte array containing MD5 hash value
     */
    public static byte[] digest(byte[] input) {
        Md5Digest md5Sink = new Md5Digest();
        md5Sink.update(input, 0, input.length);
        byte[] digest =
            new byte[Md5Digest.getDigestLength()];
        // The result buffer is sized by Md5Digest.getDigestLength(), and doFinal writes the digest
        // into it from offset 0.
        md5Sink.doFinal(digest, 0);
        return digest;
    }
    
    /**
     * convert byte array into hex
     */
    public static String toHex(byte[] input) {
        String hex = "";
        
        for (byte i = 0; i < input.length; i++) {
            String octet = Integer.toHexString(input[i]);
            // A single-digit value such as 5 ("5") gets a leading zero, giving "05". A negative
            // byte sign-extends to eight digits, so -128 gives "ffffff80", and only the last two,
            // "80", are kept.
            if (octet.length() == 1) {
                octet = "0" + octet;
            } else if (octet.length() == 8) {
                octet = octet.substring(6);
            }
            
            hex = hex + octet;
        }
        
        return hex;
    }
}
