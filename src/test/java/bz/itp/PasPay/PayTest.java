/*
 * Drives the app under Robolectric against the gateway state in server.state: each test signs in a
 * fresh mobile, creates a merchant terminal straight in that state, opens it through the payment
 * tab's serial entry and then checks both the screens and the server's balances and transactions.
 * In these tests a terminal with no packs opens TerminalInfoActivity for a plain payment, and one
 * with packs opens BuyPakActivity, so openTerminal is told which screen to expect. Dialog buttons
 * and menu items are pressed directly, and the main looper is idled so their handlers run before
 * the asserts. Reads of the shared transaction list hold server.state's lock.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import bz.itp.PasPay.activity.PaymentActivity;
import bz.itp.PasPay.activity.ReportAbuseActivity;
import bz.itp.PasPay.activity.TerminalInfoActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.pakPay.AddNewCardActivity;
import bz.itp.PasPay.ui.pakPay.BuyPakActivity;
import bz.itp.PasPay.ui.pakPay.ResultActivity;
import bz.itp.PasPay_ITP.R;

import gateway.CardOps;
import gateway.PayOps;
import gateway.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Paying a merchant's terminal from the payment tab, its menu (star, abuse report), and buying a pack with a bank card. */
public class PayTest extends AppTestCase {

    /** A merchant (a new customer) with an acceptor and one terminal that sells this many packs. */
    private static State.Terminal newTerminal(String shop, int paks) {
        State state = server.state;
        State.Terminal terminal = state.newTerminal(state.newAcceptor(state.signUp(newMobile()), shop), "صندوق یک");
        // Zero packs makes the serial open the plain payment screen in the tests below; a positive
        // count opens the pack-buying screen instead.
        terminal.pakCount = paks;
        return terminal;
    }

    /** From the payment tab's scan button, through the serial entry, to the screen the terminal opens. */
    private static <T extends android.app.Activity> T openTerminal(MainTabActivity main, String serial, Class<T> next) {
        click(main, R.id.btnQRScanner);
        PaymentActivity entry = waitForStart(PaymentActivity.class);
        type(entry, R.id.etTerminal, serial);
        // Which screen follows Continue depends on the terminal the server reports, so the caller
        // names the class it expects.
        click(entry, R.id.btnContinue);
        return waitForStart(next);
    }

