/*
 * Compares unnamed.HashUtil.digest with the JDK's MD5 over inputs sized around the 64-byte block
 * and the 56-byte padding limit.
 */
package teamhub;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

/** The MD5 trailer that ends every request and response. */
public class DigestTest {

    @Test
    public void theAppsDigestIsMd5() throws Exception {
        // At 55 bytes, the padding byte and the 8-byte length still fit one block; 56 forces a
        // second block, and 63 to 65 straddle a block edge.
        for (int length : new int[] {0, 1, 55, 56, 63, 64, 65, 1000}) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (i * 31 + 7);
            }
            assertArrayEquals("length " + length, MessageDigest.getInstance("MD5").digest(data), unnamed.HashUtil.digest(data));
        }
    }
}
