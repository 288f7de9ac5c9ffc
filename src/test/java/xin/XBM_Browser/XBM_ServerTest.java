package xin.XBM_Browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The server stand-in from stubs/: uploads, conditional downloads and the notify relay. */
public class XBM_ServerTest {

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.startServer();
    }

    private static HttpURLConnection open(String strAddr) throws Exception {
        return (HttpURLConnection) new URL(TestSupport.ROOT + strAddr).openConnection();
    }

    @Test
    public void uploadAnswersCodeThatGetDocReturns() throws Exception {
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, (byte) 0xFF, (byte) 0xD9};
        HttpURLConnection xxOpts = open("XBM_Service.bsp?UpFile&_File_=photo%20A.jpg");
        xxOpts.setDoOutput(true);
        xxOpts.setRequestMethod("POST");
        try (OutputStream os = xxOpts.getOutputStream()) {
            os.write(bytes);
        }
        String strAnswer;
        try (InputStream in = xxOpts.getInputStream()) {
            strAnswer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(strAnswer, strAnswer.startsWith("1 "));

        xxOpts = open("XBM_Service.bsp?GetDoc&Source=" + strAnswer.substring(2));
        assertEquals("image/jpeg", xxOpts.getContentType());
        try (InputStream in = xxOpts.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals(404, open("XBM_Service.bsp?GetDoc&Source=none").getResponseCode());
    }

    @Test
    public void unchangedFileIsAnswered304() throws Exception {
        String strVersion = open("Page1.html").getHeaderField("Last-Modified");
        assertNotNull(strVersion);
        HttpURLConnection xxOpts = open("Page1.html");
        xxOpts.addRequestProperty("If-Modified-Since", strVersion);
        assertEquals(304, xxOpts.getResponseCode());
    }

    /** Logs in and waits until the relay has taken the login (a message to oneself comes back). */
    private static BufferedReader login(Socket socket, int nUser) throws Exception {
        send(socket, "{\"cmd\":\"login\",\"nUser\":" + nUser + "}");
        send(socket, message(nUser, "ready"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        assertEquals(message(nUser, "ready"), reader.readLine());
        return reader;
    }

    private static String message(int nCepter, String strText) {
        return "{\"cmd\":\"send\",\"nType\":1,\"nSender\":7001,\"nCepter\":" + nCepter
                + ",\"strTime\":\"2024-01-01 08:00:00\",\"strMessage\":\"" + strText + "\"}";
    }

    private static void send(Socket socket, String strLine) throws Exception {
        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        writer.write(strLine + "\n");
        writer.flush();
    }

    @Test
    public void relayForwardsToAddressedUserOnly() throws Exception {
        try (Socket sender = new Socket("127.0.0.1", TestSupport.RELAY_PORT);
             Socket cepter = new Socket("127.0.0.1", TestSupport.RELAY_PORT);
             Socket other = new Socket("127.0.0.1", TestSupport.RELAY_PORT)) {
            login(sender, 7001);
            BufferedReader xxCepter = login(cepter, 7002);
            BufferedReader xxOther = login(other, 7003);

            send(sender, message(7002, "你好"));
            send(sender, message(7003, "second"));
            assertEquals(message(7002, "你好"), xxCepter.readLine());
            assertEquals(message(7003, "second"), xxOther.readLine());
        }
    }
}
