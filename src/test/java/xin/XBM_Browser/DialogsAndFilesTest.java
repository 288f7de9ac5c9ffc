/*
 * Tests flows that leave the activity and come back: an update download that ends in an install
 * intent, script dialogs answered by their buttons, cache and database cleaning, a document edited
 * elsewhere and uploaded again, and a printer picked from a device list. fetch reads raw bytes
 * from the test server so they can be compared with what the app saved. started pops intents until
 * the wanted one appears.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.webkit.JsResult;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Update and JavaScript dialogs, cache and database cleaning, WPS round trip, printer choice. */
public class DialogsAndFilesTest extends AppPage {

    private static byte[] fetch(String strAddr) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(strAddr).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The next intent the activity started that satisfies the action and package given. */
    private Intent started(String strAction, String strPackage) {
        // Each call removes intents from the shadow's queue, so any intent skipped here is gone
        // for later checks.
        for (Intent ii; (ii = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A null package matches any package.
            if (strAction.equals(ii.getAction()) && (strPackage == null || strPackage.equals(ii.getPackage()))) {
                return ii;
            }
        }
        // Running out of intents fails the test and names the missing action.
        throw new AssertionError("not started: " + strAction);
    }

    @Test
    public void newerVersionDownloadsApkAndSendsInstallIntent() throws Exception {
        // FileProvider keeps the roots of the first test's files folder in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A configured version code of 999 is above the app's own 570, so CheckUpdate finds an
        // update and shows its dialog.
        activity.m_xxConfigure.verCode = 999;
        assertTrue(outer.CheckUpdate());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Confirming starts the download; the install intent follows once the file is saved.
        dialog.findViewById(R.id.positiveButton).performClick();

        Intent install = started(Intent.ACTION_VIEW, null);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider authority rather than as a plain file
        // URI.
        assertEquals(activity.getPackageName() + ".fileProvider", install.getData().getAuthority());
        File apk = new File(activity.getExternalFilesDir(null), "XBM_Browser/XBM_Browser.apk");
        // The saved APK must match the server's file byte for byte.
        assertArrayEquals(fetch(TestSupport.ROOT + "XBM_Browser.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void javascriptAlertAndConfirmAreAnsweredByTheButtons() {
        List<Boolean> answers = new ArrayList<>();
        // The list collects each result the receiver is handed; after the later cancel it must
        // still hold only one entry.
        JsResult result = new JsResult(rr -> answers.add(rr.getResult()));
        shadowOf(view).getWebChromeClient().onJsConfirm(view, "", "删除这条记录？", result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("删除这条记录？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The positive button confirms, so the receiver gets true and the dialog closes.
        dialog.findViewById(R.id.positiveButton).performClick();
        TestSupport.idle();
        assertEquals(Boolean.TRUE, answers.get(0));
        assertFalse(dialog.isShowing());

        JsResult second = new JsResult(rr -> answers.add(rr.getResult()));
        shadowOf(view).getWebChromeClient().onJsConfirm(view, "", "退出？", second);
        // The negative button cancels the second result instead of confirming it.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(shadowOf(second).wasCancelled());
        assertEquals(1, answers.size());

        // Returning true tells the WebView that the client shows the alert itself.
        assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "", "已保存", new JsResult(rr -> { })));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("已保存", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cacheIsMeasuredAndClearedAndDatabasesDeleted() throws Exception {
        File sub = new File(activity.getCacheDir(), "pages");
        sub.mkdirs();
        // 1536 bytes in a subfolder plus 512 at the top make 2048 bytes, shown as 2.00KB. So the
        // size includes subfolders and is formatted with two decimals.
        Files.write(new File(sub, "a.bin").toPath(), new byte[1536]);
        Files.write(new File(activity.getCacheDir(), "b.bin").toPath(), new byte[512]);
        assertEquals("2.00KB", outer.GetCacheSize());

        assertTrue(outer.ClearCache());
        // An empty cache reads 0B, with no decimals.
        assertEquals("0B", outer.GetCacheSize());

        // The app's database exists after setup, so its removal can be observed.
        assertTrue(activity.getDatabasePath("XBM_Browser.db").exists());
        assertTrue(outer.ClearDatabase());
        assertFalse(activity.getDatabasePath("XBM_Browser.db").exists());
    }

    @Test
    public void documentSavedInWpsIsUploadedAgain() throws Exception {
        // The network must count as available before OpenWPS is called.
        DeviceAndTabsTest.networkValidated(activity);
        // Mode 1 asks the editor to report saves: the intent carries SendSaveBroad and a SavePath,
        // and a save receiver is registered.
        assertTrue(outer.OpenWPS("sample.pdf", "张三", 1));
        Intent wps = started(Intent.ACTION_VIEW, XBM_WpsService.WPS_PACKAGE);
        assertTrue(wps.getBooleanExtra("SendSaveBroad", false));
        String strPath = wps.getStringExtra("SavePath");
        // Writes edited content to SavePath, as the editor would on saving.
        Files.write(new File(strPath).toPath(), "edited in WPS".getBytes("UTF-8"));

        // delivered as the system does, with the activity that registered the receiver as its context
        Intent saved = new Intent("cn.wps.moffice.broadcast.AfterSaved").putExtra("CurrentPath", strPath);
        for (ShadowApplication.Wrapper ww : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (ww.getIntentFilter().hasAction(saved.getAction())) {
                ww.getBroadcastReceiver().onReceive(activity, saved);
            }
        }
        // On a save, the receiver starts UploadFile for the saved path.
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadFile.class.getName(), upload.getComponent().getClassName());
        // setup runs the uploader's full lifecycle, after which it uploads and finishes by itself.
        UploadFile uploader = Robolectric.buildActivity(UploadFile.class, upload).setup().get();
        waitFor(uploader::isFinishing);

        // The toast ends with the code the server stored the file under, and GetDoc with that code
        // must return the edited text.
        String strCode = ShadowToast.getTextOfLatestToast().replace("文件已上传：", "");
        assertEquals("edited in WPS", new String(fetch(TestSupport.ROOT + "XBM_Service.bsp?GetDoc&Source=" + strCode), "UTF-8"));
    }

    @Test
    public void documentOpensAgainAfterTheSaveReceiverIsDropped() {
        DeviceAndTabsTest.networkValidated(activity);
        assertTrue(outer.OpenWPS("sample.pdf", "张三", 1));
        // The mode 0 calls drop the save receiver that mode 1 registered. A second mode 0 call
        // must still succeed with nothing left to unregister.
        assertTrue(outer.OpenWPS("sample.pdf", "张三", 0));
        assertTrue(outer.OpenWPS("sample.pdf", "张三", 0));
        for (ShadowApplication.Wrapper ww : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(ww.getIntentFilter().hasAction("cn.wps.moffice.broadcast.AfterSaved"));
        }
    }

    @Test
    public void chosenPrinterIsSavedAndPutIntoThePage() {
        // An enabled adapter with one bonded, named device gives the device list a single row.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("GP-1324D");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        outer.SelectPrinter("printer");
        // SelectPrinter opens the device list and waits for its result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class, request.intent).setup().get();
        ListView rows = list.findViewById(R.id.deviceList);
        // Clicking row 0 picks the only device and finishes the list with RESULT_OK.
        rows.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // Hands the list's result back to the browser. It stores the name and address, readable
        // through GetParameter(1, ...), and puts address,name into the page field.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("GP-1324D", activity.GetParameter(1, "PD_Name"));
        assertEquals("00:11:22:33:44:55", activity.GetParameter(1, "PD_Addr"));
        assertEquals(putValue("printer", "00:11:22:33:44:55,GP-1324D"), page());
    }

    @Test
    public void bluetoothChangesAreReported() {
        DeviceAndTabsTest.showTabs(activity, 1);
        // A STATE_OFF broadcast after showTabs must produce the toast below.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestSupport.idle();
        assertEquals("蓝牙已经关闭", ShadowToast.getTextOfLatestToast());
    }
}
