package uk.org.pritato.zipit;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Sends UI events to Google Analytics.
 */
public class Analytics {
	
	private final Context mContext;

	public Analytics(Context context) {
		mContext = context;
	}
	
	/**
	 * Convenience method to send a "ui_action" event with the given action
	 * and label.
	 */
	public void track(String event, String label) {
		// The tracker is fetched on every call, not in the constructor, so this object can be
		// built as an activity field before the activity has a context.
		EasyTracker easyTracker = EasyTracker.getInstance(mContext);
		easyTracker.send(MapBuilder
				.createEvent("ui_action",     // Event category (required)
						event,       // Event action (required)
						label,       // Event label
						null)            // Event value
						.build()
		);
	}

}
