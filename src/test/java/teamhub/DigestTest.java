package teamhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

/** The MD5 trailer that ends every request and response. */
public class DigestTest {

    @Test
    public void theAppsDigestIsMd5() throws Exception {
        for (int length : new int[] {0, 1, 55, 56, 63, 64, 65, 1000}) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (i * 31 + 7);
            }
            assertArrayEquals("length " + length, MessageDigest.getInstance("MD5").digest(data), unnamed.HashUtil.digest(data));
        }
    }

    private static HttpURLConnection post(byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.server().port()
            + "/servlets/club2webAccountManager").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    @Test
    public void theServerRefusesAWrongTrailerAndSignsItsAnswer() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF("1.0.0");
        out.writeUTF("club2web");
        out.writeUTF("en_uk");
        out.writeByte(1);
        out.writeByte(14);
        out.writeInt(4);
        out.writeUTF("");
        out.writeUTF("");
        byte[] request = buffer.toByteArray();
        byte[] signed = Arrays.copyOf(request, request.length + 16);
        System.arraycopy(unnamed.HashUtil.digest(request), 0, signed, request.length, 16);

        signed[3] ^= 1;
        assertEquals(400, post(signed).getResponseCode());
        signed[3] ^= 1;
        HttpURLConnection ok = post(signed);
        assertEquals(200, ok.getResponseCode());
        byte[] answer = standin.ClubServer.readAll(ok.getInputStream());
        byte[] data = Arrays.copyOf(answer, answer.length - 16);
        assertArrayEquals(unnamed.HashUtil.digest(data), Arrays.copyOfRange(answer, answer.length - 16, answer.length));
    }
}
