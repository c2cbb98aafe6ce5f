/*
 * Drives the main screen, which the SDK starts for result only while a session is open, and checks
 * its tabs, profile, games page, settings and account-management pages. A test signs in as a guest
 * or joins with an email, opens the main screen from the caught start intent, then clicks views
 * and waits for pages that fill in later. Four index-aligned tables link each tab's button,
 * highlighted layout, dimmed image and title string, so entry i in each belongs to the same tab.
 * Clicks idle the main looper before assertions; pages that load after a server answer are awaited
 * instead.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.galvano.animal.R;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.ui.service.SocialServiceProvider;
import com.galvano.testing.SdkTest;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends SdkTest {

    /**
     * The current main screen; openMain replaces it, so a test that opens it twice must finish the
     * old one first.
     */
    private GalvanoMainNoFriendsActivity main;

    private static final int[] TABS = {R.id.galvano_main_tab_profile_btn, R.id.galvano_main_tab_game_btn,
            R.id.galvano_main_tab_help_btn, R.id.galvano_main_tab_setting_btn};
    private static final int[] TABS_ON = {R.id.galvano_main_tab_profile_on_ly, R.id.galvano_main_tab_game_on_ly,
            R.id.galvano_main_tab_help_on_ly, R.id.galvano_main_tab_setting_on_ly};
    private static final int[] TABS_OFF = {R.id.galvano_main_tab_profile_off_iv, R.id.galvano_main_tab_game_off_iv,
            R.id.galvano_main_tab_help_off_iv, R.id.galvano_main_tab_setting_off_iv};
    /**
     * Titles follow the same order as the tab buttons, so the third button, the help tab, shows
     * the account title and opens account management.
     */
    private static final int[] TITLES = {R.string.ui_main_profile_title, R.string.ui_main_games_title,
            R.string.ui_setting_account_btn_title, R.string.ui_main_setting_title};

    /** Joyple.main with the open session starts the main screen. */
    private void openMain() {
        joyple.main(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The main screen is started for result with request code 15002; the screen is then built
        // from that same intent.
        assertEquals(15002, started.requestCode);
        main = Robolectric.buildActivity(GalvanoMainNoFriendsActivity.class, started.intent).setup().get();
        // An extra idle lets the pages the screen posts during setup attach before tests look up
        // their views.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void openAccountTab() throws InterruptedException {
        openMain();
        click(R.id.galvano_main_tab_help_btn);
        // The account page shows one of these two layouts once its data has arrived, depending on
        // whether anything is linked yet.
        await(() -> shown(R.id.account_manage_connected_ly) || shown(R.id.account_manage_addexplain_ly));
    }

    @Test
    public void mainNeedsAnOpenSession() throws Exception {
        // With no open session the entry point throws instead of starting anything; after a guest
        // sign-in the same call opens a screen that stays open.
        try {
            joyple.main(activity);
            fail("main opened without a session");
        } catch (JoypleRuntimeException expected) {
        }
        signInAsGuest();
        openMain();
        assertFalse(main.isFinishing());
    }

    @Test
    public void tabsAndSwipesSelectTheirPage() throws Exception {
        signInAsGuest();
        openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.galvano_main_pager);
        // Round 0 selects pages by tab clicks and round 1 by setting the pager directly, and both
        // must give the same title and highlights.
        for (int round = 0; round < 2; round++) {
            // Going from the last tab to the first means each step changes the page; round 1
            // starts at index 3 after round 0 ended at index 0.
            for (int i = TABS.length - 1; i >= 0; i--) {
                if (round == 0) {
                    click(TABS[i]);
                } else {
                    pager.setCurrentItem(i);
                    idle();
                }
                assertEquals(i, pager.getCurrentItem());
                assertEquals(main.getString(TITLES[i]), text(R.id.galvano_main_top_title_tv));
                for (int j = 0; j < TABS.length; j++) {
                    // For every tab only the selected one shows its highlighted layout, and every
                    // other tab shows its dimmed image.
                    assertEquals(i == j, shown(TABS_ON[j]));
                    assertEquals(i != j, shown(TABS_OFF[j]));
                }
            }
        }
        click(R.id.galvano_main_close_btn);
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileGamesAndSettingsTabs() throws Exception {
        joyple.join(activity, callback, "han@example.com", "secret12");
        awaitState(JoypleSession.State.OPEN);
        openMain();
        // The profile fills in after the server answers, so the nickname is awaited before the
        // email is compared.
        await(() -> text(R.id.joyple_profile_nickname_tv).length() > 0);
        assertEquals("han", text(R.id.joyple_profile_nickname_tv));
        assertEquals("han@example.com", text(R.id.joyple_profile_email_tv));

        WebView web = (WebView) main.findViewById(R.id.joyple_web_wv);
        // The games page loads a fixed address with the platform and language query values.
        assertEquals("http://games.example/?platform=Y&lang=en", shadowOf(web).getLastLoadedUrl());

        click(R.id.galvano_main_tab_setting_btn);
        assertEquals(GalvanoConfig.JOYPLE_SDK_VERSION, text(R.id.galvano_setting_version_tv));
        // Logging out from settings finishes the main screen and closes the active session.
        click(R.id.galvano_setting_logout_btn);
        assertTrue(main.isFinishing());
        assertFalse(JoypleSession.getActiveSession().isOpened());
    }

    @Test
    public void accountTabLinksGoogleAndFacebook() throws Exception {
        signInAsGuest();
        GoogleApiClient.setDeviceAccount("main@gmail.com");
        cacheFacebookToken("fb-main");
        openAccountTab();
        assertTrue(shown(R.id.account_manage_addexplain_ly));
        assertFalse(shown(R.id.account_manage_connected_google_btn));

        // Linking Google uses the device account set above, and its address then replaces the
        // connect button.
        click(R.id.account_manage_connect_google_ly);
        await(() -> shown(R.id.account_manage_connected_google_btn));
        assertEquals("main@gmail.com", text(R.id.account_manage_connected_google_value_tv));
        assertFalse(shown(R.id.account_manage_connect_google_ly));
        click(R.id.account_manage_connect_facebook_ly);
        await(() -> shown(R.id.account_manage_connected_facebook_btn));
        assertEquals("fb-main", text(R.id.account_manage_connected_facebook_value_tv));

        // another user can't link that Facebook account
        main.finish();
        joyple.logout();
        signInAsGuest();
        // A second guest offers the same Facebook token that the first user linked.
        cacheFacebookToken("fb-main");
        openAccountTab();
        click(R.id.account_manage_connect_facebook_ly);
        String connected = main.getString(R.string.errorui_account_connected_label_title);
        // The refusal arrives later, so the await holds until a dialog with the already-connected
        // message is the latest one shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && connected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the refusal, the Facebook session is left closed.
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void accountTabEmailSetupAndEnroll() throws Exception {
        signInAsGuest();
        openAccountTab();
        click(R.id.account_manage_connect_email_ly);
        ((EditText) main.findViewById(R.id.joyple_email_enroll_email_et)).setText("oh@");
        click(R.id.joyple_email_enroll_confirm_btn);
        assertEquals(main.getString(R.string.errorui_common_invalidemail_label_title),
                text(R.id.joyple_email_enroll_email_err_text));

        ((EditText) main.findViewById(R.id.joyple_email_enroll_email_et)).setText("oh@example.com");
        ((EditText) main.findViewById(R.id.joyple_email_enroll_password_et)).setText("secret12");
        click(R.id.joyple_email_enroll_confirm_btn);
        // A valid email and password link the email, and the account page then shows it.
        await(() -> main.findViewById(R.id.account_manage_connected_email_btn).isShown());
        assertEquals("oh@example.com", text(R.id.account_manage_connected_email_value_tv));

        click(R.id.account_manage_connected_email_btn);
        assertEquals("oh@example.com", text(R.id.joyple_email_setup_email_tv));
        assertEquals(main.getString(R.string.joyple_email_setup_not_certified), text(R.id.joyple_email_setup_cert_tv));

        // Back leaves the setup, then the main screen as from the account tab: the filled form is gone
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertNull(main.findViewById(R.id.joyple_email_enroll_email_et));
        assertTrue(main.isFinishing());
    }

    @Test
    public void addingAnEmailWithNoProfileAndGoingBackTwice() throws Exception {
        // Restores a session from token strings alone; the test then only walks the email form and
        // back.
        JoypleSession.restoreSessionByTokenInfo("expired", "expired");
        openMain();
        click(R.id.galvano_main_tab_help_btn);
        click(R.id.account_manage_connect_email_ly);
        assertTrue(main.findViewById(R.id.joyple_email_enroll_email_et).isShown());

        // Two pops from the screen's own fragment stack leave the enroll form and return to the
        // account page with its connect-email layout.
        main.fragmentPushBack();
        main.fragmentPushBack();
        idle();
        assertNull(main.findViewById(R.id.joyple_email_enroll_email_et));
        assertTrue(main.findViewById(R.id.account_manage_connect_email_ly).isShown());
    }

    @Test
    public void facebookAppRequestWithNoOpenSessionLogsIn() throws Exception {
        // A new Facebook session is active but not opened, so the app request starts the Facebook
        // login activity for result.
        Session.setActiveSession(new Session(activity));
        SocialServiceProvider.getSocialServiceProvider().facebookAppRequest(activity, null, "caption", null, "message");
        assertEquals("com.facebook.LoginActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
