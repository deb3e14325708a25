/*
 * Base for the app tests. Each test resets MainActivity's and the service's statics, launches
 * through the manifest's launch intent, and then acts through the views. Engine state is polled in
 * real time, because the engine runs on its own thread. The screen changes only as tick() idles
 * the main looper. After each test the engine is stopped and waited on.
 */
package us.belderex.mobile.belderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import mobile.Mobile;
import shadows.ShadowVpnServiceBuilder;

/** Runs the app as a user does; plays only Android's part (consent, creating the service). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by launch(). Every helper that touches views needs launch() to have run first.
     */
    MainActivity activity;
    /**
     * Set by createService() and used by destroyStoppedService() and by tests that send further
     * start commands.
     */
    ServiceController<UltraVpnService> service;

    /** The app keeps its state in statics, which outlive one test in Robolectric's sandbox. */
    @Before
    public void freshProcess() throws Exception {
        for (String name : new String[] {"switchPending", "switchOn", "stopping", "starting",
                "restarting", "showAds", "lastShowTM"}) {
            Field field = field(name);
            // Every listed static must be a boolean or a long. A field of any other type makes
            // set() throw IllegalArgumentException.
            field.set(null, field.getType() == boolean.class ? (Object) false : (Object) 0L);
        }
        UltraVpnService.isRunning = UltraVpnService.userStopped = UltraVpnService.vpnFailed = false;
        MobileAds.noFill = false;
        ShadowVpnServiceBuilder.reset();
        // The engine's ad flags are static, so a mode left by one test would otherwise reach the
        // next.
        Mobile.mode = 0;
    }

    /** A static of MainActivity that no view shows. */
    static Field field(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @After
    public void stopEngine() {
        // stop() only sets a flag. stopWait() then blocks until run() has returned, so no engine
        // thread carries over into the next test.
        Mobile.stop();
        Mobile.stopWait();
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Opens the launcher activity that the manifest names, as Android does. */
    void launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent makes the test fail if the manifest names another activity
        // as launcher.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup() creates, starts, resumes and shows the activity. The tick then runs the startup
        // work it posted.
        activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        tick(400);
    }

    void tick(long ms) {
        // Runs everything posted to the main looper within ms of simulated time. It does not
        // advance the engine thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Switch toggle() {
        Switch mySwitch = activity.findViewById(R.id.mySwitch);
        mySwitch.performClick();
        tick(400);
        return mySwitch;
    }

    CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /** Answers the VPN consent dialog that the switch opened. */
    void consent(int result) {
        // Throws NullPointerException if nothing was started for a result, so call it only after
        // the switch has asked for consent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
    }

    /** Creates the service that startService asked for. */
    void createService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(UltraVpnService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start ID 1. A later startCommand with ID 2 acts as a second start.
        service = Robolectric.buildService(UltraVpnService.class, intent).create().startCommand(0, 1);
    }

    /** Creates the service and waits for its engine to run. */
    void startService() throws Exception {
        createService();
        // Waits for state 1, which run() sets on the engine thread, then ticks so the screen polls
        // it.
        waitFor(1);
        tick(400);
    }

    void waitFor(long state) throws InterruptedException {
        // Polls 100 times at 20 ms, about 2 s, then asserts, so a timeout reports the last state.
        for (int i = 0; i < 100 && Mobile.connState() != state; i++) Thread.sleep(20);
        assertEquals(state, Mobile.connState());
    }

    /** A packet out of the tunnel makes the engine connected. */
    void packet() throws Exception {
        // The 100 zero bytes come out of the tunnel. The engine reads them as upload and goes from
        // connecting (1) to connected (2).
        new FileOutputStream(ShadowVpnServiceBuilder.packetsIn.getFileDescriptor()).write(new byte[100]);
        waitFor(2);
    }

    void connect() throws Exception {
        toggle();
        consent(Activity.RESULT_OK);
        startService();
        packet();
        tick(400);
    }

    /** Destroys the service once it stopped itself, as Android does. */
    void destroyStoppedService() throws Exception {
        // Waits up to about 2 s for stopSelf. destroy() runs whether or not it came.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(20);
        service.destroy();
    }

    /** The job ends the process: System.exit(0) is caught here. */
    static void assertExits(ThrowingRunnable job) {
        // Grants every permission except exit, which throws a SecurityException carrying the
        // status. The job's exit therefore ends as that exception instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class, job).getMessage());
        } finally {
            // The manager is removed even when the assertion fails, so later tests are not
            // affected.
            System.setSecurityManager(null);
        }
    }
}
