/*
 * Drives the drawer's and the More tab's account screens under Robolectric: each test signs in a
 * fresh mobile, seeds or inspects the gateway's server.state and PeopleOps directly, and then
 * works the screens through taps, typing, menus and dialogs. The helpers skip the
 * permission-request intents the app starts, tap RecyclerView rows with touch events rather than
 * clicks, press the OK button of the newest dialog and flip each NetworkInfo's status to take the
 * network away or bring it back. Shared server objects are changed and read under the lock of
 * server.state or of the PeopleOps instance. Each test seeds its data before it opens the screen
 * that shows it.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.AppPassActivity;
import bz.itp.PasPay.activity.MessagesActivity;
import bz.itp.PasPay.activity.Personality_Activity;
import bz.itp.PasPay.classes.customObject.TextViewEx;
import bz.itp.PasPay.classes.session.CustomerDetails;
import bz.itp.PasPay.ui.aboutus.AboutMeActivity;
import bz.itp.PasPay.ui.auth.SplashActivity;
import bz.itp.PasPay.ui.hafez.HafezActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.messanger.ChatActivity;
import bz.itp.PasPay.ui.profile.ProfileActivity;
import bz.itp.PasPay.ui.reagent.ReagentActivity;
import bz.itp.PasPay.ui.session.SessionActivity;
import bz.itp.PasPay.ui.setting.SettingActivity;
import bz.itp.PasPay_ITP.R;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;

import gateway.PeopleOps;
import gateway.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's and the More tab's people screens: profile, settings, sessions, referral, points, messages, Hafez, about. */
public class PeopleTest extends AppTestCase {

    @Test
    public void signOutWipesTheUserAndRestartsAtTheStartScreen() {
        MainTabActivity main = signIn(newMobile());
        SettingActivity setting = fromDrawer(main, R.id.btnSetting, SettingActivity.class);
        // Row 0 of the settings list signs out, and asks for confirmation before anything is
        // removed.
        tapRow(setting.findViewById(R.id.recyclerview_setting), 0);
        assertEquals(setting.getString(R.string.doDisableApp), dialogMessage());
        pressOk();
        // Confirming restarts at the start screen; afterwards the stored customer code and the
        // locally stored user's bank name are both empty.
        SplashActivity splash = waitForScreen(SplashActivity.class);
        assertEquals("", setting.prefs.getString("cstmrCode", ""));
        CustomerDetails user = new CustomerDetails();
        new PasPayDatabaseHelper(splash).loadUser(user);
        assertEquals("", user.getBankName());
        // With no user left, the start screen shows the phone-number panel and not the password
        // one.
        waitUntil("the phone entry", () -> splash.findViewById(R.id.cL_splash_enterPhoneNumber).getVisibility() == View.VISIBLE);
    }

