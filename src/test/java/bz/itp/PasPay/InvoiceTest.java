/*
 * Drives the invoice screens of the More tab end to end under Robolectric against a test server.
 * Each test signs up a new mobile and opens a screen through the More tab's invoice row. It then
 * types and clicks as a user would, waits for the answer dialog, and checks both the screen and
 * the invoice objects the server holds in InvoiceOps. Customers and invoices are arranged directly
 * in server state before a screen opens, so lists and details load them on their first request.
 * The helpers at the end wrap the waits for list rows and the rendered invoice page, the More tab
 * navigation and the dialog's OK button.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorDetailActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorListActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FastFactorActivity;
import bz.itp.PasPay.ui.main.submenu.factor.SendFactorListActivity;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import gateway.InvoiceOps;
import gateway.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Invoices from the More tab: create and edit, send, the sent and received lists, the detail, quick payment requests. */
public class InvoiceTest extends AppTestCase {

    /**
     * Step one takes the code and title, step two the goods rows, and step three the discount, tax
     * and cost. The final amount is 3 x 25000 + 2 x 120000 = 315000, less the 5000 discount, plus
     * 9000 tax and 20000 cost, giving 339,000.
     */
    @Test
    public void createInvoiceInThreeStepsRegistersItsRowsAndFinalTotal() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer seller = server.state.customerByMobile(mobile);
        tapInvoiceRow(main, 0);
        FactorActivity factor = waitForStart(FactorActivity.class);
        // The unit spinner is filled from the server; waiting for more than one entry makes sure
        // the unit indexes 1 and 2 used by addGood exist.
        waitUntil("the units", () -> ((Spinner) factor.findViewById(R.id.spUnit)).getCount() > 1);