    /**
     * Clicks a view inside the newest dialog, then idles the main looper so the click's handler
     * and anything it posts have run before the caller asserts.
     */
    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void selectMenuItem(android.app.Activity activity, int id) {
        // The item is looked up in the toolbar's own inflated menu, so the activity receives the
        // same MenuItem it created rather than a fake one.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the list from its end so the newest transaction of the terminal wins; terminals are
     * compared by identity, and null means none has been recorded for it yet.
     */
    private static State.Transaction lastTransaction(State.Terminal terminal) {
        synchronized (server.state) {
            for (int i = server.state.transactions.size() - 1; i >= 0; i--)
                if (server.state.transactions.get(i).terminal == terminal) return server.state.transactions.get(i);
        }
        return null;
    }

    @Test
    public void payATerminalBySerialConfirmsSharesTheReceiptAndRefreshesTheBalance() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        State.Terminal terminal = newTerminal("فروشگاه نمونه", 0);
        // The balance is read first so the debit can be checked as a difference: paying 25000 from
        // a balance B must leave B - 25000.
        long before = customer.wallet.balance;

        TerminalInfoActivity info = openTerminal(main, terminal.code, TerminalInfoActivity.class);
        assertEquals("فروشگاه نمونه", ((TextView) info.findViewById(R.id.tvDescription)).getText().toString());
        assertEquals("صندوق یک", ((TextView) info.findViewById(R.id.tvTerminal)).getText().toString());

        type(info, R.id.etAmount, "25000");
        click(info, R.id.btnPayment);
        // Waits for two things at once: a transaction recorded for this terminal, and a dialog
        // whose message carries that transaction's rrn, which makes it the receipt for this very
        // payment.
        waitUntil("the receipt", () -> lastTransaction(terminal) != null && dialogMessage().contains(lastTransaction(terminal).rrn));
        State.Transaction paid = lastTransaction(terminal);
        assertTrue(paid.confirmed);
        // The payment is expected to be charged to the customer's wallet, not to some other card.
        assertEquals(customer.wallet, paid.card);
        assertEquals(before - 25000, customer.wallet.balance);
        // The new acceptor's account is expected to hold exactly the paid amount.
        assertEquals(25000, terminal.acceptor.account.balance);
        // The receipt shows the amount with grouping separators, 25000 as 25,000.
        assertTrue(dialogMessage().contains("25,000"));

        // Sharing the receipt writes its image to the Pictures directory, so write permission is
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device: the public directories lie under the external storage (FileProvider's root), and
        // asking for one makes no directory (Robolectric makes one of the receipt's file name too)
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // This relies on Pictures/PasPay existing at this point; only directories are deleted,
        // which leaves the path free for the receipt image to be written as a file.
        for (File made : new File(pictures, "PasPay").listFiles())
            if (made.isDirectory()) made.delete();
        clickInDialog(R.id.btnShare);
        // The share comes out as a chooser that wraps an ACTION_SEND intent, so the inner intent
        // is read from EXTRA_INTENT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // OK closes the receipt and finishes the terminal screen; the main tab then shows the new
        // balance with US grouping, e.g. 1,000,000 less 25,000 as 975,000.
        clickInDialog(R.id.btnOK);
        assertTrue(info.isFinishing());
        waitUntil("the refreshed balance", () -> text(main, R.id.tvAmount).equals(String.format(java.util.Locale.US, "%,d", before - 25000)));
    }

    @Test
    public void aShortSerialIsNotSentAndAnUnknownOneGetsTheServersMessage() {
        MainTabActivity main = signIn(newMobile());
        click(main, R.id.btnQRScanner);
        PaymentActivity entry = waitForStart(PaymentActivity.class);
        // Six digits are too few, so Continue stays disabled and nothing reaches the server.
        type(entry, R.id.etTerminal, "123456");
        assertFalse(entry.findViewById(R.id.btnContinue).isEnabled());

        // A 9 followed by digits(7), drawn again while a terminal already has that code, so the
        // server can only answer that no terminal was found.
        String unknown = "9" + server.state.digits(7);
        while (server.state.terminals.containsKey(unknown)) unknown = "9" + server.state.digits(7);
        type(entry, R.id.etTerminal, unknown);
        assertTrue(entry.findViewById(R.id.btnContinue).isEnabled());
        click(entry, R.id.btnContinue);
        waitUntil("the server's message", () -> dialogMessage().equals("پایانه‌ای با این کد یافت نشد"));
        // After the server's message the button is enabled again, so the user can retry.
        assertTrue(entry.findViewById(R.id.btnContinue).isEnabled());
    }

    @Test
    public void aRefusedPaymentMovesNothingAndAnInDoubtOneIsReversed() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        // A balance of 10000 lets the steps below pick one amount above it (20000) and one below
        // it (4000).
        customer.wallet.balance = 10000;
        State.Terminal terminal = newTerminal("فروشگاه دوم", 0);
        TerminalInfoActivity info = openTerminal(main, terminal.code, TerminalInfoActivity.class);

        // below the base parameters' minimum: the app says so and sends nothing
        type(info, R.id.etAmount, "500");
        click(info, R.id.btnPayment);
        assertTrue(dialogMessage().contains("حداقل مبلغ 1000 ریال"));

        // more than the balance: the server refuses with 51, which the app words itself
        type(info, R.id.etAmount, "20000");
        click(info, R.id.btnPayment);
        waitUntil("the refusal", () -> dialogMessage().startsWith("موجودی کافی نیست."));
        // A refusal records no transaction and leaves the wallet at 10000.
        assertEquals(null, lastTransaction(terminal));
        assertEquals(10000, customer.wallet.balance);

        // the acceptor has no account to take it: charged but in doubt (-96), so the app reverses it
        terminal.acceptor.account = null;
        type(info, R.id.etAmount, "4000");
        click(info, R.id.btnPayment);
        waitUntil("the reversal", () -> dialogMessage().equals("پرداخت انجام نشد."));
        State.Transaction reversed = lastTransaction(terminal);
        // The reversed flag shows the app's reversal reached the server; the wallet is back at
        // 10000 after 4000 was charged and returned.
        assertTrue(reversed.reversed);
        assertFalse(reversed.confirmed);
        assertEquals(10000, customer.wallet.balance);
    }

