/*
 * Covers how pages reach the main WebView: downloading pages and resources into the activity's
 * folder, loading them from file or from the server, offline fallback to a cached copy, root and
 * popup navigation, link handling in the WebViewClient, and saving an image through the context
 * menu. Results are read from the last loaded URL via page(), and from files, started intents and
 * the media store.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xin.XBM_Browser.TestSupport.ROOT;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;

public class PagesTest extends AppPage {
    /**
     * Builds the file URL for a page cached in m_strFolder, which is what the app loads for local
     * copies.
     */
    private String file(String name) {
        return "file://" + activity.m_strFolder + "/" + name;
    }

    @Test
    public void pagesDownloadWithResourcesAndLoad() throws Exception {
        // DownloadPage saves the page together with the listed resource into the folder, and
        // LoadFormFile then shows the local copy.
        outer.DownloadPage("Page3.html", "Page3.html", "picture.png");
        assertTrue(new File(activity.m_strFolder, "picture.png").length() > 0);
        outer.LoadFormFile("Page3.html");
        assertEquals(file("Page3.html"), page());
        // When a local name is given, LoadFormPage downloads the page and shows the saved file
        // rather than the server URL.
        outer.LoadFormPage("Page2.html", "Page2.html", "XBM_Issuer.js");
        assertTrue(new File(activity.m_strFolder, "Page2.html").length() > 0);
        assertEquals(file("Page2.html"), page());
        // A full URL with no local name is loaded straight from the server.
        outer.LoadFormPage(ROOT + "Page1.html", null, null);
        assertEquals(ROOT + "Page1.html", page());
        // When the download fails, LoadFormPage falls back to loading the server URL itself.
        outer.LoadFormPage("Gone.html", "Gone.html", null);
        assertEquals(ROOT + "Gone.html", page());
        // Calls made off the UI thread are posted to the main looper, so nothing changes until it
        // idles; after that the load posted last is the one shown.
        Thread bridge = new Thread(() -> { outer.LoadFormFile("Page3.html"); outer.LoadFormPage(ROOT + "Page1.html", null, null); });
        bridge.start(); // as the page calls them, off the UI thread
        bridge.join();
        assertEquals(ROOT + "Gone.html", page());
        TestSupport.idle();
        assertEquals(ROOT + "Page1.html", page());
    }

    @Test
    public void offlineModeServesCachedPage() throws Exception {
        // The page is cached and the app is then restarted, so the cached file comes from an
        // earlier run.
        outer.DownloadPage("Page2.html", "Page2.html", null);
        startApp();
        // In offline mode the cached Page2.html is shown in place of the missing Gone.html; with
        // offline mode off, the server URL is loaded instead.
        outer.SetOfflineMode(1);
        outer.LoadFormPage("Gone.html", "Page2.html", null);
        assertEquals(file("Page2.html"), page());
        outer.SetOfflineMode(0);
        outer.LoadFormPage("Gone.html", "Page2.html", null);
        assertEquals(ROOT + "Gone.html", page());
    }

    @Test
    public void rooterPopupAndWebLinkers() {
        // The page shown after startup is the root that GotoRooter returns to.
        String rooter = page();
        outer.LoadFormFile("Page3.html");
        outer.GotoRooter();
        TestSupport.idle();
        assertEquals(rooter, page());
        // Mode 0 loads the address relative to ROOT. Mode 1 routes it through XBM_Service.bsp with
        // the address URL-encoded as Source, so ? and = become %3F and %3D.
        outer.PopupLinker(0, "Page3.html");
        TestSupport.idle();
        assertEquals(ROOT + "Page3.html", page());
        outer.PopupLinker(1, "Page1.html?ID=2");
        TestSupport.idle();
        assertEquals(ROOT + "XBM_Service.bsp?EXEC&Source=Page1.html%3FID%3D2", page());
        // ShowWebLinker hands the address to an outside ACTION_VIEW intent rather than the
        // WebView.
        outer.ShowWebLinker("https://example.com/a");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/a", web.getDataString());
    }

    /**
     * Builds a WebResourceRequest proxy on which any method returns the parsed URL, which is
     * enough for the client's getUrl.
     */
    private boolean follow(String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        return client.shouldOverrideUrlLoading(view, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url)));
    }

    /**
     * Checks that the next started intent views a non-empty PDF file whose path ends with the
     * given name.
     */
    private void opened(String name) {
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getData().getPath().endsWith(name));
        assertTrue(new File(open.getData().getPath()).length() > 0);
    }

    @Test
    public void linksShowImagesAndOpenDocuments() {
        ConnectivityManager net = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), validated);
        // A true return means the client handled the link itself; images are loaded in the
        // WebView.
        assertTrue(follow(ROOT + "picture.png"));
        assertEquals(ROOT + "picture.png", page());
        // A GetDoc request is saved under XBM_Browser with .pdf appended to the Source name, then
        // opened as a PDF.
        assertTrue(follow(ROOT + "XBM_Service.bsp?GetDoc&Source=sample.pdf"));
        opened("/XBM_Browser/sample.pdf.pdf");
        // A direct link to a PDF keeps its own file name.
        assertTrue(follow(ROOT + "sample.pdf"));
        opened("/XBM_Browser/sample.pdf");
        assertTrue(follow(ROOT + "Page3.html"));
        assertEquals(ROOT + "Page3.html", page());
        assertTrue(follow("https://example.com/a")); // a foreign page goes to the browser, away from outer
        assertEquals(ROOT + "Page3.html", page());
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void contextMenuSavesPictureToAlbum() throws Exception {
        // An image hit gives a context menu whose first item saves the picture; the save finishes
        // asynchronously, so the test waits for the confirmation dialog.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, ROOT + "picture.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        assertEquals("保存到图库", menu.getItem(0).getTitle());
        menu.performItemAction(menu.getItem(0), 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("图片已保存至相册！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        try (Cursor album = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(album.moveToFirst());
            // The album entry must point to a file of the same size as the picture served from
            // stubs/site.
            assertEquals(new File("stubs/site/picture.png").length(), new File(album.getString(0)).length());
        }
    }
}
