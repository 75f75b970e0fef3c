/*
 * Robolectric tests of the ad banner on TimetableMainActivity and of FullAdActivity, both talking
 * to the server that standin.TransitServer starts once per class. Before each test the static
 * location service is cleared, location and phone-state permissions are granted and the static
 * banner flag is turned on. After each test the flag is turned off so it cannot reach other test
 * classes. deviceAt plants a location fix through MainActivity. The full-ad tests go through
 * startFullAd and assertWentToMain, which takes the MainActivity intent that each way out starts.
 */
package com.tortafen.gotcha.transit;

import static com.tortafen.gotcha.transit.Screens.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.tortafen.ad.AdWebView;
import com.tortafen.ad.IAd;
import com.tortafen.gotcha.transit.timetable.TimetableMainActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The banner on the screens (as the editions with ads show it) and the full-screen ad, against the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        standin.TransitServer.start();
    }

    @Before
    public void reset() {
        MainActivity.mLocationService = null;
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        BaseActivity.setAdBannerEnabled(true);
    }

    @After
    public void off() {
        BaseActivity.setAdBannerEnabled(false);
    }

    /** The device's last fix, stored by MainActivity's location service as the app does. */
    private void deviceAt(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
        // Setting up MainActivity lets its location service take the simulated fix.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the intent MainActivity starts, so later nextStartedInApp calls see only what the
        // screen under test starts.
        AppStart.nextStartedInApp();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Decoded as UTF-8 because the ad pages carry Chinese text that the tests search for.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void bannerAsksTheAdServerWithTheDeviceLocation() throws Exception {
        deviceAt(25.0340, 121.5640);
        Activity screen = Robolectric.buildActivity(TimetableMainActivity.class).setup().get();
        AdWebView ad = find(screen.getWindow().getDecorView(), AdWebView.class);
        ViewGroup holder = (ViewGroup) ad.getParent();
        // The holder's first child is the placeholder WebView, which shows the local page while
        // the banner itself stays GONE.
        WebView placeholder = (WebView) holder.getChildAt(0);
        assertEquals(IAd.URL_LOCAL_ADDRESS, shadowOf(placeholder).getLastLoadedUrl());
        assertEquals(View.GONE, ad.getVisibility());
        // the size table's height for the smaller side of the test's 320 x 470 screen
        assertEquals(48, ad.getLayoutParams().height);

        String url = shadowOf(ad).getLastLoadedUrl();
        assertTrue(url, url.startsWith(IAd.URL_REX));
        // Fetching the banner URL makes the server record the data the app sent, which lastAdData
        // reads back.
        String page = fetch(url);
        String sent = standin.TransitServer.lastAdData();
        // The expected coordinates pass through float, so the location is sent with float
        // precision: for example, 25.0340f widened to double.
        assertTrue(sent, sent.contains(",LAT=" + (double) 25.0340f + ",LON=" + (double) 121.5640f));
        assertTrue(sent, sent.contains(app.getPackageName()));
        assertTrue(page, page.contains("台北101 觀景台優惠"));

        // The page finishing shows the banner in place of the placeholder; a link opens the browser.
        WebViewClient client = shadowOf(ad).getWebViewClient();
        client.onPageFinished(ad, url);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNull(placeholder.getParent());
        // Returning true keeps the link out of the banner; an ACTION_VIEW intent carries it to the
        // browser instead.
        assertTrue(client.shouldOverrideUrlLoading(ad, "http://ads.example/click?id=2"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ads.example/click?id=2", browser.getDataString());

        // A load error shows the local page and asks again after AD_RELOAD_TIME.
        client.onReceivedError(ad, -2, "unreachable", url);
        assertEquals(IAd.URL_LOCAL_ADDRESS, shadowOf(ad).getLastLoadedUrl());
        // At AD_RELOAD_TIME - 100 ms the local page is still shown; 100 ms later the banner URL is
        // loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IAd.AD_RELOAD_TIME - 100));
        assertEquals(IAd.URL_LOCAL_ADDRESS, shadowOf(ad).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(url, shadowOf(ad).getLastLoadedUrl());
    }

    @Test
    public void bannerIsOffWhenTheFlagIsOff() {
        BaseActivity.setAdBannerEnabled(false);
        Activity screen = Robolectric.buildActivity(TimetableMainActivity.class).setup().get();
        assertNull(find(screen.getWindow().getDecorView(), AdWebView.class));
    }

    /** Starts FullAdActivity and waits for getAD's answer: the page it loads, or the MainActivity it goes to. */
    private String startFullAd(ActivityController<FullAdActivity> c) throws Exception {
        // The answer arrives off the main thread, so each round sleeps 50 ms and then runs posted
        // work. The loop stops after 200 rounds (10 s), or once a URL is loaded or the activity is
        // finishing. A null result means nothing was loaded.
        c.setup();
        WebView web = c.get().findViewById(R.id.ad_view);
        for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null && !c.get().isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Each way out must finish the screen and start MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
     * Taking that intent here also leaves none behind for the next check.
     */
    private void assertWentToMain(Activity activity) {
        assertTrue(activity.isFinishing());
        Intent next = AppStart.nextStartedInApp();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void fullAdWithoutAnAdNearbyGoesToMain() throws Exception {
        deviceAt(23.9769, 121.6044); // no ad within 50 km: getAD answers "none"
        ActivityController<FullAdActivity> c = Robolectric.buildActivity(FullAdActivity.class);
        assertNull(startFullAd(c));
        assertWentToMain(c.get());
    }

    @Test
    public void fullAdShowsThePageThenGoesToMainOnCloseBackErrorOrTimeout() throws Exception {
        deviceAt(25.0470, 121.5170);
        ActivityController<FullAdActivity> c = Robolectric.buildActivity(FullAdActivity.class);
        String url = startFullAd(c);
        assertEquals("http://ads.example/full.aspx?id=1", url);
        assertTrue(fetch(url).contains("台北車站地下街 美食週"));
        WebView web = c.get().findViewById(R.id.ad_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // loaded: the timeout lets it stay
        assertFalse(c.get().isFinishing());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.close_btn).getVisibility());
        // The close button shows once the page has finished; tapping it goes to MainActivity.
        c.get().findViewById(R.id.close_btn).performClick();
        assertWentToMain(c.get());

        c = Robolectric.buildActivity(FullAdActivity.class);
        startFullAd(c);
        // Back, pressed before the page finishes, also goes to MainActivity.
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertWentToMain(c.get());
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // the timeout is gone with the page
        // After destroy, 16 more seconds start nothing, so the 15 s timeout was removed along with
        // the activity.
        assertNull(AppStart.nextStartedInApp());

        c = Robolectric.buildActivity(FullAdActivity.class);
        startFullAd(c);
        web = c.get().findViewById(R.id.ad_view);
        // Unlike the banner, a load error in the full ad goes straight to MainActivity.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", url);
        assertWentToMain(c.get());

        c = Robolectric.buildActivity(FullAdActivity.class);
        startFullAd(c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // 14 s is still inside the timeout; 2 more seconds make 16, past the 15 s limit.
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // 15 s without the page finishing
        assertWentToMain(c.get());
    }
}