        type(factor, R.id.etFactorCode, "1001");
        type(factor, R.id.etFactorTitle, "فروشگاه نمونه");
        click(factor, R.id.lyt_next);
        addGood(factor, "دفتر", 1, "3", "25000");
        addGood(factor, "برنج", 2, "2", "120000");
        assertEquals(2, ((RecyclerView) factor.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        click(factor, R.id.lyt_next);
        type(factor, R.id.etDiscount, "5000");
        type(factor, R.id.etTax, "9000");
        type(factor, R.id.etCost, "20000");
        assertEquals(factor.getString(R.string.finalAmount) + " 339,000", finalAmount(factor));
        click(factor, R.id.lyt_next);
        waitUntil("the success message", () -> dialogMessage().equals(factor.getString(R.string.successAction)));
        // Dismissing the success dialog is what finishes the screen.
        clickDialogButton();
        assertTrue(factor.isFinishing());

        List<InvoiceOps.Invoice> invoices = invoicesOf(seller);
        assertEquals(1, invoices.size());
        InvoiceOps.Invoice invoice = invoices.get(0);
        assertEquals("1001", invoice.code);
        assertEquals("فروشگاه نمونه", invoice.title);
        // The invoice was only registered, not sent, so it has no buyer yet.
        assertNull(invoice.buyer);
        assertEquals(2, invoice.rows.size());
        assertEquals("دفتر", invoice.rows.get(0).name);
        assertEquals("عدد", invoice.rows.get(0).unit);
        assertEquals(3, invoice.rows.get(0).count);
        assertEquals(25000, invoice.rows.get(0).fee);
        // Spinner indexes 1 and 2 give the unit names asserted for row 0 and row 1.
        assertEquals("کیلوگرم", invoice.rows.get(1).unit);
        // subtotal covers the rows alone, 315000; total applies the step-three discount, tax and
        // cost on top.
        assertEquals(315000, invoice.subtotal());
        assertEquals(339000, invoice.total());
    }

    /** The owner opens an invoice the buyer has not decided on from the sent list, edits it from the detail's menu and registers it again. */
    @Test
    public void editInvoiceFromItsDetailLoadsItAndRegistersTheChanges() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer seller = server.state.customerByMobile(mobile);
        State.Customer buyer = customer("زهرا", "امینی");
        // The invoice is placed on the server directly, with a buyer and no status set, so it is
        // the first row of the sent list.
        InvoiceOps.Invoice invoice = InvoiceOps.of(server).newInvoice(seller, "2002", "کتاب‌فروشی");
        invoice.add("کتاب", "عدد", 2, 150000);
        invoice.discount = 10000;
        invoice.buyer = buyer;

        // Row 2 of the More tab's invoice row opens the sent list.
        tapInvoiceRow(main, 2);
        FactorListActivity sentList = waitForStart(FactorListActivity.class);
        openRow(sentList, 0);
        FactorDetailActivity detail = waitForStart(FactorDetailActivity.class);
        String html = pageOf(detail);
        // The page shows 300,000 for the single 2 x 150000 row and 290,000 after the 10000
        // discount.
        assertTrue(html.contains("کتاب‌فروشی") && html.contains("زهرا امینی") && html.contains("300,000") && html.contains("290,000"));
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.edit) != null && toolbar.getMenu().findItem(R.id.remove) != null);
        // For the owner the action buttons stay hidden; edit and remove come from the toolbar menu
        // instead.
        assertEquals(View.GONE, detail.findViewById(R.id.lytAction).getVisibility());

        shadowOf(detail).clickMenuItem(R.id.edit);
        FactorActivity factor = waitForStart(FactorActivity.class);
        // The edit screen is filled from the server, so this wait covers the loaded invoice fields
        // as well as the unit list.
        waitUntil("the invoice and the units", () -> ((Spinner) factor.findViewById(R.id.spUnit)).getCount() > 1);
        assertEquals("2002", text(factor, R.id.etFactorCode));
        assertEquals("کتاب‌فروشی", text(factor, R.id.etFactorTitle));
        assertEquals("10,000", text(factor, R.id.etDiscount));
        assertEquals("زهرا امینی", text(factor, R.id.tvBuyer));
        // The memo field shows the buyer's mobile number.
        assertEquals(buyer.mobile, text(factor, R.id.etMemo));
        click(factor, R.id.lyt_next);
        // A second good of 10 x 5000 adds 50000 to the existing 300000 row.
        addGood(factor, "خودکار", 1, "10", "5000");
        click(factor, R.id.lyt_next);
        type(factor, R.id.etDiscount, "20000");
        // 350000 of rows less the new 20000 discount gives 330,000.
        assertEquals(factor.getString(R.string.finalAmount) + " 330,000", finalAmount(factor));
        click(factor, R.id.lyt_next);
        waitUntil("the success message", () -> dialogMessage().equals(factor.getString(R.string.successAction)));

        // Registering the edited invoice updates the same server invoice rather than creating a
        // second one.
        assertEquals(1, invoicesOf(seller).size());
        // The loaded row keeps its 150000 fee, and the new good is appended after it.
        assertEquals(2, invoice.rows.size());
        assertEquals("کتاب", invoice.rows.get(0).name);
        assertEquals(150000, invoice.rows.get(0).fee);
        assertEquals("خودکار", invoice.rows.get(1).name);
        assertEquals(20000, invoice.discount);
        assertEquals(330000, invoice.total());
        // The buyer set before the edit is still the same object.
        assertSame(buyer, invoice.buyer);
    }

    /** The buyer is picked from the contacts (a number with the country code); the send screen finds them and sends the selected invoice. */
    @Test
    public void sendInvoiceToABuyerPickedFromTheContacts() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer seller = server.state.customerByMobile(mobile);
        // Two invoices without buyers, so the send list has two rows to choose from.
        InvoiceOps.of(server).newInvoice(seller, "3001", "اول").add("چای", "بسته", 1, 80000);
        InvoiceOps.Invoice second = InvoiceOps.of(server).newInvoice(seller, "3002", "دوم");
        second.add("قهوه", "بسته", 2, 90000);
        State.Customer buyer = customer("علی", "رضایی");
        // Registers the test's Contacts provider under the contacts authority, so the screen's
        // query for the picked contact reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The number is given in international form: a mobile such as 09121234567 becomes +98
        // 9121234567. The phone field must show it back as the local number starting with 0.
        Contacts.number = "+98 " + buyer.mobile.substring(1);
        // Granted so that any check for the contacts-reading permission passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        tapInvoiceRow(main, 1);
        SendFactorListActivity sendList = waitForStart(SendFactorListActivity.class);
        RecyclerView list = sendList.findViewById(R.id.recyclerView);
        waitForRows(list, 2);
        click(sendList, R.id.ivContacts);
        // The contacts button starts a pick activity for a result; the test answers it with a
        // contact URI (id 7), as if the user had chosen one.
        ShadowActivity.IntentForResult pick = shadowOf(sendList).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(sendList).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals(buyer.mobile, text(sendList, R.id.etPhoneNumber));
        // The name comes from a server lookup of the number, hence the wait.
        waitUntil("the buyer", () -> text(sendList, R.id.tvDescription).equals(sendList.getString(R.string.buyer) + "علی رضایی"));

        // Selects the second invoice, code 3002.
        rowView(list, 1).findViewById(R.id.rdbSelect).performClick();
        click(sendList, R.id.btnSend);
        waitUntil("the success message", () -> dialogMessage().equals(sendList.getString(R.string.successAction)));
        clickDialogButton();
        // The sent invoice leaves the send list, so only the first remains.
        assertEquals(1, list.getAdapter().getItemCount());
        assertSame(buyer, second.buyer);
        // The unselected first invoice keeps no buyer.
        assertNull(invoicesOf(seller).get(0).buyer);
    }

    /**
     * The sent list shows the invoices sent to buyers with their states and two totals (awaiting the buyer;
     * confirmed and not paid); pulling it down fetches it again; the received list shows what others sent.
     */
    @Test
    public void sentAndReceivedListsShowTheInvoicesWithTotalsAndRefresh() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer me = server.state.customerByMobile(mobile);
        State.Customer other = customer("مریم", "کاظمی");
        // Three invoices sent to the other customer: 4001 awaiting the buyer, 4002 confirmed and
        // 4003 rejected.
        sent(me, other, "4001", 100000);
        sent(me, other, "4002", 250000).status = InvoiceOps.CONFIRMED;
        sent(me, other, "4003", 40000).status = InvoiceOps.REJECTED;
        // A draft with no buyer, which the sent list leaves out.
        InvoiceOps.of(server).newInvoice(me, "4004", "پیش‌نویس").add("کالا", "عدد", 1, 1000);
        // An invoice from the other customer to this user, shown only in the received list.
        sent(other, me, "9001", 70000);

        tapInvoiceRow(main, 2);
        FactorListActivity sentList = waitForStart(FactorListActivity.class);
        assertEquals(sentList.getString(R.string.factorSentList), text(sentList, R.id.tvTitle));
        RecyclerView list = sentList.findViewById(R.id.recyclerView);
        // Three rows: 4001, 4002 and 4003, with the draft 4004 and the received 9001 left out.
        waitForRows(list, 3);
        // The first total counts only 4001 (100,000), which awaits the buyer; the second counts
        // only the confirmed 4002 (250,000). The rejected 4003 is in neither.
        waitUntil("the totals", () -> text(sentList, R.id.tvValueItem1).equals("100,000") && text(sentList, R.id.tvValueItem2).equals("250,000"));
        // Rows follow the order in which the invoices were created; a title is the invoice title,
        // a dash and the buyer's name.
        assertEquals("فروش 4001 - مریم کاظمی", ((TextView) rowView(list, 0).findViewById(R.id.tvTitle)).getText().toString());
        View rejected = rowView(list, 2);
        // A rejected invoice shows its not-confirmed label.
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.tvNotConfirm).getVisibility());
        assertEquals("4003", ((TextView) rejected.findViewById(R.id.tvCode)).getText().toString());

        // An invoice added on the server after the list has loaded appears only after the
        // pull-down refresh.
        sent(me, other, "4005", 30000);
        // Brings the list back to its first row before the pull.
        rowView(list, 0);
        pullDown(sentList.findViewById(R.id.swipeRefreshLayout));
        waitForRows(list, 4);
        // The awaiting-buyer total grows by 30000 to 130,000.
        waitUntil("the new total", () -> text(sentList, R.id.tvValueItem1).equals("130,000"));

        // Closes the sent list before the main tabs open the received list.
        sentList.finish();
        tapInvoiceRow(main, 3);
        FactorListActivity receivedList = waitForStart(FactorListActivity.class);
        assertEquals(receivedList.getString(R.string.receiveFactorList), text(receivedList, R.id.tvTitle));
        RecyclerView received = receivedList.findViewById(R.id.recyclerView);
        waitForRows(received, 1);
        // The received row names the seller, built here with InvoiceOps.name, not the buyer.
        assertEquals("فروش 9001 - " + InvoiceOps.name(other), ((TextView) rowView(received, 0).findViewById(R.id.tvTitle)).getText().toString());
        waitUntil("the received total", () -> text(receivedList, R.id.tvValueItem1).equals("70,000"));
    }

    /**
     * The buyer opens a received invoice: the rendered invoice, confirm, then pay through the bank page: unpaid
     * leaves it open; paid (the test's setting) moves the amount from the buyer to the seller and shows it paid.
     */
    @Test
    public void buyerConfirmsAReceivedInvoiceThenPaysItThroughTheBankPage() throws Exception {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer me = server.state.customerByMobile(mobile);
        State.Customer seller = customer("حسن", "محمدی");
        // The sent invoice's first row is 120000. A second row of 4 x 5000 and a 7000 tax are
        // added, so the page shows 140,000 before tax and 147,000 to pay.
        InvoiceOps.Invoice invoice = sent(seller, me, "5001", 120000);
        invoice.add("نان", "عدد", 4, 5000);
        invoice.tax = 7000;

        FactorDetailActivity detail = openReceived(main);
        String html = pageOf(detail);
        assertTrue(html.contains("حسن محمدی") && html.contains("نان") && html.contains("140,000") && html.contains("147,000"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lytAction).getVisibility());
        // Payment is disabled until the buyer confirms.
        assertFalse(detail.findViewById(R.id.btnPayment).isEnabled());

        click(detail, R.id.btnConfirm);
        // Confirming asks first; that OK sends the confirmation, and the next OK dismisses the
        // success message.
        assertEquals(detail.getString(R.string.areYouSureFactorConfirm), dialogMessage());
        clickDialogButton();
        waitUntil("the success message", () -> dialogMessage().equals(detail.getString(R.string.successAction)));
        clickDialogButton();
        assertEquals(InvoiceOps.CONFIRMED, invoice.status);
        assertFalse(detail.findViewById(R.id.btnConfirm).isEnabled());
        // After confirmation the buttons swap: confirm is disabled and payment is enabled.
        assertTrue(detail.findViewById(R.id.btnPayment).isEnabled());

        click(detail, R.id.btnPayment);
        // Payment opens the bank page with an ACTION_VIEW intent.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // Scheme, authority and path are compared without the query, which carries the encrypted
        // token.
        assertEquals("http://" + server.state.settings.address + "/pay", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        // RequestEncoder decrypts the token so that the request fields can be checked as plain
        // text.
        String request = RequestEncoder.decryptAes(page.getQueryParameter("token"), detail);
        // The request carries 147000, the rows plus the tax.
        assertTrue(request, request.contains(",0,0,147000,0,"));
        // The request ends with a fixed prefix followed by the invoice id padded with zeros to 20
        // digits; for example, id 42 becomes 00000000000000000042.
        assertTrue(request, request.endsWith(",napp01001801" + String.format("%020d", Long.parseLong(invoice.id)) + ",0,0"));

        // A failed payment shows the failure message and leaves the invoice unpaid.
        payAtBankPage(browser, false);
        assertEquals("پرداخت انجام نشد.", dialogMessage());
        assertEquals(0, invoice.paid);
        // A successful payment returns to the main tabs with a message that includes the amount.
        MainTabActivity back = payAtBankPage(browser, true);
        assertTrue(dialogMessage(), dialogMessage().contains("مبلغ: 147,000"));
        // 4,853,000 and 5,147,000 lie 147,000 below and above 5,000,000: the amount leaves the
        // buyer's wallet and reaches the seller's.
        waitUntil("the buyer's balance", () -> text(back, R.id.tvAmount).equals("4,853,000"));
        assertEquals(5_147_000, seller.wallet.balance);
        // Reopening the received invoice shows it paid; runs of whitespace are collapsed so the
        // HTML can be matched across line breaks.
        String paid = pageOf(openReceived(back)).replaceAll("\\s+", " ");
        assertTrue(paid, paid.contains("مبلغ دریافتی:</td> <td colspan=\"2\">147,000") && paid.contains("(ریال): </td> <td colspan=\"2\">0<"));
    }

    /** The buyer rejects a received invoice: a reason is asked for, and the server keeps it. */
    @Test
    public void buyerRejectsAReceivedInvoiceWithAReason() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer me = server.state.customerByMobile(mobile);
        InvoiceOps.Invoice invoice = sent(customer("رضا", "احمدی"), me, "6001", 55000);

        FactorDetailActivity detail = openReceived(main);
        // Rejecting opens a dialog that asks for a reason.
        click(detail, R.id.btnNotConfirm);
        Dialog reason = ShadowDialog.getLatestDialog();
        // Continuing with an empty description sets an error on the field and goes no further.
        reason.findViewById(R.id.btnContinue).performClick();
        assertEquals(detail.getString(R.string.enterDescription), ((EditText) reason.findViewById(R.id.etDescription)).getError().toString());
        ((EditText) reason.findViewById(R.id.etDescription)).setText("کالا ارسال نشد");
        reason.findViewById(R.id.btnContinue).performClick();
        // Once a reason is given, a confirmation is asked for before the rejection is sent.
        assertEquals(detail.getString(R.string.areYouSureForNotConfirm), dialogMessage());
        clickDialogButton();
        waitUntil("the success message", () -> dialogMessage().equals(detail.getString(R.string.successAction)));
        // The reason dialog closes once the rejection succeeds.
        assertFalse(reason.isShowing());
        assertEquals(InvoiceOps.REJECTED, invoice.status);
        // The server keeps the reason text exactly as typed.
        assertEquals("کالا ارسال نشد", invoice.reason);
    }

    /** The owner of a sent invoice the buyer has not decided on deletes it from its detail. */
    @Test
    public void ownerDeletesASentInvoiceFromItsDetail() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer me = server.state.customerByMobile(mobile);
        InvoiceOps.Invoice invoice = sent(me, customer("سارا", "نوری"), "7001", 64000);

        tapInvoiceRow(main, 2);
        FactorListActivity sentList = waitForStart(FactorListActivity.class);
        openRow(sentList, 0);
        FactorDetailActivity detail = waitForStart(FactorDetailActivity.class);
        // Waits for the page so the screen has finished loading before its menu is used.
        pageOf(detail);
        assertEquals(View.GONE, detail.findViewById(R.id.lytAction).getVisibility());

        // Remove asks for confirmation: the first OK confirms, and the second dismisses the
        // success message.
        shadowOf(detail).clickMenuItem(R.id.remove);
        clickDialogButton();
        waitUntil("the success message", () -> dialogMessage().equals(detail.getString(R.string.successAction)));
        clickDialogButton();
        // Deleting finishes the detail screen and takes the invoice out of the server's map.
        assertTrue(detail.isFinishing());
        assertFalse(InvoiceOps.of(server).invoices.containsKey(invoice.id));
    }

    /** A quick payment request from the More tab: the buyer by mobile number, an amount and a description. */
    @Test
    public void quickPaymentRequestAsksABuyerForAnAmount() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer me = server.state.customerByMobile(mobile);
        State.Customer buyer = customer("نیما", "کریمی");

        // Row 4 of the More tab's invoice row opens the quick payment request screen.
        tapInvoiceRow(main, 4);
        FastFactorActivity fast = waitForStart(FastFactorActivity.class);
        assertEquals(fast.getString(R.string.paymentreq), text(fast, R.id.tvTitle));
        type(fast, R.id.etPhoneNumber, buyer.mobile);
        // The buyer's name is looked up from the typed number.
        waitUntil("the buyer", () -> text(fast, R.id.tvBuyer).equals(fast.getString(R.string.buyer) + "نیما کریمی"));
        type(fast, R.id.etAmount, "350000");
        // The amount field groups thousands as the digits are typed.
        assertEquals("350,000", text(fast, R.id.etAmount));
        type(fast, R.id.etDescription, "اجاره ماه");
        click(fast, R.id.btnSend);
        waitUntil("the success message", () -> dialogMessage().equals(fast.getString(R.string.successAction)));
        clickDialogButton();
        assertTrue(fast.isFinishing());

        // A quick request is stored as an invoice of this user, with the buyer set, the
        // description as its title and no goods rows; its total is the amount.
        InvoiceOps.Invoice request = invoicesOf(me).get(0);
        assertSame(buyer, request.buyer);
        assertEquals(350000, request.total());
        assertEquals("اجاره ماه", request.title);
        assertTrue(request.rows.isEmpty());
    }

    /** The server refuses a repeated invoice code and a discount above the total; the screen shows why and keeps the invoice to mend. */
    @Test
    public void registeringRefusesARepeatedCodeAndADiscountAboveTheTotal() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        State.Customer seller = server.state.customerByMobile(mobile);
        // An invoice with code 8001 already exists, so the first attempt below repeats that code.
        InvoiceOps.of(server).newInvoice(seller, "8001", "قبلی").add("کالا", "عدد", 1, 1000);

        tapInvoiceRow(main, 0);
        FactorActivity factor = waitForStart(FactorActivity.class);
        waitUntil("the units", () -> ((Spinner) factor.findViewById(R.id.spUnit)).getCount() > 1);
        type(factor, R.id.etFactorCode, "8001");
        type(factor, R.id.etFactorTitle, "میزسازی");
        click(factor, R.id.lyt_next);
        addGood(factor, "میز", 1, "1", "10000");
        click(factor, R.id.lyt_next);
        // The 50000 discount exceeds the single 10000 row, a second fault in the same attempt.
        type(factor, R.id.etDiscount, "50000");
        type(factor, R.id.etTax, "0");
        type(factor, R.id.etCost, "0");
        click(factor, R.id.lyt_next);
        // With both faults present, the refusal shown is the repeated-code one.
        waitUntil("the refusal", () -> dialogMessage().equals("این شماره فاکتور قبلا ثبت شده است"));
        clickDialogButton();

        // Two steps back lead to step one, where only the code is changed; the good and the
        // step-three values stay as entered.
        click(factor, R.id.lyt_back);
        click(factor, R.id.lyt_back);
        type(factor, R.id.etFactorCode, "8002");
        click(factor, R.id.lyt_next);
        // Three presses of next pass steps one and two and register again.
        click(factor, R.id.lyt_next);
        click(factor, R.id.lyt_next);
        waitUntil("the refusal", () -> dialogMessage().equals("تخفیف از مبلغ فاکتور بیشتر است"));
        clickDialogButton();

        // A 1000 discount leaves 10000 - 1000 = 9000.
        type(factor, R.id.etDiscount, "1000");
        click(factor, R.id.lyt_next);
        waitUntil("the success message", () -> dialogMessage().equals(factor.getString(R.string.successAction)));
        // Only the corrected attempt was stored, next to the earlier 8001 invoice.
        assertEquals(2, invoicesOf(seller).size());
        assertEquals(9000, invoicesOf(seller).get(1).total());
    }

    /** The send screen: the user's own number is refused, a number that is no customer gets an invitation, and sending needs a selected invoice. */
    @Test
    public void sendingNeedsAnotherCustomersNumberAndASelectedInvoice() {
        String mobile = newMobile();
        MainTabActivity main = settled(signIn(mobile));
        InvoiceOps.of(server).newInvoice(server.state.customerByMobile(mobile), "9101", "آزمون").add("کالا", "عدد", 1, 1000);
        State.Customer buyer = customer("لیلا", "صادقی");

        tapInvoiceRow(main, 1);
        SendFactorListActivity sendList = waitForStart(SendFactorListActivity.class);
        RecyclerView list = sendList.findViewById(R.id.recyclerView);
        waitForRows(list, 1);
        // The user's own number is refused at once, with no wait needed.
        type(sendList, R.id.etPhoneNumber, mobile);
        assertEquals(sendList.getString(R.string.pleaseCheckPhoneNumber), dialogMessage());
        // A number of the same length and tail as the user's but with a 0939 prefix, which the
        // test expects to belong to no customer.
        type(sendList, R.id.etPhoneNumber, "0939" + mobile.substring(4));
        waitUntil("the invitation", () -> dialogMessage().equals(sendList.getString(R.string.inviteToPASPay)));
        // Send stays disabled while the number belongs to no customer.
        assertFalse(sendList.findViewById(R.id.btnSend).isEnabled());
        clickDialogButton();
        type(sendList, R.id.etPhoneNumber, buyer.mobile);
        waitUntil("the buyer", () -> sendList.findViewById(R.id.btnSend).isEnabled());
        click(sendList, R.id.btnSend);
        // With a known buyer but no invoice selected, sending asks for a selection and nothing is
        // sent.
        assertEquals(sendList.getString(R.string.selectFactor), dialogMessage());
        assertNull(invoicesOf(server.state.customerByMobile(mobile)).get(0).buyer);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The main tabs once the requests they send at their start are answered. The app's SocketClient hands every
     * answer to the listener and request of the latest call, so a screen opened while earlier calls are still
     * waiting for their answers gets its own answer more than once (a user's screen as well).
     */
    private static MainTabActivity settled(MainTabActivity main) {
        // The condition turns true only once 3000 ms of wall-clock time have passed, so waitUntil
        // keeps waiting for that long.
        long end = System.currentTimeMillis() + 3000;
        waitUntil("the main tabs' start requests", () -> System.currentTimeMillis() > end);
        return main;
    }

    /** A customer of the server (signed up by mobile) with a name. */
    private static State.Customer customer(String firstName, String lastName) {
        // Signs up with a new mobile, then names the customer directly in server state.
        State.Customer c = server.state.signUp(newMobile());
        c.firstName = firstName;
        c.lastName = lastName;
        return c;
    }

    /** An invoice the seller has sent to the buyer, with one row of the amount. */
    private static InvoiceOps.Invoice sent(State.Customer seller, State.Customer buyer, String code, long amount) {
        // The title is the code after a fixed word; list rows show that title before the buyer's
        // name.
        InvoiceOps.Invoice invoice = InvoiceOps.of(server).newInvoice(seller, code, "فروش " + code);
        invoice.add("کالای " + code, "عدد", 1, amount);
        // Setting the buyer is what places the invoice in the seller's sent list and in the
        // buyer's received list.
        invoice.buyer = buyer;
        return invoice;
    }

    /**
     * Opens the first invoice of the received list (row 3 of the More tab) and waits for its page.
     */
    private static FactorDetailActivity openReceived(MainTabActivity main) {
        tapInvoiceRow(main, 3);
        FactorListActivity receivedList = waitForStart(FactorListActivity.class);
        openRow(receivedList, 0);
        FactorDetailActivity detail = waitForStart(FactorDetailActivity.class);
        pageOf(detail);
        return detail;
    }

    /** Clicks a listed invoice once the list shows it. */
    private static void openRow(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The click goes to the row's front layout, not to the item view itself.
        rowView(list, position).findViewById(R.id.front_layout).performClick();
    }

    /** The invoice page the detail shows, once loaded; the web view (a device's) then tells the screen that the page has finished. */
    private static String pageOf(FactorDetailActivity detail) {
        WebView web = detail.findViewById(R.id.webView);
        waitUntil("the invoice page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        // Idles the main looper so that work the screen posts from the callback runs before the
        // page is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Adds one goods row on step two: the name, the unit at that spinner index, the count and the
     * fee, then presses the add button.
     */
    private static void addGood(FactorActivity factor, String name, int unit, String count, String fee) {
        type(factor, R.id.etGoodName, name);
        ((Spinner) factor.findViewById(R.id.spUnit)).setSelection(unit);
        type(factor, R.id.etGoodCount, count);
        type(factor, R.id.etFee, fee);
        click(factor, R.id.fabAddGood);
    }

    /** The step 3 total (the goods rows have a view of that id too). */
    private static String finalAmount(FactorActivity factor) {
        return ((TextView) factor.findViewById(R.id.cvAmount).findViewById(R.id.tvFinalAmount)).getText().toString();
    }

    /** The view of a listed row, scrolled to. */
    private static View rowView(RecyclerView list, int position) {
        // An off-screen row has no view holder until the list is scrolled to it and laid out.
        list.scrollToPosition(position);
        waitUntil("row " + position + " of the list", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until the list holds this many rows. */
    private static void waitForRows(RecyclerView list, int count) {
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView or a subclass of it, such as EditText.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of the More tab's invoice row (0 create, 1 send, 2 sent list, 3 received list, 4 payment request). */
    private static void tapInvoiceRow(MainTabActivity main, int position) {
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.mnu_more);
        // The More tab builds rvFactor only after the selection, hence the wait.
        waitUntil("the More tab", () -> main.findViewById(R.id.rvFactor) != null);
        tap(main.findViewById(R.id.rvFactor), position);
    }

    private static void clickDialogButton() {
        // Presses OK on the most recently shown dialog only; an older dialog that is still showing
        // is not touched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnOK).performClick();
        // Idling the main looper lets the click's posted work, such as finishing the screen, run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<InvoiceOps.Invoice> invoicesOf(State.Customer seller) {
        InvoiceOps ops = InvoiceOps.of(server);
        // Iterates while holding the InvoiceOps monitor, so code that also synchronizes on it
        // cannot change the map meanwhile.
        synchronized (ops) {
            List<InvoiceOps.Invoice> list = new ArrayList<>();
            for (InvoiceOps.Invoice invoice : ops.invoices.values())
                if (invoice.seller == seller) list.add(invoice);
            return list;
        }
    }
}