    @Test
    public void appPasswordIsSetUnlocksTheStartScreenAndIsChangedAndRemoved() {
        MainTabActivity main = signIn(newMobile());
        SettingActivity setting = fromDrawer(main, R.id.btnSetting, SettingActivity.class);
        // Row 1 of the settings list opens the app password screen.
        tapRow(setting.findViewById(R.id.recyclerview_setting), 1);
        AppPassActivity pass = waitForScreen(AppPassActivity.class);
        assertFalse(pass.findViewById(R.id.btn_ok).isEnabled());
        // Three characters are too short, and then a repeat that differs (1234 against 1243) is
        // flagged on the confirm field; setPasswords presses OK only while it is enabled, so each
        // case leaves its error on the field's layout instead of finishing.
        setPasswords(pass, null, "123", "123");
        assertEquals(pass.getString(R.string.countOfPassChars), error(pass, R.id.tlytNewPass));
        setPasswords(pass, null, "1234", "1243");
        assertEquals(pass.getString(R.string.incorrectConfirmPass), error(pass, R.id.tlytConfirmNewPass));
        setPasswords(pass, null, "1234", "1234");
        assertTrue(pass.isFinishing());

        // the start screen now asks for it
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the password panel", () -> splash.findViewById(R.id.cL_splash_enterPassWord).getVisibility() == View.VISIBLE);
        // A wrong password shows a toast and starts nothing; the right one opens the main tabs.
        type(splash, R.id.et_splash_passWD_etPass, "4321");
        click(splash, R.id.btn_splash_passWD_checkPass);
        assertEquals("رمز وارد شده صحیح نمیباشد.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        type(splash, R.id.et_splash_passWD_etPass, "1234");
        click(splash, R.id.btn_splash_passWD_checkPass);
        waitForScreen(MainTabActivity.class);

        // change: the old one is asked for and checked
        AppPassActivity change = Robolectric.buildActivity(AppPassActivity.class).setup().get();
        assertEquals(View.VISIBLE, change.findViewById(R.id.etInputText_old_pass).getVisibility());
        // With a password set the old-password field is shown: an empty old one keeps OK disabled,
        // a wrong one is flagged, and the right one finishes the screen with 5678 in force.
        setPasswords(change, "", "5678", "5678");
        assertFalse(change.findViewById(R.id.btn_ok).isEnabled());
        setPasswords(change, "1111", "5678", "5678");
        assertEquals(change.getString(R.string.incorrectOldPass), error(change, R.id.tlytOldPass));
        setPasswords(change, "1234", "5678", "5678");
        assertTrue(change.isFinishing());

        // remove: only with the password in force
        AppPassActivity remove = Robolectric.buildActivity(AppPassActivity.class).setup().get();
        // 1234 was replaced by 5678, so removing with it is refused after the confirm dialog,
        // while 5678 removes the password and finishes the screen.
        type(remove, R.id.etInputText_old_pass, "1234");
        click(remove, R.id.btnRemovePass);
        pressOk();
        assertEquals(remove.getString(R.string.incorrectOldPass), error(remove, R.id.tlytOldPass));
        type(remove, R.id.etInputText_old_pass, "5678");
        click(remove, R.id.btnRemovePass);
        pressOk();
        assertTrue(remove.isFinishing());
        // With no password, the start screen goes straight to the main tabs.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitForScreen(MainTabActivity.class);
    }

    @Test
    public void sessionsListTheOtherDevicesAndOneIsEnded() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        // Two more sessions of the same customer; each device string is shown by its fields, e.g.
        // 13,Nokia,X20,d2,0 as X20 - Nokia - Version: 13.
        String phone = otherDevice(customer, "13,Nokia,X20,d2,0"), tablet = otherDevice(customer, "12,Lenovo,Tab,d3,0");

        SessionActivity sessions = fromDrawer(main, R.id.btnSession_drawer, SessionActivity.class);
        RecyclerView list = sessions.findViewById(R.id.recyclerview_session);
        // Three rows: this device's session and the two seeded ones.
        waitUntil("the sessions", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        String shown = visibleTexts(sessions);
        assertTrue(shown, shown.contains(sessions.getString(R.string.currentSession)));
        assertTrue(shown, shown.contains("X20 - Nokia - Version: 13") && shown.contains("Tab - Lenovo - Version: 12"));

        // the current session can't be ended; another one is, and the list is read again
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(list, 0);
        assertSame(before, ShadowDialog.getLatestDialog());
        // The other rows are found by their text rather than by an assumed position.
        int phoneRow = rowOf(list, "X20");
        tapRow(list, phoneRow);
        assertEquals(sessions.getString(R.string.terminateSession), dialogMessage());
        pressOk();
        waitUntil("the list without it", () -> list.getAdapter().getItemCount() == 2 && !visibleTexts(sessions).contains("X20"));
        // The ended session is gone from the server's session map.
        assertFalse(server.state.sessions.containsKey(phone));

        // one that ended meanwhile on the other device can't be ended again
        synchronized (server.state) {
            // Removed on the server only, so the list on the screen still shows the session.
            server.state.sessions.remove(tablet);
        }
        tapRow(list, rowOf(list, "Tab"));
        pressOk();
        waitUntil("the refusal", () -> dialogMessage().equals("نشست یافت نشد"));
        // This device's own session remains, so the customer is still among the map's values.
        assertTrue(server.state.sessions.containsValue(customer));
    }

    @Test
    public void referralLooksUpRegistersTheReferrerAndListsThoseIntroduced() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        State.Customer referrer = customer("مریم", "کریمی");
        State.Customer introduced = customer("رضا", "احمدی");
        // The assert expects null from refer, after which this user has one customer introduced
        // for the list to show.
        assertNull(PeopleOps.of(server).refer(introduced, me));

        ReagentActivity reagent = fromMoreTab(main, R.id.rvRowOne, R.string.registerReagent, ReagentActivity.class);
        RecyclerView list = reagent.findViewById(R.id.recyclerView);
        waitUntil("those introduced", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertTrue(visibleTexts(reagent).contains("رضا احمدی"));
        // With no referrer yet, the list of those introduced is shown and the referrer's card is
        // not.
        assertEquals(View.VISIBLE, reagent.findViewById(R.id.lytList).getVisibility());
        assertTrue(reagent.findViewById(R.id.cv).getVisibility() != View.VISIBLE);

        // not oneself, not an unknown number
        type(reagent, R.id.etPhoneNumber, mobile);
        click(reagent, R.id.btnRegister);
        assertEquals(reagent.getString(R.string.registerReagentError), dialogMessage());
        type(reagent, R.id.etPhoneNumber, "09990000000");
        waitUntil("not found", () -> dialogMessage().equals(reagent.getString(R.string.customerNotFound)));

        // Typing a member's number is enough to start the lookup that fills in the name; the
        // button is pressed afterwards.
        type(reagent, R.id.etPhoneNumber, referrer.mobile);
        waitUntil("the name", () -> ((TextView) reagent.findViewById(R.id.tvMobile)).getText().toString().equals("مریم کریمی"));
        click(reagent, R.id.btnRegister);
        waitUntil("the success", () -> dialogMessage().equals(reagent.getString(R.string.successAction)));
        // The server now maps this user to the referrer, who is credited REFERRER_POINTS.
        assertEquals(referrer, PeopleOps.of(server).referrers.get(me));
        assertEquals(PeopleOps.REFERRER_POINTS, referrer.points);
        pressOk();
        assertTrue(reagent.isFinishing());

        // Opened again, the screen shows the referrer's card instead of the list.
        ReagentActivity again = Robolectric.buildActivity(ReagentActivity.class).setup().get();
        waitUntil("the referrer's card", () -> again.findViewById(R.id.cv).getVisibility() == View.VISIBLE);
        assertEquals("مریم کریمی", ((TextView) again.findViewById(R.id.tvName)).getText().toString());
        // a second referrer is refused
        State.Customer other = customer("سارا", "نوری");
        type(again, R.id.etPhoneNumber, other.mobile);
        waitUntil("the name", () -> ((TextView) again.findViewById(R.id.tvMobile)).getText().toString().equals("سارا نوری"));
        click(again, R.id.btnRegister);
        // A second registration is refused with the general error, and the first referrer stays.
        waitUntil("the refusal", () -> dialogMessage().equals(again.getString(R.string.errorInActionPleaseTryAgain)));
        assertEquals(referrer, PeopleOps.of(server).referrers.get(me));
    }

    @Test
    public void pointsListTheRecordsOfReferrals() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        // One referral gives one record, shown as the introduction of that customer with
        // REFERRER_POINTS followed by a plus sign.
        assertNull(PeopleOps.of(server).refer(customer("علی", "رضایی"), me));

        PointActivity points = fromMoreTab(main, R.id.rvRowOne, R.string.point, PointActivity.class);
        RecyclerView list = points.findViewById(R.id.recyclerView);
        waitUntil("the records", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        String shown = visibleTexts(points);
        assertTrue(shown, shown.contains("معرفی علی رضایی") && shown.contains(PeopleOps.REFERRER_POINTS + "+"));
        // The progress bar is hidden once the records have arrived.
        assertEquals(View.GONE, points.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    @Config(shadows = DeviceStorage.class)
    public void hafezGivesAPoemThatIsSharedAndSaved() throws Exception {
        MainTabActivity main = signIn(newMobile());
        HafezActivity hafez = fromMoreTab(main, R.id.rvRowTwo, R.string.hafez, HafezActivity.class);
        // nothing to share before a poem
        shadowOf(hafez).clickMenuItem(R.id.itmShare);
        assertNull(nextStarted());

        // Tapping the first text fetches a poem and loads it into the WebView as HTML, which must
        // contain the second field of one of PeopleOps.POEMS; the first text is then hidden.
        click(hafez, R.id.firstText);
        WebView web = hafez.findViewById(R.id.webView);
        waitUntil("the poem", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, Arrays.stream(PeopleOps.POEMS).anyMatch(p -> page.contains(p[1])));
        assertEquals(View.GONE, hafez.findViewById(R.id.firstText).getVisibility());

        menu(hafez, R.id.itmShare);
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The image is shared as a content URI of the app's file provider, with read permission
        // granted to whoever receives it.
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("bz.itp.PasPay_ITP.provider", image.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The shared JPEG is also kept under Pictures/PasPay: exactly one file so far, starting
        // with the JPEG start marker FF D8.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay");
        File[] shared = folder.listFiles();
        assertEquals(1, shared.length);
        byte[] jpeg = java.nio.file.Files.readAllBytes(shared[0].toPath());
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        Thread.sleep(1100); // the file is named by the wall clock's second
        // Saving the screen adds a second file, whose name differs because a second has passed
        // since the first.
        menu(hafez, R.id.itmScreen);
        assertEquals(2, folder.list().length);
    }

    @Test
    public void aboutShowsTheContactsAndOpensMailAndTheWebsite() {
        MainTabActivity main = signIn(newMobile());
        AboutMeActivity about = fromDrawer(main, R.id.btnAboutMe_drawer, AboutMeActivity.class);
        assertEquals("۰۲۱-۰۰۰۰۰۰۰۰", text(about, R.id.btnCall));
        assertEquals("support@paspay.example", text(about, R.id.btnSendEmail));
        assertEquals("www.paspay.example", text(about, R.id.btnOpenWebSite));
        assertEquals("www.paspay.exampleabout", text(about, R.id.tvImplementationWebSite));
        assertEquals("درباره پاس‌پی", text(about, R.id.lblTitle));

        click(about, R.id.btnSendEmail);
        // Email starts an ACTION_SEND whose first EXTRA_EMAIL entry is the support address; the
        // website starts an intent whose data is its https URI.
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@paspay.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(about, R.id.btnOpenWebSite);
        assertEquals(Uri.parse("https://www.paspay.example/"), nextStarted().getData());

        // Copy puts the number, as the button shows it, on the clipboard as its primary clip.
        click(about, R.id.button_aboutme_copyPhoneNumber);
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("۰۲۱-۰۰۰۰۰۰۰۰", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // without a network the website is not opened
        networkDown(about);
        click(about, R.id.tvImplementationWebSite);
        // The network check comes first: a dialog says so and no intent is started.
        assertEquals("شبکه در دسترس نیست.", dialogMessage());
        assertNull(nextStarted());
    }

    @Test
    public void privacyTextIsShownJustified() {
        MainTabActivity main = signIn(newMobile());
        Personality_Activity privacy = fromDrawer(main, R.id.btnPersonality_drawer, Personality_Activity.class);
        assertEquals(privacy.getString(R.string.privacy), text(privacy, R.id.tvTitle));
        TextViewEx first = privacy.findViewById(R.id.textview_ex);
        assertEquals(privacy.getString(R.string.personality), first.getText().toString());
        assertEquals(privacy.getString(R.string.personalitySub3), text(privacy, R.id.tvSub3));
        // The first text block is set to justify between words.
        assertEquals(Layout.JUSTIFICATION_MODE_INTER_WORD, first.getJustificationMode());
    }

    @Test
    public void technicianScreenTestsAddressesAndSavesTheShownOne() {
        MainTabActivity main = signIn(newMobile());
        AboutMeActivity about = fromDrawer(main, R.id.btnAboutMe_drawer, AboutMeActivity.class);
        // Seven taps on the logo open the service address screen.
        for (int i = 0; i < 7; i++) click(about, R.id.imgItpLogo);
        ChangeWSAddress technician = waitForScreen(ChangeWSAddress.class);
        assertEquals("http://gateway.example:27202", text(technician, R.id.etWSAddress2));

        click(technician, R.id.btnTestWSAddress2);
        // String.valueOf turns a missing toast into the text null, so startsWith can run before
        // any toast has appeared.
        waitUntil("the service's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("سرویس در دسترس است"));
        // The toast count is noted, so the failed test below must add exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        // The same host with port 1, where the test failing is expected: the pattern replaces only
        // a trailing colon and digits, e.g. h:8080 becomes h:1.
        String unreachable = "http://" + server.state.settings.address.replaceFirst(":[0-9]+$", ":1");
        type(technician, R.id.etWSAddress2, unreachable);
        click(technician, R.id.btnTestWSAddress2);
        // The progress dialog shown while the test runs is kept so the wait can watch it close.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("the test to end", () -> !progress.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Service test failed: " + unreachable, ShadowToast.getTextOfLatestToast());

        String address = server.state.settings.address;
        type(technician, R.id.etWSAddress2, "http://" + address);
        click(technician, R.id.btnChngAddress);
        pressOk();
        assertEquals(address, technician.prefs.getString("webSrvcPaspay", ""));
        AboutMeActivity back = waitForScreen(AboutMeActivity.class);
        assertEquals("1", back.getIntent().getStringExtra("fromChng"));
        ChangeWSAddress again = Robolectric.buildActivity(ChangeWSAddress.class).setup().get();
        assertEquals("http://" + address, text(again, R.id.etWSAddress2));
        click(again, R.id.btnTestWSAddress2);
        waitUntil("the service's answer", () -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void profileIsShownAndEditedWithProvinceCityAndBirthDate() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        // The server keeps the province and city as codes, region 2 and city 22, which the screen
        // must show by name in the waits below.
        synchronized (server.state) {
            me.firstName = "مریم";
            me.lastName = "کریمی";
            me.region = "2";
            me.city = "22";
            me.birthDate = "1365/02/03";
        }
        ProfileActivity profile = fromDrawer(main, R.id.btnEditProfile, ProfileActivity.class);
        Spinner province = profile.findViewById(R.id.spRegionName), city = profile.findViewById(R.id.spCityName);
        waitUntil("the profile", () -> text(profile, R.id.etFnm).equals("مریم") && "کاشان".equals(city.getSelectedItem()));
        assertEquals("اصفهان", province.getSelectedItem());
        assertEquals("1365/02/03", text(profile, R.id.etBirthDate));

        // the birth date through the Persian date picker, opened at the date shown
        click(profile, R.id.etBirthDate);
        // The Persian picker is found by its fragment tag, and its three wheels are collected in
        // view order as day, month and year.
        DatePickerDialog picker = (DatePickerDialog) profile.getFragmentManager().findFragmentByTag("fromDateDialog");
        AlertDialog pickerDialog = (AlertDialog) picker.getDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(pickerDialog.getWindow().getDecorView(), NumberPicker.class, wheels);
        // The month wheel counts from zero: 1365/02/03 shows as 3, 1, 1365, and setting 9, 5, 1370
        // gives 1370/06/09.
        assertEquals(Arrays.asList(3, 1, 1365), Arrays.asList(wheels.get(0).getValue(), wheels.get(1).getValue(), wheels.get(2).getValue()));
        wheels.get(0).setValue(9);
        wheels.get(1).setValue(5);
        wheels.get(2).setValue(1370);
        pickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1370/06/09", text(profile, R.id.etBirthDate));

        // another province brings its cities
        province.setSelection(1);
        // Choosing the province at position 1 loads its three cities, so the saved city changes
        // with it.
        waitUntil("Tehran's cities", () -> city.getCount() == 3 && "تهران".equals(city.getItemAtPosition(1)));
        city.setSelection(2);
        type(profile, R.id.etLnm, "احمدی");
        type(profile, R.id.etNCode, "0084575948");
        type(profile, R.id.etEmail, "maryam@example.com");
        ((Spinner) profile.findViewById(R.id.spGender)).setSelection(2);
        save(profile);
        waitUntil("the saved profile", () -> dialogMessage().equals(profile.getString(R.string.profileInfoChanged)));
        synchronized (server.state) {
            // The server holds codes, not names: gender 2, region 1 and city 12 for the spinner
            // positions chosen above.
            assertEquals(Arrays.asList("مریم", "احمدی", "0084575948", "1370/06/09", "maryam@example.com", "2", "1", "12"),
                    Arrays.asList(me.firstName, me.lastName, me.nationalCode, me.birthDate, me.email, me.gender, me.region, me.city));
        }
        // The local database holds the new last name too.
        CustomerDetails user = new CustomerDetails();
        new PasPayDatabaseHelper(profile).loadUser(user);
        assertEquals("احمدی", user.getLastName());
        pressOk();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileRefusesAWrongEmailOnTheScreenAndAWrongNationalCodeAtTheServer() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        ProfileActivity profile = fromDrawer(main, R.id.btnEditProfile, ProfileActivity.class);
        Spinner province = profile.findViewById(R.id.spRegionName), city = profile.findViewById(R.id.spCityName);
        // Before any province is chosen the lists hold four provinces and a single city entry.
        waitUntil("the provinces and the cities' list", () -> province.getCount() == 4 && city.getCount() == 1);
        type(profile, R.id.etFnm, "رضا");
        type(profile, R.id.etEmail, "reza.example.com");
        save(profile);
        // The email is checked on the screen: the error sits on its layout, no dialog appears and
        // nothing is sent.
        assertEquals(profile.getString(R.string.invalidEmail), error(profile, R.id.lytEmail));
        assertEquals("", dialogMessage());

        type(profile, R.id.etEmail, "");
        // A national code that fails the server's check is refused there; the first name typed
        // earlier is not saved either, and the screen stays open.
        type(profile, R.id.etNCode, "0084575949");
        save(profile);
        waitUntil("the refusal", () -> dialogMessage().equals("کد ملی نامعتبر است"));
        assertEquals("", me.firstName);
        assertFalse(profile.isFinishing());
    }

    @Test
    public void profilePhotoIsPickedCroppedCompressedUploadedAndReplaced() throws Exception {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = fromDrawer(main, R.id.btnEditProfile, ProfileActivity.class);
        // Waits until the gProPic flag is set, so the screen has loaded its photo record before a
        // photo is picked.
        waitUntil("the photo's record", () -> profile.prefs.getBoolean("gProPic", false));

        // A 2400x2000 photo is cropped to 2000x2000, and the stored one is 1000x1000, the square
        // sampled down by 2.
        pickPhoto(profile, 2400, 2000);
        waitUntil("the upload", () -> me.photo != null);
        String first = me.photoId;
        Bitmap stored = BitmapFactory.decodeByteArray(me.photo, 0, me.photo.length);
        assertEquals(Arrays.asList(1000, 1000), Arrays.asList(stored.getWidth(), stored.getHeight())); // square, sampled down to fit 612x816
        waitUntil("the photo's id", () -> profile.prefs.getString("pF0", "").equals(first));

        // another photo: the old one is deleted, then the new one uploaded
        pickPhoto(profile, 400, 300);
        waitUntil("the new photo", () -> !first.equals(me.photoId) && me.photo != null);
        stored = BitmapFactory.decodeByteArray(me.photo, 0, me.photo.length);
        assertEquals(300, stored.getWidth());
        waitUntil("the new photo's id", () -> profile.prefs.getString("pF0", "").equals(me.photoId));
    }

    @Test
    public void messagesListTheConversationsAndStartAChatByNumberOrFromContacts() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        State.Customer sara = customer("سارا", "نوری"), ali = customer("علی", "رضایی");
        // Two messages from one customer make one conversation, previewed by the later message,
        // with an unread count of 2.
        message(sara, me, "سلام");
        message(sara, me, "فردا میایی");

        MessagesActivity inbox = fromDrawer(main, R.id.btnMessages, MessagesActivity.class);
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        waitUntil("the conversation", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        String shown = visibleTexts(inbox);
        assertTrue(shown, shown.contains("سارا نوری\nفردا میایی"));
        assertEquals("2", inbox.prefs.getString("countOfUnread", ""));

        // by number: not one's own, an unknown one is invited, a member's opens the chat
        type(inbox, R.id.etPhoneNumber, mobile);
        // One's own number is refused at once, with no wait for the server.
        assertEquals(inbox.getString(R.string.pleaseCheckPhoneNumber), dialogMessage());
        pressOk();
        type(inbox, R.id.etPhoneNumber, "09990000000");
        waitUntil("the invitation", () -> dialogMessage().equals(inbox.getString(R.string.inviteToPASPay)));
        pressOk();
        type(inbox, R.id.etPhoneNumber, ali.mobile);
        ChatActivity withAli = waitForStart(ChatActivity.class);
        assertEquals("علی رضایی", text(withAli, R.id.tvTitle));
        assertEquals(ali.id, withAli.getIntent().getStringExtra("id"));

        // from the contacts: the picked contact's number, without the country code
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The contact holds the number in international form: the leading 0 dropped, the country
        // code and spaces put in, which the screen must turn back into the mobile as stored.
        Contacts.number = "+98 " + sara.mobile.substring(1, 4) + " " + sara.mobile.substring(4);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        click(inbox, R.id.ivContacts);
        ShadowActivity.IntentForResult pick = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick comes back as a contact URI, which the screen reads for the number it fills in.
        shadowOf(inbox).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals(sara.mobile, text(inbox, R.id.etPhoneNumber));
        ChatActivity withSara = waitForStart(ChatActivity.class);
        assertEquals("سارا نوری", text(withSara, R.id.tvTitle));
        assertEquals(sara.code, withSara.getIntent().getStringExtra("cstmrCode"));
    }

    @Test
    public void chatShowsItsHistoryByPagesMarksWhatWasReadAndSends() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        State.Customer sara = customer("سارا", "نوری");
        List<PeopleOps.Message> history = new ArrayList<>();
        // Fourteen messages in turn: the odd-numbered ones from the contact, the even-numbered
        // ones from this user.
        for (int i = 1; i <= 14; i++) history.add(i % 2 == 0 ? message(me, sara, "پیام " + i) : message(sara, me, "پیام " + i));
        PeopleOps ops = PeopleOps.of(server);
        synchronized (ops) {
            ops.read.computeIfAbsent(sara, k -> new java.util.LinkedHashMap<>()).put(me, history.get(5).id); // she read up to my 6th
        }

        ChatActivity chat = openTheOnlyChat(main);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // The first page holds the newest ten, messages 5 to 14.
        waitUntil("the newest page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertEquals("پیام 5", bubble(list, 0));
        assertEquals("پیام 14", bubble(list, 9));
        // Opening the chat tells the server this user has read up to message 14.
        waitUntil("the server to know it was read", () -> history.get(13).id.equals(readUpTo(me, sara)));
        // mine she read show two ticks, the later ones one
        assertTrue(ticks(list, 1, R.drawable.ic_done_all_blue_24dp)); // 6
        assertTrue(ticks(list, 3, R.drawable.ic_check_blue_24dp));    // 8

        // pulling down shows the older page
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(chat.findViewById(R.id.swipeRefreshLayout));
        waitUntil("the older page", () -> list.getAdapter().getItemCount() == 14);
        assertEquals("پیام 1", bubble(list, 0));

        type(chat, R.id.etMessage, "سلام سارا");
        click(chat, R.id.btnSend);
        waitUntil("the message at the server", () -> lastText(me, sara).equals("سلام سارا"));
        // The sent message is added as the fifteenth row, at position 14, with no resend button.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(list, 14).findViewById(R.id.ibResend).getVisibility());
    }

    @Test
    public void chatMessageThatFailsToGoIsFlaggedAndResent() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer me = server.state.customerByMobile(mobile);
        State.Customer sara = customer("سارا", "نوری");
        message(sara, me, "سلام");
        ChatActivity chat = openTheOnlyChat(main);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        waitUntil("the message", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        // With the network down the message is still added to the list, flagged for resend, and
        // nothing reaches the server.
        networkDown(chat);
        type(chat, R.id.etMessage, "کجایی؟");
        click(chat, R.id.btnSend);
        assertEquals(2, list.getAdapter().getItemCount());
        View resend = row(list, 1).findViewById(R.id.ibResend);
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals("", lastText(me, sara));

        // Resending reuses the flagged row rather than adding another, and clears the flag once
        // the server has the message.
        networkUp(chat);
        resend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the message at the server", () -> lastText(me, sara).equals("کجایی؟"));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ibResend).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** The device loses its network. */
    private static void networkDown(Context context) {
        // Marks each NetworkInfo the connectivity service lists as disconnected; networkUp marks
        // them connected again.
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }

    /** Waits until the app has started an activity of this type (past the system's permission requests) and returns it running. */
    private static <T extends Activity> T waitForScreen(Class<T> type) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(type.getSimpleName(), () -> {
            Intent next = app.peekNextStartedActivity();
            // Permission-request intents at the head of the queue are taken off, so they don't
            // hide the app's own start; the matching intent is only peeked at, not taken.
            while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                app.getNextStartedActivity();
                next = app.peekNextStartedActivity();
            }
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        return started(type);
    }

    /** The next activity the app started, past the system's permission requests. */
    private static Intent nextStarted() {
        Intent next;
        // Unlike waitForScreen, this takes intents off the queue and returns null at once when
        // none is left.
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    private static <T extends Activity> T fromDrawer(MainTabActivity main, int buttonId, Class<T> type) {
        click(main, buttonId);
        return waitForScreen(type);
    }

    /** Opens the messages from the drawer and, once the inbox shows its one conversation, that chat. */
    private static ChatActivity openTheOnlyChat(MainTabActivity main) {
        MessagesActivity inbox = fromDrawer(main, R.id.btnMessages, MessagesActivity.class);
        RecyclerView conversations = inbox.findViewById(R.id.recyclerView);
        waitUntil("the conversation", () -> conversations.getAdapter() != null && conversations.getAdapter().getItemCount() == 1);
        tapRow(conversations, 0);
        return waitForStart(ChatActivity.class);
    }

    /** Opens the More tab and taps the row with the text in one of its lists. */
    private static <T extends Activity> T fromMoreTab(MainTabActivity main, int listId, int textId, Class<T> type) {
        clickMoreRow(main, listId, textId);
        return waitForScreen(type);
    }

    /** Taps a row of a list whose taps an ItemClickTouchListener reads. */
    private static void tapRow(RecyclerView list, int position) {
        // Waits until the row is laid out, then sends a down and an up at its centre 50 ms apart,
        // which the touch listener reads as a tap; a row at left 0, width 400, top 100 and height
        // 80 is tapped at (200, 140).
        waitUntil("row " + position, () -> list.getLayoutManager().findViewByPosition(position) != null);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the row that shows the text. */
    private static int rowOf(RecyclerView list, String text) {
        // Only the attached children are searched, so the row must be on screen; its text is read
        // from its model view.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.model)).getText().toString().contains(text)) return list.getChildAdapterPosition(row);
        }
        throw new AssertionError("no row shows " + text);
    }

    /** External storage as on a device: naming a public directory doesn't make it (Robolectric's makes it). */
    @Implements(Environment.class)
    public static class DeviceStorage extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Returns the path under the external storage directory without creating it.
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    /** Picks an item of Hafez's menu. Robolectric's WebView takes no size (its frame is the browser's); on a device it fills the poem's panel. */
    private static void menu(HafezActivity hafez, int itemId) {
        // Sets the WebView's right and bottom to the panel's width and height directly, with no
        // layout pass.
        View panel = hafez.findViewById(R.id.lytPoem);
        View web = hafez.findViewById(R.id.webView);
        web.setRight(panel.getWidth());
        web.setBottom(panel.getHeight());
        hafez.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId));
    }

    /** A message one customer sent another earlier. */
    private static PeopleOps.Message message(State.Customer from, State.Customer to, String text) {
        PeopleOps.Message m = new PeopleOps.Message();
        // The id comes from the state's counter, and the message is appended under the PeopleOps
        // lock that lastText and readUpTo take too.
        m.id = String.valueOf(server.state.next());
        m.from = from;
        m.to = to;
        m.text = text;
        PeopleOps ops = PeopleOps.of(server);
        synchronized (ops) {
            ops.messages.add(m);
        }
        return m;
    }

    /** The text of the newest message the customer sent the contact, or "". */
    private static String lastText(State.Customer from, State.Customer to) {
        PeopleOps ops = PeopleOps.of(server);
        synchronized (ops) {
            String text = "";
            // Later matches overwrite earlier ones, so the last in list order wins; with no match
            // the result stays empty.
            for (PeopleOps.Message m : ops.messages) if (m.from == from && m.to == to) text = m.text;
            return text;
        }
    }

    /** Up to which message id the reader has read the contact's messages, as the server knows it. */
    private static String readUpTo(State.Customer reader, State.Customer contact) {
        PeopleOps ops = PeopleOps.of(server);
        synchronized (ops) {
            // A reader with no entry at all gives null through the empty map.
            return ops.read.getOrDefault(reader, java.util.Collections.emptyMap()).get(contact);
        }
    }

    /** The chat's row at the position, laid out. */
    private static View row(RecyclerView list, int position) {
        // Scrolls first so the holder exists, and idles so the layout runs.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the chat's row, the user's or the contact's bubble. */
    private static String bubble(RecyclerView list, int position) {
        View row = row(list, position);
        // A visible meText marks the user's own bubble; otherwise the contact's text view is read.
        int id = row.findViewById(R.id.meText).getVisibility() == View.VISIBLE ? R.id.bbTvMsg : R.id.bbTvyMsg;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether the user's message at the position shows the state icon of the drawable. */
    private static boolean ticks(RecyclerView list, int position, int drawableId) {
        android.widget.ImageView icon = row(list, position).findViewById(R.id.ivSituationMsg);
        // Drawables loaded from the same resource share a constant state, so comparing those tells
        // which icon is shown.
        return icon.getVisibility() == View.VISIBLE && icon.getDrawable().getConstantState()
                .equals(list.getContext().getResources().getDrawable(drawableId).getConstantState());
    }

    /** The device's network comes back. */
    private static void networkUp(Context context) {
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
    }

    /** Presses the profile's save item and confirms. */
    private static void save(ProfileActivity profile) {
        // A fake item with the save id is passed straight to the menu handler, then the confirm
        // dialog is accepted.
        profile.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mnuCheck));
        pressOk();
    }

    /**
     * Depth-first with each parent before its children, so the found views follow the order of the
     * view tree.
     */
    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /**
     * Taps the photo: the gallery is asked for an image and the test hands back a photo of the size; the crop screen is
     * asked to crop it square into the app's file, and the test, as the crop screen, writes the square there.
     */
    private static void pickPhoto(ProfileActivity profile, int width, int height) throws Exception {
        click(profile, R.id.imgCustomer);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        writeJpeg(picked, width, height);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop's square side is the shorter edge, e.g. 2400x2000 gives 2000.
        int side = Math.min(width, height);
        writeJpeg(new File(output.getPath()), side, side);
        // The result hands back the same output URI the crop request named.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // Written as a JPEG at quality 90, so the app decodes a real image file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Presses the OK button of DialogHelper's newest dialog. */
    private static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if no dialog has been shown at all.
        assertNotNull(dialog);
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(layoutId)).getError();
        // No error gives an empty string, so the asserts can compare it with resource strings
        // directly.
        return error == null ? "" : error.toString();
    }

    /** Fills the password screen (old left alone when null) and presses OK when it is enabled. */
    private static void setPasswords(AppPassActivity pass, String old, String password, String repeat) {
        // Null leaves the old-password field as it is, while an empty string clears it.
        if (old != null) type(pass, R.id.etInputText_old_pass, old);
        type(pass, R.id.etInputText_new_pass, password);
        type(pass, R.id.etInputText_repeat_new_pass, repeat);
        // OK is pressed only while enabled, so a disabled button leaves the screen open for the
        // caller to check.
        if (pass.findViewById(R.id.btn_ok).isEnabled()) click(pass, R.id.btn_ok);
    }

    /** Another device signed in to the customer (on a phone this test doesn't hold). */
    private static String otherDevice(State.Customer customer, String device) {
        State.Login login = new State.Login();
        login.mobile = customer.mobile;
        login.device = device;
        // A session id starting with 2, put in both the session and the sign-in maps under the
        // state's lock; the device string is what the sessions list shows.
        String session = "2" + server.state.digits(8);
        synchronized (server.state) {
            server.state.sessions.put(session, customer);
            server.state.signIns.put(session, login);
        }
        return session;
    }

    /** A customer who signed up elsewhere, with a name. */
    private static State.Customer customer(String firstName, String lastName) {
        // A new customer from signUp with a fresh mobile, named so the screens can show the name.
        State.Customer c = server.state.signUp(newMobile());
        c.firstName = firstName;
        c.lastName = lastName;
        return c;
    }
}
