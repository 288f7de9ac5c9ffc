/*
 * Tests the bridge calls that reach outside hardware and apps: a broadcast barcode scanner, a
 * Bluetooth ring scanner that speaks framed packets, GPS location, map navigation intents, and the
 * WeChat and Alipay payment paths. Results come back to the page as javascript URLs, so most
 * checks compare page() or a tab's last URL with the expected PutValue or PayCallbackExec call.
 * Bluetooth, location and payment work runs on worker threads. Those tests therefore poll with
 * waitFor, or join a bridge thread and then idle the main looper before checking.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class DevicesTest extends AppPage {
    @Test
    public void scannerBroadcastReachesPage() {
        // The receiver listens for this action and reads the code from the barcode extra.
        // SetBarcodeEditor names the page field the code is put into.
        outer.SetBarcodeReceiver("scanner.RESULT", "barcode", "");
        outer.SetBarcodeEditor("code");
        activity.sendBroadcast(new Intent("scanner.RESULT").putExtra("barcode", "6901234567892"));
        TestSupport.idle();
        assertEquals(putValue("code", "6901234567892"), page());
        // A code holding a quote and a backslash must arrive with a backslash added before each,
        // so the javascript string literal stays intact.
        activity.sendBroadcast(new Intent("scanner.RESULT").putExtra("barcode", "69\"01\\2"));
        TestSupport.idle();
        assertEquals("javascript: PutValue(\"code\", \"69\\\"01\\\\2\")", page());
    }

    /** 55, length, order, data, checksum (byte sum from length to data), AA. */
    static byte[] frame(int order, byte... data) {
        // Five bytes surround the data: start, length and order before it, and checksum and end
        // marker after it. Five data bytes therefore give a 10-byte array.
        byte[] bytes = new byte[data.length + 5];
        bytes[0] = 0x55;
        // The length byte is the data length plus 3, for example 8 for five data bytes.
        bytes[1] = (byte) (data.length + 3);
        bytes[2] = (byte) order;
        System.arraycopy(data, 0, bytes, 3, data.length);
        // Adds bytes 1 up to the last data byte into the checksum slot, wrapping at 8 bits. For
        // frame(0x0E) with no data the sum is 3 + 0x0E = 0x11.
        for (int ii = 1; ii < bytes.length - 2; ii++) {
            bytes[bytes.length - 2] += bytes[ii];
        }
        bytes[bytes.length - 1] = (byte) 0xAA;
        return bytes;
    }

    @Test
    public void ringScannerFramesReachPageOrToast() throws Exception {
        // A bonded remote device at the same address that SetInputReceiver is given below.
        BluetoothDevice ring = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(ring).setBondState(BluetoothDevice.BOND_BONDED);
        outer.SetBarcodeEditor("code");
        outer.SetInputReceiver("00:11:22:33:44:55");
        // CheckInputer gives 0 while the receiver runs and 1 once it has ended; both waits in this
        // test rely on that.
        waitFor(() -> outer.CheckInputer() == 0);
        // Bytes written to this feeder become input on the socket that the receiver reads.
        OutputStream feed = shadowOf(ring.createRfcommSocketToServiceRecord(Helper.uuid)).getInputStreamFeeder();
        // An order 0x02 frame carries a scanned code, which ends up in the page field code.
        feed.write(frame(0x02, "A1234".getBytes()));
        waitFor(() -> putValue("code", "A1234").equals(page()));
        byte[] wrong = frame(0x02, "B5678".getBytes());
        // Raising the checksum by one makes the frame invalid, so the page must still show A1234
        // afterwards.
        wrong[wrong.length - 2]++;
        feed.write(wrong);
        feed.flush(); // wakes the reader at once
        // A rejected frame changes nothing that waitFor could poll, so the test waits a fixed time
        // instead.
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(putValue("code", "A1234"), page());
        // This order 0x05 frame must lead to the toast below rather than to a page update.
        feed.write(frame(0x05, (byte) 0, (byte) 0xF0));
        waitFor(() -> "指环电量不足，请及时充电！".equals(ShadowToast.getTextOfLatestToast()));
        feed.close(); // the ring disconnects: the receiver ends
        waitFor(() -> outer.CheckInputer() == 1);
        // Stopping a receiver that has already ended leaves CheckInputer at 1.
        outer.StopInputReceiver();
        assertEquals(1, outer.CheckInputer());
    }

    @Test
    public void ringScannerRequestFramesCountTheirBytes() {
        // The length byte counts the encoded bytes of the data string, not its characters.
        assertArrayEquals(frame(0x0E, "扫码".getBytes()), CRCVerify.ReqToBytes("0E", "扫码"));
        // Empty data gives a bare five-byte frame.
        assertArrayEquals(frame(0x0E), CRCVerify.ReqToBytes("0E", ""));
        // Order 03 with empty data still carries one zero data byte, unlike order 0E.
        assertArrayEquals(frame(0x03, (byte) 0), CRCVerify.ReqToBytes("03", ""));
        // Order 01 with arguments 00 and empty yields two zero data bytes.
        assertArrayEquals(frame(0x01, (byte) 0, (byte) 0), CRCVerify.ReqToBytes("01", "00", ""));
    }

    @Test
    public void locationFromProviderReachesPage() throws Exception {
        // The permission must already be granted when OpenGpsMode runs; only then is the simulated
        // location expected to reach m_dbGpsLatitude.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        outer.OpenGpsMode();
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(30.5);
        place.setLongitude(114.25);
        place.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(place);
        TestSupport.idle();
        assertEquals(30.5, XBM_BrowserActivity.m_dbGpsLatitude, 0);
        // GetLocation lists longitude before latitude.
        assertEquals("[114.25, 30.5]", outer.GetLocation());
        outer.QueryLocation("place");
        assertEquals(putValue("place", "[114.25, 30.5]"), page());
        Thread bridge = new Thread(() -> outer.QueryLocation("spot")); // as the page calls it, off the UI thread
        bridge.start();
        bridge.join();
        // Called off the UI thread, QueryLocation posts its page update, so the page still shows
        // the earlier result until the looper is idled.
        assertEquals(putValue("place", "[114.25, 30.5]"), page());
        TestSupport.idle();
        assertEquals(putValue("spot", "[114.25, 30.5]"), page());
    }

    private Intent navigate(int type, String app) {
        // Installs the given package, or none for null. Then it asserts that MapNavigate reports
        // success exactly when a package was installed, and returns the started intent, or null if
        // none was started.
        if (app != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertEquals(app != null, outer.MapNavigate(type, 114.25, 30.5, "Depot"));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mapNavigateOpensInstalledMapApp() {
        // Type 2 with no map app installed starts nothing and only shows the toast.
        assertEquals(null, navigate(2, null));
        assertEquals("未安装高德地图或百度地图", ShadowToast.getTextOfLatestToast());
        Intent baidu = navigate(1, "com.baidu.BaiduMap");
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // The destination lists latitude before longitude, the reverse of the MapNavigate argument
        // order.
        assertEquals("baidumap://map/direction?destination=30.5,114.25&name=Depot&mode=driving", baidu.getDataString());
        Intent amap = navigate(2, "com.autonavi.minimap");
        assertEquals("com.autonavi.minimap", amap.getPackage());
        // This package gets latitude and longitude as separate lat and lon fields.
        assertEquals("androidamap://navi?sourceApplication=XBM_Browser&poiname=Depot&lat=30.5&lon=114.25&dev=1&style=2", amap.getDataString());
    }

    /** Starts the page's Alipay payment and waits for its worker thread. */
    static void payByAlipay(WebViewEx outer) throws InterruptedException {
        // Snapshot of the live threads before the call, so the payment worker can be told apart as
        // a new thread.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertTrue(outer.AlipayExecute("app_id=1&biz_content={}&sign=6"));
        // Takes the first new thread that has a default Thread- name. This relies on no other
        // unnamed thread starting at the same moment.
        Thread pay = Thread.getAllStackTraces().keySet().stream()
                .filter(run -> !before.contains(run) && run.getName().startsWith("Thread-")).findFirst().get();
        // Waiting for the worker to end means the caller checks the page only after the payment
        // attempt is over.
        waitFor(() -> !pay.isAlive());
    }

    @Test
    public void paymentsWithoutWalletEndUnpaid() throws Exception {
        // With no wallet app installed, even a complete order is refused.
        assertFalse(outer.WeiXinExecute("{\"appid\":\"wx1\",\"partnerid\":\"1\",\"prepayid\":\"2\",\"noncestr\":\"3\","
                + "\"timestamp\":\"4\",\"package\":\"Sign=WXPay\",\"sign\":\"5\"}"));
        // Malformed JSON is refused with false rather than throwing.
        assertFalse(outer.WeiXinExecute("{appid"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4)); // the SDK refuses a payment within 3 s of boot as repeated
        payByAlipay(outer);
        // With no wallet answer, the page never receives PayCallbackExec.
        assertFalse(page().contains("PayCallbackExec"));
    }

    /** The wallet's answer as PayTask.payV2 reads it (SDK 15.8.40 parses it in com.alipay.sdk.m.y.o); paid only here, in the test. */
    @Implements(className = "com.alipay.sdk.m.y.o")
    public static class PaidAlipay {
        @Implementation
        protected static Map<String, String> a(@ClassName("com.alipay.sdk.m.w.a") Object xxContext, String strResult) {
            // Any result string parses to resultStatus 9000. The next test expects the paying page
            // to then get PayCallbackExec(2).
            return Collections.singletonMap("resultStatus", "9000");
        }
    }

    @Test
    @Config(shadows = PaidAlipay.class)
    public void alipayAnswerReachesThePayingPage() throws Exception {
        // The payment is started from the tab page, so the callback must reach that page and not
        // the main view.
        WebView page = DeviceAndTabsTest.showTabs(activity, 1);
        Thread bridge = new Thread(() -> ((WebViewEx) TestSupport.outer(page)).AlipayExecute("app_id=1&biz_content={}&sign=6"));
        bridge.start(); // as the page calls it, off the UI thread
        bridge.join();
        // The answer arrives from the payment worker, so the test polls the tab's last URL until
        // it appears.
        waitFor(() -> "javascript: PayCallbackExec(2);".equals(TestSupport.lastUrl(page)));
    }

    @Test
    public void weChatAnswerReachesThePageThroughItsEntryActivity() throws Exception {
        WebView page = DeviceAndTabsTest.showTabs(activity, 1);
        // The call returns false, but the answers sent below are still expected at this tab page.
        assertFalse(((WebViewEx) TestSupport.outer(page)).WeiXinExecute("{\"appid\":\"wx1\",\"partnerid\":\"1\",\"prepayid\":\"2\","
                + "\"noncestr\":\"3\",\"timestamp\":\"4\",\"package\":\"Sign=WXPay\",\"sign\":\"5\"}"));
        // Kept so a cancelled answer can be checked to leave the tab's URL unchanged.
        String shown = TestSupport.lastUrl(page);
        // Cancel is sent first, then success. Only ERR_OK, which is 0, should produce
        // PayCallbackExec(1).
        for (int errCode : new int[] {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_OK}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode; // WeChat's answer; paid only here, in the test
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            // The token marks the bundle as a message for MMessageActV2 to deliver.
            bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
            MMessageActV2.Args args = new MMessageActV2.Args();
            // The answer is addressed to the payment entry activity by package and class name.
            args.targetPkgName = "HBGyl.XBM_Browser";
            args.targetClassName = "HBGyl.XBM_Browser.wxapi.WXPayEntryActivity";
            args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
            args.bundle = bundle;
            // Drains intents already started, so the next one read is the one send produced.
            while (shadowOf(activity).getNextStartedActivity() != null) { }
            assertTrue(MMessageActV2.send(activity.getApplication(), args));

            // the system hands the intent to the running activity that the entry stands for
            Intent answer = shadowOf(activity).getNextStartedActivity();
            // The entry is an alias whose target is the browser activity with single-task launch.
            // The intent is therefore delivered to the running instance, which
            // controller.newIntent simulates.
            ActivityInfo entry = activity.getPackageManager().getActivityInfo(answer.getComponent(), 0);
            assertEquals(XBM_BrowserActivity.class.getName(), entry.targetActivity);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, entry.launchMode);
            controller.newIntent(answer);
            assertEquals(errCode == 0 ? "javascript: PayCallbackExec(1);" : shown, TestSupport.lastUrl(page));
        }
    }
}
