/*
 * Robolectric tests of the signed-in main screen. Each test seeds the test server's State with
 * customers, acceptors, terminals, purchases or messages, then signs a customer in. It then drives
 * MainTabActivity through clicks, tab selections, delivered intents and the payment tab's scanner
 * callback, and checks views, shared preferences, dialogs and the activities and services the app
 * starts. The application's queues of started activities and services last for a whole test, so a
 * test calls nextStarted once to drop an earlier start before the click whose start it checks.
 * Each UI action is followed by idling the main looper, so that work it posted runs before the
 * asserts.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.CashDesksActivity;
import bz.itp.PasPay.activity.CharityActivity;
import bz.itp.PasPay.activity.FundTransferActivity;
import bz.itp.PasPay.activity.Merchant_Activity;
import bz.itp.PasPay.activity.MessagesActivity;
import bz.itp.PasPay.activity.Personality_Activity;
import bz.itp.PasPay.activity.Return_Transfered_Activity;
import bz.itp.PasPay.activity.TerminalInfoActivity;
import bz.itp.PasPay.activity.TransferPassActivity;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.model.ServiceCode;
import bz.itp.PasPay.service.ITPService;
import bz.itp.PasPay.service.RequestService;
import bz.itp.PasPay.ui.aboutus.AboutMeActivity;
import bz.itp.PasPay.ui.hafez.HafezActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.main.payment.PaymentFragment;
import bz.itp.PasPay.ui.main.submenu.SimCardChargeActivity;
import bz.itp.PasPay.ui.main.submenu.bill.BillActivity;
import bz.itp.PasPay.ui.main.submenu.bill.BillAutoActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorListActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FastFactorActivity;
import bz.itp.PasPay.ui.main.submenu.factor.SendFactorListActivity;
import bz.itp.PasPay.ui.main.submenu.sizpaymanage.SizPayActivity;
import bz.itp.PasPay.ui.profile.ProfileActivity;
import bz.itp.PasPay.ui.reagent.ReagentActivity;
import bz.itp.PasPay.ui.session.SessionActivity;
import bz.itp.PasPay.ui.setting.SettingActivity;
import bz.itp.PasPay_ITP.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import gateway.PeopleOps;
import gateway.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main shell: the drawer, the four tabs, the bank page's return, and the services the app starts. */
public class MainTabsTest extends AppTestCase {

    /** A customer the server knows by name before signing in. */
    private static State.Customer customer(String first, String last) {
        // The names are set only on the server's record. The app sees them when it fetches the
        // profile after sign-in, as the drawer test shows by reading "مریم احمدی" from tvOwner.
        State.Customer c = server.state.signUp(newMobile());
        c.firstName = first;
        c.lastName = last;
        return c;
    }

    /** A merchant (a new customer) with one acceptor and one terminal. */
    private static State.Terminal newTerminal(String shop) {
        // The acceptor belongs to a freshly signed-up customer, not to any customer a test signs
        // in. Its phone is what the history receipt's tvAcceptorPhone is checked against.
        State.Acceptor a = server.state.newAcceptor(server.state.signUp(newMobile()), shop);
        a.phone = "02188776655";
        a.address = "تهران، خیابان آزادی";
        return server.state.newTerminal(a, "صندوق یک");
    }

    /** A confirmed purchase of the payer's wallet card at the terminal, made now. */
    private static State.Transaction pay(State.Customer payer, State.Terminal terminal, long amount) {
        // confirmed is set on the returned record after it is made. The history test finds its row
        // by the transaction's rrn, and the request-service test finds its notice by the trace
        // field.
        State.Transaction t = server.state.transaction(payer, payer.wallet, terminal, amount, "1" + server.state.digits(5));
        t.confirmed = true;
        return t;
    }

    /** An unread chat message to the customer from another one. */
    private static void unreadMessage(State.Customer to) {
        // The sender is a new customer on each call, so two calls add messages from two different
        // senders.
        PeopleOps.Message m = new PeopleOps.Message();
        m.id = String.valueOf(server.state.next());
        m.from = customer("رضا", "کریمی");
        m.to = to;
        m.text = "سلام";
        PeopleOps ops = PeopleOps.of(server);
        // The add is made while holding the PeopleOps instance's monitor, so code that
        // synchronizes on the same instance never sees the list partly changed.
        synchronized (ops) {
            ops.messages.add(m);
        }
    }

