/*
 * Exercises EventAttendeesAdapter on its own, without building row views. It checks how the
 * adapter groups attendees into lettered sections, each with a header row. It checks how list
 * positions map to sections and attendees, and how accented letters fold to plain ones.
 */
package br.com.bradarex.checkin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.bradarex.checkin.adapters.EventAttendeesAdapter;
import br.com.bradarex.checkin.models.Attendee;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventAttendeesAdapterTest {

    /**
     * Arguments come as alternating name and checkedAt pairs. An odd count reads past the end of
     * the array and throws ArrayIndexOutOfBoundsException.
     */
    private static List<Attendee> attendees(String... namesAndCheckins) {
        List<Attendee> attendees = new ArrayList<>();
        for (int i = 0; i < namesAndCheckins.length; i += 2) {
            Attendee attendee = new Attendee();
            attendee.name = namesAndCheckins[i];
            attendee.checkedAt = namesAndCheckins[i + 1];
            attendees.add(attendee);
        }
        return attendees;
    }

    @Test
    public void aHeaderPrecedesEachLetterAndListPositionsMapToAttendees() {
        // Rows: [A] Ana, Ângela, [B] bruno, [C] Carla
        EventAttendeesAdapter adapter = new EventAttendeesAdapter(null,
                attendees("Ana", "2040-05-12T09:15:00-03:00", "Ângela", null, "bruno", null, "Carla", "null"));

        // Four attendees plus the A, B and C headers make 7 rows. Ângela files under A and
        // lower-case bruno under B, so sectioning ignores accents and case.
        assertEquals(7, adapter.getCount());
        assertArrayEquals(new String[] {"A", "B", "C"}, adapter.getSections());
        // Row 3 is the B header, which cannot be selected; row 4 is bruno.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        // Section 1 (B) starts at row 3, and the nonexistent section 3 gives 0.
        assertEquals(3, adapter.getPositionForSection(1));
        assertEquals(0, adapter.getPositionForSection(3));
        // Content positions skip headers. Row 6 minus the three headers before it gives attendee
        // 3, Carla, and row 4 minus two gives 2.
        assertEquals(0, adapter.getSectionForPosition(2));
        assertEquals(1, adapter.getSectionForPosition(4));
        assertEquals(0, adapter.getContentPositionFromListPosition(1));
        assertEquals(2, adapter.getContentPositionFromListPosition(4));
        assertEquals(3, adapter.getContentPositionFromListPosition(6));
        // Attendee 0 has a real timestamp and counts as checked in. Carla, at index 3, holds the
        // literal text "null", which does not count.
        assertTrue(adapter.hasCheckedIn(0));
        assertFalse(adapter.hasCheckedIn(3));
    }

    @Test
    public void accentsFoldToTheirPlainLettersOneForOne() {
        // Each accented letter becomes one plain letter, so the length is unchanged; null gives
        // the empty string.
        assertEquals("Angela Erica Ines Oscar Ursula Nuno Cecilia", EventAttendeesAdapter.removeAccents("Ângela Érica Inês Óscar Úrsula Ñuno Cecília"));
        assertEquals("", EventAttendeesAdapter.removeAccents(null));
    }
}
