package br.com.bradarex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import br.com.bradarex.checkin.network.TokenRequestFacade;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ticketing.TicketingServer;

/**
 * Runs each test against a fresh ticketing stand-in at the address the build points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final String EMAIL = "portaria@exemplo.com.br";
    protected static final String PASSWORD = "portaria123";

    protected CheckinBradarexApplication app;
    protected TicketingServer server;

    @Before
    public void startServer() throws Exception {
        app = (CheckinBradarexApplication) RuntimeEnvironment.getApplication();
        server = startTicketing();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static TicketingServer startTicketing() throws Exception {
        int port = new URL(System.getProperty("checkin.base_url")).getPort();
        return new TicketingServer(port, new File(System.getProperty("ticketing.data")));
    }

    /** Runs the main looper, 50 ms of its clock a turn, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through the app's token request and stores the token as LoginActivity does. */
    protected String signIn() {
        String[] token = new String[1];
        TokenRequestFacade.getToken(app, EMAIL, PASSWORD, t -> token[0] = t, error -> fail(error));
        idleUntil(() -> token[0] != null);
        app.getSharedPreferences(CheckinBradarexApplication.CHECKIN_BRADAREX_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(CheckinBradarexApplication.CHECKIN_BRADAREX_ACCESS_TOKEN, token[0]).commit();
        app.accessToken = token[0];
        return token[0];
    }

    protected void networkOff() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return start(activityClass, intent);
    }
}