    /**
     * Throws ClassCastException when the id names a view that is not a TextView, and
     * NullPointerException when the activity has no view with that id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next activity the app started, past the system's permission requests. */
    private static Intent nextStarted() {
        // Pops intents until one has a component or is a VIEW (the bank page) or CHOOSER (sharing)
        // action; any other intent is dropped. Example: a queue holding a permission request, then
        // a ProfileActivity start, returns the ProfileActivity intent and leaves the queue empty.
        // An empty queue gives null.
        Intent next;
        do next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() == null && !Intent.ACTION_VIEW.equals(next.getAction())
                && !Intent.ACTION_CHOOSER.equals(next.getAction()));
        return next;
    }

    /**
     * Consumes one start from the queue and compares fully qualified class names, so the starts a
     * test expects must be checked in the order they were made.
     */
    private static void assertStarted(Class<?> type) {
        Intent next = nextStarted();
        assertNotNull("nothing started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static void selectTab(MainTabActivity main, int id) {
        // The click's tab change runs as posted work. Idling the main looper lets it finish, so
        // the next findViewById sees the chosen tab's views.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The customer signed in, with the profile the main tabs ask for stored. */
    private static MainTabActivity signedIn(State.Customer c) {
        // The drawer and tabs are read from the stored profile, so this returns only after the app
        // has set gPro.
        MainTabActivity main = signIn(c.mobile);
        waitUntil("the profile", () -> main.prefs.getBoolean("gPro", false));
        return main;
    }

    @Test
    public void drawerShowsTheCustomerWithPhotoAndUnreadCountAndItsLinksOpenTheirScreens() {
        State.Customer c = customer("مریم", "احمدی");
        // With photo bytes and an id, the app stores the id under pF0 and sets gProPic once it has
        // the photo.
        c.photo = new byte[]{1, 2, 3};
        c.photoId = "4711";
        unreadMessage(c);
        MainTabActivity main = signedIn(c);
        waitUntil("the photo", () -> main.prefs.getBoolean("gProPic", false));
        assertEquals("4711", main.prefs.getString("pF0", ""));
        assertEquals("مریم احمدی", text(main, R.id.tvOwner));
        assertEquals(c.mobile, text(main, R.id.tvDrawerMobileNumber));

        // the payment tab's balance chain ends with the chat list, whose unread count the opened drawer shows
        waitUntil("the unread count", () -> main.prefs.getString("countOfUnread", "0").equals("1"));
        // The toolbar's home item is what opens the drawer here.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        waitUntil("the open drawer", () -> {
            drawer.computeScroll(); // what a frame drawn during the slide does
            return drawer.isDrawerOpen(main.findViewById(R.id.nivDrawer));
        });
        // The unread chip is shown only once the count is known, and then holds the stored count,
        // 1.
        assertTrue(main.findViewById(R.id.chpUnread).getVisibility() == View.VISIBLE);
        assertEquals("1", text(main, R.id.chpUnread));

        // links and screens are parallel arrays: clicking links[i] must start screens[i], checked
        // in this order.
        int[] links = {R.id.btnEditProfile, R.id.btnAboutMe_drawer, R.id.btnPersonality_drawer, R.id.btnSession_drawer,
                R.id.btnSetting, R.id.btnMessages};
        Class<?>[] screens = {ProfileActivity.class, AboutMeActivity.class, Personality_Activity.class, SessionActivity.class,
                SettingActivity.class, MessagesActivity.class};
        // Drops one start already queued before the drawer links are clicked, so the first check
        // meets the profile screen's start.
        nextStarted();
        for (int i = 0; i < links.length; i++) {
            click(main, links[i]);
            assertStarted(screens[i]);
        }

        // the connection dot: green after the server answered, red once the connection check finds no network
        assertEquals(Color.GREEN, ((TextView) main.findViewById(R.id.tvConnectionStatus)).getCurrentTextColor());
        // commit writes at once, so the pause and resume that follow read false; the resume is
        // where the dot gets recoloured.
        main.prefs.edit().putBoolean("connectionStatus", false).commit();
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertEquals(Color.RED, ((TextView) main.findViewById(R.id.tvConnectionStatus)).getCurrentTextColor());

        // back asks for a second press before it leaves
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is consumed (returns true) and leaves the activity open; the second, with
        // the same event, finishes it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void bankPageReturnShowsTheReceiptOrWhyThePaymentFailed() {
        // A customer with no purchases is enough, since only the return's dialogs and the balance
        // request are checked.
        MainTabActivity main = signedIn(customer("سارا", "نوری"));
        // the start's balance answer has cleared the flag that asks for the balance again
        waitUntil("the start's balance", () -> !main.prefs.getBoolean("getRemAmountAnyWay", true));
        // The answer time stored before the return; once it changes, a new balance answer has
        // arrived.
        String asked = main.prefs.getString("timeDifference", "");

        // The result is comma separated with true or false first. The receipt check ties 771234 to
        // the reference number, 5520 to the credit id, and 150000 to the amount shown as 150,000.
        MainTabActivity paid = returnFromBank("true,771234,5520,150000");
        String receipt = dialogMessage();
        assertTrue(receipt, receipt.contains("مبلغ: 150,000") && receipt.contains("شناسه اعتبار: 5520")
                && receipt.contains("شماره ارجاع: 771234"));
        // the return sets the flag, so the balance is asked again at once (and its answer clears the flag)
        waitUntil("the balance asked again", () -> !asked.equals(main.prefs.getString("timeDifference", "")));

        // A false result whose third field is cancel shows the cancel text. Any other code, here
        // 51, shows the general failure text.
        returnFromBank("false,771235,cancel");
        assertEquals("انصراف از پرداخت.", dialogMessage());
        MainTabActivity failed = returnFromBank("false,771236,51");
        assertEquals("پرداخت انجام نشد.", dialogMessage());

        // Each return builds its own activity, so exiting from the failed one finishes only that
        // one and the paid one stays open.
        click(failed, R.id.btnExit);
        assertTrue(failed.isFinishing());
        assertFalse(paid.isFinishing());
    }

    /**
     * Builds the intent a bank page return delivers: the custom action, the result under
     * msg_from_browser, and an explicit MainTabActivity component. setup runs create, start and
     * resume before it returns.
     */
    private static MainTabActivity returnFromBank(String message) {
        Intent intent = new Intent("bz.itp.PAS_Pay").putExtra("msg_from_browser", message);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainTabActivity.class.getName());
        return Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
    }

    @Test
    public void paymentTabShowsBalanceAndPointsAndRefreshesOnlyAfterTheInterval() {
        State.Customer c = customer("علی", "مرادی");
        // Points are shown with thousands separators: 1250 becomes 1,250.
        c.points = 1250;
        MainTabActivity main = signedIn(c);
        waitUntil("the points", () -> text(main, R.id.tvPoint).equals("1,250"));
        // 5,000,000 is a new customer's starting wallet balance on the server, as the charge
        // test's 5_000_000 check also shows.
        assertEquals("5,000,000", text(main, R.id.tvAmount));

        // The server balance changes, but the first refresh falls inside the interval, so the view
        // keeps 5,000,000.
        c.wallet.balance = 4_200_000;
        click(main, R.id.btnSyncCreditValue);
        assertEquals("5,000,000", text(main, R.id.tvAmount));
        // an hour after the last balance answer (the interval GetBaseParams hands out), refresh asks again
        long answered = Long.parseLong(main.prefs.getString("timeDifference", "0"));
        main.prefs.edit().putString("timeDifference", String.valueOf(answered - 3_601_000L)).commit();
        click(main, R.id.btnSyncCreditValue);
        waitUntil("the new balance", () -> text(main, R.id.tvAmount).equals("4,200,000"));
        // remAmtCr keeps the raw digits 4200000, while the view shows 4,200,000.
        assertEquals("4200000", main.prefs.getString("remAmtCr", ""));
    }

    @Test
    public void scannedCodeOrMerchantQrOpensTheTerminalWithItsAmountAndABadUnknownOrExpiredOneIsTold() throws Exception {
        State.Terminal terminal = newTerminal("نانوایی سنگک");
        State.Customer customer = customer("حسن", "یزدی");
        long before = customer.wallet.balance;
        MainTabActivity main = signedIn(customer);
        // Right after sign-in the payment tab is the fragment in R.id.container.
        PaymentFragment payment = (PaymentFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The scanner callback is a private field. It is read by reflection so that scans can be
        // fed in without a camera.
        java.lang.reflect.Field field = PaymentFragment.class.getDeclaredField("barcodeCallback");
        field.setAccessible(true);
        BarcodeCallback scanner = (BarcodeCallback) field.get(payment);

        // Plain text that is not one of the app's encrypted codes gives the invalid-barcode
        // dialog.
        scan(scanner, "not a code of ours");
        assertEquals("بار کد نامعتبر است.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // A correctly encrypted code that names no terminal shows the server's own message.
        scan(scanner, RequestEncoder.encryptAes("99999999", main));
        waitUntil("the server's message", () -> dialogMessage().equals("پایانه‌ای با این کد یافت نشد"));
        ShadowDialog.getLatestDialog().dismiss();
        // a merchant's QR (as MrchQrActivity encodes it) past its expiry
        scan(scanner, RequestEncoder.encryptAes("ITP_v3," + terminal.code + ",25000," + (System.currentTimeMillis() - 60_000), main));
        assertEquals("تاریخ اعتبار بارکد به پایان رسیده است.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // An encrypted bare terminal code opens the terminal screen with an empty amount for the
        // customer to fill in.
        scan(scanner, RequestEncoder.encryptAes(terminal.code, main));
        TerminalInfoActivity info = waitForStart(TerminalInfoActivity.class);
        assertEquals("نانوایی سنگک", text(info, R.id.tvDescription));
        assertEquals("صندوق یک", text(info, R.id.tvTerminal));
        assertEquals("", text(info, R.id.etAmount));

        // the merchant's QR with an amount and an expiry to come: the amount is filled in and paid
        scan(scanner, RequestEncoder.encryptAes("ITP_v3," + terminal.code + ",25000," + (System.currentTimeMillis() + 3600_000), main));
        TerminalInfoActivity qr = waitForStart(TerminalInfoActivity.class);
        assertEquals("25,000", text(qr, R.id.etAmount));
        screenshot(qr, "qr-payment");
        click(qr, R.id.btnPayment);
        waitUntil("the receipt", () -> dialogMessage().contains("25,000"));
        // The payment moves 25,000 from the wallet to the acceptor's account, which started at
        // zero, as the exact 25000 check shows.
        assertEquals(before - 25000, customer.wallet.balance);
        assertEquals(25000, terminal.acceptor.account.balance);
    }

    private static void scan(BarcodeCallback scanner, String text) {
        // The Result carries only the text and the QR format, with no raw bytes or points, and the
        // BarcodeResult has no source image. Idling runs whatever the callback posts.
        scanner.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bank page answers unpaid and the balance stays; paid (the test's setting), the wallet is charged and shown so. */
    @Test
    public void chargeTabPresetsAndStepsOpenTheBankPageWhichChargesTheWalletWhenPaid() throws Exception {
        State.Customer c = customer("نرگس", "امینی");
        MainTabActivity main = signedIn(c);
        selectTab(main, R.id.mnu_charge);
        // The 1500 preset fills in 150,000. One increase and two reductions go 150,000, 160,000,
        // 150,000, 140,000, so one step is 10,000.
        click(main, R.id.rb_charge_1500);
        assertEquals("150,000", text(main, R.id.etAmount));
        click(main, R.id.cl_charge_increaseClick);
        click(main, R.id.cl_charge_reduceClick);
        click(main, R.id.cl_charge_reduceClick);
        assertEquals("140,000", text(main, R.id.etAmount));
        // Drops a start already queued, so the next nextStarted is the bank page.
        nextStarted();

        click(main, R.id.btnCreditCharge);
        Intent bank = nextStarted();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        Uri page = bank.getData();
        // The page is /pay on the server's address. The query is cleared before comparing because
        // it carries the token.
        assertEquals("http://" + server.state.settings.address + "/pay", page.buildUpon().clearQuery().build().toString());
        // The token decrypts to a comma-separated request. The -1 limit keeps trailing empty
        // fields, so the indexes hold even when the last fields are empty.
        String[] request = RequestEncoder.decryptAes(page.getQueryParameter("token"), main).split(",", -1);
        // Field 5 is the amount as plain digits, 140000, with no separators.
        assertEquals("140000", request[5]);
        assertEquals("http://" + server.state.settings.address + "/return", request[9]);
        // Field 14 joins napp0, the version number without its dots, the stored creditNo, 001 and
        // twenty zeros.
        assertEquals("napp0" + main.getString(R.string.versionNumber).replace(".", "") + main.prefs.getString("creditNo", "-") + "001"
                + "00000000000000000000", request[14]);
        // The flag is set before the bank page opens, so the return asks for the balance again.
        assertTrue(main.prefs.getBoolean("getRemAmountAnyWay", false));

        // Unpaid leaves the wallet at its starting 5,000,000. Paid adds 140,000 for 5,140,000,
        // which the returned activity then shows.
        payAtBankPage(bank, false);
        assertEquals("پرداخت انجام نشد.", dialogMessage());
        assertEquals(5_000_000, c.wallet.balance);
        MainTabActivity back = payAtBankPage(bank, true);
        assertTrue(dialogMessage(), dialogMessage().contains("مبلغ: 140,000"));
        assertEquals(5_140_000, c.wallet.balance);
        waitUntil("the new balance", () -> text(back, R.id.tvAmount).equals("5,140,000"));
    }

    @Test
    public void chargeBelowTheServersMinimumIsRefusedWithoutTheBankPage() {
        MainTabActivity main = signedIn(customer("پویا", "شریفی"));
        selectTab(main, R.id.mnu_charge);
        // Drops the start made on opening the tab, so the null check below sees only what the
        // charge click started.
        nextStarted();
        type(main, R.id.etAmount, "9000");
        click(main, R.id.btnCreditCharge);
        // 9000 is below the server's minimum of 10,000, so a dialog refuses it and no bank page is
        // started.
        assertEquals("حداقل مبلغ شارژ 10,000 ریال می باشد.", dialogMessage());
        assertNull(nextStarted());
    }

    @Test
    public void historyTabStoresTheServersRowsRefreshesAndSavesAndSharesTheReceipt() {
        State.Terminal terminal = newTerminal("کتابفروشی شهر");
        State.Customer c = customer("زهرا", "کاظمی");
        MainTabActivity main = signedIn(c);
        // The purchase is made after sign-in but before the tab opens, so the tab's first fetch
        // has it.
        State.Transaction first = pay(c, terminal, 35000);
        // The app's local database, read here to see what the tab stored under this customer's
        // code.
        PasPayDatabaseHelper db = new PasPayDatabaseHelper(main);

        selectTab(main, R.id.mnu_transaction);
        RecyclerView list = main.findViewById(R.id.recyclerReport);
        // The adapter holds one item more than there are stored transactions: one row gives 2
        // items and two rows give 3.
        waitUntil("the first row", () -> db.getAllTransactions(c.code).size() == 1 && list.getAdapter().getItemCount() == 2);
        waitUntil("the acceptors", () -> db.getAcceptor(terminal.acceptor.code) != null);

        // The second purchase appears only after the list is pulled down to refresh.
        pay(c, terminal, 12000);
        pullDown(main.findViewById(R.id.swipeRefreshLayout));
        waitUntil("the second row", () -> db.getAllTransactions(c.code).size() == 2 && list.getAdapter().getItemCount() == 3);

        // Searches the first three positions for the first purchase's row, scrolling each into
        // view so its holder is bound. The extra item has no tvTrnNumber and is passed over.
        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < 3 && row == null; i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            TextView rrn = h.itemView.findViewById(R.id.tvTrnNumber);
            if (rrn != null && first.rrn.contentEquals(rrn.getText())) row = h;
        }
        assertNotNull("no row of the first payment", row);
        // Clicking the row's lyt_parent opens a receipt dialog with the acceptor's name, reference
        // number, terminal code and phone.
        row.itemView.findViewById(R.id.lyt_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("کتابفروشی شهر", ((TextView) receipt.findViewById(R.id.tvAcceptorName)).getText().toString());
        assertEquals(first.rrn, ((TextView) receipt.findViewById(R.id.tvRefNumber)).getText().toString());
        assertEquals(terminal.code, ((TextView) receipt.findViewById(R.id.tvTerminalCode)).getText().toString());
        assertEquals("02188776655", ((TextView) receipt.findViewById(R.id.tvAcceptorPhone)).getText().toString());

        // Saving the receipt image needs write permission, granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device: the public directories lie under the external storage (FileProvider's root), and
        // asking for one makes no directory (Robolectric makes one of the receipt's file name too)
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        File folder = new File(pictures, "PasPay");
        // Directories left in the PasPay folder are deleted so that the count below holds only
        // files the save wrote.
        for (File made : folder.listFiles())
            if (made.isDirectory()) made.delete();
        // Drops a start queued earlier so that the chooser is the next start.
        nextStarted();
        receipt.findViewById(R.id.btnPrtSrc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one non-empty file means the save wrote the receipt.
        File[] saved = folder.listFiles(File::isFile);
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        receipt.findViewById(R.id.btnShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing wraps an image/jpeg intent, whose stream is a content URI, in a chooser.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void moreTabRowsStartWhatTheirHandlersNameAndANonMerchantIsTold() {
        MainTabActivity main = signedIn(customer("مهدی", "صالحی"));
        selectTab(main, R.id.mnu_more);
        nextStarted();

        // The merchant list has one row. For a customer with no acceptor the server's refusal is
        // shown and isMerchant stays false.
        RecyclerView merchant = main.findViewById(R.id.rvPaspayManagement);
        assertEquals(1, merchant.getAdapter().getItemCount());
        clickRow(merchant, 0);
        waitUntil("the answer", () -> dialogMessage().equals("پذیرنده ای برای شماره موبایل شما ثبت نشده است."));
        assertFalse(main.prefs.getBoolean("isMerchant", false));
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView options = main.findViewById(R.id.rvRowOne);
        // Options row 0 asks the server and shows the enableCostTrans text instead of starting a
        // screen, so it is checked on its own and rows from 1 onward go through expectRows.
        clickRow(options, 0);
        waitUntil("the transfer's answer", () -> dialogMessage().equals(main.getString(R.string.enableCostTrans)));
        ShadowDialog.getLatestDialog().dismiss();
        expectRows(options, 1, TransferPassActivity.class, Merchant_Activity.class, ReagentActivity.class, PointActivity.class,
                Return_Transfered_Activity.class);
        // rvSetting and rvRowTwo are checked from row 0, so they must hold exactly seven rows and
        // one row.
        expectRows(main.findViewById(R.id.rvSetting), 0, FundTransferActivity.class, SimCardChargeActivity.class,
                BillAutoActivity.class, CharityActivity.class, SizPayActivity.class, CashDesksActivity.class, BillActivity.class);
        expectRows(main.findViewById(R.id.rvRowTwo), 0, HafezActivity.class);

        RecyclerView factors = main.findViewById(R.id.rvFactor);
        // Two rows start FactorListActivity and differ only by the mode extra, 1 and 2. The other
        // rows send no mode, so their entries are null.
        Class<?>[] invoices = {FactorActivity.class, SendFactorListActivity.class, FactorListActivity.class,
                FactorListActivity.class, FastFactorActivity.class};
        assertEquals(invoices.length, factors.getAdapter().getItemCount());
        List<String> modes = new ArrayList<>();
        for (int i = 0; i < invoices.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a new tap, not a double tap
            tap(factors, i);
            Intent next = nextStarted();
            assertEquals(invoices[i].getName(), next.getComponent().getClassName());
            modes.add(next.getStringExtra("mode"));
        }
        assertEquals("[null, null, 1, 2, null]", modes.toString());
    }

    /** The rows of the list from the first one given, each starting its screen. */
    private static void expectRows(RecyclerView list, int from, Class<?>... screens) {
        // The count must equal from plus the screens given, so no row may follow the last one
        // expected. Rows before from are not checked here.
        assertEquals(from + screens.length, list.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            clickRow(list, from + i);
            assertStarted(screens[i]);
        }
    }

    private static void clickRow(RecyclerView list, int position) {
        // A holder exists only for a bound position, so the list is scrolled first and the helper
        // waits for the binding; the click goes to the row's layoutParent view.
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layoutParent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void versionServiceStartedAtLaunchPostsTheUpdateAndThenTheDeactivation() {
        State.Settings settings = server.state.settings;
        // The server's versions are saved so that the finally block can restore them for later
        // tests on the same server.
        String latest = settings.latestVersion, minimum = settings.minimumVersion;
        MainTabActivity main = signedIn(customer("کاوه", "رحیمی"));
        Intent started = null;
        // Drains the started-service queue and keeps the last ITPService start; starts of other
        // services are passed over.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (ITPService.class.getName().equals(i.getComponent().getClassName())) started = i;
        assertNotNull("the app started no version service", started);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            settings.latestVersion = "9.0.0";
            // The service is built by hand from the app's own intent; startCommand(0, 1) passes no
            // flags and start id 1.
            Robolectric.buildService(ITPService.class, started).create().startCommand(0, 1);
            waitUntil("the update notice", () -> shadowOf(notifications).getNotification(ServiceCode.Update.getCode()) != null);
            // A newer latest version is stored and the update notice is posted under
            // ServiceCode.Update's code, while activeApp stays true.
            assertEquals("9.0.0", main.prefs.getString("latestVersion", ""));
            assertTrue(main.prefs.getBoolean("activeApp", false));

            // With a minimum of 9.0.0 the app turns inactive: activeApp becomes false and the
            // DeActive notice is posted.
            settings.minimumVersion = "9.0.0";
            Robolectric.buildService(ITPService.class, started).create().startCommand(0, 2);
            waitUntil("the deactivation", () -> !main.prefs.getBoolean("activeApp", true)
                    && shadowOf(notifications).getNotification(ServiceCode.DeActive.getCode()) != null);
        } finally {
            // Runs even when a wait fails, since the settings belong to the server that other
            // tests share.
            settings.latestVersion = latest;
            settings.minimumVersion = minimum;
        }
    }

    @Test
    public void requestServiceChecksMessagesAndPaymentsNotifiesAndTellsTheMainTabs() {
        // The signed-in customer owns the acceptor, so another new customer's purchase at its
        // terminal is a payment to them, and the unread message is theirs as well.
        State.Customer merchant = customer("نادر", "فرهادی");
        State.Acceptor shop = server.state.newAcceptor(merchant, "میوه فروشی");
        State.Terminal terminal = server.state.newTerminal(shop, "صندوق یک");
        State.Transaction paid = pay(server.state.signUp(newMobile()), terminal, 64000);
        unreadMessage(merchant);
        MainTabActivity main = signedIn(merchant);
        List<Intent> told = new ArrayList<>();
        // Collects local broadcasts with the getNotifFromRequestService action, the ones that tell
        // the main tabs about the service's findings.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("getNotifFromRequestService"));

        // a customer whose card data the app lacks: the payment tab fetches it and starts the service
        main.prefs.edit().remove("creditNo").commit();
        // Leaving the payment tab and coming back makes it run again with creditNo missing, so it
        // fetches the card data and starts the request service.
        selectTab(main, R.id.mnu_charge);
        selectTab(main, R.id.mnu_payment);
        waitUntil("the card data", () -> main.prefs.getString("creditNo", "").equals(merchant.wallet.pan));
        Intent started = null;
        // Like the version test, keeps the last RequestService start and passes over other
        // services.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (RequestService.class.getName().equals(i.getComponent().getClassName())) started = i;
        assertNotNull("the payment tab started no request service", started);

        // The count is reset to 0, so reading 1 after the service run shows the service stored it.
        main.prefs.edit().putString("countOfUnread", "0").commit();
        Robolectric.buildService(RequestService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message notice uses notification id 3; the payment notice uses the transaction's
        // trace, parsed as an int, as its id.
        waitUntil("the message notice", () -> shadowOf(notifications).getNotification(3) != null);
        assertEquals("1", main.prefs.getString("countOfUnread", ""));
        waitUntil("the main tabs told", () -> !told.isEmpty());
        waitUntil("the payment notice", () -> shadowOf(notifications).getNotification(Integer.parseInt(paid.trace)) != null);
    }
}
