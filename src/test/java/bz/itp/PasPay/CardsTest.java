/*
 * Drives the app's transfer, transfer-password, return-credit, fund-transfer, top-up, bill and
 * charity screens end to end against the gateway's shared server.state. Each test signs in a fresh
 * mobile number and seeds what it needs straight into the server's State, such as passwords, bank
 * cards or receiving customers. It then types into the screens and waits for the dialogs that
 * network answers bring. Balances and transactions are read back from the same State objects the
 * server changes. The helpers dialogWith, waitForMessage and payByCard hold the steps that several
 * payment flows repeat.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import bz.itp.PasPay.activity.CharityActivity;
import bz.itp.PasPay.activity.ConfirmActivity;
import bz.itp.PasPay.activity.FundTransferActivity;
import bz.itp.PasPay.activity.Return_Transfered_Activity;
import bz.itp.PasPay.activity.TransferPassActivity;
import bz.itp.PasPay.activity.Transfer_Cost_Activity;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.main.submenu.BuyCardChargeActivity;
import bz.itp.PasPay.ui.main.submenu.SimCardChargeActivity;
import bz.itp.PasPay.ui.main.submenu.bill.BillActivity;
import bz.itp.PasPay.ui.main.submenu.bill.BillAutoActivity;
import bz.itp.PasPay_ITP.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import gateway.CardOps;
import gateway.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Transfers, transfer password, return credit, fund transfer, top-up, bills and charity, from the More tab. */
public class CardsTest extends AppTestCase {
    /**
     * The wallet balance the tests take a newly signed-up customer to start with; each wallet
     * assertion is an offset from it, e.g. 5,000,000 - 20,000 = 4,980,000 after the first
     * transfer.
     */
    private static final long START_BALANCE = 5_000_000L;

