package uk.org.pritato.zipit;

/**
 * A temporary store for state which persists during a session, but need not be
 * remembered once the device is turned off or the app explicitly killed.
 */
public class SessionState {
	
	/**
	 * Held in a static field, so the flag lasts as long as the process and resets when the process
	 * restarts.
	 */
	private static SessionState sInstance = new SessionState();
	private boolean mSplashScreenShown;
	
	private SessionState() {
		// Private constructor enforces singleton status.
	}
	
	public static SessionState getInstance() {
		return sInstance;
	}
	
	/**
	 * To remember if the splash screen has already been shown.
	 */
	public void setSplashScreenShown(boolean shown) {
		mSplashScreenShown = shown;
	}
	
	public boolean getSplashScreenShown() {
		return mSplashScreenShown;
	}

}
