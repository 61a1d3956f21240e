/*
 * Tests the login screen. Without a saved token it shows the form with Enter disabled, and with
 * one it finishes and opens the events list. Enter is enabled only while both fields hold
 * non-blank text. A good login stores the token in memory and in shared preferences, while a wrong
 * password or a failed token request shows an alert and keeps the form. The forgot-password and
 * register links open web pages.
 */
package br.com.bradarex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import br.com.bradarex.checkin.activities.EventsListActivity;
import br.com.bradarex.checkin.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestSupport {

    private LoginActivity startLogin() {
        // setup() runs create, start, postCreate, resume and visible. The check that decides
        // whether the screen stays open has therefore already run when this returns.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Button type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email_text_field)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_text_field)).setText(password);
        // The button is returned so callers can check its enabled state right after typing, with
        // no idle in between.
        return (Button) login.findViewById(R.id.login_enter_button);
    }

    private CharSequence alertAfterEnter(LoginActivity login, String password) {
        type(login, EMAIL, password).performClick();
        // The alert only appears once the request answers, so the test waits until Robolectric has
        // recorded a dialog.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getMessage();
    }

    @Test
    public void startWithoutTokenShowsLoginFormWithEnterDisabled() {
        LoginActivity login = startLogin();

        assertNotNull(login.findViewById(R.id.login_email_text_field));
        assertNotNull(login.findViewById(R.id.login_password_text_field));
        assertFalse(login.findViewById(R.id.login_enter_button).isEnabled());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void startWithSavedTokenGoesToEventsList() {
        // The in-memory token is cleared and onCreate runs again. Getting the same token back
        // shows the application reloads it from shared preferences.
        String token = signIn();
        app.accessToken = null;
        app.onCreate();
        assertEquals(token, app.accessToken);

        LoginActivity login = startLogin();

        // A saved token makes the login screen finish at once and start the events list instead of
        // showing the form.
        assertTrue(login.isFinishing());
        startNext(login, EventsListActivity.class);
    }

    @Test
    public void enterIsEnabledOnlyWhileBothFieldsHoldNonBlankText() {
        LoginActivity login = startLogin();

        // Empty or whitespace-only text in either field keeps Enter disabled, so the check ignores
        // blanks.
        assertFalse(type(login, EMAIL, "").isEnabled());
        assertFalse(type(login, EMAIL, "   ").isEnabled());
        assertFalse(type(login, " ", PASSWORD).isEnabled());
        assertTrue(type(login, EMAIL, PASSWORD).isEnabled());
    }

    @Test
    public void goodLoginStoresTokenAndOpensEventsList() {
        LoginActivity login = startLogin();

        type(login, EMAIL, PASSWORD).performClick();
        // Finishing is the success signal, and the checks below need the token saved by then.
        idleUntil(login::isFinishing);

        assertNotNull(app.accessToken);
        assertEquals(app.accessToken, app.getSharedPreferences(CheckinBradarexApplication.CHECKIN_BRADAREX_SHARED_PREFERENCES,
                Context.MODE_PRIVATE).getString(CheckinBradarexApplication.CHECKIN_BRADAREX_ACCESS_TOKEN, null));
        startNext(login, EventsListActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheAlertAndKeepsTheForm() {
        LoginActivity login = startLogin();

        // A wrong password must show wrong_user_password_message, keep the form open and store no
        // token.
        assertEquals(app.getString(R.string.wrong_user_password_message), alertAfterEnter(login, "errada"));
        assertFalse(login.isFinishing());
        assertNull(app.accessToken);
    }

    @Test
    public void withoutNetworkTheTokenErrorShows() {
        // After stopTicketing and networkOff, a correct password must still fail, with
        // get_token_error_message rather than the wrong-password text.
        stopTicketing();
        networkOff();
        LoginActivity login = startLogin();

        assertEquals(app.getString(R.string.get_token_error_message), alertAfterEnter(login, PASSWORD));
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordAndRegisterOpenTheirPages() {
        LoginActivity login = startLogin();

        // Robolectric's getNextStartedActivity removes the intent it returns. After the first
        // click it yields the forgot-password intent, and after the second only the register one.
        clickText(login, R.string.login_forgot_password);
        Intent forgot = shadowOf(login).getNextStartedActivity();
        clickText(login, R.string.login_register);
        Intent register = shadowOf(login).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://www.checkin-app.example/usuarios/senha/new", forgot.getDataString());
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("https://www.checkin-app.example/usuarios/cadastro", register.getDataString());
    }
}
