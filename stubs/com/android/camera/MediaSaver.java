// Stand-in for the platform camera's MediaSaver, which no registry serves: off the main thread it adds the
// picture to MediaStore.Images, whose row keeps it in the public Pictures folder, writes the picture's bytes
// there, and calls back on the main thread with the new row's Uri, or null when storing fails.
package com.android.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import java.io.OutputStream;
import java.net.URLConnection;

public class MediaSaver {

    public interface OnMediaSavedListener {
        void onMediaSaved(Uri uri);
    }

    private final ContentResolver mResolver;

    public MediaSaver(ContentResolver resolver) {
        mResolver = resolver;
    }

    public void addImage(final byte[] data, final String title, final long date, Location loc,
            int width, int height, final int orientation, final OnMediaSavedListener l) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(ImageColumns.TITLE, title);
                values.put(ImageColumns.DISPLAY_NAME, title);
                values.put(ImageColumns.DATE_TAKEN, date);
                values.put(ImageColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(title));
                values.put(ImageColumns.ORIENTATION, orientation);
                Uri uri = null;
                try {
                    uri = mResolver.insert(Media.EXTERNAL_CONTENT_URI, values);
                    OutputStream out = mResolver.openOutputStream(uri);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e("MediaSaver", "Failed to store " + title, e);
                    if (uri != null) {
                        mResolver.delete(uri, null, null);
                    }
                    uri = null;
                }
                final Uri result = uri;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onMediaSaved(result);
                    }
                });
            }
        }.start();
    }
}
