/*
 * Main screen of a VPN client: a switch starts and stops UltraVpnService, and menus pick the proxy
 * type, proxy details and country, which are stored in SharedPreferences and copied into static
 * fields of UltraVpnService. A Handler reruns UpdateUI every 200 ms. It reads Mobile.connState()
 * and moves a state machine kept in static flags (starting, stopping, restarting, switchPending,
 * switchOn, showAds) that decides when to start the service, when to show interstitial or rewarded
 * ads, and when a stop may finish. Ad behaviour comes from the bitmask showAdsMode, which is
 * loaded from preferences and refreshed from Mobile.getMode() while connected; initAdsMode decodes
 * it into delays and flags. onCreate must call loadParams before initAds, since initAdsMode reads
 * the loaded mask.
 */
package us.belderex.mobile.belderex;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;

import mobile.Mobile;

public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {

    public static final String BROADCAST_ACTION = "us.belderex.mobile.belderex";

    /**
     * When true, the fixed sample unit strings are passed to the ad objects in place of the
     * configured unit IDs; the app IDs given to MobileAds.initialize do not depend on it.
     */
    private static final boolean TEST_ADS = false;

    private static final String TAG = "MainActivity";

    private static final int NOTIFICATION_ID = 9666;

    /**
     * Static, so it lasts for the whole process: the post-connect MobileAds.initialize runs once,
     * and on that first connected poll loadAd1 is skipped.
     */
    private static boolean first = true;
    private RatingBar ratingBar;

    TextView proxyInfo;
    TextView vpnData;
    TextView vpnCountry;
    Switch mySwitch;
    TextView connState;
    private Button start;
    private Button stop;

    private TextView ProxyAddress, ProxyPort, ProxyUsername, ProxyPassword;

    private Intent intent;

    private AdRequest adRequest;
    private InterstitialAd mInterstitialAd;
    private InterstitialAd mInterstitialAd1;
    /**
     * Consecutive load failures for mInterstitialAd, mInterstitialAd1 and the rewarded ad in that
     * order; a success or a user switch-on resets them. Once a counter passes mMaxAdFailCnt (3),
     * on the fourth failure, its loader stops requesting and clears showAds.
     */
    private static int mAd1FailCnt = 0,mAd2FailCnt = 0,mAd3FailCnt = 0,mMaxAdFailCnt = 3;
    /**
     * Slot status: 0 idle or closed, 1 load requested, 2 loaded and ready, -1 failed. Loaders
     * request only at 0 or -1, so a failed slot is retried and a pending one is not asked twice.
     */
    private static int mInterstatitialStat = 0, mInterstatitial1Stat = 0;
    private static int  mRewardedVideoAdStat = 0;
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Time in ms when each slot's load was requested. A successful load zeroes it. UpdateUI drops
     * the ad wait when a nonzero stamp is older than maxAdDelay1 or maxAdDelay2.
     */
    private static long loadTM1 = 0;
    private static long  loadTM2 = 0;
    private static long loadTM3 = 0;

    private AlertDialog rateAlert;
    private AlertDialog country;
    private AlertDialog proxyType;

    /**
     * Created with the activity on the main thread, so posted updateUI runs there and may touch
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Poll period in ms and also the step by which waitForAdsTimeout is counted down on each poll.
     */
    private static int updateUITime = 200;

    /**
     * Set before the code changes the switch itself, so the listener swallows that one call. It
     * also stops onResume from resyncing the switch while a transition runs. UpdateUI clears it
     * once the link state settles.
     */
    private static boolean switchPending;
    /**
     * True from a user switch-on or a restart until a stop completes or a dropped link is noticed;
     * UpdateUI acts on connState only as it matches this flag.
     */
    private static boolean switchOn;
    private static boolean stopping;
    private static boolean starting;
    private static boolean restarting;
    /**
     * True while an ad is wanted. A pending connect shows Connected, and a pending disconnect
     * calls Mobile.stop, only after this goes false through a closed ad, a timeout, a load-failure
     * limit or the show-gap check.
     */
    private static boolean showAds;
    private static long showAdsDelay;
    private static long lastShowTM;
    /**
     * Budget in ms that UpdateUI counts down before it starts the VPN even though no interstitial
     * is ready; set from maxAdDelay0 on switch-on.
     */
    private static long waitForAdsTimeout;
    private static long maxAdDelay0;
    private static long maxAdDelay1;
    private static long maxAdDelay2;
    /**
     * Sum of Mobile.getSec() values added at each stop, restart and quit. Once it passes 3 * 3600
     * = 10800 while Rated is 0, ads are suppressed and the rating prompt is due.
     */
    private static long TotalTime;
    /**
     * Number of rating prompts shown; the prompt and the ad suppression apply only while it is 0.
     */
    private static int Rated;
    /**
     * Stored build marker; when the stored value is not 115, loadParams resets TotalTime and
     * Rated.
     */
    private static int Version;

    /**
     * Masks as the code uses them: 2 gates mInterstitialAd on connect, 4 gates mInterstitialAd1 on
     * disconnect, 8 and 16 gate the rewarded ad on connect and disconnect, 24 either rewarded
     * case, 32 and 64 feed loadAdsVPN and OldAds, bits 16 and up hold delays.
     */
    private static long showAdsMode; // ad flags: b1-Int1 b2-Int2 b3-Rew on connect b4-Rew on disconnect
    /**
     * Holds showAdsMode & 64, so 0 or 64; nonzero selects the OLD_ app and unit IDs.
     */
    private static long OldAds; // b6
    /**
     * Holds showAdsMode & 32. At 0 the SDK starts in onCreate and ads preload while disconnected;
     * at 32 ads initialize and load only after the VPN reports connected.
     */
    private static long loadAdsVPN; // b5 = 0 - load ads before VPN

    private static int switchTimeout;

    private GoogleApiClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets ViewConfiguration's private sHasPermanentMenuKey to false on this config so the
        // action bar treats the device as having no hardware menu key and shows its overflow menu;
        // any reflection failure is ignored and the default stays.
        try{
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception e){

        }
        setContentView(R.layout.activity_main);

        this.mySwitch = findViewById(R.id.mySwitch);
        // The listener handles user toggles. The UI poll does the real work, and the flags set
        // here tell it what to do.
        this.mySwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG,"CheckedChanged");
                // The code set the switch itself with this flag raised; the flag is consumed and
                // the change is ignored.
                if (switchPending){
                    switchPending=false;
                    return;

                }
                // Switch-on does not start the VPN here: starting makes the following polls count
                // waitForAdsTimeout down before startVpnService. The fail counters are reset so a
                // new session retries ads.
                if(isChecked){
                    // The service is already up, so the checked state matches and nothing else is
                    // needed.
                    if (UltraVpnService.isRunning) return;
                    switchPending = true;
                    mySwitch.setClickable(false);
                    switchTimeout = 2000;
                    switchOn = true;
                    connState.setText(getString(R.string.Connecting));
                    starting=true;
                    showAds=true;
                    mAd1FailCnt = 0;mAd2FailCnt = 0;mAd3FailCnt = 0;
                    waitForAdsTimeout = maxAdDelay0;
                } else {
                    if (UltraVpnService.isRunning) {
                        mySwitch.setClickable(false);
                        connState.setText(getString(R.string.Disconnecting));
                    } else {
                        connState.setText(getString(R.string.Touch));
                    }
                    UltraVpnService.userStopped = true;
                    switchPending = true;
                    switchTimeout = 2000;
                    stopping=true;
                    showAds=true;
                }
            }
        });
        this.connState = findViewById(R.id.connState);
        this.proxyInfo = findViewById(R.id.connProxy);
        this.vpnCountry = findViewById(R.id.country);
        this.vpnData = findViewById(R.id.vpnData);

        // loadParams fills the proxy fields and calls updateDisplay, which needs proxyInfo and
        // vpnCountry found above; initAds then decodes the loaded showAdsMode.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        loadParams();
        initAds();
        // With loadAdsVPN at 0 the SDK starts now so ads can preload before connecting; otherwise
        // UpdateUI starts it once after the first connection.
        if (showAdsMode != 0) {
            if (loadAdsVPN == 0) {
                if (OldAds > 0) {
                    MobileAds.initialize(this, "OLD_ADMOB_APP_ID");
                } else {
                    MobileAds.initialize(this, "ADMOB_APP_ID");
                }
            }
        }
    }

    /**
     * Used when settings change while running. It banks the session time, saves, stops the native
     * side and sets restarting; UpdateUI then waits for state 0 with the service gone and starts
     * it again.
     */
    protected void restartVpnService(){
        // Stop the vpn connection
        UltraVpnService.userStopped = true;
        TotalTime += Mobile.getSec();
        saveParams1();
        Log.d(TAG,"Restart, TotalTime "+TotalTime);
        Mobile.stop();
        restarting = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps one poll chain alive even after repeated resumes; the 1 ms
        // delay runs the first poll almost at once.
        this.handler.removeCallbacks(this.updateUI);
        this.handler.postDelayed(this.updateUI, 1);
        // A transition is under way, so the switch is not forced to the service state.
        if (MainActivity.switchPending) return;
        // Raised before setChecked so the listener ignores the programmatic change.
        MainActivity.switchPending = true;
        if (UltraVpnService.isRunning) {
            this.mySwitch.setChecked(true);
            // Returning to a running VPN with post-connect loading sets showAds, so the next
            // connected poll tries to show an ad.
            if (loadAdsVPN != 0) {
                MainActivity.showAds = true;
            }
        } else {
            this.mySwitch.setChecked(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the activity is hidden; onResume starts it again.
        this.handler.removeCallbacks(this.updateUI);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * VpnService.prepare returns an Intent when the user must still grant VPN permission, and the
     * answer arrives in onActivityResult. A null result means permission is held, so
     * onActivityResult is called directly with RESULT_OK to share the start path.
     */
    private void startVpnService() {
        Log.i(TAG,"Start VPN Service");
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // RESULT_OK starts the service. Any other result means permission was refused: the pending
        // flag is cleared and the switch becomes usable again.
        if (result == RESULT_OK) {
            startService(new Intent(this, UltraVpnService.class));
        } else {
            switchPending = false;
            connState.setText(getString(R.string.Touch));
            this.mySwitch.setClickable(true);
            vpnData.setText("");
        }
    }

    /**
     * Shown when the poll sees UltraVpnService.vpnFailed. The poll stops rescheduling at that
     * point, so one alert appears, and its button ends the process with System.exit.
     */
    protected void show_alert() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getString(R.string.bug));
        alert.setMessage(getString(R.string.reboot));
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.proxy:
                showProxyType();
                return true;
            case R.id.rate:
                showRate();
                return true;
            case R.id.about:
                showAbout();
                return true;
            case R.id.quit:
                // The session time is added and saved before System.exit ends the process, so the
                // return below is not reached.
                TotalTime += Mobile.getSec();
                Log.d(TAG,"Quit, TotalTime "+TotalTime);
                saveParams1();
                cancelNotification();
                System.exit(0);
                return true;
            case R.id.country:
                showCountry();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reschedules itself every updateUITime ms until vpnFailed, which switches to the alert and
     * ends the chain.
     */
    private final Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            UpdateUI();

            if (UltraVpnService.vpnFailed) {
                show_alert();
            } else {
                handler.postDelayed(this, updateUITime);
            }
        }
    };

    /**
     * connState is read as 0 disconnected, 1 connecting and 2 connected, as the branch comments
     * say. The branches run in a fixed order: pending start, ad gating, restart, connected,
     * connecting, idle, then the dropped-link check.
     */
    private void UpdateUI(){

        long st = Mobile.connState();
        // Example: with loadAdsVPN 0 and the default 9 s, maxAdDelay0 is 9000, so the start waits
        // at most 45 polls for mInterstitialAd. With loadAdsVPN 32, maxAdDelay0 is 0 and the first
        // poll reaches 0 - 200 and starts at once.
        if (starting){
            waitForAdsTimeout -= updateUITime;
            if ((showAdsMode == 0 ) || (mInterstatitialStat == 2) || (waitForAdsTimeout<=0)){
                startVpnService();
                starting = false;
            } else{
                Log.d(TAG,"Waiting for ad loading, timeout: "+waitForAdsTimeout);
            }
        }
        // No ad mode, or a preload mode where none of the three slots is ready, means there is
        // nothing to wait for.
        if (showAdsMode == 0)  showAds = false;
        if ((loadAdsVPN == 0)&&(mInterstatitialStat !=2) && (mInterstatitial1Stat !=2) && (mRewardedVideoAdStat !=2)) showAds = false;

        // Each poll returns early here until the old session is fully down. The switch-on path is
        // then repeated, but startVpnService is called directly without the ad wait, and
        // switchPending swallows the setChecked(true) callback.
        if (restarting) {
            if ((st==0)&&(!UltraVpnService.isRunning)){
                restarting = false;
                switchPending = true;
                mySwitch.setClickable(false);
                switchTimeout = 2000;
                switchOn = true;
                connState.setText(getString(R.string.Connecting));
                mySwitch.setChecked(true);
                startVpnService();
            } else {
                connState.setText(getString(R.string.Connecting));
            }
            return;

        }
        // While connected, the mode is refreshed from Mobile.getMode() on every poll and decoded
        // again, so the delays and flags can change mid-session. Ad objects and unit IDs stay the
        // ones initAds created.
        if (switchOn && (st == 2)) { //Connected
            String userUp = Mobile.getUp();
            String userDwn = Mobile.getDown();
            showAdsMode = Mobile.getMode();
            initAdsMode();
            if ((showAdsMode != 0)) {
                if (loadAdsVPN != 0) {
                    // SDK setup runs once per process; later polls also request mInterstitialAd1
                    // while its slot is idle.
                    if (first) {
                        Log.d(TAG,"MobileAds.initialize");
                        if (OldAds > 0) {
                            MobileAds.initialize(this, "OLD_ADMOB_APP_ID");
                        } else {
                            MobileAds.initialize(this, "ADMOB_APP_ID");
                        }
                        first = false;
                    }else{
                        if (mInterstatitialStat == 0) loadAd1();
                    }
                    loadAd();
                    loadRewardedVideoAd();

                }
                // Tries to show an ad on every poll while showAds is true; the show-gap check
                // inside ends the wait soon after a show.
                showAds();

            } else showAds = false;
            if ((Rated == 0) && (TotalTime > 3 * 3600)) showAds = false;
            // Connect side: an outstanding load older than maxAdDelay1 ends the wait. Example: a
            // load requested 21 s ago with the default 20000 ms clears showAds, and Connected
            // appears on this poll.
            if ( !stopping ) {
                long tm = System.currentTimeMillis();
                if (((showAdsMode & 2) != 0)  && (loadTM1 > 0) && ((tm - loadTM1) > maxAdDelay1)) {
                    showAds = false;
                    loadTM1 = 0;
                }
                if (((showAdsMode & 8) != 0) && (loadTM3 > 0) && (tm - loadTM3) > maxAdDelay1) {
                    showAds = false;
                    loadTM3 = 0;
                }
                // The connected text and traffic counters appear only once the ad wait is over.
                if (!showAds) {
                    switchPending = false;
                    connState.setText(getString(R.string.Connected));
                    vpnData.setText(userUp + "\u2191  " + userDwn + "\u2193 ");
                    this.mySwitch.setClickable(true);
                }
            }else {
                // Disconnect side: the VPN stays up while the disconnect ad is pending. Loads
                // older than maxAdDelay2, 9 s by default, end the wait.
                long tm = System.currentTimeMillis();
                if (((showAdsMode & 4) != 0) && (loadTM2 > 0) && (tm - loadTM2) > maxAdDelay2) {
                    showAds = false;
                    loadTM2 = 0;
                }
                if (((showAdsMode & 16)!= 0) && (loadTM3 > 0) && (tm - loadTM3) > maxAdDelay2) {
                    showAds = false;
                    loadTM3 = 0;
                }
                // Mobile.stop runs here, so the next polls see state 0 and take the idle branch.
                if (!showAds) { // Waited enough - stop
                    TotalTime += Mobile.getSec();
                    UltraVpnService.userStopped = true;
                    Mobile.stop();
                    saveParams1();
                    Log.d(TAG,"Mobile stop, SWITCH OFF, TotalTime "+TotalTime);
                    stopping = false;
                    switchOn = false;
                    mySwitch.setClickable(true);
                }
            }

        } else if (switchOn && st == 1) {  // Connecting
            // Clearing the flag lets onResume resync the switch again while the link is still
            // coming up.
            switchPending = false; // Continue to check
            connState.setText(getString(R.string.Connecting));

        } else if (!switchOn && (st == 0)&&(!UltraVpnService.isRunning)) { // Caught gap : check again
            // While idle in preload mode the loaders are called on every poll; their status checks
            // prevent duplicate requests.
            if (loadAdsVPN == 0) {
                loadAd();
                loadAd1();
                loadRewardedVideoAd();
            }
            switchPending = false; // Continue to check
            connState.setText(getString(R.string.Touch));
            vpnData.setText("");
            // The prompt appears once: Rated becomes 1 and is saved, which also lifts the ad
            // suppression above.
            if ((Rated == 0) && (TotalTime > 3 * 3600)) {
                showRate();
                Rated += 1;
                saveParams1();
            }
        }
        // The connection dropped while the switch was on. With switchPending false,
        // setChecked(false) runs the listener's normal switch-off path. Nothing is left to stop,
        // so the switch-off ends here and the switch is usable again.
        if (!switchPending&&switchOn && (st == 0)) { // Caught gap : check again
            mySwitch.setChecked(false);
            switchOn = false; stopping = false; mySwitch.setClickable(true);
            connState.setText(getString(R.string.Touch));
            vpnData.setText("");
        }
    }

    /**
     * cancelAll removes every notification posted by this app.
     */
    public void cancelNotification() {
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    //
    //Displays About Info
    //
    protected void showAbout() {
        View about = getLayoutInflater().inflate(R.layout.about, null, false);
        TextView about_version = about.findViewById(R.id.about);
        about_version.setTextColor(about_version.getTextColors().getDefaultColor());

        // Fixed text shown in the About dialog.
        String version = "Beta Version: 1.1.5";
        about_version.setText(version);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(R.string.app);
        alertDialogBuilder.setView(about);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    //
    //ShowRate
    //
    protected void showRate() {
        // Any change on the bar closes the dialog. Only a rating above 4.5 opens the store page
        // with a market: URI, and the https store page is used when no app handles that scheme.
        View rate = getLayoutInflater().inflate(R.layout.rate, null, false);
        TextView rate_text = rate.findViewById(R.id.rate);
        rate_text.setTextColor(rate_text.getTextColors().getDefaultColor());
        rate_text.setText(getString(R.string.rateContent));

        rateAlert = new AlertDialog.Builder(this).create();
        rateAlert.setIcon(R.mipmap.ic_launcher);
        rateAlert.setTitle(R.string.app);
        rateAlert.setView(rate);
        rateAlert.show();

        ratingBar = rate.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                rateAlert.dismiss();
                if(rating > 4.5){
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }
        });

    }

    /**
     * Fields start from the UltraVpnService values. OK writes them back and calls saveParams,
     * which also restarts a running VPN. Cancel reloads preferences, which undoes the mProxyType
     * that onRadioButtonClicked set before opening this dialog.
     */
    protected void showProxy() {
        View proxy = getLayoutInflater().inflate(R.layout.proxy, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(proxy);

        ProxyAddress = proxy.findViewById(R.id.proxyaddress);
        ProxyPort = proxy.findViewById(R.id.proxyport);
        ProxyUsername = proxy.findViewById(R.id.proxyusername);
        ProxyPassword = proxy.findViewById(R.id.proxypassword);
        ProxyAddress.setText(UltraVpnService.mProxyAddress);
        ProxyPort.setText(UltraVpnService.mProxyPort);
        ProxyUsername.setText(UltraVpnService.mProxyUsername);
        ProxyPassword.setText(UltraVpnService.mProxyPassword);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                UltraVpnService.mProxyAddress = ProxyAddress.getText().toString();
                UltraVpnService.mProxyPort = ProxyPort.getText().toString();
                UltraVpnService.mProxyUsername = ProxyUsername.getText().toString();
                UltraVpnService.mProxyPassword = ProxyPassword.getText().toString();
                saveParams();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                loadParams();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Saves the counters and the last mode mask; commit writes synchronously.
     */
    protected void saveParams1() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("TotalTime",TotalTime);
        editor.putInt("Rated",Rated);
        editor.putInt("Version",Version);
        editor.putLong("showAdsMode",showAdsMode);
        editor.commit();
    }

    /**
     * Fills UltraVpnService's static settings and the counters; empty strings and zeros stand for
     * unset. It ends with updateDisplay, so the two text views must already be bound.
     */
    protected void loadParams() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        UltraVpnService.mCountry = pref.getString("Country", "");
        UltraVpnService.mCountryLong = pref.getString("CountryLong", "");
        UltraVpnService.mProxyAddress = pref.getString("ProxyAddress", "");
        UltraVpnService.mProxyPort = pref.getString("ProxyPort", "");
        UltraVpnService.mProxyUsername = pref.getString("ProxyUsername", "");
        UltraVpnService.mProxyPassword = pref.getString("ProxyPassword", "");
        UltraVpnService.mProxyType = pref.getString("ProxyType", "");
        TotalTime = pref.getLong("TotalTime",0);
        Rated = pref.getInt("Rated",0);
        Version = pref.getInt("Version",0);
        showAdsMode = pref.getLong("showAdsMode",0);
        // A stored Version other than 115 resets the time and rating counters and saves them, so
        // the rating prompt is armed again; showAdsMode is kept.
        if (Version != 115){
            Log.d(TAG,"New Version $$$$$$$$$$$$$ LOAD PARAMS TotalTime "+TotalTime+" Rated "+Rated+" Version "+Version);
            TotalTime = 0;
            Rated = 0;
            Version = 115;
            saveParams1();
        }
        Log.d(TAG,"$$$$$$$$$$$$$ LOAD PARAMS TotalTime "+TotalTime+" Rated "+Rated+" Version "+Version+
                " showAdsMode "+showAdsMode);
        updateDisplay();
    }

    /**
     * Saves proxy and country; a running VPN is restarted so the new settings apply.
     */
    protected void saveParams() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Country", UltraVpnService.mCountry);
        editor.putString("CountryLong", UltraVpnService.mCountryLong);
        editor.putString("ProxyAddress", UltraVpnService.mProxyAddress);
        editor.putString("ProxyPort", UltraVpnService.mProxyPort);
        editor.putString("ProxyUsername", UltraVpnService.mProxyUsername);
        editor.putString("ProxyPassword", UltraVpnService.mProxyPassword);
        editor.putString("ProxyType", UltraVpnService.mProxyType);
        editor.commit();
        // Re-connect on config change
        if (UltraVpnService.isRunning) {
            restartVpnService();
        }
        updateDisplay();
    }

    /**
     * The inflated root is the RadioGroup itself. loadParams first drops any unsaved choice, and a
     * type outside the four cases leaves no button checked.
     */
    protected void showProxyType() {
        View pt = getLayoutInflater().inflate(R.layout.proxytype, null, false);
        RadioGroup rg = (RadioGroup) pt;
        loadParams();
        switch (UltraVpnService.mProxyType) {
            case "":
                rg.check(R.id.no_proxy);
                break;
            case "HTTP":
                rg.check(R.id.http_proxy);
                break;
            case "SOCKS4":
                rg.check(R.id.socks4_proxy);
                break;
            case "SOCKS5":
                rg.check(R.id.socks5_proxy);
                break;
        }

        proxyType = new AlertDialog.Builder(this).create();

        proxyType.setView(pt);
        proxyType.show();
    }

    /**
     * No proxy saves at once. The other types set mProxyType and open the details dialog, which
     * saves on OK. proxyType must already exist from showProxyType, since it is dismissed in every
     * case.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.no_proxy:
                if (checked) {
                    UltraVpnService.mProxyType = "";
                    saveParams();
                }
                break;
            case R.id.http_proxy:
                if (checked) {
                    UltraVpnService.mProxyType = "HTTP";
                    showProxy();
                }
                break;
            case R.id.socks4_proxy:
                if (checked) {
                    UltraVpnService.mProxyType = "SOCKS4";
                    showProxy();
                }
                break;
            case R.id.socks5_proxy:
                if (checked) {
                    UltraVpnService.mProxyType = "SOCKS5";
                    showProxy();
                }
                break;
        }
        proxyType.dismiss();
    }

    public void updateDisplay() {
        String info = UltraVpnService.mProxyType;
        if (info.length() > 0)
            info = info + " Proxy " + UltraVpnService.mProxyAddress + ":" + UltraVpnService.mProxyPort;
        proxyInfo.setText(info);
        vpnCountry.setText(UltraVpnService.mCountryLong);
    }

    /**
     * Unlike showProxyType, this reads the in-memory selection without reloading preferences; an
     * empty code marks automatic choice.
     */
    protected void showCountry() {
        View pt = getLayoutInflater().inflate(R.layout.country, null, false);
        RadioGroup rg = (RadioGroup) pt;
        switch (UltraVpnService.mCountry) {
            case "":
                rg.check(R.id.country_auto);
                break;
            case "JP":
                rg.check(R.id.country_jp);
                break;
            case "DE":
                rg.check(R.id.country_de);
                break;
            case "UK":
                rg.check(R.id.country_uk);
                break;
            case "US":
                rg.check(R.id.country_us);
                break;
        }

        country = new AlertDialog.Builder(this).create();

        country.setView(pt);
        country.show();
    }

    public void onCountryClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.country_auto:
                if (checked) {
                    UltraVpnService.mCountry = "";
                    UltraVpnService.mCountryLong = "";
                }
                break;
            case R.id.country_jp:
                if (checked) {
                    UltraVpnService.mCountry = "JP";
                    UltraVpnService.mCountryLong = getString(R.string.country_jp);
                }
                break;
            case R.id.country_de:
                if (checked) {
                    UltraVpnService.mCountry = "DE";
                    UltraVpnService.mCountryLong = getString(R.string.country_de);
                }
                break;
            case R.id.country_uk:
                if (checked) {
                    UltraVpnService.mCountry = "UK";
                    UltraVpnService.mCountryLong = getString(R.string.country_uk);
                }
                break;
            case R.id.country_us:
                if (checked) {
                    UltraVpnService.mCountry = "US";
                    UltraVpnService.mCountryLong = getString(R.string.country_us);
                }
                break;
        }
        // Saved even when the clicked button is not checked; saveParams restarts a running VPN.
        saveParams();
        country.dismiss();
    }

    @Override
    public void onRewarded(RewardItem reward) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Status 0 lets loadRewardedVideoAd request a fresh ad, and clearing showAds ends the
        // pending connect or disconnect wait.
        mRewardedVideoAdStat = 0;
        showAds=false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Status -1 allows a retry until the failure counter passes its limit.
        mRewardedVideoAdStat = -1;
        mAd3FailCnt+=1;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Zeroing the load time keeps the timeout from cutting short the wait for a ready ad.
        loadTM3= 0;
        mRewardedVideoAdStat = 2;
        mAd3FailCnt = 0;
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Runs on the UI thread. Mask 24 requests a rewarded ad when either rewarded flag is set. Past
     * the failure limit, each call only clears showAds.
     */
    private void loadRewardedVideoAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (mAd3FailCnt > mMaxAdFailCnt){
                showAds=false;
                return;
            }
            if (((showAdsMode & 24) != 0) && (mRewardedVideoAdStat <= 0)) {
                if (OldAds > 0) {
                    mRewardedVideoAd.loadAd(TEST_ADS?"ca-app-pub-3940256099942544/5224354917":"OLD_REWARDED_AD_UNIT_ID", adRequest);
                } else {
                    mRewardedVideoAd.loadAd(TEST_ADS?"ca-app-pub-3940256099942544/5224354917":"REWARDED_AD_UNIT_ID", adRequest);
                }
                mRewardedVideoAdStat = 1;
                loadTM3 = System.currentTimeMillis();
            }
            }
        });
    }

    /**
     * Same pattern for mInterstitialAd, gated by mask 2, with loadTM1 as the timeout stamp.
     */
    private void loadAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAd1FailCnt > mMaxAdFailCnt){
                    Log.d(TAG," ========================== AdsFailCnt =============================== "+mAd1FailCnt);
                    showAds=false;
                    return;
                }
                if (((showAdsMode & 2) != 0) && (mInterstatitialStat <= 0)) {
                    mInterstitialAd.loadAd(adRequest);
                    mInterstatitialStat = 1;
                    loadTM1 = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Same pattern for mInterstitialAd1, gated by mask 4, with loadTM2 as the timeout stamp.
     */
    private void loadAd1() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAd2FailCnt > mMaxAdFailCnt){
                    showAds=false;
                    return;
                }
                if (((showAdsMode & 4) != 0) && (mInterstatitial1Stat <= 0)) {
                    mInterstitialAd1.loadAd(adRequest);
                    mInterstatitial1Stat = 1;
                    loadTM2 = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Enforces a gap of showAdsDelay between shows. Example: with 20000 ms and a show 12 s ago,
     * showAds is cleared, so the poll right after a show also ends the ad wait. The stopping flag
     * picks disconnect slots instead of connect slots, and both ready ads of a side may be shown.
     */
    private void showAds() {
        if (showAds) {
            long delay = System.currentTimeMillis() - lastShowTM;
            if (delay < showAdsDelay) {
                Log.d(TAG,"NNNNNNNNNNNNNNNNNNNNNNNNNNNNN lastShow "+delay+" ms ago, showDelay "+showAdsDelay+" NO ADS");
                showAds = false;
            } else {
                if (!stopping){
                    if (((showAdsMode & 2) != 0) && (mInterstatitialStat == 2)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lastShowTM = System.currentTimeMillis();
                                mInterstitialAd.show();
                            }
                        });
                    }
                    if (((showAdsMode & 8) != 0) && (mRewardedVideoAdStat == 2)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lastShowTM = System.currentTimeMillis();
                                mRewardedVideoAd.show();
                            }
                        });
                    }
                } else {
                    if (((showAdsMode & 4) != 0) && (mInterstatitial1Stat == 2)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lastShowTM = System.currentTimeMillis();
                                mInterstitialAd1.show();
                            }
                        });
                    }
                    if (((showAdsMode & 16) != 0) && (mRewardedVideoAdStat == 2)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lastShowTM = System.currentTimeMillis();
                                mRewardedVideoAd.show();
                            }
                        });
                    }
                }
            }
        }
    }

    private void initAdsMode() {
        // Delay fields in seconds (0 selects the default):
        // bits 16-23 show delay (20s), bits 24-27 max delay 1 (20s), from bit 28 max delay 2 (9s)
        long ShowDelaySec = (showAdsMode>>16) & 0xff;
        long MaxDelay1Sec = (showAdsMode>>24) & 0xf;
        long MaxDelay2Sec = (showAdsMode>>28) & 0xff;

        if (MaxDelay1Sec == 0) MaxDelay1Sec = 20;
        if (MaxDelay2Sec == 0) MaxDelay2Sec = 9;
        if (ShowDelaySec == 0) ShowDelaySec = 20;
        showAdsDelay = 1000 * ShowDelaySec;
        maxAdDelay1 = 1000 * MaxDelay1Sec;
        maxAdDelay2 = 1000 * MaxDelay2Sec;
        OldAds = showAdsMode&64;
        loadAdsVPN = showAdsMode&32;
        // maxAdDelay0 is the pre-connect wait: it equals maxAdDelay2 when ads preload and is 0
        // when ads load after connecting.
        if (loadAdsVPN == 0) maxAdDelay0 = maxAdDelay2;
        else maxAdDelay0 = 0;
    }

    /**
     * Must run after loadParams. Unit IDs are chosen from OldAds here, so a later change of bit 64
     * through getMode does not swap them for these objects.
     */
    private void initAds() {
        initAdsMode();
        mInterstatitialStat = 0;
        mInterstatitial1Stat = 0;
        mRewardedVideoAdStat = 0;
        loadTM1 = 0;
        loadTM2 =0;
        loadTM3 = 0;
        mAd1FailCnt = 0;
        mAd2FailCnt = 0;
        mAd3FailCnt = 0;
        adRequest = new AdRequest.Builder().build();

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        mInterstitialAd = new InterstitialAd(this);
        if (OldAds > 0) {
            mInterstitialAd.setAdUnitId(TEST_ADS?"ca-app-pub-3940256099942544/1033173712":"OLD_INTERSTITIAL_AD_UNIT_ID");
        }else{
            mInterstitialAd.setAdUnitId(TEST_ADS?"ca-app-pub-3940256099942544/1033173712":"INTERSTITIAL_AD_UNIT_ID");
        }
        // The listener moves mInterstitialAd's status among 0, 2 and -1; loadAd sets 1.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Ready: the fail count resets and the load time is cleared so no timeout ends the
                // wait.
                mInterstatitialStat = 2;
                mAd1FailCnt = 0;
                loadTM1 = 0;
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                mInterstatitialStat = -1;
                // Counts toward the limit checked in loadAd.
                mAd1FailCnt+=1;
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                mInterstatitialStat = 0;
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                mInterstatitialStat = 0;
                showAds=false;
            }
            @Override
            public void onAdOpened() {
            }
        });
        mInterstitialAd1 = new InterstitialAd(this);
        if (OldAds > 0) {
            mInterstitialAd1.setAdUnitId(TEST_ADS?"ca-app-pub-3940256099942544/1033173712":"OLD_INTERSTITIAL1_AD_UNIT_ID");
        }else {
            mInterstitialAd1.setAdUnitId(TEST_ADS?"ca-app-pub-3940256099942544/1033173712":"INTERSTITIAL1_AD_UNIT_ID");
        }
        // Mirrors the first listener for mInterstitialAd1, using mInterstatitial1Stat, mAd2FailCnt
        // and loadTM2.
        mInterstitialAd1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstatitial1Stat = 2;
                mAd2FailCnt = 0;
                loadTM2 = 0;
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                mInterstatitial1Stat = -1;
                mAd2FailCnt+=1;
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                mInterstatitial1Stat = 0;
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                mInterstatitial1Stat = 0;
                // Clearing showAds lets the disconnect go ahead with Mobile.stop on the next poll.
                showAds=false;
            }
            @Override
            public void onAdOpened() {
            }
        });

    }

}
