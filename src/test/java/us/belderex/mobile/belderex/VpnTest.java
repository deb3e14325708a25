/*
 * Runs whole connect and disconnect cycles: switch, consent, service creation and engine states,
 * plus what the screen, the notification and the preferences show. The engine is waited on in real
 * time with waitFor, while the screen and the notification change only as tick() runs the main
 * looper. Also covers refused consent, a refused tunnel, a dropped engine, revocation, proxy
 * changes that restart the VPN, and a second start command.
 */
package us.belderex.mobile.belderex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import mobile.Mobile;
import shadows.ShadowVpnServiceBuilder;

/** Connecting and disconnecting through the service and the engine. */
public class VpnTest extends AppTest {

    Notification notification() {
        // Null while no notification with this ID is posted.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9666);
    }

    @Test
    public void switchOnConnectsWithSavedProxy() throws Exception {
        prefs().edit().putString("ProxyType", "HTTP").putString("ProxyAddress", "127.0.0.1")
                .putString("ProxyPort", "3128").commit();
        launch();
        toggle();
        // Connecting shows right after the switch, before consent or the service.
        assertEquals(activity.getString(R.string.Connecting), text(R.id.connState));
        consent(Activity.RESULT_OK);
        startService();
        // The saved proxy reaches the engine with an empty user name and password, since the
        // preferences have none.
        assertArrayEquals(new String[] {"HTTP", "127.0.0.1", "3128", "", ""}, Mobile.proxy);
        assertEquals(activity.getString(R.string.Connecting), text(R.id.connState));
        // While connecting, the icon alternates between the app icon and none_192. A second later
        // it must show the other one, whichever came first.
        int blink = notification().getSmallIcon().getResId();
        tick(1000);
        assertEquals(blink == R.drawable.none_192 ? R.mipmap.ic_launcher : R.drawable.none_192,
                notification().getSmallIcon().getResId());

        packet();
        tick(1000);
        assertEquals(activity.getString(R.string.Connected), text(R.id.connState));
        // The 100 bytes from packet() show as upload, and download stays at 0.
        assertEquals("100 B\u2191  0 B\u2193 ", text(R.id.vpnData));
        Notification connected = notification();
        assertEquals(R.mipmap.ic_launcher, connected.getSmallIcon().getResId());
        assertEquals(activity.getString(R.string.statbar), shadowOf(connected).getContentText());
        // Once connected, the notification has a steady app icon and the statbar text, it is
        // ongoing, and a tap opens MainActivity.
        assertTrue((connected.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(connected.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refusedConsentReleasesSwitch() {
        launch();
        toggle();
        consent(Activity.RESULT_CANCELED);
        // Cancelling restores the idle text at once. The switch unchecks and unlocks after the
        // next tick.
        assertEquals(activity.getString(R.string.Touch), text(R.id.connState));
        tick(400);
        Switch mySwitch = activity.findViewById(R.id.mySwitch);
        assertFalse(mySwitch.isChecked());
        assertTrue(mySwitch.isClickable());
        // No service starts, and toggling again asks for consent again.
        assertNull(shadowOf(activity).getNextStartedService());
        toggle();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void switchOffStopsServiceAndSavesSessionTime() throws Exception {
        launch();
        connect();
        // Sleeps past one second, so TotalTime, counted in whole seconds, reaches 1.
        Thread.sleep(1100);
        toggle();
        waitFor(0);
        // The service stops itself, and the test then destroys it. After that, the tunnel's read
        // end is closed and the notification is gone.
        destroyStoppedService();
        tick(400);
        assertFalse(UltraVpnService.isRunning);
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
        // Activity.getPreferences uses a file named after the activity's class, which is the same
        // file prefs() reads.
        assertEquals(1, activity.getPreferences(Activity.MODE_PRIVATE).getLong("TotalTime", 0));
        assertEquals(activity.getString(R.string.Touch), text(R.id.connState));
        assertTrue(((Switch) activity.findViewById(R.id.mySwitch)).isClickable());
    }

    @Test
    public void refusedTunnelShowsAlertWhoseOkEnds() throws Exception {
        // establish() now returns null.
        ShadowVpnServiceBuilder.refuse = true;
        launch();
        toggle();
        consent(Activity.RESULT_OK);
        createService();
        // Polls in real time until the service flags the failure, then ticks so the alert shows.
        for (int i = 0; i < 100 && !UltraVpnService.vpnFailed; i++) Thread.sleep(20);
        tick(400);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bug), shadowOf(alert).getTitle());
        assertEquals(activity.getString(R.string.reboot), shadowOf(alert).getMessage());
        assertExits(() -> {
            // The alert's OK is the neutral button, and it exits with status 0.
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            tick(1);
        });
    }

    @Test
    public void droppedConnectionTurnsSwitchOffAndCanReconnect() throws Exception {
        launch();
        connect();
        // Stops the engine directly, not through the switch. The screen must turn the switch off
        // on its own.
        Mobile.stop();
        waitFor(0);
        tick(400);
        Switch mySwitch = activity.findViewById(R.id.mySwitch);
        assertFalse(mySwitch.isChecked());
        assertEquals(activity.getString(R.string.Touch), text(R.id.connState));
        destroyStoppedService();
        tick(400);
        // Once the service is destroyed, the switch is clickable and a full connect works again.
        assertTrue(mySwitch.isClickable());
        connect();
        assertEquals(activity.getString(R.string.Connected), text(R.id.connState));
    }

    @Test
    public void revokeEndsProcess() throws Exception {
        launch();
        connect();
        // Revocation makes the service stop itself. Destroying it then ends the process with exit
        // 0.
        service.get().onRevoke();
        assertExits(this::destroyStoppedService);
    }

    /** Saves a SOCKS4 proxy in the menu's dialogs and lets the running VPN restart with it. */
    void saveSocks4ProxyAndRestart() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.proxy);
        ((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.socks4_proxy)).performClick();
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) details.findViewById(R.id.proxyaddress)).setText("127.0.0.1");
        ((TextView) details.findViewById(R.id.proxyport)).setText("1080");
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving while the VPN runs stops the engine. Once the service is destroyed, the app asks
        // for consent again and a new service starts with the new proxy.
        tick(1);
        waitFor(0);
        destroyStoppedService();
        tick(400);
        consent(Activity.RESULT_OK);
        startService();
    }

    @Test
    public void proxySavedWhileConnectedRestartsWithNewProxy() throws Exception {
        launch();
        connect();
        saveSocks4ProxyAndRestart();
        // After the restart the screen is back to connecting, and the engine has SOCKS4 on port
        // 1080.
        assertEquals(activity.getString(R.string.Connecting), text(R.id.connState));
        assertEquals("SOCKS4", Mobile.proxy[0]);
        assertEquals("1080", Mobile.proxy[2]);
        packet();
        tick(400);
        assertEquals(activity.getString(R.string.Connected), text(R.id.connState));
    }

    @Test
    public void proxySavedWhileConnectingRestartsAndNotificationStillBlinks() throws Exception {
        launch();
        toggle();
        consent(Activity.RESULT_OK);
        startService();
        saveSocks4ProxyAndRestart();
        // Saving while still connecting also restarts, and the new run's notification keeps
        // blinking.
        int blink = notification().getSmallIcon().getResId();
        tick(1000);
        assertNotEquals(blink, notification().getSmallIcon().getResId());
    }

    @Test
    public void secondStartReplacesSessionAndKeepsService() throws Exception {
        launch();
        connect();
        // A second start command while connected starts the engine over from state 1, and the
        // service does not stop itself.
        service.startCommand(0, 2);
        waitFor(1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        packet();
    }
}
