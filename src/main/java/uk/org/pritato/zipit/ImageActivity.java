package uk.org.pritato.zipit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.MediaSaver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Displays a single image, as loaded from the assets folder.
 * 
 * Allows the user to share the darn thing.
 */
public class ImageActivity extends BaseActivity {

	/**
	 * Broadcast action that tells gallery apps a new picture exists; it is the same string as the
	 * platform camera's new-picture action.
	 */
	public static final String ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";

	private static final String TAG = "ImageActivity";
	
	private String mFilePath;
	private String mFilename;
	
	private final Analytics mAnalytics = new Analytics(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.logo);

		Intent intent = getIntent();
		Uri data = intent.getData();
		String path = data.getPath();
		ImageView imageView = (ImageView)findViewById(R.id.image_view);
		// Assets live under "www", so a URI path of "/img/a.png" opens the asset "www/img/a.png".
		// The path must begin with "/" for the join to form a valid asset path.
		mFilePath = "www" + path;
		List<String> pathSegments = data.getPathSegments();
		// The last path segment ("a.png" in that example) names both the shared copy and the saved
		// gallery image.
		mFilename = pathSegments.get(pathSegments.size()-1);
		AssetManager assetManager = getAssets();
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(mFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the asset cannot be opened, the view stays blank but the activity still opens.
		if (inputStream != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			imageView.setImageBitmap(bitmap);
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			handled = share();
			break;

		case R.id.save:
			handled = save();
			break;

		case android.R.id.home:
			// Up finishes this activity and returns to whatever opened it.
			finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Extract the asset from the APK and copy it to external storage so that we
	 * can share it. The asset has to go via external storage, because we're
	 * exchanging it with another app that (possibly) cannot read private
	 * directory.
	 * 
	 * @return - true if the share was initiated, false if it was aborted for
	 *         some reason.
	 */
	private boolean share() {
		boolean result;
		
		// This is tracked before the storage checks, so shares that are aborted are still counted.
		mAnalytics.track("Share", mFilePath);
		
		// Check that external storage is available.
		boolean extStorageAvailable = false;
		boolean extStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			extStorageAvailable = extStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			extStorageAvailable = true;
			extStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			extStorageAvailable = extStorageWriteable = false;
		}

		if (!extStorageAvailable) {
			Toast.makeText(this, R.string.sdcard_required, Toast.LENGTH_SHORT)
					.show();
			result = false;
		} else if (!(extStorageAvailable && extStorageWriteable)) {
			Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT)
					.show();
			result = false;
		} else {
			// Can now share the file.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			// Read the bytes from the APK.
			AssetManager assetManager = getAssets();
			InputStream inputStream = null;
			try {
				inputStream = assetManager.open(mFilePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Copy the input stream (within the APK) to a file on external
			// storage.
			File publicDir = getExternalFilesDir(null);
			
			// The file we're going to copy to
			File file = new File(publicDir, mFilename);
			// Clear out any existing file.
			if (file.exists()) {
				// Only one copy per file name is kept, so sharing the same image again replaces
				// the earlier copy.
				file.delete();
			}
			FileOutputStream outputStream = null;
			try {
				// No copy is made of an asset that can't be read.
				if (inputStream != null) {
					outputStream = new FileOutputStream(file);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (outputStream != null) {
				copyStream(inputStream, outputStream);
				try {
					// The stream is closed before the URI is handed out, so the receiving app
					// reads a complete file.
					outputStream.close();
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				Uri uri = Uri.fromFile(file);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.share_chooser_title)));
				// True means the chooser was shown, not that the image was actually sent.
				result = true;
			} else {
				Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
				result = false;
			}
		}
	
		return result;
	}

	/**
	 * Save the image to the Gallery app.
	 * 
	 * @return - true if the save was attempted (does not guarantee success).
	 */
	private boolean save() {
		// Unlike share, a read-only mount is treated the same as missing storage here.
		mAnalytics.track("Save", mFilePath);
		boolean result = false;
		
		// Can the app write to external storage?
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// We can write to external storage.

			// Read the asset/bitmap to be saved.
			AssetManager assetManager = getAssets();
			InputStream inputStream = null;
			try {
				inputStream = assetManager.open(mFilePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (inputStream != null) {

				// Read the file into a byte array so we can save it directly.
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// The whole image is buffered in memory because the media saver takes a byte
				// array.
				copyStream(inputStream, byteArrayOutputStream);
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				MediaSaver mediaSaver = new MediaSaver(getContentResolver());
				byte[] data = byteArrayOutputStream.toByteArray();
				// Milliseconds since the epoch at save time, not when the image was made.
				long dateTaken = new Date().getTime();
				mediaSaver.addImage(data, mFilename, dateTaken, null,
						COMPRESSED_IMAGE_SIZE, COMPRESSED_IMAGE_SIZE,
						0 // orientation is irrelevant
						, mOnMediaSavedListener);
				// True as soon as the save is queued. The outcome arrives later in
				// mOnMediaSavedListener.
				result = true;
			} else {
				Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
				result = false;
			}

		} else {
			Toast.makeText(this, R.string.sdcard_required, Toast.LENGTH_SHORT)
					.show();
			result = false;
		}
		
		return result;
	}

	/**
	 * Width and height passed to the media saver.
	 */
	private static final int COMPRESSED_IMAGE_SIZE = 600;
	private MediaSaver.OnMediaSavedListener mOnMediaSavedListener = new MediaSaver.OnMediaSavedListener() {

		@Override
		public void onMediaSaved(Uri uri) {
			Context context = ImageActivity.this;
			
			// A null URI means the save failed.
			if (uri != null) {
				// Let the photos app know about the new image.
				sendBroadcast(new Intent(ACTION_NEW_PICTURE, uri));
				
				// Link to the new file so that the user gets feedback.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 
						0, 
						intent,
						PendingIntent.FLAG_ONE_SHOT // it's a one-time use
						);
				
				// Notification to signify that the save is complete.
				Notification notification = 
						new NotificationCompat.Builder(ImageActivity.this)
				        .setSmallIcon(android.R.drawable.stat_sys_download_done)
				        .setContentTitle(context.getString(R.string.download_complete_title))
				        .setContentText(context.getString(R.string.download_complete_text))
				        .setContentIntent(pendingIntent)
				        .build();
				notification.flags = Notification.FLAG_AUTO_CANCEL; // lets it vanish when touched
				NotificationManager notificationManager = 
						(NotificationManager) ImageActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
				// Fixed id 0, so each completed save replaces the previous notification rather
				// than stacking a new one.
				notificationManager.notify(0, notification);
			} else {
				Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
			}

		}
	};

	// Helpers
	
	private void copyStream(InputStream inputStream, OutputStream outputStream) {
		// Copies in 1024-byte chunks. A read or write error stops the copy, and the target keeps
		// whatever was written so far. Neither stream is closed here; the caller owns them.
		byte[] buffer = new byte[1024];
		int count;
		try {
			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
