/*
 * Checks the app's date helpers under Robolectric. A check-in time is written as a timestamp with
 * a colon in its offset, and two classes must write it identically. The activity and the fragment
 * must read it back into the same Brazilian Portuguese display text. EventListAdapter.isPastEvent
 * must treat an event as past only once it started more than a week before now.
 */
package br.com.bradarex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.bradarex.checkin.activities.EventAttendeeActivity;
import br.com.bradarex.checkin.adapters.EventAttendeesAdapter;
import br.com.bradarex.checkin.adapters.EventListAdapter;
import br.com.bradarex.checkin.fragments.EventAttendeesListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckinDatesTest {

    @Test
    public void checkinTimeIsWrittenWithAColonOffsetAndReadBackForDisplay() throws Exception {
        // The instant is fixed, so the display text built here with the same pattern is
        // predictable. Formatting still uses the default time zone, so only the offset's form is
        // checked, not its value.
        Date checkedAt = new Date(2218534500000L);
        String written = EventAttendeesAdapter.getCheckinDateFormattedString(checkedAt);
        String shown = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'às' HH:mm", new Locale("pt", "BR")).format(checkedAt);

        // The pattern is date, T, time, a sign and hh:mm, as in 2040-05-12T09:15:00-03:00.
        assertTrue(written, written.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
        assertEquals(written, EventAttendeeActivity.getCheckinDateFormattedString(checkedAt));
        assertEquals(shown, EventAttendeeActivity.getEventDateFormattedString(written));
        assertEquals(shown, EventAttendeesListFragment.getEventDateFormattedString(written));
    }

    @Test
    public void anEventIsPastOnlyOnceItStartedMoreThanAWeekAgo() throws Exception {
        SimpleDateFormat startAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // 7 * 24 * 3600 is 604800, which fits an int, and multiplying by 1000L makes the product a
        // long: 604,800,000 ms.
        long week = 7 * 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();

        // One minute on either side of the boundary pins it down. A start a week and a minute ago
        // is past, but a start a week less a minute ago is not. The pattern's Z writes the offset
        // without a colon, for example -0300.
        assertTrue(EventListAdapter.isPastEvent(startAt.format(new Date(now - week - 60000))));
        assertFalse(EventListAdapter.isPastEvent(startAt.format(new Date(now - week + 60000))));
        assertFalse(EventListAdapter.isPastEvent(startAt.format(new Date(now + week))));
    }
}
