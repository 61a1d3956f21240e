/*
 * Robolectric tests that drive the attendee screen of event 1 against a local ticketing server.
 * They cover letter sections, ticking a check-in, search, the filter dialog and its saved
 * Settings, QR scanning, manual, timed, failed and offline sync, rotation and logout. Each test
 * opens the event through openEvent and then checks three things together: the list as rows
 * renders it, the pending check-ins stored for the event, and the cached attendees.
 */
package br.com.bradarex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;

import br.com.bradarex.checkin.activities.EventAttendeesListActivity;
import br.com.bradarex.checkin.activities.LoginActivity;
import br.com.bradarex.checkin.fragments.EventAttendeesListFragment;
import br.com.bradarex.checkin.fragments.QRCodeScannerFragment;
import br.com.bradarex.checkin.models.Attendee;
import br.com.bradarex.checkin.models.Checkin;
import br.com.bradarex.checkin.models.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AttendeesListTest extends AppTestSupport {

    /**
     * Twelve attendees under nine letter headers, 21 adapter rows in all, sorted ignoring case and
     * accents: Ana Paula comes before Ângela, beatriz files under B and Érica under E. Célia is
     * the one already checked in.
     */
    private static final String ALL_ROWS = "[A], Ana Paula Lima, Ângela Souza, [B], beatriz Rocha, Bruno Carvalho, [C], Caio Mendes, "
            + "+Célia Ramos, [D], Daniel Ferreira, [E], Érica Nunes, [F], Fábio Teixeira, [G], Gustavo Almeida, [H], helena Prado, "
            + "[I], Ígor Batista";
    /**
     * Only the four VIP attendees, with headers just for the letters they start with.
     */
    private static final String VIP_ROWS = "[A], Ana Paula Lima, [B], Bruno Carvalho, [D], Daniel Ferreira, [G], Gustavo Almeida";

    /**
     * Positions count header rows, so position 1 is Ana Paula Lima under [A], 5 is Bruno Carvalho
     * and 8 is Célia Ramos. The returned row lets a test read its background or click again.
     */
    private static View tick(EventAttendeesListActivity attendees, int position) {
        View row = list(attendees).getAdapter().getView(position, null, list(attendees));
        row.findViewById(R.id.list_item_event_attendees_checkin_checkbox).performClick();
        return row;
    }

    /**
     * Check-ins recorded locally for event 1 and not yet uploaded.
     */
    private List<Checkin> pendingCheckins() {
        return app.databaseWrapper.getCheckinsFromEvent(app, 1);
    }

    /**
     * Looks an attendee up in the local cache by id; null when it is absent.
     */
    private Attendee cached(int id) {
        for (Attendee attendee : app.databaseWrapper.getAttendeesWithEventId(app, 1)) {
            if (attendee.id == id) {
                return attendee;
            }
        }
        return null;
    }

    /**
     * Keeps the last QRCodeScannerFragment among the activity's fragments, or null when there is
     * none.
     */
    private static QRCodeScannerFragment scanner(EventAttendeesListActivity attendees) {
        QRCodeScannerFragment scanner = null;
        for (Object fragment : attendees.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QRCodeScannerFragment) {
                scanner = (QRCodeScannerFragment) fragment;
            }
        }
        return scanner;
    }

    /**
     * Builds a luminance-only camera frame, one byte per pixel in row-major order (y * size + x):
     * dark modules 0, light ones 255. A size of 240 gives 57600 bytes.
     */
    private static byte[] cameraFrame(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] luminance = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                luminance[y * size + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return luminance;
    }

    @Test
    public void tappingAnEventOpensItsAttendeesInLetterSections() {
        EventAttendeesListActivity attendees = openEvent();

        assertEquals(ALL_ROWS, rows(attendees));
        assertEquals(View.VISIBLE, attendees.findViewById(R.id.attendees_list_status).getVisibility());
        // Counter is checked-in over total, so only Célia counts here.
        assertEquals("1/12", text(attendees, R.id.attendees_list_attendees_text_view));
        assertEquals("ONLINE", text(attendees, R.id.attendees_list_network_status_text_view));
        assertTrue(list(attendees).isFastScrollEnabled());
        assertEquals("Congresso de Tecnologia", attendees.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void reopeningTheEventListsTheCacheInTheSameSections() {
        EventAttendeesListActivity attendees = openEvent();
        attendees.finish();
        stopTicketing();

        // With the server stopped, the reopened screen can only show cached attendees, yet it must
        // keep the same sections.
        assertEquals(ALL_ROWS, rows(waitForList(start(EventAttendeesListActivity.class, attendees.getIntent()))));
    }

    @Test
    public void tickingARowChecksInAndUntickingUndoesIt() {
        EventAttendeesListActivity attendees = openEvent();

        // Ticking Ana Paula Lima, id 104, colours the row, raises the counter and records a
        // pending check-in with the same time written to the cache.
        View row = tick(attendees, 1);
        assertEquals(0xFFE4EFCC, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals("2/12", text(attendees, R.id.attendees_list_attendees_text_view));
        Checkin checkin = pendingCheckins().get(0);
        assertEquals(104, (int) checkin.id);
        // The check-in time carries seconds and a numeric UTC offset.
        assertTrue(checkin.checkedAt.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
        assertEquals(checkin.checkedAt, cached(104).checkedAt);
        assertTrue(rows(attendees).startsWith("[A], +Ana Paula Lima"));

        // Clicking the same row again undoes the check-in. The pending entry stays, with a null
        // time, so the undo can be uploaded too.
        row.findViewById(R.id.list_item_event_attendees_checkin_checkbox).performClick();
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals("1/12", text(attendees, R.id.attendees_list_attendees_text_view));
        assertNull(pendingCheckins().get(0).checkedAt);
        assertNull(cached(104).checkedAt);
    }

    @Test
    public void searchNarrowsByNameIgnoringCaseAndAccents() {
        EventAttendeesListActivity attendees = openEvent();
        SearchView search = (SearchView) attendees.findViewById(R.id.event_attendees_events_search_view);

        search.setQuery("ange", false);
        // Two rows means one header plus Ângela Souza: the search ignores the accent and case of
        // the query.
        idleUntil(() -> list(attendees).getAdapter().getCount() == 2);
        assertEquals("[A], Ângela Souza", rows(attendees));

        search.setQuery("", false);
        // An empty query restores all 21 rows.
        idleUntil(() -> list(attendees).getAdapter().getCount() == 21);
        assertEquals(ALL_ROWS, rows(attendees));
    }

    @Test
    public void filterDialogSavesTheChoiceForTheEventAndRebuildsTheList() {
        EventAttendeesListActivity attendees = openEvent();

        attendees.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner ticketTypes = (Spinner) dialog.findViewById(R.id.settings_dialog_ticket_type_spinner);
        Spinner from = (Spinner) dialog.findViewById(R.id.settings_dialog_name_initial_from_spinner);
        Spinner to = (Spinner) dialog.findViewById(R.id.settings_dialog_name_initial_to_spinner);
        // All ticket types, then each type found among the attendees.
        assertEquals(3, ticketTypes.getCount());
        assertEquals(app.getString(R.string.all_ticket_types), ticketTypes.getItemAtPosition(0));
        assertEquals("VIP", ticketTypes.getItemAtPosition(1));
        assertEquals("Pista", ticketTypes.getItemAtPosition(2));
        // The initial range defaults to the first and last letters present, A and I.
        assertEquals("A", from.getSelectedItem());
        assertEquals("I", to.getSelectedItem());
        assertNotNull(dialog.findViewById(R.id.settings_dialog_hide_checked_checkbox));

        ticketTypes.setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button rebuilds the list with only VIP attendees.
        idleUntil(() -> VIP_ROWS.equals(rows(attendees)));

        attendees.finish();
        // The choice is stored per event and reapplied when the screen is opened again.
        assertEquals("VIP", Settings.getSettingsForEvent(app, 1).ticketType);
        assertEquals(VIP_ROWS, rows(waitForList(start(EventAttendeesListActivity.class, attendees.getIntent()))));
    }

    @Test
    public void filterKeepsTheTicketTypeAndInitialRangeAndHidesCheckedInWhenAsked() {
        // Settings saved for event 1 before opening, so the first load already applies them.
        Settings settings = new Settings();
        settings.ticketType = "Pista";
        settings.allTicketTypes = false;
        settings.nameInitialFrom = "B";
        settings.nameInitialTo = "E";
        settings.hideChecked = true;
        Settings.setSettingsForEvent(app, settings, 1);

        EventAttendeesListActivity attendees = openEvent();

        // Pista from B to E leaves Bruno and Daniel out as VIP, and Célia out as checked in.
        assertEquals("[B], beatriz Rocha, [C], Caio Mendes, [E], Érica Nunes", rows(attendees));
        // The counter still covers all twelve attendees, not only the filtered rows.
        assertEquals("1/12", text(attendees, R.id.attendees_list_attendees_text_view));
    }

    @Test
    public void qrCodeChecksInByItsCodeOrToastsAlreadyCheckedInOrUnknown() throws Exception {
        EventAttendeesListActivity attendees = openEvent();
        ActionBar bar = attendees.getSupportActionBar();
        // Tab 1 is the QR scanner; idling the looper lets the tab switch take effect.
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeScannerFragment scanner = scanner(attendees);
        assertTrue(scanner.isVisible());

        // The payload with ANG102 between colons checks in attendee 102. onPreviewFrame returns
        // true and the toast names the attendee and ticket type.
        assertTrue(scanner.onPreviewFrame(cameraFrame("x:ANG102:y", 240), 240, 240));
        assertEquals(app.getString(R.string.checkin_success_message) + "\nÂngela Souza\nPista", ShadowToast.getTextOfLatestToast());
        assertEquals("2/12", text(attendees, R.id.attendees_list_attendees_text_view));
        String checkedAt = cached(102).checkedAt;
        assertEquals(checkedAt, pendingCheckins().get(0).checkedAt);

        // A second scan of the same code is refused, and the toast gives the check-in time already
        // stored.
        assertFalse(scanner.onPreviewFrame(cameraFrame("x:ANG102:y", 240), 240, 240));
        assertEquals(app.getString(R.string.already_checked_in_message) + EventAttendeesListFragment.getEventDateFormattedString(checkedAt),
                ShadowToast.getTextOfLatestToast());

        assertFalse(scanner.onPreviewFrame(cameraFrame("x:NADA99:y", 240), 240, 240));
        assertEquals(app.getString(R.string.unknown_qr_code_message), ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        // The bare ANG102 text and a frame with no code are both refused without any toast.
        assertFalse(scanner.onPreviewFrame(cameraFrame("ANG102", 240), 240, 240));
        assertFalse(scanner.onPreviewFrame(new byte[240 * 240], 240, 240));
        assertEquals(toasts, ShadowToast.shownToastCount());

        bar.selectTab(bar.getTabAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanner.isVisible());
        // Back on tab 0, the scanner is hidden and the list shows the QR check-in.
        assertTrue(rows(attendees).contains("+Ângela Souza"));
    }

    @Test
    public void syncUploadsPendingCheckinsClearsThemAndReloadsFromTheServer() {
        EventAttendeesListActivity attendees = openEvent();
        // Ticks Ana Paula and Bruno and unticks Célia, giving three pending entries.
        tick(attendees, 1);
        tick(attendees, 5);
        tick(attendees, 8);
        assertEquals(3, pendingCheckins().size());

        clickText(attendees, R.string.sync);
        waitForList(attendees);

        assertTrue(pendingCheckins().isEmpty());
        // After the upload and reload from the server, Ana Paula and Bruno are checked and Célia
        // is not, so the counter reads 2/12.
        assertEquals("2/12", text(attendees, R.id.attendees_list_attendees_text_view));
        assertTrue(rows(attendees).startsWith("[A], +Ana Paula Lima, Ângela Souza, [B], beatriz Rocha, +Bruno Carvalho, "
                + "[C], Caio Mendes, Célia Ramos, [D]"));
    }

    @Test
    public void failedSyncToastsTheErrorAndKeepsThePendingCheckins() {
        EventAttendeesListActivity attendees = openEvent();
        tick(attendees, 1);
        // The sync request cannot reach the server and must fail.
        stopTicketing();

        clickText(attendees, R.string.sync);
        waitForList(attendees);

        assertEquals(app.getString(R.string.sync_error_message), ShadowToast.getTextOfLatestToast());
        // A failed sync keeps the check-in and its time for a later upload.
        assertEquals(1, pendingCheckins().size());
        assertNotNull(pendingCheckins().get(0).checkedAt);
    }

    @Test
    public void offlineTheLabelSaysSoAndSyncKeepsThePendingCheckins() {
        EventAttendeesListActivity attendees = openEvent();
        tick(attendees, 1);
        // Removing the active network alone changes nothing on screen; the broadcast and the idle
        // deliver the change to the screen's receiver.
        networkOff();
        // Without this broadcast the label would still read ONLINE.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OFFLINE", text(attendees, R.id.attendees_list_network_status_text_view));

        clickText(attendees, R.string.sync);
        waitForList(attendees);

        assertEquals(app.getString(R.string.sync_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pendingCheckins().size());
    }

    @Test
    public void everyFiveMinutesTheTimerSyncsWithItsToasts() {
        EventAttendeesListActivity attendees = openEvent();
        tick(attendees, 1);

        // Advancing the main looper clock five minutes fires the sync timer, which shows both the
        // updating and the updated toasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        idleUntil(() -> ShadowToast.showedToast("Lista atualizada!"));

        assertTrue(ShadowToast.showedToast("Atualizando a lista..."));
        assertTrue(pendingCheckins().isEmpty());
        assertEquals("2/12", text(attendees, R.id.attendees_list_attendees_text_view));

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // No scheduled task left after destroy means the timer was removed with the activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void afterRotationTheFilterDialogSyncTabsAndQrCodeStillWork() throws Exception {
        EventAttendeesListActivity before = openEvent();
        // Kept before the dialog opens, since this controller drives the screen being rotated.
        ActivityController<?> rotating = controller;
        before.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Configuration landscape = new Configuration(before.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

        // The configuration change recreates the activity, so the list is awaited again on the new
        // instance.
        rotating.configurationChange(landscape).visible();
        EventAttendeesListActivity attendees = waitForList((EventAttendeesListActivity) rotating.get());
        assertNotSame(before, attendees);

        // The dialog opened before rotation is still the latest one, and its positive button must
        // filter the new instance's list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.settings_dialog_ticket_type_spinner)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> VIP_ROWS.equals(rows(attendees)));

        clickText(attendees, R.string.sync);
        waitForList(attendees);
        // Syncing after rotation reloads the list but keeps the VIP filter.
        assertEquals(VIP_ROWS, rows(attendees));

        ActionBar bar = attendees.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner(attendees).isVisible());
        // Attendee 102 can still be checked in by QR after rotation.
        assertTrue(scanner(attendees).onPreviewFrame(cameraFrame("x:ANG102:y", 240), 240, 240));
    }

    @Test
    public void logoutFromTheAttendeeListClosesTheOpenScreensAndShowsLogin() {
        EventAttendeesListActivity attendees = openEvent();

        // Logout finishes both open screens, clears the token and the attendee cache, and asks for
        // the login screen.
        attendees.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(attendees.isFinishing());
        assertTrue(events.isFinishing());
        assertNull(app.accessToken);
        assertTrue(app.databaseWrapper.getAttendeesWithEventId(app, 1).isEmpty());
        // startNext asserts that the next started activity is LoginActivity.
        startNext(attendees, LoginActivity.class);
    }
}
