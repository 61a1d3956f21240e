/*
 * Covers the events list screen and the request builders of BaseRequestFacade. After signIn, the
 * list must show the server's events newest first, grey out old ones and write them to the
 * database. A failed fetch must toast an error and show the cached events. Query values must be
 * percent-encoded into request URLs. The support and logout menu actions must open the help page
 * and clear the session. The signIn, stopTicketing and start helpers come from AppTestSupport.
 */
package br.com.bradarex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import br.com.bradarex.checkin.activities.EventsListActivity;
import br.com.bradarex.checkin.activities.LoginActivity;
import br.com.bradarex.checkin.adapters.EventListAdapter;
import br.com.bradarex.checkin.models.Event;
import br.com.bradarex.checkin.network.BaseRequestFacade;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class EventsListTest extends AppTestSupport {

    private EventsListActivity startEventsList() {
        EventsListActivity events = start(EventsListActivity.class, new Intent(app, EventsListActivity.class));
        // The test waits until the loading_screen_star view is gone from the hierarchy, so the
        // rows are read only after loading ends.
        idleUntil(() -> events.findViewById(R.id.loading_screen_star) == null);
        return events;
    }

    private static List<TextView> rows(EventsListActivity events) {
        ListView list = (ListView) events.findViewById(R.id.events_list_events_list_view);
        List<TextView> names = new ArrayList<>();
        // Each row is built through the adapter's getView with no recycled view, so text and
        // colour come from a freshly bound row. When there is no adapter, the result is an empty
        // list instead of a null dereference.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_event_list_event_name_text_view));
        }
        return names;
    }

    /**
     * Writes an event straight into the database cache, so a test can tell whether a fetch
     * replaced the cache or fell back to it.
     */
    private void cacheEvent(int id, String title, String startAt) {
        Event event = new Event();
        event.id = id;
        event.title = title;
        event.startAt = startAt;
        app.databaseWrapper.insertEvent(app, event);
    }

    @Test
    public void eventsListShowsTheServersEventsNewestFirstGreysOldOnesAndCachesThem() {
        signIn();
        // This cached event appears in neither the three rows nor the three cached events
        // afterwards, so a successful fetch replaces the cache rather than adding to it.
        cacheEvent(1, "Congresso antigo", "2039-01-01T10:00:00-0300");
        EventsListActivity events = startEventsList();
        List<TextView> rows = rows(events);

        // The screen's order is Feira, Congresso, Festival, but the cache returns Congresso first,
        // so stored order and displayed order differ.
        assertEquals(3, rows.size());
        assertEquals("Feira do Livro", rows.get(0).getText().toString());
        assertEquals("Congresso de Tecnologia", rows.get(1).getText().toString());
        assertEquals("Festival de Verão", rows.get(2).getText().toString());
        // Dark text marks a current event and grey marks an old one.
        assertEquals(0xFF202020, rows.get(0).getCurrentTextColor());
        assertEquals(0xFF8F8F8F, rows.get(2).getCurrentTextColor());
        List<Event> cached = app.databaseWrapper.getEvents(app);
        assertEquals(3, cached.size());
        assertEquals("Congresso de Tecnologia", cached.get(0).title);
        // A new adapter given null data must report zero rows instead of throwing.
        assertEquals(0, new EventListAdapter(events, null).getCount());
    }

    @Test
    public void queryValuesAreEncodedIntoTheRequestUrl() throws Exception {
        HashMap<String, String> query = new HashMap<>();
        query.put("busca", "Ana & Ângela=1");
        // All three builders must percent-encode the value. Unencoded, the & would end it at "Ana
        // " and the = would split what follows, so the value must parse back whole.
        List<Request<?>> requests = Arrays.asList(
                BaseRequestFacade.objectRequestOperation(Request.Method.GET, "events.json", null, query, null, null, null, null),
                BaseRequestFacade.objectRequestOperationWithoutResponse(Request.Method.GET, "events.json", null, query, null, null, null, null),
                BaseRequestFacade.arrayRequestOperation(Request.Method.GET, "events.json", null, query, null, null, null));
        for (Request<?> request : requests) {
            request.cancel();
            assertEquals("Ana & Ângela=1", Uri.parse(request.getUrl()).getQueryParameter("busca"));
        }
    }

    @Test
    public void failedFetchToastsTheErrorAndKeepsTheCachedEvents() {
        signIn();
        // The test calls stopTicketing after caching the event. The fetch must then toast
        // get_events_error_message and leave the one cached event on screen.
        cacheEvent(9, "Evento em cache", "2040-01-01T10:00:00-0300");
        stopTicketing();

        EventsListActivity events = startEventsList();

        assertEquals(app.getString(R.string.get_events_error_message), ShadowToast.getTextOfLatestToast());
        List<TextView> rows = rows(events);
        assertEquals(1, rows.size());
        assertEquals("Evento em cache", rows.get(0).getText().toString());
    }

    @Test
    public void supportOpensTheHelpPage() {
        signIn();
        EventsListActivity events = startEventsList();

        // Support must start an ACTION_VIEW intent for the help page's URL.
        events.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));

        Intent help = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://help.example/", help.getDataString());
    }

    @Test
    public void logoutClearsTokenAndCacheAndShowsLoginAgainAfterRestart() {
        signIn();
        EventsListActivity events = startEventsList();

        // Logout must finish the list, null the in-memory token, remove the saved token from
        // shared preferences, empty the event cache and start LoginActivity.
        events.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));

        assertTrue(events.isFinishing());
        assertNull(app.accessToken);
        assertNull(app.getSharedPreferences(CheckinBradarexApplication.CHECKIN_BRADAREX_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getString(CheckinBradarexApplication.CHECKIN_BRADAREX_ACCESS_TOKEN, null));
        assertTrue(app.databaseWrapper.getEvents(app).isEmpty());
        LoginActivity login = startNext(events, LoginActivity.class);
        assertFalse(login.isFinishing());

        // Running the application's onCreate again acts as a restart. With the saved token gone,
        // the token stays null and a fresh LoginActivity stays open instead of finishing.
        app.onCreate();
        assertNull(app.accessToken);
        assertFalse(start(LoginActivity.class, new Intent(app, LoginActivity.class)).isFinishing());
    }
}
