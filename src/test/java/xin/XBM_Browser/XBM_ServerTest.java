/*
 * Checks the app's round trip with the server: an uploaded file comes back through the code it was
 * given, and a file unchanged since the last start is left as it is when the app starts again.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app against the server stand-in from stubs/: uploads and conditional downloads. */
public class XBM_ServerTest extends AppPage {

    @Test
    public void uploadAnswersCodeThatGetDocReturns() throws Exception {
        byte[] bytes = "uploaded text".getBytes(StandardCharsets.UTF_8);
        File xxFile = new File(activity.getExternalFilesDir(null), "note.txt");
        Files.write(xxFile.toPath(), bytes);

        String strCode = outer.UploadFile(xxFile.getPath());
        assertNotNull(strCode);
        File xxDoc = activity.DownloadDoc(strCode);
        assertArrayEquals(bytes, Files.readAllBytes(xxDoc.toPath()));
    }

    @Test
    public void unchangedFileIsAnswered304AtTheNextStart() throws Exception {
        File xxFile = new File(activity.m_strFolder, "XBM_Issuer.js");
        byte[] bytes = Files.readAllBytes(xxFile.toPath());
        // A fixed modification time; had the restart rewritten the file, lastModified would no
        // longer match, so the equal time and bytes show the download was skipped.
        assertEquals(true, xxFile.setLastModified(1000000000L));

        TestSupport.startApp();
        assertEquals(1000000000L, xxFile.lastModified());
        assertArrayEquals(bytes, Files.readAllBytes(xxFile.toPath()));
    }
}
