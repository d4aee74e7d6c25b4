/*
 * Drives the splash screen's start and sign-in flows against a gateway server reached through the
 * static server field. Each test checks what the app keeps in preferences and its database and
 * what the server holds afterwards. Each test waits with waitUntil for a screen or dialog and acts
 * through the click, type and typeCode helpers. The one test that changes server settings puts
 * them back in a finally block so later tests see the defaults.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import bz.itp.PasPay.ui.auth.SplashActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.update.UpdateAppActivity;
import bz.itp.PasPay_ITP.R;

import bz.itp.PasPay.classes.session.CustomerDetails;
import gateway.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start: version check, base parameters, sign-in by phone and activation code. */
public class StartTest extends AppTestCase {

    /** The README's start: the launcher activity runs its start sequence against the server. */
    @Test
    public void firstStartReachesPhoneEntry() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the phone entry", () -> splash.findViewById(R.id.cL_splash_enterPhoneNumber).getVisibility() == View.VISIBLE);
        // Checked only after the phone entry appears, so the start sequence must have stored the
        // value under prm_aes_k by then.
        assertEquals("gatewayAesKey001", splash.prefs.getString("prm_aes_k", ""));
        System.out.println("screenshot: " + screenshot(splash, "start").getAbsolutePath());
        System.out.println("visible texts:\n" + visibleTexts(splash));
    }

    @Test
    public void signInByPhoneAndCodeReachesMainTabsWithTheUserSaved() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        assertEquals(customer.code, main.prefs.getString("cstmrCode", ""));
        assertEquals(customer.wallet.pan, main.prefs.getString("creditNo", ""));
        CustomerDetails saved = new CustomerDetails();
        // The helper fills the passed object in place; the test then expects getBankName to give
        // back the mobile.
        new PasPayDatabaseHelper(main).loadUser(saved);
        assertEquals(mobile, saved.getBankName());
    }

    @Test
    public void wrongCodeShowsTheCodeEntryAgainAndTheRightOneSignsIn() throws Exception {
        String mobile = newMobile();
        SplashActivity splash = codeEntry(mobile);
        String code = activationCode(mobile);
        // Picks a code sure to differ from the real one: when the real code is 11111 it types
        // 22222, otherwise 11111.
        typeCode(splash, code.equals("11111") ? "22222" : "11111");
        waitUntil("the wrong code's message", () -> dialogMessage().equals("کد فعال‌سازی درست نیست"));
        // After the wrong code the code entry stays on screen, and et1 is emptied.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.cL_splash_enterActiveCode).getVisibility());
        assertEquals("", ((android.widget.EditText) splash.findViewById(R.id.et1)).getText().toString());
        System.out.println("screenshot: " + screenshot(splash, "wrong-code").getAbsolutePath());
        typeCode(splash, code);
        waitForStart(MainTabActivity.class);
    }

    @Test
    public void resendSendsTheCodeAgainAndCancelDropsTheSignIn() {
        String mobile = newMobile();
        SplashActivity splash = codeEntry(mobile);

        click(splash, R.id.btnReSendActiveCode);
        waitUntil("the resend message", () -> dialogMessage().contains(mobile));
        // The server still holds a pending login for the mobile after the resend.
        assertTrue(loginPending(mobile));

        click(splash, R.id.btnCancelActivationCode);
        // Both must hold in the same check: the phone entry is back and the server has no login
        // left for the mobile.
        waitUntil("the phone entry again", () -> splash.findViewById(R.id.cL_splash_enterPhoneNumber).getVisibility() == View.VISIBLE
                && !loginPending(mobile));
        // Cancelling leaves "0" under cellphone in preferences.
        assertEquals("0", splash.prefs.getString("cellphone", ""));
    }

    @Test
    public void returningUserGoesStraightToTheMainTabs() {
        signIn(newMobile());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForStart(MainTabActivity.class);
        assertTrue(splash.findViewById(R.id.cL_splash_enterPhoneNumber).getVisibility() != View.VISIBLE);
    }

    @Test
    public void invalidPhoneNumberGetsTheCodesMessageAndSendsNothing() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the phone entry", () -> splash.findViewById(R.id.cL_splash_enterPhoneNumber).getVisibility() == View.VISIBLE);
        type(splash, R.id.etMobile, "0812345678");
        click(splash, R.id.btnGoNext);
        // Asserted right after the click with no wait, so the message must already be shown when
        // the click returns.
        assertEquals("شماره تلفن وارد شده صحیح نمی باشد.", dialogMessage());
        assertFalse(loginPending("0812345678"));
    }

    @Test
    public void updateAsksAndDeactivatedStopsAtTheUpdateScreen() {
        String mobile = newMobile();
        signIn(mobile);
        State.Settings settings = server.state.settings;
        // Both settings go back to 1.0.0 in finally, since the server state outlives this test.
        try {
            settings.latestVersion = "1.1.0";
            SplashActivity asked = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitUntil("the update dialog", () -> dialogMessage().contains("1.1.0"));
            // A newer latest version alone only asks; activeApp stays true.
            assertTrue(asked.prefs.getBoolean("activeApp", false));

            // Raising minimumVersion to 1.1.0 as well takes the start to UpdateAppActivity and
            // sets activeApp false.
            settings.minimumVersion = "1.1.0";
            SplashActivity stopped = Robolectric.buildActivity(SplashActivity.class).setup().get();
            UpdateAppActivity update = waitForStart(UpdateAppActivity.class);
            assertEquals("1.1.0", update.getIntent().getStringExtra("latestVersion"));
            assertFalse(stopped.prefs.getBoolean("activeApp", true));
            // a deactivated app goes no further: not to the main tabs, not to sign-in
            waitUntil("a while", new Countdown(30));
            // getNextStartedActivity removes each intent it returns, so the loop drains the queue,
            // and every started activity must be the update screen.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                assertEquals(UpdateAppActivity.class.getName(), next.getComponent().getClassName());
            click(stopped, R.id.btnGoNext);
            assertFalse(loginPending(mobile));
        } finally {
            settings.latestVersion = "1.0.0";
            settings.minimumVersion = "1.0.0";
        }
    }

    private static boolean loginPending(String mobile) {
        // Reads the logins while holding the state object's lock, so the read cannot overlap other
        // code that locks the same object.
        synchronized (server.state) {
            return server.state.logins.values().stream().anyMatch(l -> mobile.equals(l.mobile));
        }
    }

    /** A condition that holds after the looper has run this many times. */
    private static class Countdown implements java.util.function.BooleanSupplier {
        private int left;

        Countdown(int times) {
            left = times;
        }

        @Override
        public boolean getAsBoolean() {
            // Each call counts down one and answers true from the times-th call on: Countdown(30)
            // gives false for calls 1 to 29 and true at call 30, and a count of zero or less is
            // true at once.
            return --left <= 0;
        }
    }
}