    /** The newest dialog, when it is showing and holds the view. */
    private static Dialog dialogWith(int viewId) {
        // The latest dialog can be one already dismissed, so it counts only while showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requiring the view id tells a particular dialog, such as the transfer confirmation,
        // apart from message dialogs shown before or after it; null means the caller must keep
        // waiting or fail.
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    private static void waitForMessage(String message) {
        // Matches by containment, so a message with more around it, such as a reference number or
        // an error code, still satisfies the wait; waitUntil fails the test on its timeout.
        waitUntil("the message " + message, () -> dialogMessage().contains(message));
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView inside that dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Fills BuyCardChargeActivity's card form and answers the second password's dialog. */
    private static void payByCard(BuyCardChargeActivity buy, String pan, String cvv2, String month, String year, String pin2) {
        type(buy, R.id.etCardNumber, pan);
        type(buy, R.id.etCvv2, cvv2);
        type(buy, R.id.etMonth, month);
        type(buy, R.id.etYear, year);
        // The button must be enabled, proving the form accepted all four card fields before
        // payment is tried.
        assertTrue(buy.findViewById(R.id.btnPayment).isEnabled());
        click(buy, R.id.btnPayment);
        // The second password's dialog has to be showing right after the click idled the main
        // looper, before any network answer; otherwise the assertion below fails with its message.
        Dialog password = dialogWith(R.id.etInputText);
        assertNotNull("the second password is asked", password);
        ((EditText) password.findViewById(R.id.etInputText)).setText(pin2);
        // The looper is not idled here; callers follow with waitForMessage, which runs it until
        // the server's answer shows.
        password.findViewById(R.id.btnOK).performClick();
    }

    /** A customer who is not signed in on the device, with a wallet card that can receive transfers. */
    private static State.Customer receiver() {
        // Created on the server only, so this customer never signs in on the device; the names are
        // set so the confirmation can show them.
        State.Customer receiver = server.state.signUp(newMobile());
        receiver.firstName = "مریم";
        receiver.lastName = "رضایی";
        return receiver;
    }

    @Test
    public void cardToCardTransferMovesTheAmountBetweenTheTwoAccounts() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        // Setting the password on the server makes the "123456" typed below the correct transfer
        // password.
        customer.wallet.password = "123456";
        State.Customer receiver = receiver();

        clickMoreRow(main, R.id.rvRowOne, R.string.costTransfer);
        Transfer_Cost_Activity transfer = waitForStart(Transfer_Cost_Activity.class);
        type(transfer, R.id.etInputText_Receiver_Credit_No, receiver.wallet.pan);
        type(transfer, R.id.etInputText_Enter_Amount, "20000");
        type(transfer, R.id.etInputText_Enter_Transfr_pass, "123456");
        click(transfer, R.id.btn_transfer);

        // The confirmation is recognised by its receiver-name view, as the other dialogs lack it.
        waitUntil("the confirm dialog", () -> dialogWith(R.id.tv_receiver_name) != null);
        Dialog confirm = dialogWith(R.id.tv_receiver_name);
        // The dialog shows first and last name joined with no space between them.
        assertEquals("مریمرضایی", text(confirm, R.id.tv_receiver_name));
        // The typed 20000 is shown grouped by thousands as 20,000.
        assertEquals("20,000", text(confirm, R.id.tv_transfer_amount));
        assertEquals(receiver.wallet.pan, text(confirm, R.id.receiver_card_no));
        confirm.findViewById(R.id.btnOK).performClick();

        // The reference-number message marks success; after it, one side lost and the other gained
        // 20,000.
        waitForMessage(transfer.getString(R.string.referenceNumber));
        assertEquals(START_BALANCE - 20000, customer.wallet.balance);
        assertEquals(START_BALANCE + 20000, receiver.wallet.balance);
    }

    @Test
    public void transferRefusesALuhnInvalidCardAndAWrongTransferPassword() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        customer.wallet.password = "123456";
        // A card made on the server with arguments null and 0; its balance is asserted to stay 0,
        // so nothing reaches it.
        State.Card seeded = server.state.newCard(null, 0);

        clickMoreRow(main, R.id.rvRowOne, R.string.costTransfer);
        Transfer_Cost_Activity transfer = waitForStart(Transfer_Cost_Activity.class);
        String pan = seeded.pan;
        // Only the last digit changes, raised by one modulo 10 (a final 9 becomes 0); a single
        // changed digit always breaks a Luhn check digit, so the screen should refuse the number
        // before sending anything.
        type(transfer, R.id.etInputText_Receiver_Credit_No, pan.substring(0, 15) + (char) ('0' + (pan.charAt(15) - '0' + 1) % 10));
        type(transfer, R.id.etInputText_Enter_Amount, "20000");
        // The password is wrong (654321 against 123456), but on this first click the card check
        // has to stop the request first.
        type(transfer, R.id.etInputText_Enter_Transfr_pass, "654321");
        click(transfer, R.id.btn_transfer);
        com.google.android.material.textfield.TextInputLayout cardLayout = transfer.findViewById(R.id.input_layout_DescCrdtCard);
        // String.valueOf turns an absent error into "null", so a missing error fails the
        // comparison instead of throwing.
        assertEquals(transfer.getString(R.string.actTransferCost_InvalidCardNo_Err), String.valueOf(cardLayout.getError()));
        Dialog latest = ShadowDialog.getLatestDialog();
        // A showing progress dialog would mean a request had gone to the server.
        assertFalse("nothing is asked of the server", latest instanceof android.app.ProgressDialog && latest.isShowing());

        // With the real card number the local checks pass and the wrong password travels to the
        // server, which refuses it.
        type(transfer, R.id.etInputText_Receiver_Credit_No, pan);
        click(transfer, R.id.btn_transfer);
        waitUntil("the confirm dialog", () -> dialogWith(R.id.tv_receiver_name) != null);
        dialogWith(R.id.tv_receiver_name).findViewById(R.id.btnOK).performClick();
        waitForMessage(transfer.getString(R.string.invalidTransferPass));
        // Neither refusal moved money: the sender keeps its start balance and the seeded card
        // stays at 0.
        assertEquals(START_BALANCE, customer.wallet.balance);
        assertEquals(0, seeded.balance);
    }

