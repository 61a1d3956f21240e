/*
 * Drives the attendee detail screen opened from an event's attendee list. The check-in text and
 * horizontal flings toggle the attendee's check-in, and the card colour and texts follow the
 * stored value. Pressing back returns the updated attendee to the list, whose search then finds
 * it. A second test logs out from this screen. Every check reads the first check-in stored for
 * event 1 through the app's database wrapper, while screen launching and waiting come from
 * AppTestSupport helpers.
 */
package br.com.bradarex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

import br.com.bradarex.checkin.activities.EventAttendeeActivity;
import br.com.bradarex.checkin.activities.EventAttendeesListActivity;
import br.com.bradarex.checkin.activities.LoginActivity;
import br.com.bradarex.checkin.models.Attendee;
import br.com.bradarex.checkin.models.Checkin;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class EventAttendeeScreenTest extends AppTestSupport {

    /** Opens Bruno Carvalho, row 5 of the stand-in's event 1. */
    private EventAttendeeActivity openBruno(EventAttendeesListActivity attendees) {
        // performItemClick with a null view calls the list's item-click listener directly, without
        // any touch events.
        list(attendees).performItemClick(null, 5, 5);
        return startNext(attendees, EventAttendeeActivity.class);
    }

    /** A quick horizontal drag below the card: right for direction 1, left for -1. */
    private static void fling(EventAttendeeActivity screen, int direction) {
        View content = screen.findViewById(R.id.event_attendee_content);
        // The touch goes down 100 px on one side of centre and comes up 100 px on the other, a 200
        // px move in 20 ms. With direction -1 the down is at x + 100 and the up at x - 100, which
        // is a leftward drag.
        float y = content.getHeight() - 20;
        float x = content.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - direction * 100, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x + direction * 100, y, 0));
    }

    private Checkin storedCheckin() {
        // Reading from the database rather than the screen proves that each change was stored, not
        // just displayed.
        return app.databaseWrapper.getCheckinsFromEvent(app, 1).get(0);
    }

    private static int cardColour(EventAttendeeActivity screen) {
        // The front card's background must be a ColorDrawable, or this cast throws
        // ClassCastException.
        return ((ColorDrawable) screen.findViewById(R.id.event_attendee_content_front).getBackground()).getColor();
    }

    private void assertCheckedIn(EventAttendeeActivity screen) throws Exception {
        String checkedAt = storedCheckin().checkedAt;
        assertNotNull(checkedAt);
        // This is the checked-in card colour. After undoing the check-in, the test expects
        // 0xFFFFFFFF.
        assertEquals(0xFFE4EFCC, cardColour(screen));
        assertEquals(app.getString(R.string.uncheckin_text), text(screen, R.id.event_attendee_checkin_text_view));
        // The shown value must equal the stored timestamp passed through the display formatter,
        // which ties what is shown to what was saved.
        assertEquals(EventAttendeeActivity.getEventDateFormattedString(checkedAt), text(screen, R.id.event_attendee_checkin_value_text_view));
    }

    @Test
    public void checkinButtonAndFlingsToggleTheAttendeeAndBackHandsItToTheList() throws Exception {
        EventAttendeesListActivity attendees = openEvent();
        EventAttendeeActivity screen = openBruno(attendees);
        assertEquals("Bruno Carvalho", text(screen, R.id.event_attendee_name_text_view));
        assertEquals("VIP", text(screen, R.id.event_attendee_ticket_type_value_text_view));
        assertEquals("bruno@exemplo.com.br", text(screen, R.id.event_attendee_email_value_text_view));
        assertEquals("BRU101", text(screen, R.id.event_attendee_code_value_text_view));
        assertEquals(app.getString(R.string.not_checked_message), text(screen, R.id.event_attendee_checkin_value_text_view));

        // No wait follows this tap, so the check-in must already be stored when performClick
        // returns; the flings below are waited for instead.
        screen.findViewById(R.id.event_attendee_checkin_text_view).performClick();
        assertCheckedIn(screen);

        // A leftward fling undoes the check-in and a rightward one redoes it. Each fling is waited
        // for through the stored value.
        fling(screen, -1);
        idleUntil(() -> storedCheckin().checkedAt == null);
        assertEquals(0xFFFFFFFF, cardColour(screen));
        assertEquals(app.getString(R.string.checkin_text), text(screen, R.id.event_attendee_checkin_text_view));
        assertEquals(app.getString(R.string.not_checked_message), text(screen, R.id.event_attendee_checkin_value_text_view));

        fling(screen, 1);
        idleUntil(() -> storedCheckin().checkedAt != null);
        assertCheckedIn(screen);

        // Back must finish the screen with RESULT_OK and put the attendee in the result under
        // "attendee". That attendee must carry the same checkedAt as the database.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Attendee handedBack = shadowOf(screen).getResultIntent().getParcelableExtra("attendee");
        assertEquals(storedCheckin().checkedAt, handedBack.checkedAt);
        // Robolectric does not pass results between activities on its own, so the result intent is
        // handed to the list with receiveResult. Bruno's row text must then start with +.
        shadowOf(attendees).receiveResult(screen.getIntent(), Activity.RESULT_OK, parceled(shadowOf(screen).getResultIntent()));
        assertTrue(rows(attendees).contains("+Bruno Carvalho"));

        ((SearchView) attendees.findViewById(R.id.event_attendees_events_search_view)).setQuery("bru", false);
        // Lower-case "bru" still finds Bruno, leaving two rows: the B header and his entry. The
        // test waits for the count rather than asserting right after setQuery.
        idleUntil(() -> list(attendees).getAdapter().getCount() == 2);
        assertEquals("[B], +Bruno Carvalho", rows(attendees));
    }

    @Test
    public void logoutFromTheAttendeeScreenClosesTheOpenScreensAndShowsLogin() {
        EventAttendeesListActivity attendees = openEvent();
        EventAttendeeActivity screen = openBruno(attendees);

        // Logout is triggered by passing onOptionsItemSelected a bare menu item that carries only
        // the logout id.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        // Idling the main looper runs any work that logout posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // All three open screens must finish, the token must be null and event 1's stored
        // check-ins must be gone. LoginActivity must be the next activity started from this
        // screen.
        assertTrue(screen.isFinishing());
        assertTrue(attendees.isFinishing());
        assertTrue(events.isFinishing());
        assertNull(app.accessToken);
        assertTrue(app.databaseWrapper.getCheckinsFromEvent(app, 1).isEmpty());
        startNext(screen, LoginActivity.class);
    }
}
