/*
 * Robolectric tests of the main screen, whose main and drawer web views load bundled pages and
 * pass clicked links to its web view client. The tests call shouldOverrideUrlLoading directly:
 * true means the screen acted on the link, by starting an activity, logging a hit or routing the
 * main page, and false lets the web view load it. Drawer slides advance by stepping the main
 * looper and the drawer's computeScroll.
 */
package uk.org.pritato.zipit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowSizedWebView.class)
public class MainActivityTest {

    /** Robolectric's web view never takes the frame it is laid out in, so the drawer could not slide. */
    @Implements(WebView.class)
    public static class ShadowSizedWebView extends ShadowWebView {
        @RealObject WebView webView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // @Direct on the reflector calls View's own setFrame, skipping the shadow's, so the
            // web view keeps the bounds from layout and the drawer has a width to slide across.
            return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // SessionState is a singleton outside the activity, so without this reset the flag set by
        // an earlier launch would hide the splash.
        SessionState.getInstance().setSplashScreenShown(false);  // each test starts a new process
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private WebView webView(int id) {
        return (WebView) activity.findViewById(id);
    }

    private boolean click(int id, String url) {
        return shadowOf(webView(id)).getWebViewClient().shouldOverrideUrlLoading(webView(id), url);
    }

    /**
     * Asserts that the link was handled, then takes the activity it started off the queue, or null
     * if none started.
     */
    private Intent clickStarted(String url) {
        assertTrue(click(R.id.web_view, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Advances the clock, and the drawer's slide that a drawn frame would advance. */
    private DrawerLayout idleFor(long millis) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Steps of 16 ms, about one frame, with the last cut short: idleFor(249) runs fifteen
        // steps to 240 ms and then one of 9 ms. With 0 the loop never runs, so idleFor(0) only
        // fetches the drawer.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
            drawer.computeScroll();
        }
        return drawer;
    }

    private String lastHit() {
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("EasyTracker");
        return hits.get(hits.size() - 1).msg;
    }

    @Test
    public void launchShowsSplashOverBothPages() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("file:///android_asset/www/index.html#/gallery", shadowOf(webView(R.id.web_view)).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/navigation.html", shadowOf(webView(R.id.nav_web_view)).getLastLoadedUrl());
    }

    @Test
    public void removeSplashDismissesItThenOpensTheDrawer() {
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(click(R.id.web_view, "zipit://removesplash"));
        // Removing the splash waits 250 ms. At 249 ms the splash still shows and the drawer is
        // hidden. One more millisecond dismisses the splash while the drawer is not yet visible,
        // and the drawer is fully open within the next second.
        assertFalse(idleFor(249).isDrawerVisible(Gravity.START));
        assertTrue(splash.isShowing());
        assertFalse(idleFor(1).isDrawerVisible(Gravity.START));
        assertFalse(splash.isShowing());
        assertTrue(idleFor(1000).isDrawerOpen(Gravity.START));
    }

    @Test
    public void splashShowsOncePerProcessAndOnlyItsRemovalOpensTheDrawer() {
        // A second launch in the same process adds no shown dialog, and removesplash, though still
        // handled, then leaves the drawer shut.
        int shown = ShadowDialog.getShownDialogs().size();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(click(R.id.web_view, "zipit://removesplash"));
        assertFalse(idleFor(2000).isDrawerVisible(Gravity.START));
    }

    @Test
    public void drawerLinkIsTrackedAndRoutesTheMainPage() {
        idleFor(0).openDrawer(Gravity.START);
        assertTrue(idleFor(500).isDrawerOpen(Gravity.START));
        // A drawer link's path becomes both the hit's action and the main page's hash route, which
        // is set through a javascript: URL, and the drawer then closes.
        assertTrue(click(R.id.nav_web_view, "file:///gallery"));
        assertTrue(lastHit().contains("&ea=gallery"));
        assertEquals("javascript:location.hash = '#/gallery';", shadowOf(webView(R.id.web_view)).getLastLoadedUrl());
        assertFalse(idleFor(500).isDrawerVisible(Gravity.START));
    }

    @Test
    public void homeTogglesTheDrawerAndBackClosesItThenLeaves() {
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        // The home item toggles the drawer; back closes an open drawer and keeps the screen, but
        // with the drawer shut it finishes the screen.
        assertTrue(activity.onOptionsItemSelected(home));
        assertTrue(idleFor(500).isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(idleFor(500).isDrawerVisible(Gravity.START));
        assertTrue(activity.onOptionsItemSelected(home));
        assertTrue(idleFor(500).isDrawerOpen(Gravity.START));
        assertTrue(activity.onOptionsItemSelected(home));
        assertFalse(idleFor(500).isDrawerVisible(Gravity.START));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookOpensTheAppWhereOneTakesFbLinksElseTheBrowser() {
        // With no app taking fb: links, the link opens the mobile web page; once an activity with
        // a default-category view filter for the fb scheme is registered, the same link gives a
        // profile Uri instead.
        assertEquals(Uri.parse("http://m.facebook.com/ExamplePage"), clickStarted("zipit://facebook").getData());

        ComponentName app = new ComponentName("fb.app", "fb.app.Profile");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("fb");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        assertEquals(Uri.parse("fb://profile/100000000000000"), clickStarted("zipit://facebook").getData());
    }

    @Test
    public void addToContactsFillsTheInsertScreen() {
        // The insert screen gets the contacts type, plus name and phone extras taken from string
        // resources.
        Intent intent = clickStarted("zipit://addtocontacts");
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, intent.getType());
        assertEquals(activity.getString(R.string.contact_name), intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals(activity.getString(R.string.contact_number), intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void analyticsLinkReportsItsEvent() {
        assertTrue(click(R.id.web_view, "zipit://analytics/thanks"));
        // The path after analytics/ becomes the action under category ui_action; this contains
        // check relies on MapBuilder's LinkedHashMap, which keeps &ec just before &ea in the
        // logged map.
        assertTrue(lastHit().contains("&ec=ui_action, &ea=thanks"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void outsideLinksGoToOtherAppsPicturesToImageActivityAndOthersStay() {
        for (String url : new String[] {"http://example.com/", "https://example.com/", "tel:123"}) {
            Intent intent = clickStarted(url);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }
        Intent picture = clickStarted("zipit://image/img/circle.png");
        // The picture link's intent resolves through the package manager to ImageActivity.
        assertEquals(ImageActivity.class.getName(),
                activity.getPackageManager().resolveActivity(picture, 0).activityInfo.name);
        // A link to a bundled page is not handled, so the web view loads it and nothing starts.
        assertFalse(click(R.id.web_view, "file:///android_asset/www/index.html#/contact"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rotationRestoresThePageWithoutTheSplash() {
        String page = "file:///android_asset/www/index.html#/contact";
        webView(R.id.web_view).loadUrl(page);
        int shown = ShadowDialog.getShownDialogs().size();
        SessionState.getInstance().setSplashScreenShown(false);  // only the saved state remembers it
        // recreate saves and restores instance state: no new dialog shows despite the reset flag,
        // and the page restored is the one loaded, not the #/gallery start page.
        activity = controller.recreate().get();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(page, shadowOf(webView(R.id.web_view)).getLastLoadedUrl());
    }
}
