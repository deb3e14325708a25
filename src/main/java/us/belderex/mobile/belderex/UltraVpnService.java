/*
 * Runs an Android VPN whose worker thread builds a TUN interface and hands its descriptor,
 * addresses, DNS servers and proxy settings to the Mobile library. Sockets Mobile opens are kept
 * out of the tunnel through the protect callback. While Mobile reports connecting, a one-second
 * handler tick blinks the notification icon; once connected it shows a steady notification and
 * stops ticking. Public static fields carry proxy settings in and state flags out, so the proxy
 * fields must be set before a session reaches setProxy.
 */
package us.belderex.mobile.belderex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

import mobile.Mobile;
import mobile.SocketProtector;

public class UltraVpnService extends VpnService implements Handler.Callback, Runnable {
	private static final String TAG = "UltraVpnService";

	public static boolean isRunning = false;
	public static boolean userStopped = false;
	public static boolean vpnFailed = false; /* set when the VPN interface could not be established */
	private static final int NOTIFICATION_ID = 9666;
	private static final String dnsServer1 = "10.11.0.2";
	private static final String dnsServer2 = "8.8.8.8";
	private static final String mSession = "BelderexVPN";
	private PendingIntent mConfigureIntent;
	private Thread mThread;
	private static long bcCounter = 0;

	private final Handler handler = new Handler();
	private final Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			// Reposting first keeps the tick running every second until removeCallbacks stops it
			// on connect or destroy.
			handler.postDelayed(this, 1000); // 1 second
			updateNotification();
		}
	};

	private ParcelFileDescriptor mInterface;

	// For proxy
	public static String mCountry;
	public static String mCountryLong;
	public static String mProxyType;
	public static String mProxyAddress;
	public static String mProxyPort;
	public static String mProxyUsername;
	public static String mProxyPassword;

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start a new session by creating a new thread. The old one is interrupted only once the
		// new one has replaced it, so that it leaves the service to the new session.
		Thread oldThread = mThread;
		mThread = new Thread(this, "UltraVpnThread");
		if (oldThread != null) {
			oldThread.interrupt();
		}
		mThread.start();
		// With START_NOT_STICKY the system does not recreate the service after killing it unless a
		// new start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onRevoke() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Closing mInterface");
		try {
			if (mInterface != null)
				mInterface.close();
		} catch (IOException e) {
			Log.e(TAG, "Got " + e.toString());
		}
		mInterface = null;
		Log.i(TAG, "interrupt thread");
		if (mThread != null)
			mThread.interrupt();
		handler.removeCallbacks(sendUpdatesToUI);
		cancelNotification();
		isRunning = false;
		Log.i(TAG, "VPN Service Stopped");

		// When userStopped is false the process exits here, so Mobile.stopWait below runs only
		// after a user stop, which also clears the flag for the next session.
		if (!userStopped){
			System.exit(0); /* force stop the whole process */
		}
		userStopped=false;

		Mobile.stopWait();

		Log.i(TAG, "Mobile All Stopped");
	}

	@Override
	public boolean handleMessage(Message message) {
		if (message != null) {
			// message.what is passed as a string resource id for the toast text.
			Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public synchronized void run() {
		isRunning = true;
		try {
			Log.i(TAG, "Starting ...");

			Mobile.protectConnections(dnsServer2, new SocketProtector() {
				@Override
				public void goProtect(long fd) throws Exception {
					// The long descriptor is narrowed to int for protect, and a false result
					// becomes an exception thrown back into Mobile.
					if (!protect((int) fd)) {
						throw new Exception("protect socket failed");
					}
				}
			});

			// Build TUN
			VpnService.Builder builder = new VpnService.Builder();
			builder.setMtu(1500); // packets up to 1500 bytes
			Random r = new Random();
			String ip = "10." + r.nextInt(256) + "." + r.nextInt(256) + "."; /* random 10.x.y. prefix per instance */
			String ipClient = ip + (2 + r.nextInt(253)); /* random ip from .2 to .254 */
			String ipServer = ip + "1"; /* final byte is 1 on the server side */
			builder.addAddress(ipClient, 32);
			builder.addRoute("0.0.0.0", 1); // route from 0.0.0.0 - 127.255.255.255
			builder.addRoute("128.0.0.0", 1); // route from 128.0.0.0 - 255.255.255.255
			builder.addDnsServer(dnsServer1);
			builder.addDnsServer(dnsServer2);

			// Create a new interface using the builder and save the parameters.
			mInterface = builder.setSession(mSession).setConfigureIntent(mConfigureIntent).establish();

			// establish returns null when the app is not prepared for VPN or its permission was
			// revoked.
			if (mInterface != null) {
				vpnFailed = false;
				/* update notification on/off connection states */
				handler.removeCallbacks(sendUpdatesToUI);

				// Removing any pending tick first keeps a single update chain even if an earlier
				// session left one queued.
				handler.postDelayed(sendUpdatesToUI, 1);
				Mobile.setProxy(mProxyType, mProxyAddress, mProxyPort, mProxyUsername, mProxyPassword);
				Mobile.run(mSession, mInterface.getFd(), 1500, getFilesDir().getPath(), ipClient, ipServer, dnsServer1, dnsServer2);
			} else {
				vpnFailed = true;
				// An interrupt from a newer session or onDestroy throws InterruptedException,
				// which ends in the catch and finally.
				Thread.sleep(1000000); // idle until interrupted
			}
		} catch (Exception e) {
			Log.e(TAG, "Got " + e.toString());
		} finally {
			// A session that a newer start command replaced leaves the service running.
			if (mThread == Thread.currentThread()) {
				Log.i(TAG, "VpnService stopSelf");
				stopSelf();
			}
		}
	}

	private void updateNotification() {
		// Only states 2 and 1 change the notification; any other value leaves it as is and the
		// tick keeps polling.
		long state = Mobile.connState();

		if (state == 2) { // connected
			sendNotification(getString(R.string.app), getString(R.string.statbar), true);
			Log.i(TAG, "connected, stop updateNotification");
			handler.removeCallbacks(sendUpdatesToUI);
		} else if (state == 1) { // connecting
			// The static counter's parity alternates the icon: 0 gives the launcher icon, 1 gives
			// none_192, and so on.
			if (bcCounter++ % 2 == 0){
				sendNotification(getString(R.string.app), getString(R.string.Connecting), true);
			} else {
				sendNotification(getString(R.string.app), getString(R.string.Connecting), false);
			}
		}
	}

	private void sendNotification(String title, String text, boolean connected) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default");

		mBuilder.setOngoing(true);
		
		if(connected){
			mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		} else {
			mBuilder.setSmallIcon(R.drawable.none_192);
		}

		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setContentTitle(title);

		mBuilder.setContentText(text);

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		if (mNotificationManager != null)
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void cancelNotification() {
		NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancelAll();
	}
}