    @Test
    public void transferPasswordIsSetThenChanged() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);

        clickMoreRow(main, R.id.rvRowOne, R.string.costTransfer);
        // No password is seeded in this test, and the transfer row answers with the enable message
        // instead of opening the transfer screen.
        waitForMessage(main.getString(R.string.enableCostTrans));
        ShadowDialog.getLatestDialog().dismiss();

        clickMoreRow(main, R.id.rvRowOne, R.string.transferPass);
        TransferPassActivity set = waitForStart(TransferPassActivity.class);
        // The hidden old-password field is the form for setting a first password, which the screen
        // shows once it has loaded the card data.
        waitUntil("the card data", () -> set.findViewById(R.id.edt_old_trnsfr_pss).getVisibility() == View.GONE);
        type(set, R.id.edt_trnsfr_pss, "112233");
        type(set, R.id.edt_Repeat_trnsfr_pss, "112233");
        click(set, R.id.btnOk);
        waitForMessage(set.getString(R.string.enableTransferCost));
        // Confirming the message finishes the screen, which the next assertion checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertTrue(set.isFinishing());
        assertEquals("112233", customer.wallet.password);
        // The screen stores the account number in its preferences as part of setting the password.
        assertFalse(set.prefs.getString("customerAccountNo", "").isEmpty());

        clickMoreRow(main, R.id.rvRowOne, R.string.transferPass);
        TransferPassActivity change = waitForStart(TransferPassActivity.class);
        // The second visit is ready once the server's TransUser has been stored in preferences; a
        // password now exists, so the old-password field shows.
        waitUntil("the card data", () -> customer.transUser.equals(change.prefs.getString("TransUser", "")));
        assertEquals(View.VISIBLE, change.findViewById(R.id.edt_old_trnsfr_pss).getVisibility());
        // A wrong old password (000000 against 112233) is refused and the server keeps 112233.
        type(change, R.id.edt_old_trnsfr_pss, "000000");
        type(change, R.id.edt_trnsfr_pss, "445566");
        type(change, R.id.edt_Repeat_trnsfr_pss, "445566");
        click(change, R.id.btnOk);
        waitForMessage(change.getString(R.string.incorrectPassword));
        assertEquals("112233", customer.wallet.password);

        // Only the old password is retyped; the new fields still hold 445566 from before.
        type(change, R.id.edt_old_trnsfr_pss, "112233");
        click(change, R.id.btnOk);
        waitForMessage(change.getString(R.string.transferCostPasswordChanged));
        assertEquals("445566", customer.wallet.password);
    }

    @Test
    public void forgottenTransferPasswordIsSetAgainAfterTheActivationCode() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);
        customer.wallet.password = "111111";

        clickMoreRow(main, R.id.rvRowOne, R.string.transferPass);
        TransferPassActivity pass = waitForStart(TransferPassActivity.class);
        waitUntil("the card data", () -> customer.transUser.equals(pass.prefs.getString("TransUser", "")));
        click(pass, R.id.passTransferForget);
        // Confirms the prompt that asks whether to reset the password by activation code.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitUntil("the activation code dialog", () -> dialogWith(R.id.etEntry) != null);

        Dialog codeDialog = dialogWith(R.id.etEntry);
        ((EditText) codeDialog.findViewById(R.id.etEntry)).setText("00000".equals(activationCode(mobile)) ? "11111" : "00000");
        codeDialog.findViewById(R.id.btnOk).performClick();
        // The wrong code is refused by a toast, and the old-password field stays visible, so the
        // form has not switched.
        waitUntil("the refusal", () -> "کد فعال‌سازی درست نیست".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, pass.findViewById(R.id.edt_old_trnsfr_pss).getVisibility());

        ((EditText) codeDialog.findViewById(R.id.etEntry)).setText(activationCode(mobile));
        codeDialog.findViewById(R.id.btnOk).performClick();
        // With the right code the screen switches to the first-password form, with no old password
        // asked.
        waitUntil("the new password's form", () -> pass.findViewById(R.id.edt_old_trnsfr_pss).getVisibility() == View.GONE);
        type(pass, R.id.edt_trnsfr_pss, "222222");
        type(pass, R.id.edt_Repeat_trnsfr_pss, "222222");
        click(pass, R.id.btnOk);
        waitForMessage(pass.getString(R.string.enableTransferCost));
        assertEquals("222222", customer.wallet.password);
    }

    @Test
    public void returnCreditIsCheckedAgainstTheBalanceThenReturned() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);

        clickMoreRow(main, R.id.rvRowOne, R.string.returnCredit);
        Return_Transfered_Activity back = waitForStart(Return_Transfered_Activity.class);
        // START_BALANCE + 1000 = 5,001,000, one thousand more than the wallet holds, so the
        // over-balance message is expected.
        type(back, R.id.etInputText_Return_Amount, String.valueOf(START_BALANCE + 1000));
        click(back, R.id.btn_Return);
        waitForMessage("مبلغ وارد شده بیشتر از موجودی اعتبار شماست");
        // 3000 is below the 5000 minimum that the next message names.
        type(back, R.id.etInputText_Return_Amount, "3000");
        click(back, R.id.btn_Return);
        waitForMessage("حداقل مبلغ برگشتی 5000 ریال");
        // Both refused amounts left the wallet untouched.
        assertEquals(START_BALANCE, customer.wallet.balance);

        // 50,000 passes both checks; the wallet falls to 4,950,000 and confirming the success
        // message finishes the screen.
        type(back, R.id.etInputText_Return_Amount, "50000");
        click(back, R.id.btn_Return);
        waitForMessage(back.getString(R.string.successAction));
        assertEquals(START_BALANCE - 50000, customer.wallet.balance);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void fundTransferByCardPaysTheInquiredTransfer() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        // Arguments match what payByCard types below: balance 1,000,000, second password 4321,
        // cvv2 321, and "0712" against year "07" and month "12".
        State.Card card = CardOps.newBankCard(server.state, server.state.customerByMobile(mobile), 1_000_000, "4321", "321", "0712");
        State.Customer receiver = receiver();

        clickMoreRow(main, R.id.rvSetting, R.string.fundTransfer);
        FundTransferActivity fund = waitForStart(FundTransferActivity.class);
        type(fund, R.id.etSrcCardNumber, card.pan);
        type(fund, R.id.etDesCardNumber, receiver.wallet.pan);
        type(fund, R.id.etAmount, "30000");
        click(fund, R.id.btnContinue);

        ConfirmActivity confirm = waitForStart(ConfirmActivity.class);
        String text = ((TextView) confirm.findViewById(R.id.tvText)).getText().toString();
        // This confirmation screen joins the names with a space, unlike the transfer dialog, and
        // shows 30000 grouped as 30,000.
        assertTrue(text, text.contains("مریم رضایی") && text.contains("30,000") && text.contains(receiver.wallet.pan));
        click(confirm, R.id.btnContinue);

        // started, not waitForStart: the bank card form must be the very next activity that was
        // started, with no waiting.
        BuyCardChargeActivity buy = started(BuyCardChargeActivity.class);
        assertEquals(buy.getString(R.string.fundTransfer), ((TextView) buy.findViewById(R.id.tvTitle)).getText().toString());
        payByCard(buy, card.pan, "321", "12", "07", "4321");
        waitForMessage(buy.getString(R.string.paySuccess));
        // The card pays 1,000,000 - 30,000 = 970,000 and the receiver's wallet gains the 30,000.
        assertEquals(1_000_000 - 30000, card.balance);
        assertEquals(START_BALANCE + 30000, receiver.wallet.balance);
    }

    /**
     * The base class turns on real spinner selection, so the listener is told only when the
     * spinner lays out; idling the main looper delivers the selection to the screen.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mobileTopUpForAPickedContactIsPaidByCard() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Card card = CardOps.newBankCard(server.state, server.state.customerByMobile(mobile), 1_000_000, "4321", "321", "0712");
        // Registers the fixed Contacts provider under the contacts authority, so the screen's
        // queries for contact 7 find the number set next.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The stored number carries a country code and spaces; the screen is expected to show it
        // as 09361112233.
        Contacts.number = "+98 936 111 2233";

        clickMoreRow(main, R.id.rvSetting, R.string.chargeSimCard);
        SimCardChargeActivity sim = waitForStart(SimCardChargeActivity.class);
        // Before a contact is picked, the phone field holds the signed-in mobile and rdMci is
        // checked.
        assertEquals(mobile, ((TextView) sim.findViewById(R.id.etPhoneNumber)).getText().toString());
        assertTrue(((android.widget.RadioButton) sim.findViewById(R.id.rdMci)).isChecked());

        click(sim, R.id.ivContacts);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        // Calls onActivityResult directly with request code 100 in place of the picker answering;
        // the URI ends in 7, which Contacts.query matches by its last path segment.
        sim.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09361112233", ((TextView) sim.findViewById(R.id.etPhoneNumber)).getText().toString());
        // The picked number's prefix moves the check to rdMtn and disables rdMci.
        assertTrue("the operator comes from the prefix", ((android.widget.RadioButton) sim.findViewById(R.id.rdMtn)).isChecked());
        assertFalse(sim.findViewById(R.id.rdMci).isEnabled());

        // These positions in the three spinners lead to the extras checked below: amount 20000,
        // operator "1" and profile "19".
        select(sim, R.id.spCreditType, 1);
        select(sim, R.id.spProfileId, 2);
        select(sim, R.id.spCreditValue, 2);
        assertTrue(sim.findViewById(R.id.btnContinue).isEnabled());
        click(sim, R.id.btnContinue);

        BuyCardChargeActivity buy = started(BuyCardChargeActivity.class);
        assertEquals("09361112233", buy.getIntent().getStringExtra("ePhoneNumber"));
        assertEquals("20000", buy.getIntent().getStringExtra("eAmount"));
        assertEquals("1", buy.getIntent().getStringExtra("eOperatorType"));
        assertEquals("19", buy.getIntent().getStringExtra("eprofileId"));
        assertEquals("20,000", ((TextView) buy.findViewById(R.id.tvAmount_01)).getText().toString());
        payByCard(buy, card.pan, "321", "12", "07", "4321");
        waitForMessage(buy.getString(R.string.paySuccess));
        assertEquals(1_000_000 - 20000, card.balance);
    }

    @Test
    public void cardPaymentRefusesAnInvalidCardNumberAndAWrongSecondPassword() {
        String mobile = newMobile();
        signIn(mobile);
        State.Card card = CardOps.newBankCard(server.state, server.state.customerByMobile(mobile), 1_000_000, "4321", "321", "0712");
        // Opens the card form directly with the extras it reads (amount 50000, operator "0",
        // profile "3"), skipping the top-up screen.
        Intent charge = new Intent(RuntimeEnvironment.getApplication(), BuyCardChargeActivity.class)
                .putExtra("ePhoneNumber", mobile).putExtra("eAmount", "50000").putExtra("eOperatorType", "0")
                .putExtra("eprofileId", "3").putExtra("exteraInfo", "");
        BuyCardChargeActivity buy = Robolectric.buildActivity(BuyCardChargeActivity.class, charge).setup().get();

        // The same last-digit change as in the transfer test makes the card number fail its check
        // digit.
        type(buy, R.id.etCardNumber, card.pan.substring(0, 15) + (char) ('0' + (card.pan.charAt(15) - '0' + 1) % 10));
        type(buy, R.id.etCvv2, "321");
        type(buy, R.id.etMonth, "12");
        type(buy, R.id.etYear, "07");
        click(buy, R.id.btnPayment);
        com.google.android.material.textfield.TextInputLayout cardLayout = buy.findViewById(R.id.lytCardNumber);
        assertEquals(buy.getString(R.string.invalidYourCardNumber), String.valueOf(cardLayout.getError()));
        // The invalid number is refused on the form; no second password is asked.
        assertNull("no second password is asked", dialogWith(R.id.etInputText));

        // The real card with a wrong second password (1111 against 4321) reaches the server, which
        // answers with error number 55.
        payByCard(buy, card.pan, "321", "12", "07", "1111");
        waitForMessage(buy.getString(R.string.errorNumber) + "55");
        assertEquals(1_000_000, card.balance);
    }

    @Test
    public void scannedBillShowsCompanyAndAmountAndIsPaidByCard() throws Exception {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Card card = CardOps.newBankCard(server.state, server.state.customerByMobile(mobile), 2_000_000, "4321", "321", "0712");

        clickMoreRow(main, R.id.rvSetting, R.string.billPayByCard);
        BillActivity bill = waitForStart(BillActivity.class);
        // Reflection reaches the private scan callback so a scan result can be fed in without a
        // camera.
        java.lang.reflect.Field scanner = BillActivity.class.getDeclaredField("scanCallback");
        scanner.setAccessible(true);
        // The barcode text is the 13-digit bill id, "0000" and the 9-digit payment id, 26
        // characters in all, which the screen splits back into its two fields.
        String billId = "9876543211025", paymentId = "125012345";
        ((BarcodeCallback) scanner.get(bill)).barcodeResult(
                new BarcodeResult(new Result(billId + "0000" + paymentId, null, null, BarcodeFormat.CODE_128), null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(billId, ((TextView) bill.findViewById(R.id.etBillId)).getText().toString());
        assertEquals(paymentId, ((TextView) bill.findViewById(R.id.etPaymentId)).getText().toString());
        // The amount shown must match what the card pays below: 2,000,000 - 1,250,000 leaves
        // 750,000.
        assertEquals("1,250,000", ((TextView) bill.findViewById(R.id.tvAmount)).getText().toString());
        // The logo is compared by the resource its drawable was created from.
        assertEquals("the electricity company's logo", R.mipmap.ic_bill_tavanir_00,
                shadowOf(((ImageView) bill.findViewById(R.id.ivBill)).getDrawable()).getCreatedFromResId());
        assertTrue(bill.findViewById(R.id.btnPayment).isEnabled());
        click(bill, R.id.btnPayment);

        BuyCardChargeActivity buy = started(BuyCardChargeActivity.class);
        assertEquals(buy.getString(R.string.billPayment), ((TextView) buy.findViewById(R.id.tvTitle)).getText().toString());
        payByCard(buy, card.pan, "321", "12", "07", "4321");
        waitForMessage(buy.getString(R.string.paySuccess));
        // The success message also carries the paid bill's id.
        assertTrue(dialogMessage().contains(billId));
        assertEquals(2_000_000 - 1_250_000, card.balance);
    }

    @Test
    public void billIsPaidOnceFromTheCustomersOwnCard() {
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);
        State.Customer customer = server.state.customerByMobile(mobile);

        clickMoreRow(main, R.id.rvSetting, R.string.billPay);
        BillAutoActivity bill = waitForStart(BillAutoActivity.class);
        type(bill, R.id.etBillId, "1234567890133");
        type(bill, R.id.etPaymentId, "45054321");
        assertEquals("450,000", ((TextView) bill.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals("the gas company's logo", R.mipmap.ic_bill_gaz_00,
                shadowOf(((ImageView) bill.findViewById(R.id.ivBill)).getDrawable()).getCreatedFromResId());
        // This screen pays from the wallet, with no card form.
        click(bill, R.id.btnPayment);
        waitForMessage(bill.getString(R.string.paySuccess));
        // The wallet falls to 5,000,000 - 450,000 = 4,550,000.
        assertEquals(START_BALANCE - 450_000, customer.wallet.balance);

        // Dismissing the success dialog lets the next wait see only the new message, since
        // dialogMessage reads a showing dialog.
        ShadowDialog.getLatestDialog().dismiss();
        click(bill, R.id.btnPayment);
        // Paying the same ids again is refused with error number 94 and the balance stays at
        // 4,550,000.
        waitForMessage(bill.getString(R.string.errorNumber) + "94");
        assertEquals(START_BALANCE - 450_000, customer.wallet.balance);
    }

    /** The bank page answers unpaid and nothing is given; paid (the test's setting), the institute has the donation. */
    @Test
    public void charityOpensTheBankPageWhichRecordsTheDonationWhenPaid() throws Exception {
        MainTabActivity main = signIn(newMobile());

        clickMoreRow(main, R.id.rvSetting, R.string.charity);
        CharityActivity charity = waitForStart(CharityActivity.class);
        Spinner institutes = charity.findViewById(R.id.spCharity);
        // Waits for at least two entries because the test selects position 1.
        waitUntil("the institutes", () -> institutes.getAdapter() != null && institutes.getAdapter().getCount() > 1);
        State.Acceptor institute = null;
        // Finds the server's acceptor whose name is the one the spinner shows at position 1.
        for (State.Acceptor acceptor : server.state.acceptors.values())
            if (acceptor.name.equals(((TextView) institutes.getAdapter().getView(1, null, institutes).findViewById(R.id.tvText)).getText().toString()))
                institute = acceptor;
        assertNotNull(institute);

        type(charity, R.id.etAmount, "1500");
        select(charity, R.id.spCharity, 1);
        assertTrue(charity.findViewById(R.id.btnContinue).isEnabled());
        // Clears earlier started activities so the peeks below see only what the continue button
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(charity, R.id.btnContinue);
        // 1500 is below the minimum: a toast says so and the field is reset to 20,000 with no bank
        // page started.
        assertEquals(charity.getString(R.string.minAmountInCharity), ShadowToast.getTextOfLatestToast());
        assertEquals("20,000", ((TextView) charity.findViewById(R.id.etAmount)).getText().toString());
        assertNull("no bank page yet", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // 5000 is refused the same way, again reset to 20,000.
        type(charity, R.id.etAmount, "5000");
        click(charity, R.id.btnContinue);
        assertEquals("20,000", ((TextView) charity.findViewById(R.id.etAmount)).getText().toString());
        assertNull("no bank page below 20,000", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Minus cannot go below 20,000; plus then raises it by 10,000 to 30,000.
        click(charity, R.id.btnMinus);
        assertEquals("the amount goes no lower", "20,000", ((TextView) charity.findViewById(R.id.etAmount)).getText().toString());
        click(charity, R.id.btnPlus);
        assertEquals("30,000", ((TextView) charity.findViewById(R.id.etAmount)).getText().toString());

        click(charity, R.id.btnContinue);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri url = page.getData();
        // The page address without its query must be the one stored under prm_str_pg.
        assertEquals(charity.prefs.getString("prm_str_pg", ""), url.buildUpon().clearQuery().build().toString());
        // The request rides in the query parameter named by prm_str_pg_p, decrypted by
        // RequestEncoder.decryptAes into comma-separated fields: index 3 the institute code, 4 its
        // first terminal, 5 the amount ungrouped, 9 the return page.
        String[] request = RequestEncoder.decryptAes(url.getQueryParameter(charity.prefs.getString("prm_str_pg_p", "")), charity).split(",");
        assertEquals(institute.code, request[3]);
        assertEquals(institute.terminals.get(0).code, request[4]);
        assertEquals("30000", request[5]);
        assertEquals(charity.prefs.getString("prm_ret_pg", ""), request[9]);

        // Snapshots taken before paying, so the unpaid run can be shown to add nothing.
        int transactions = server.state.transactions.size();
        long given = institute.account.balance;
        // An unpaid answer shows the failure dialog and adds no transaction.
        payAtBankPage(page, false);
        assertEquals("پرداخت انجام نشد.", dialogMessage());
        assertEquals(transactions, server.state.transactions.size());
        // Paid, the institute gains 30,000, and the first transaction added after the snapshot is
        // the donation on its first terminal.
        payAtBankPage(page, true);
        assertTrue(dialogMessage(), dialogMessage().contains("مبلغ: 30,000"));
        assertEquals(given + 30_000, institute.account.balance);
        State.Transaction donation = server.state.transactions.get(transactions);
        assertEquals(institute.terminals.get(0), donation.terminal);
        assertEquals(30_000, donation.amount);
    }
}
