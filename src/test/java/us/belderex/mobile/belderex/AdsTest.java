/*
 * Launches the app with given ad flags and checks, by reading MainActivity's private statics, when
 * ads were shown and what waited for them. The flags go into both the preferences and Mobile.mode
 * before launch. Ad loads answer on the main looper, so each tick() is what delivers them.
 */
package us.belderex.mobile.belderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Switch;

import com.google.android.gms.ads.MobileAds;

import org.junit.Test;

import mobile.Mobile;

/** Ads around connect and disconnect, by the mode flags. */
public class AdsTest extends AppTest {

    static long get(String name) throws Exception {
        return field(name).getLong(null);
    }

    /** Mode flags as the preferences and the engine give them. */
    void launchWithMode(long mode) {
        // commit() writes synchronously, so the activity sees the flags when it starts. Version
        // 115 is the version the app stores for itself (see ScreenTest), so launch resets nothing.
        prefs().edit().putInt("Version", 115).putLong("showAdsMode", mode).commit();
        Mobile.mode = mode;
        launch();
    }

    /** Switch on with the connect ad loaded: the VPN starts at once and Connected waits for the ad. */
    void connectWithAd() throws Exception {
        toggle();
        consent(Activity.RESULT_OK);
        startService();
        packet();
        tick(200);
        assertNotEquals(0, get("lastShowTM"));
        // packet() has already made the engine connected, so Connecting here means the screen is
        // holding back its state until the ad closes.
        assertEquals(activity.getString(R.string.Connecting), text(R.id.connState));
        tick(200);
        assertEquals(activity.getString(R.string.Connected), text(R.id.connState));
    }

    @Test
    public void connectAndDisconnectWaitForTheirAds() throws Exception {
        launchWithMode(0x10006); // connect and disconnect interstitials, 1 s apart
        connectWithAd();
        long connectAd = get("lastShowTM");
        Thread.sleep(1100);
        Switch mySwitch = activity.findViewById(R.id.mySwitch);
        mySwitch.performClick();
        tick(200);
        assertNotEquals(connectAd, get("lastShowTM"));
        // The switch stays locked while disconnecting. It is clickable again only after the ad has
        // closed and the engine reached state 0.
        assertFalse(mySwitch.isClickable());
        tick(200);
        waitFor(0);
        assertTrue(mySwitch.isClickable());
    }

    @Test
    public void withoutFillConnectGoesAheadOnceWaitRunsOut() {
        MobileAds.noFill = true;
        launchWithMode(2);
        toggle();
        // With no fill, the consent dialog is held back while the screen waits for an ad. After 9
        // s of looper time it opens anyway.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        tick(9000);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void adsCloserThanShowDelayDoNotShow() throws Exception {
        launchWithMode(6); // 20 s apart
        connectWithAd();
        long connectAd = get("lastShowTM");
        // The 20 s gap since the connect ad has not passed, so disconnecting shows no ad and
        // lastShowTM keeps its value.
        toggle();
        waitFor(0);
        assertEquals(connectAd, get("lastShowTM"));
    }

    @Test
    public void slotStopsLoadingAfterFourthFailureInARow() throws Exception {
        MobileAds.noFill = true;
        launchWithMode(2);
        // 5 s of looper time gives the slot room to fail and retry many times, yet the count stays
        // at 4.
        tick(5000);
        assertEquals(4, get("mAd1FailCnt"));
    }

    @Test
    public void packedModeGivesDelays() throws Exception {
        launchWithMode(0x100A0022);
        assertEquals(10000, get("showAdsDelay"));
        assertEquals(20000, get("maxAdDelay1"));
        assertEquals(1000, get("maxAdDelay2"));
        toggle(); // ads load only once the VPN runs: no wait before connect
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
