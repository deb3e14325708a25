/*
 * Checks the main screen's state text, the rating prompt at launch and the option menu's dialogs:
 * proxy, country, rating, about and quit. Each menu item is clicked through the activity's shadow,
 * and the dialog it opens is taken as the latest AlertDialog. Results are read back from the
 * screen's text views and the activity's preferences file.
 */
package us.belderex.mobile.belderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen and its menu. */
public class ScreenTest extends AppTest {

    /**
     * If the item opens no dialog, this returns the previous one, or null if none has been shown.
     */
    AlertDialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog dialog, int view) {
        dialog.findViewById(view).performClick();
        // One millisecond of looper time runs the click's posted work, such as opening the next
        // dialog.
        tick(1);
    }

    @Test
    public void launcherOpensIdleScreenThatIsPolled() {
        launch();
        assertEquals(activity.getString(R.string.Touch), text(R.id.connState));
        ((TextView) activity.findViewById(R.id.connState)).setText("");
        // Blanking the label and ticking 200 ms shows that the screen rewrites the text by
        // polling, not only at launch.
        tick(200);
        assertEquals(activity.getString(R.string.Touch), text(R.id.connState));
    }

    @Test
    public void proxyDetailsAreSavedOrPutBack() {
        launch();
        AlertDialog type = menu(R.id.proxy);
        click(type, R.id.socks5_proxy);
        // Choosing a type closes the type dialog and opens the details dialog, which becomes the
        // latest dialog.
        assertFalse(type.isShowing());
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String[] values = {"127.0.0.1", "1080", "me", "secret"};
        int[] fields = {R.id.proxyaddress, R.id.proxyport, R.id.proxyusername, R.id.proxypassword};
        for (int i = 0; i < 4; i++) ((TextView) details.findViewById(fields[i])).setText(values[i]);
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(1);
        // The label shows type, address and port. The user name and password are saved but not
        // shown.
        assertEquals("SOCKS5 Proxy 127.0.0.1:1080", text(R.id.connProxy));
        assertEquals("SOCKS5", prefs().getString("ProxyType", null));
        String[] keys = {"ProxyAddress", "ProxyPort", "ProxyUsername", "ProxyPassword"};
        for (int i = 0; i < 4; i++) assertEquals(values[i], prefs().getString(keys[i], null));

        type = menu(R.id.proxy);
        // The group is reached as the parent of the no_proxy button. Its checked ID follows the
        // saved type.
        assertEquals(R.id.socks5_proxy, ((RadioGroup) type.findViewById(R.id.no_proxy).getParent()).getCheckedRadioButtonId());
        click(type, R.id.http_proxy);
        details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TextView address = details.findViewById(R.id.proxyaddress);
        // The details open prefilled with the saved values, even after a different type is picked.
        assertEquals("127.0.0.1", address.getText().toString());
        address.setText("10.0.0.9");
        // Cancel keeps the saved type in the service's static, in the preferences and on the
        // label.
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tick(1);
        assertEquals("SOCKS5", UltraVpnService.mProxyType);
        assertEquals("127.0.0.1", prefs().getString("ProxyAddress", null));
        assertEquals("SOCKS5 Proxy 127.0.0.1:1080", text(R.id.connProxy));

        click(menu(R.id.proxy), R.id.no_proxy);
        // No proxy stores an empty type rather than removing the key, and it blanks the label.
        assertEquals("", prefs().getString("ProxyType", null));
        assertEquals("", text(R.id.connProxy));
    }

    @Test
    public void unknownStoredProxyTypeChecksNoButton() {
        prefs().edit().putString("ProxyType", "SOCKS6").commit();
        launch();
        AlertDialog type = menu(R.id.proxy);
        // A stored type that matches no button leaves nothing checked, which gives -1.
        assertEquals(-1, ((RadioGroup) type.findViewById(R.id.no_proxy).getParent()).getCheckedRadioButtonId());
    }

    @Test
    public void countryIsSavedAndShownByItsLongName() {
        launch();
        AlertDialog country = menu(R.id.country);
        // With no stored country, Auto starts checked.
        assertTrue(((RadioButton) country.findViewById(R.id.country_auto)).isChecked());
        click(country, R.id.country_de);
        assertFalse(country.isShowing());
        assertEquals("DE", prefs().getString("Country", null));
        assertEquals(activity.getString(R.string.country_de), text(R.id.country));

        click(menu(R.id.country), R.id.country_auto);
        // Auto stores an empty string and blanks the label.
        assertEquals("", prefs().getString("Country", null));
        assertEquals("", text(R.id.country));
    }

    /**
     * Opens the rate dialog, checks its text and returns its bar. Setting a rating acts at once,
     * with no tick.
     */
    RatingBar rate() {
        AlertDialog rate = menu(R.id.rate);
        assertEquals(activity.getString(R.string.rateContent), ((TextView) rate.findViewById(R.id.rate)).getText());
        return rate.findViewById(R.id.ratingBar);
    }

    @Test
    public void fullRatingOpensStorePageAndLowerOnlyCloses() {
        launch();
        rate().setRating(4);
        // A rating below 5 closes the dialog and starts nothing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        rate().setRating(5);
        // 5 stars starts a market: intent for this package.
        assertEquals(Uri.parse("market://details?id=us.belderex.mobile.belderex"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withoutStoreAppRatingOpensWebPage() {
        launch();
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=us.belderex.mobile.belderex"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the https page is resolvable. checkActivities(true) makes starting an unresolvable
        // intent throw, so the rating has to fall back to the web URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        rate().setRating(5);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aboutShowsVersion() {
        launch();
        assertEquals("Beta Version: 1.1.5", ((TextView) menu(R.id.about).findViewById(R.id.about)).getText());
    }

    @Test
    public void quitSavesSessionTimeClearsNotificationsAndEnds() throws Exception {
        launch();
        connect();
        Thread.sleep(1100);
        // Quit calls System.exit(0). assertExits turns that into an exception, so the checks after
        // it still run.
        assertExits(() -> shadowOf(activity).clickMenuItem(R.id.quit));
        assertEquals(1, prefs().getLong("TotalTime", 0));
        assertTrue(shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void ratingPromptShowsOnceAfterThreeHours() {
        // Just over 3 hours of total time, with the current version stored, brings up the prompt
        // at launch.
        prefs().edit().putInt("Version", 115).putLong("TotalTime", 3 * 3600 + 1).commit();
        launch();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.findViewById(R.id.ratingBar) instanceof RatingBar);
        // Rated becomes 1 as soon as the prompt shows.
        assertEquals(1, prefs().getInt("Rated", 0));
        prompt.dismiss();
        tick(1000);
        // After the dismiss and 1 s of ticks no new dialog has appeared, so the prompt shows only
        // once.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherStoredVersionStartsUsageAndRatingOver() {
        // Stored version 114 differs from the app's, so launch resets TotalTime and Rated and
        // stores 115. No prompt shows, despite the 5 hours.
        prefs().edit().putInt("Version", 114).putLong("TotalTime", 5 * 3600).putInt("Rated", 1).commit();
        launch();
        assertEquals(0, prefs().getLong("TotalTime", -1));
        assertEquals(0, prefs().getInt("Rated", -1));
        assertEquals(115, prefs().getInt("Version", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
