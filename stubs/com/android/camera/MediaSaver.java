// Stand-in for the platform camera's MediaSaver, which no registry serves: off the main thread it writes the
// picture's bytes into the public Pictures folder, adds it to MediaStore.Images, and calls back on the main
// thread with the new row's Uri, or null when storing fails.
package com.android.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
            final int width, final int height, final int orientation, final OnMediaSavedListener l) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Uri uri = null;
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File file = new File(dir, title);
                try {
                    dir.mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    ContentValues values = new ContentValues();
                    values.put(ImageColumns.TITLE, title);
                    values.put(ImageColumns.DISPLAY_NAME, title);
                    values.put(ImageColumns.DATE_TAKEN, date);
                    values.put(ImageColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(title));
                    values.put(ImageColumns.ORIENTATION, orientation);
                    values.put(ImageColumns.DATA, file.getPath());
                    values.put(ImageColumns.SIZE, data.length);
                    uri = mResolver.insert(Media.EXTERNAL_CONTENT_URI, values);
                } catch (IOException e) {
                    Log.e("MediaSaver", "Failed to store " + file, e);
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
