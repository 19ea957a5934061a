package uk.org.pritato.zipit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    /** Opens the picture screen as a picture link does. */
    private ImageActivity open(String picture) {
        // The name after img/ matches the path asset() reads under www/, so circle.png here pairs
        // with www/img/circle.png, which is also the label the share hit carries.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zipit://image/img/" + picture));
        return Robolectric.buildActivity(ImageActivity.class, link).setup().get();
    }

    private byte[] asset(String picture) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open("www/img/" + picture).readAllBytes();
    }

    /** Runs the main thread until the media saver's callback has done its work. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, and it returns quietly on timeout so
        // the caller's assertions report it; the sleep gives the saver's thread time, and idling
        // runs the callback that thread posts.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void viewShowsThePictureOfTheLinkAndUpCloses() {
        ImageActivity circle = open("circle.png");
        ImageView view = (ImageView) circle.findViewById(R.id.image_view);
        // Sampling pixel (100, 100) of each loaded bitmap tells the two assets apart by colour,
        // showing that the link's name picks the picture.
        assertEquals(Color.rgb(30, 90, 220), ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(100, 100));
        view = (ImageView) open("square.png").findViewById(R.id.image_view);
        assertEquals(Color.rgb(200, 30, 30), ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(100, 100));

        shadowOf(circle).clickMenuItem(android.R.id.home);
        assertTrue(circle.isFinishing());
    }

    @Test
    public void missingPictureLeavesTheViewBlankAndIsNotShared() {
        // Storage is mounted here so the share failure below comes from the missing picture, not
        // from the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageActivity activity = open("missing.png");
        assertNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.share_failed), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareCopiesThePictureOutAndOffersIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageActivity activity = open("circle.png");
        shadowOf(activity).clickMenuItem(R.id.share);
        // EasyTracker here logs each hit's map, so the first log line is the share event, labelled
        // with the asset path.
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(0).msg.contains("&ea=Share, &el=www/img/circle.png"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The copy keeps the picture's file name and sits in the app's own external files folder;
        // EXTRA_STREAM carries it as a file Uri.
        File copy = new File(activity.getExternalFilesDir(null), "circle.png");
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(asset("circle.png"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void shareNeedsWritableStorage() {
        // With no storage state set in this test, share reports sdcard_required; read-only storage
        // gets past that check and ends in share_failed instead.
        ImageActivity activity = open("circle.png");
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.sdcard_required), toast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.share_failed), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveStoresThePictureInTheGalleryAndNotifies() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageActivity activity = open("square.png");
        shadowOf(activity).clickMenuItem(R.id.save);
        // A broadcast appears only once the saver's callback has run, so await polls for one.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        await(() -> !broadcasts.isEmpty());

        Uri uri = broadcasts.get(0).getData();
        assertEquals(ImageActivity.ACTION_NEW_PICTURE, broadcasts.get(0).getAction());
        // The broadcast carries the new MediaStore row's Uri, under the external images table, as
        // its data.
        assertTrue(uri.toString().startsWith(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(asset("square.png"), activity.getContentResolver().openInputStream(uri).readAllBytes());

        // The notification posted under id 0 has the download title, and its content intent opens
        // the same row Uri.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals(activity.getString(R.string.download_complete_title), shadowOf(notification).getContentTitle());
        assertEquals(uri, shadowOf(notification.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void saveNeedsMountedStorageAndReportsAFailedStore() throws Exception {
        // Read-only storage stops save at its storage check with sdcard_required, while share with
        // the same state got as far as share_failed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        ImageActivity activity = open("square.png");
        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(activity.getString(R.string.sdcard_required), toast());

        // A file where the Pictures folder should be makes storing fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The saver then deletes its row and calls back with a null Uri, which the screen reports
        // as save_failed.
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.createNewFile());
        shadowOf(activity).clickMenuItem(R.id.save);
        await(() -> activity.getString(R.string.save_failed).equals(toast()));
        assertEquals(activity.getString(R.string.save_failed), toast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
