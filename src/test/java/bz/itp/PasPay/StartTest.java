package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import bz.itp.PasPay.ui.auth.SplashActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay_ITP.R;

import bz.itp.PasPay.classes.session.CustomerDetails;
import gateway.State;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start: version check, base parameters, sign-in by phone and activation code. */
public class StartTest extends AppTestCase {

    /** The README's start: the launcher activity runs its start sequence against the server. */
    @Test
    public void firstStartReachesPhoneEntry() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the phone entry", () -> splash.findViewById(R.id.cL_splash_enterPhoneNumber).getVisibility() == View.VISIBLE);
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
        new PasPayDatabaseHelper(main).loadUser(saved);
        assertEquals(mobile, saved.getBankName());
    }
}