    @Test
    public void theMenuStarsTheAcceptorAndReportsAbuse() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        State.Terminal terminal = newTerminal("فروشگاه سوم", 0);
        String acceptor = terminal.acceptor.code;
        TerminalInfoActivity info = openTerminal(main, terminal.code, TerminalInfoActivity.class);
        // The app's local database is read directly to see the acceptor row that the terminal
        // screen stores and the star changes.
        PasPayDatabaseHelper db = new PasPayDatabaseHelper(info);
        // The star is checked through that local row, so the test waits until the row exists.
        waitUntil("the acceptor list", () -> db.getAcceptor(acceptor) != null);

        // The same item toggles: the first press stars and the second removes the star, and each
        // time the local row and the customer's favourites on the server must agree.
        selectMenuItem(info, R.id.favourite);
        waitUntil("the star saved", () -> db.getAcceptor(acceptor).isFavourite());
        assertTrue(customer.favourites.contains(acceptor));
        selectMenuItem(info, R.id.favourite);
        waitUntil("the star removed", () -> !db.getAcceptor(acceptor).isFavourite());
        assertFalse(customer.favourites.contains(acceptor));

        selectMenuItem(info, R.id.reportAbuse);
        ReportAbuseActivity report = waitForStart(ReportAbuseActivity.class);
        assertEquals("فروشگاه سوم", ((TextView) report.findViewById(R.id.tvMrchntName)).getText().toString());
        // Report stays disabled until a description is typed.
        assertFalse(report.findViewById(R.id.btnReport).isEnabled());
        type(report, R.id.etDescription, "مبلغ بیشتری گرفت");
        click(report, R.id.btnReport);
        waitUntil("the report's answer", () -> dialogMessage().equals("گزارش تخلف با موفقیت به ثبت رسید."));
        // The report is found by the identity of customer and acceptor and by its exact text.
        assertTrue(PayOps.reports.stream().anyMatch(r -> r.customer == customer && r.acceptor == terminal.acceptor
                && r.text.equals("مبلغ بیشتری گرفت")));
        clickInDialog(R.id.btnOK);
        assertTrue(report.isFinishing());
    }

    @Test
    public void buyAPakWithANewCardShowsTheReceiptAndSavesTheCardOnRequest() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        // A bank card holding 200000 with second password 4321, CVV2 123 and expiry 0512, which
        // the fields below enter as year 05 and month 12.
        State.Card card = CardOps.newBankCard(server.state, customer, 200000, "4321", "123", "0512");
        // Three packs make the serial open the pack-buying screen.
        State.Terminal terminal = newTerminal("پک فروشی", 3);

        BuyPakActivity buy = openTerminal(main, terminal.code, BuyPakActivity.class);
        assertTrue(visibleTexts(buy).contains("پک فروشی"));
        type(buy, R.id.editText_EnterNewCartModel_cardNumber, card.pan);
        type(buy, R.id.editText_EnterNewCartModel_cvv2, "123");
        type(buy, R.id.editText_EnterNewCartModel_month, "12");
        type(buy, R.id.editText_EnterNewCartModel_year, "05");
        type(buy, R.id.editText_buyPak_amount, "30000");
        type(buy, R.id.editText_buyPak_pin, "4321");
        click(buy, R.id.button_buyPak_pay);

        ResultActivity result = waitForStart(ResultActivity.class);
        State.Transaction paid = lastTransaction(terminal);
        assertTrue(paid.confirmed);
        // 200000 less the 30000 paid leaves 170000, and the acceptor's account holds the 30000.
        assertEquals(170000, card.balance);
        assertEquals(30000, terminal.acceptor.account.balance);
        assertEquals("پک فروشی", text(result, R.id.textview_result_storeName));
        assertEquals(terminal.code, text(result, R.id.textview_result_terminalCode));
        assertEquals(terminal.acceptor.code, text(result, R.id.textview_result_acceptorCode));
        // Unlike the receipt dialog of a plain payment, the result screen shows the amount without
        // grouping.
        assertEquals("30000", text(result, R.id.textview_result_amount));
        assertEquals(paid.rrn, text(result, R.id.textview_result_reference));
        // The card number is masked as its first six digits, six asterisks and the digits from
        // index 12 on, so a 16-digit number keeps 6 + 4 of its digits.
        assertEquals(card.pan.substring(0, 6) + "******" + card.pan.substring(12), text(result, R.id.textview_result_cardNumber));

        // Back first asks whether to keep the card; the positive button stores it in the local
        // database and a toast confirms.
        click(result, R.id.button_result_back);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result.getString(R.string.savedSuccess), ShadowToast.getTextOfLatestToast());
        // Checked in the app's local database, not on the server.
        assertEquals(0, new PasPayDatabaseHelper(result).findCreditCard(card.pan));

        // the card is saved now: back goes straight to the main tabs
        click(result, R.id.button_result_back);
        assertTrue(result.isFinishing());
        waitForStart(MainTabActivity.class);
    }

    @Test
    public void anAddedCardIsSavedOnceAndTheServerRefusesAWrongPinOrCardNumber() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        State.Card card = CardOps.newBankCard(server.state, customer, 200000, "4321", "123", "0512");
        State.Terminal terminal = newTerminal("پک فروشی دوم", 2);

        BuyPakActivity buy = openTerminal(main, terminal.code, BuyPakActivity.class);
        ViewPager pager = buy.findViewById(R.id.viewPager_buyPak_cards);
        // With no saved card the pager has two pages, the new-card form and the add-card page.
        assertEquals(2, pager.getAdapter().getCount());
        click(buy, R.id.button_noCardModel_addCardButton);
        AddNewCardActivity add = waitForStart(AddNewCardActivity.class);
        fillCard(add, card.pan);
        click(add, R.id.button_addNewCard_insert);

        buy = waitForStart(BuyPakActivity.class);
        pager = buy.findViewById(R.id.viewPager_buyPak_cards);
        // With one saved card it has three pages, which the steps below select as 0 the new-card
        // form, 1 the saved card and 2 the add-card page.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(visibleTexts(buy).contains("کارت حقوق"));

        // the saved card with a wrong second password
        pager.setCurrentItem(1);
        type(buy, R.id.editText_buyPak_amount, "30000");
        // A wrong second password on the saved card is refused by the server.
        type(buy, R.id.editText_buyPak_pin, "1111");
        click(buy, R.id.button_buyPak_pay);
        waitUntil("the PIN refusal", () -> dialogMessage().equals("رمز دوم نادرست است"));

        // a card number that is no card
        pager.setCurrentItem(0);
        // A number that matches no card the server knows is refused there.
        type(buy, R.id.editText_EnterNewCartModel_cardNumber, "6037990000000001");
        type(buy, R.id.editText_EnterNewCartModel_cvv2, "123");
        type(buy, R.id.editText_EnterNewCartModel_month, "12");
        type(buy, R.id.editText_EnterNewCartModel_year, "05");
        type(buy, R.id.editText_buyPak_pin, "4321");
        click(buy, R.id.button_buyPak_pay);
        waitUntil("the card refusal", () -> dialogMessage().equals("شماره کارت نامعتبر است"));
        // Neither refusal recorded a transaction or touched the card's 200000.
        assertEquals(null, lastTransaction(terminal));
        assertEquals(200000, card.balance);

        // the same card again is refused
        pager.setCurrentItem(2);
        // Adding the same number again is refused at once, with no wait, and the local database
        // still holds one card.
        click(buy, R.id.button_noCardModel_addCardButton);
        add = waitForStart(AddNewCardActivity.class);
        fillCard(add, card.pan);
        click(add, R.id.button_addNewCard_insert);
        assertEquals("این کارت قبلا ثبت شده است.", dialogMessage());
        assertEquals(1, new PasPayDatabaseHelper(add).getCreditCards().size());
    }

    /**
     * Fills the add-card form with a name and with the CVV2 and expiry of the card that CardOps
     * made in the tests.
     */
    private static void fillCard(AddNewCardActivity add, String pan) {
        type(add, R.id.editText_addNewCard_cardName, "کارت حقوق");
        type(add, R.id.editText_addNewCard_cardNumber, pan);
        type(add, R.id.editText_addNewCard_cvv2, "123");
        type(add, R.id.editText_addNewCard_exMonth, "12");
        type(add, R.id.editText_addNewCard_exYear, "05");
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads a TextView's text as a String for the asserts.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
