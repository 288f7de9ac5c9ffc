/*
 * Checks how pictures from the camera, the gallery and a document provider reach a page. The app
 * compresses each picture into the shared Pictures album and writes the paths into the named page
 * field, or it hands URIs to the page's file input. Source pictures are generated 2000x1500 JPEGs,
 * and results are checked by file location, size and decoded width. Clicks on the latest dialog's
 * buttons make the user's choices, and receiveResult delivers what the picker or camera returns.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class PicturesTest extends AppPage {
    /** Where the media store puts new pictures; a device has it already. */
    private static File album() {
        // Compressed copies must land directly in this folder, not in a subfolder.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
    }

    /** A smooth 2000x1500 picture, as a camera or the gallery leaves it. */
    private static File picture(File file) throws Exception {
        // Red rises every 8 columns and green every 6 rows; for example, row 12, column 16 is
        // index 24016, giving red 2 and green 2. The maxima of 1999/8 and 1499/6 are both 249, so
        // neither value spills into another channel.
        int[] pixels = new int[2000 * 1500];
        for (int ii = 0; ii < pixels.length; ii++) {
            pixels[ii] = 0xFF000000 | (ii % 2000 / 8) << 16 | (ii / 2000 / 6) << 8;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 makes the source file large, so every compressed copy should come out
            // smaller.
            Bitmap.createBitmap(pixels, 2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Clicks a button in the latest dialog and returns the activity that it started for a result,
     * or null if it started none.
     */
    private IntentForResult click(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void cameraPictureIsCompressedIntoPage() throws Exception {
        // With camera permission granted up front, StartCamera goes straight to the capture
        // intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With a limit of 32, the result must stay under 32 * 1024 bytes.
        outer.SetMaxFileSize(32);
        outer.StartCamera("photo");
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The test writes the picture where EXTRA_OUTPUT points, just as a camera app would.
        File file = picture(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(putValue("photo", file.getPath()), page());
        assertTrue(file.length() < 32 * 1024);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        // The 2000-pixel-wide shot comes out scaled to a width of 500.
        assertEquals(500, size.outWidth);
    }

    @Test
    public void refusedCameraShowsDialog() {
        // Without permission, StartCamera asks for it, and a denial shows a CustomDialog.
        outer.StartCamera("photo");
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The pictures that the page got in editor, each a smaller copy of picture in the album. */
    private String[] compressed(String editor, Uri picture) {
        // putValue(editor, "") ends with two characters that follow the value, so the value starts
        // two characters before that prefix's end and stops two characters before the end of the
        // page URL; splitting it on commas yields the path list.
        String[] paths = page().substring(putValue(editor, "").length() - 2, page().length() - 2).split(",");
        for (String path : paths) {
            // Each copy must sit directly in the album, be non-empty and be smaller than its
            // source.
            assertEquals(album(), new File(path).getParentFile());
            assertTrue(new File(path).length() > 0 && new File(path).length() < new File(picture.getPath()).length());
        }
        return paths;
    }

    @Test
    public void galleryPicturesReachPage() throws Exception {
        Uri one = Uri.fromFile(picture(new File(activity.getCacheDir(), "one.jpg")));
        Uri two = Uri.fromFile(picture(new File(activity.getCacheDir(), "two.jpg")));
        // The album folder is created so that compressed copies have somewhere to go.
        album().mkdirs();
        outer.SelectImage("image");
        IntentForResult pick = click(R.id.selectButton);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(one));
        // A single pick arrives as the intent's data and yields one path.
        assertEquals(1, compressed("image", one).length);
        outer.SelectImages("images");
        pick = click(R.id.selectButton);
        Intent both = new Intent();
        // Several picks arrive as ClipData items; both sources are generated identically, so
        // checking the sizes against one covers both.
        both.setClipData(new ClipData("images", new String[]{"image/jpeg"}, new ClipData.Item(one)));
        both.getClipData().addItem(new ClipData.Item(two));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, both);
        assertEquals(2, compressed("images", one).length);

        // Registers a provider with the external-storage documents authority, so the document URI
        // returned below names a known provider.
        ResolveInfo storage = new ResolveInfo();
        storage.providerInfo = new ProviderInfo();
        storage.providerInfo.authority = "com.android.externalstorage.documents";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), storage);
        Uri three = Uri.fromFile(picture(new File(Environment.getExternalStorageDirectory(), "DCIM/three.jpg")));
        outer.SelectImage("image");
        pick = click(R.id.selectButton);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(storage.providerInfo.authority, "primary:DCIM/three.jpg")));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed("image", three)[0], size);
        // This copy decodes to a width of 1000, half of the source's 2000.
        assertEquals(1000, size.outWidth);
    }

    @Test
    public void fileInputGetsPicturesOrNullOnCancel() throws Exception {
        Uri one = Uri.fromFile(picture(new File(activity.getCacheDir(), "one.jpg")));
        // Starts with an empty array, which the callback must replace with either the picked URIs
        // or null.
        Uri[][] given = {{}};
        // The page's file input goes through the WebChromeClient's file chooser, which opens the
        // same select dialog.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> given[0] = uris, null);
        IntentForResult pick = click(R.id.selectButton);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, given[0]);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> given[0] = uris, null);
        // Cancel must answer the callback with null rather than leave the earlier pick in place.
        click(R.id.cancelButton);
        assertNull(given[0]);
    }

    @Test
    public void singleFileInputIsAnsweredWithoutMediaPathOrCamera() throws Exception {
        Uri one = Uri.fromFile(picture(new File(activity.getCacheDir(), "one.jpg")));
        Uri[] given = {Uri.EMPTY};
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null); // new pictures get no path
        // Mode 2 starts the picker without a dialog and passes back the single picked URI
        // unchanged.
        activity.OpenFileChooser(2, outer, uri -> given[0] = uri);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(one));
        assertEquals(one, given[0]);
        // Mode 1 asks for the camera, and a denial answers the callback with null.
        activity.OpenFileChooser(1, outer, uri -> given[0] = uri);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(given[0]);
    }
}
