/*
 * Tests galaxyActivity's image gallery path: startImageGalleryStatic asks for storage permission
 * and starts an ACTION_OPEN_DOCUMENT picker under request code 1001, and the picked document
 * becomes a file path and orientation reported to the engine as onCloseImageGallery. The
 * document's authority decides how the path is found: external storage ids map straight to a path,
 * while media and downloads documents are looked up through content providers, which RowProvider
 * answers here. Each failure, cancel included, ends as the same cancel line.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Result flag 0, an empty path and orientation 0; the double space comes from the empty path.
     */
    private static final String CANCEL = "onCloseImageGallery 0  0";
    private ActivityController<galaxyActivity> game;
    private File image;

    /** A media or downloads provider that answers every query with one row. */
    public static class RowProvider extends ContentProvider {
        /**
         * The row handed back to every query, padded with nulls or cut to the projection's length
         * by Arrays.copyOf; uri and args keep the last query so tests can check how the document
         * was looked up.
         */
        static Object[] row;
        static Uri uri;
        static String[] args;

        @Override
        public Cursor query(Uri u, String[] projection, String selection, String[] selectionArgs, String order) {
            uri = u;
            args = selectionArgs;
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(Arrays.copyOf(row, projection.length));
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void launch() throws Exception {
        // One provider class serves both authorities, so row, uri and args are shared and the last
        // query wins.
        Robolectric.setupContentProvider(RowProvider.class, "media");
        Robolectric.setupContentProvider(RowProvider.class, "downloads");
        // The picked file has to exist on external storage, since a missing file counts as a
        // failure.
        image = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
        image.getParentFile().mkdirs();
        image.createNewFile();
        game = GalaxyHost.launch();
    }

    @After
    public void shutDown() {
        GalaxyHost.shutDown();
    }

    /** Opens the gallery and answers with a picked document; returns what the engine heard last. */
    private String pick(String authority, String documentId, int resultCode) {
        galaxyActivity.startImageGalleryStatic();
        ShadowActivity shadow = shadowOf(game.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Intent data = new Intent().setData(DocumentsContract.buildDocumentUri(authority, documentId));
        // receiveResult finds the request by its intent, so the activity's own request code is
        // used without the test naming it.
        shadow.receiveResult(request.intent, resultCode, data);
        return engine().get(engine().size() - 1);
    }

    @Test
    public void aPickedImageReachesTheEngineWithItsOrientation() {
        // The row gives the path and 90, and the line ends with 90, so the second column is read
        // as the orientation.
        RowProvider.row = new Object[] {image.getPath(), 90};
        assertEquals("onCloseImageGallery 1 " + image.getPath() + " 90",
                pick("com.android.providers.media.documents", "image:42", Activity.RESULT_OK));
        // The media id is the part of "image:42" after the colon, passed as the selection
        // argument.
        assertArrayEquals(new String[] {"42"}, RowProvider.args);
    }

    @Test
    public void theGalleryAsksForStorageAndOpensThePicker() {
        galaxyActivity.startImageGalleryStatic();
        ShadowActivity shadow = shadowOf(game.get());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void eachProviderResolvesThePickedFile() {
        // No provider row is needed here: "primary:DCIM/a.jpg" maps to the external storage folder
        // plus the part after the colon, with orientation 0.
        assertEquals("onCloseImageGallery 1 " + image.getPath() + " 0",
                pick("com.android.externalstorage.documents", "primary:DCIM/a.jpg", Activity.RESULT_OK));

        // A one-column row: the downloads lookup yields only a path, so the orientation stays 0.
        RowProvider.row = new Object[] {image.getPath()};
        assertEquals("onCloseImageGallery 1 " + image.getPath() + " 0",
                pick("com.android.providers.downloads.documents", "7", Activity.RESULT_OK));
        // A plain numeric id such as 7 is appended to the public downloads uri.
        assertEquals("content://downloads/public_downloads/7", RowProvider.uri.toString());
    }

    @Test
    public void failuresEndAsACancel() {
        ShadowToast.reset();
        // A path that does not exist also shows a toast; the next cases fail on the document id (a
        // non-numeric download id, a media type other than image, a volume other than primary),
        // and a canceled result ends the same way.
        assertEquals(CANCEL, pick("com.android.externalstorage.documents", "primary:DCIM/none.jpg", Activity.RESULT_OK));
        assertEquals("画像の読み込みに失敗しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(CANCEL, pick("com.android.providers.downloads.documents", "msf:7", Activity.RESULT_OK));
        assertEquals(CANCEL, pick("com.android.providers.media.documents", "video:3", Activity.RESULT_OK));
        assertEquals(CANCEL, pick("com.android.externalstorage.documents", "1234-5678:a.jpg", Activity.RESULT_OK));
        assertEquals(CANCEL, pick("com.android.externalstorage.documents", "primary:DCIM/a.jpg", Activity.RESULT_CANCELED));
    }

    @Test
    public void aResultForTheEarlierInstanceIsDroppedAfterRecreation() {
        // Recreated while the request is open; the new instance reports onRestoreMainActivity
        // right after the restore log line.
        galaxyActivity.startImageGalleryStatic();
        game.recreate();
        assertEquals("onRestoreMainActivity", engine().get(engine().indexOf("addLog *** restoreInstance()") + 1));
        Intent data = new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:DCIM/a.jpg"));
        // A 1001 result reaching the new instance is dropped, yet a fresh pick afterwards still
        // answers.
        shadowOf(game.get()).callOnActivityResult(1001, Activity.RESULT_OK, data);
        assertFalse(engine().contains("onCloseImageGallery 1 " + image.getPath() + " 0"));

        assertEquals("onCloseImageGallery 1 " + image.getPath() + " 0",
                pick("com.android.externalstorage.documents", "primary:DCIM/a.jpg", Activity.RESULT_OK));
    }

    @Test
    public void otherResultsGoToTheControllersAndLeaveTheGalleryPending() {
        galaxyActivity.startImageGalleryStatic();
        ShadowActivity shadow = shadowOf(game.get());
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // Code 42 is not the gallery's, so it goes to the other controllers and the gallery stays
        // pending.
        shadow.callOnActivityResult(42, Activity.RESULT_OK, new Intent());
        assertFalse(engine().toString().contains("onCloseImageGallery"));

        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        // The still-pending request ends in the cancel line when canceled with no data.
        assertEquals(CANCEL, engine().get(engine().size() - 1));
    }
}
