/*
 * Checks outer calls that reach beyond the WebView: the window's input-method flag and the soft
 * keyboard, back-key handling, a bonded Bluetooth ring scanner that fills a page field, and files
 * written under the app's external XBM_Browser folder. Robolectric shadows simulate the focus, the
 * WebView history, the bonded device, its socket stream and a validated network.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PageCallsTest extends AppPage {
    /**
     * The address of the simulated bonded scanner; the test opens its socket stream with the same
     * value that it passes to SetInputReceiver.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void keyboardFollowsThePage() {
        outer.CloseKeyboard();
        // CloseKeyboard sets FLAG_ALT_FOCUSABLE_IM on the activity window, and OpenKeyboard clears
        // the flag again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);
        outer.OpenKeyboard();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ShadowInputMethodManager input = shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class));
        shadowOf(activity).setCurrentFocus(view); // the page's field has the focus
        // ShowKeyboard(1) shows the soft input for the focused page view, and 0 hides it.
        outer.ShowKeyboard(1);
        assertTrue(input.isSoftInputVisible());
        outer.ShowKeyboard(0);
        assertFalse(input.isSoftInputVisible());
    }

    @Test
    public void backModeZeroReturnsToTheRootThenBackLeaves() {
        WebView page = DeviceAndTabsTest.showTabs(activity, 1);
        // After the tabs are shown the back mode is 3; SetBackMode(0) replaces it on the current
        // page.
        assertEquals(3, activity.m_xxConfigure.backMode);
        page.loadUrl(TestSupport.ROOT + "Page2.html");
        // With no WebView history, the back key is left to the back mode alone.
        shadowOf(page).setCanGoBack(false);
        ((WebViewEx) TestSupport.outer(page)).SetBackMode(0);
        // Drains the intents started so far, so the checks below see only what the back presses
        // start.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        DeviceAndTabsTest.pressBack(activity);
        TestSupport.idle();
        // The first back press reloads Page1.html from the local folder and starts no activity.
        assertEquals("file://" + activity.m_strFolder + "/Page1.html", TestSupport.lastUrl(page));
        assertNull(shadowOf(activity).getNextStartedActivity());
        DeviceAndTabsTest.pressBack(activity);
        // On the root page, a second back press starts the home screen, which leaves the app.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void ringScannerConnectedAgainDeliversCodes() throws Exception {
        outer.SetBarcodeEditor("code");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Each round opens a new connection, so codes must still arrive after a stop and a fresh
        // start.
        for (String code : new String[] {"A100", "B200"}) {
            ShadowBluetoothDevice.reset(); // a fresh socket, as a real device gives after close()
            outer.SetInputReceiver(MAC);
            // The code is framed by DevicesTest.frame and pushed into the socket's input stream;
            // it must end up in the field named by SetBarcodeEditor.
            shadowOf(device.createRfcommSocketToServiceRecord(Helper.uuid)).getInputStreamFeeder()
                    .write(DevicesTest.frame(0x02, code.getBytes(StandardCharsets.US_ASCII)));
            waitFor(() -> putValue("code", code).equals(page()));
            outer.StopInputReceiver();
        }
    }

    @Test
    public void openWpsStoresAZipDocumentUnderXbmBrowser() throws Exception {
        // The network is marked as validated before the upload and the open.
        DeviceAndTabsTest.networkValidated(activity);
        File zip = new File(activity.getCacheDir(), "doc.zip");
        // The file only needs to begin with the zip signature letters PK.
        Files.write(zip.toPath(), new byte[] {'P', 'K', 5, 6});
        String code = outer.UploadFile(zip.getPath());
        // The result is false, yet the document must still be stored as the upload code with .zip
        // appended, under XBM_Browser.
        assertFalse(outer.OpenWPS(code, "user", 0));
        assertTrue(new File(activity.getExternalFilesDir(null), "XBM_Browser/" + code + ".zip").isFile());
    }

    @Test
    public void createFileOnAFreshInstallHoldsTheText() throws Exception {
        // A fresh install has no XBM_Browser folder, so CreateFile must create it before writing.
        assertFalse(new File(activity.getExternalFilesDir(null), "XBM_Browser").exists());
        String strPath = outer.CreateFile("设备 A");
        // The returned path holds exactly the given text, encoded as UTF-8.
        assertEquals("设备 A", new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8));
    }
}
