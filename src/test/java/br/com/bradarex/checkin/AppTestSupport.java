package br.com.bradarex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import br.com.bradarex.checkin.activities.EventAttendeesListActivity;
import br.com.bradarex.checkin.activities.EventsListActivity;
import br.com.bradarex.checkin.network.TokenRequestFacade;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ticketing.TicketingServer;

/**
 * Runs each test against a fresh ticketing stand-in at the address the build points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static final String EMAIL = "portaria@exemplo.com.br";
    protected static final String PASSWORD = "portaria123";

    protected CheckinBradarexApplication app;
    protected EventsListActivity events;
    protected TicketingServer server;
    /** Drives the activity that start() began last, for rotation and close. */
    protected static ActivityController<?> controller;

    @Before
    public void startServer() throws Exception {
        app = (CheckinBradarexApplication) RuntimeEnvironment.getApplication();
        server = startTicketing();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Takes the ticketing stand-in out of reach. */
    protected void stopTicketing() {
        server.stop();
        server = null;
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

    /** Signs in, opens the events list and taps "Congresso de Tecnologia", the stand-in's event 1. */
    protected EventAttendeesListActivity openEvent() {
        signIn();
        events = start(EventsListActivity.class, new Intent(app, EventsListActivity.class));
        idleUntil(() -> events.findViewById(R.id.loading_screen_star) == null);
        ((ListView) events.findViewById(R.id.events_list_events_list_view)).performItemClick(null, 1, 1);
        return waitForList(startNext(events, EventAttendeesListActivity.class));
    }

    /** Waits until the attendee list is loaded and its loading screen gone. */
    protected static EventAttendeesListActivity waitForList(EventAttendeesListActivity attendees) {
        idleUntil(() -> attendees.findViewById(R.id.loading_screen_star) == null && list(attendees).getAdapter() != null);
        return attendees;
    }

    protected static ListView list(EventAttendeesListActivity attendees) {
        return (ListView) attendees.findViewById(R.id.event_attendees_events_list_view);
    }

    /** The attendee list as shown: "[A]" for a header, a name for an attendee, "+" before a checked one. */
    protected static String rows(EventAttendeesListActivity attendees) {
        ListView list = list(attendees);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.list_header_event_list_letter_text_view);
            if (header != null) {
                rows.add("[" + header.getText() + "]");
            } else {
                boolean checked = ((CheckBox) row.findViewById(R.id.list_item_event_attendees_checkin_checkbox)).isChecked();
                rows.add((checked ? "+" : "") + ((TextView) row.findViewById(R.id.list_item_event_attendees_name_text_view)).getText());
            }
        }
        return String.join(", ", rows);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view of the activity that shows the given text, as a user would. */
    protected static void clickText(Activity activity, int text) {
        View view = findText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(view);
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity(activityClass, intent).setup();
        controller = started;
        return started.get();
    }

    /** Starts the activity that the given one asked for, as the system would: with a copy of its intent. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return start(activityClass, parceled(intent));
    }

    /** The intent after a trip through a Parcel, as between two screens. */
    protected static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
