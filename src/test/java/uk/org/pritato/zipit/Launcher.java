package uk.org.pritato.zipit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start, not a test: it runs the app in its host, Robolectric, as a phone's launcher does, and prints
 * what the screen holds. Run it with `mvn -q test -Dtest=Launcher`; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Activity: " + activity.getComponentName().getClassName());
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Splash showing: " + (splash != null && splash.isShowing()));
        for (int id : new int[] {R.id.web_view, R.id.nav_web_view}) {
            WebView view = (WebView) activity.findViewById(id);
            System.out.println(context.getResources().getResourceEntryName(id) + " loaded: "
                    + shadowOf(view).getLastLoadedUrl());
        }
    }
}
