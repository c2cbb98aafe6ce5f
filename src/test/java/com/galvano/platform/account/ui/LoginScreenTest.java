/*
 * Drives the login activity under Robolectric. Each test calls the SDK's login or join entry point
 * on the base test's activity, catches the intent that starts the login screen, and builds that
 * screen from it. It then clicks and types into the screen's views to check the terms, guest,
 * account-form, sign-up, password-reset, social sign-in and close paths. The helpers share the
 * screen's controller and its current instance through two fields, so any step that makes a new
 * instance must reassign them. Every click idles the main looper so posted UI work runs before the
 * next assertion, while typing only sets text for the next click to read.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.animal.R;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.testing.SdkTest;
import com.google.android.gms.common.api.GoogleApiClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginScreenTest extends SdkTest {

    /**
     * Lifecycle controller of the current login screen, kept so a test can recreate or destroy the
     * very instance it built.
     */
    private ActivityController<JoypleLoginActivity> screen;
    /**
     * The activity that the helpers look views up in; it is reassigned after a recreate, because
     * the old instance is destroyed.
     */
    private JoypleLoginActivity login;

    /** Joyple.login with nothing saved starts the login screen after its delay. */
    private void startLoginScreen() {
        joyple.login(activity, callback, false);
        // The start is posted with a delay, so the main looper's clock is moved on 500 ms before
        // the started intent is taken from the calling activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(JoypleLoginActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the caught intent gives the screen the same extras the SDK put in, and
        // setup runs it through to resumed and visible.
        screen = Robolectric.buildActivity(JoypleLoginActivity.class, intent).setup();
        login = screen.get();
    }

    /**
     * With the agreement saved first, the terms overlay with its agree button is not added, so
     * clicks reach the login area directly.
     */
    private void startAgreedLoginScreen() {
        JoypleSharedPreferenceManager.setAgreementStatus(app, true);
        startLoginScreen();
    }

    /** A Joyple ID that exists and is signed out, and the login screen's account form open. */
    private void openAccountFormAs(String email) throws InterruptedException {
        // Joining creates the ID on the server with the password "secret12" that later steps type
        // to succeed; logging out then closes the session so the login screen is needed again.
        joyple.join(activity, callback, email, "secret12");
        awaitState(JoypleSession.State.OPEN);
        joyple.logout();
        startAgreedLoginScreen();
        click(R.id.joyple_login_account_area);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
        // Idling runs the fragment changes and UI updates that the click posted, so the caller's
        // next view lookup sees them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets text only, without idling; the value is read when the next button is clicked.
     */
    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private int visibility(int id) {
        return login.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private String dialogMessage() {
        // Reads the most recently shown dialog; where the answer comes back later, callers await a
        // dialog first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void termsShowOnTheFirstStartOnly() {
        startLoginScreen();
        // On a first start, with nothing agreed, the agree button is showing and the dim layer
        // covers the screen.
        assertTrue(login.findViewById(R.id.joyple_click_wrap_agree_btn).isShown());
        assertEquals(View.VISIBLE, visibility(R.id.login_dim_ly));

        click(R.id.joyple_click_wrap_agree_btn);
        // Agreeing removes the terms views from the hierarchy rather than hiding them, reveals the
        // login area and saves the agreement.
        assertNull(login.findViewById(R.id.joyple_click_wrap_agree_btn));
        assertEquals(View.VISIBLE, visibility(R.id.joyple_session_closed_area));
        assertTrue(JoypleSharedPreferenceManager.getAgreementStatus(app));

        // The first screen is finished so that the second start reads the saved agreement and
        // skips the terms.
        login.finish();
        startLoginScreen();
        assertNull(login.findViewById(R.id.joyple_click_wrap_agree_btn));
    }

    @Test
    public void guestButtonSignsInThroughGooglePlay() throws Exception {
        startAgreedLoginScreen();
        click(R.id.joyple_login_guest_area);
        // The first guest click, with no device account set, starts an activity for result; it is
        // taken here and answered as cancelled.
        ShadowActivity.IntentForResult resolution = shadowOf(login).getNextStartedActivityForResult();
        // receiveResult delivers the cancel to the login screen's onActivityResult with the
        // request code it was started with.
        shadowOf(login).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertEquals(login.getString(R.string.joyple_alert_error_221), dialogMessage());
        assertEquals(View.VISIBLE, visibility(R.id.joyple_session_closed_area));

        // Once a device account exists, the second guest click opens the session, and the screen
        // finishes with RESULT_FIRST_USER.
        GoogleApiClient.setDeviceAccount("player@gmail.com");
        click(R.id.joyple_login_guest_area);
        awaitState(JoypleSession.State.OPEN);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
    }

    @Test
    public void accountFormChecksItsFieldsAndSignsIn() throws Exception {
        openAccountFormAs("park@example.com");
        assertEquals(View.VISIBLE, visibility(R.id.login_dim_ly));
        assertEquals(View.INVISIBLE, visibility(R.id.joyple_session_closed_area));

        // Each row holds an email, a password and the name of the string resource the form is
        // expected to show.
        String[][] bad = {
                {"", "secret12", "errorui_common_emptyemail_label_title"},
                {"park@example.com", "", "errorui_common_emptypw_label_title"},
                {"park@", "secret12", "errorui_common_invalidemail_label_title"},
                {"park@example.com", "short", "errorui_common_invalidpw_label_title"}};
        // The token endpoint's last parameters are captured before the bad inputs; String.valueOf
        // lets a null compare as "null".
        String authorizations = String.valueOf(server.lastParams("/account/auth/token"));
        for (String[] input : bad) {
            type(R.id.login_account_galvano_email_et, input[0]);
            type(R.id.login_account_galvano_password_et, input[1]);
            click(R.id.login_account_galvano_login_btn);
            // A resource name that contains "pw" is a password error and goes under the password
            // field; for example "errorui_common_invalidpw_label_title" selects the password error
            // text, while "errorui_common_invalidemail_label_title" selects the email one.
            int errorText = input[2].contains("pw") ? R.id.login_account_galvano_password_err_text
                    : R.id.login_account_galvano_email_err_text;
            // The table holds resource names, so each is resolved to its id at run time before the
            // message is compared.
            int expected = login.getResources().getIdentifier(input[2], "string", login.getPackageName());
            assertEquals(login.getString(expected), text(errorText));
        }
        // An unchanged value shows that none of the rejected forms reached the token endpoint.
        assertEquals(authorizations, String.valueOf(server.lastParams("/account/auth/token")));

        type(R.id.login_account_galvano_email_et, "park@example.com");
        type(R.id.login_account_galvano_password_et, "wrong123");
        click(R.id.login_account_galvano_login_btn);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.joyple_alert_error_102), dialogMessage());
        // A wrong password brings error 102 and clears both fields; the joined text is empty only
        // if both fields are empty.
        assertEquals("", text(R.id.login_account_galvano_email_et) + text(R.id.login_account_galvano_password_et));

        type(R.id.login_account_galvano_email_et, "park@example.com");
        type(R.id.login_account_galvano_password_et, "secret12");
        click(R.id.login_account_galvano_login_btn);
        await(() -> login.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
    }

    @Test
    public void accountFormSignsInAfterTheScreenIsRecreated() throws Exception {
        openAccountFormAs("yoon@example.com");

        // recreate builds a new instance from saved state, so the field is reassigned and the form
        // is filled on the new screen.
        login = screen.recreate().get();
        type(R.id.login_account_galvano_email_et, "yoon@example.com");
        type(R.id.login_account_galvano_password_et, "secret12");
        click(R.id.login_account_galvano_login_btn);
        await(() -> login.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
    }

    @Test
    public void findPasswordAndSignUp() throws Exception {
        openAccountFormAs("choi@example.com");

        click(R.id.login_account_find_password_btn);
        // "choi@" is rejected before anything is sent, and the error appears under the reset
        // field.
        type(R.id.joyple_password_find_email_et, "choi@");
        click(R.id.joyple_password_find_send_btn);
        assertEquals(login.getString(R.string.errorui_common_invalidemail_label_title), text(R.id.joyple_password_find_email_err_text));
        type(R.id.joyple_password_find_email_et, "choi@example.com");
        click(R.id.joyple_password_find_send_btn);
        await(() -> visibility(R.id.joyple_password_find_result_tv) == View.VISIBLE);
        assertEquals(login.getString(R.string.joyple_password_find_sent), text(R.id.joyple_password_find_result_tv));

        // Back leaves the password page; the account area is then clicked again to reach the form
        // and its enroll button.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.joyple_login_account_area);
        click(R.id.login_account_enroll_btn);
        type(R.id.joyple_account_enroll_email_et, "new@example.com");
        // "letters" is refused with the invalid-password message, and "letters1" passes that
        // check.
        type(R.id.joyple_account_enroll_password_et, "letters");
        click(R.id.joyple_account_enroll_join_btn);
        assertEquals(login.getString(R.string.errorui_common_invalidpw_label_title), text(R.id.joyple_account_enroll_password_err_text));
        type(R.id.joyple_account_enroll_password_et, "letters1");
        // An email that already exists gets error 103, and the screen stays open for another try.
        type(R.id.joyple_account_enroll_email_et, "choi@example.com");
        click(R.id.joyple_account_enroll_join_btn);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.joyple_alert_error_103), dialogMessage());
        assertTrue(!login.isFinishing());

        // States recorded earlier are dropped, so the later check sees only what the sign-up
        // produced.
        states.clear();
        type(R.id.joyple_account_enroll_email_et, "new@example.com");
        click(R.id.joyple_account_enroll_join_btn);
        await(() -> login.isFinishing());
        assertEquals("new@example.com", server.lastParams("/account/auth/token").get("email"));
        // The game's callback hears the sign-up, and stays for a later logout.
        assertTrue(states.contains(JoypleSession.State.OPEN));
        joyple.logout();
        awaitState(JoypleSession.State.CLOSED);
    }

    @Test
    public void formSignsInWithGoogleAndFacebook() throws Exception {
        GoogleApiClient.setDeviceAccount("player@gmail.com");
        cacheFacebookToken("fb-form");
        // Both rounds use the same device account and cached Facebook token; each starts a fresh
        // screen because the previous one finished, and logs out so the next round needs a login.
        for (int button : new int[] {R.id.login_google_ib, R.id.login_facebook_ib}) {
            startAgreedLoginScreen();
            click(R.id.joyple_login_account_area);
            click(button);
            await(() -> login.isFinishing());
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
            joyple.logout();
        }
        // The Facebook round ran last, so the last token request carries the cached token.
        assertEquals("fb-form", server.lastParams("/account/auth/token").get("sns_access_token"));
    }

    @Test
    public void closeAndBackBringTheLoginAreaBack() {
        startAgreedLoginScreen();
        click(R.id.joyple_login_account_area);
        // Closing removes the account form, including its close button, hides the dim layer and
        // shows the login area again.
        click(R.id.login_account_close_btn);
        assertEquals(View.VISIBLE, visibility(R.id.joyple_session_closed_area));
        assertEquals(View.INVISIBLE, visibility(R.id.login_dim_ly));
        assertNull(login.findViewById(R.id.login_account_close_btn));

        click(R.id.joyple_login_account_area);
        // Back from the form does the same as close, and reopening the form brings back the dim
        // layer.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.joyple_session_closed_area));
        assertNull(login.findViewById(R.id.login_account_close_btn));
        click(R.id.joyple_login_account_area);
        assertEquals(View.VISIBLE, visibility(R.id.login_dim_ly));
    }

    @Test
    public void aDestroyedScreenStopsListeningToTheSession() throws Exception {
        // The broadcast singleton is reset so that only receivers registered in this test can
        // match.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        startAgreedLoginScreen();
        screen.pause().stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, which shows
        // that the destroyed screen unregistered its session receiver.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(JoypleSession.SESSION_OPEN_ACTION)));
    }
}
