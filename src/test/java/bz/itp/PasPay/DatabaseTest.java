/*
 * Exercises the app's SQLite helper under Robolectric. Each test writes rows through a save,
 * insert or replace method and reads them back through the matching getter. It checks that the
 * fields survive the round trip, that a second save of the same row is refused, and that later
 * changes persist: a favourite flag, a viewed report, seen messages and a deleted card. Before
 * every test an AES key and IV are committed to the OfflineData preferences and a new helper is
 * built. Expected values are compared as lists, so one assertEquals reports every mismatched field
 * at once.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.Chat;
import bz.itp.PasPay.classes.Factor;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.TransactionRequest;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.classes.model.MessageStatus;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.classes.session.CustomerDetails;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** PasPayDatabaseHelper's own save and load methods, for the tables the screens read. */
public class DatabaseTest extends AppTestCase {
    /**
     * Replaced before each test by openDatabase.
     */
    private PasPayDatabaseHelper db;

    @Before
    public void openDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, unlike apply(), so the key and IV are already stored when
        // the helper is constructed on the next line.
        context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE).edit()
                .putString("prm_aes_k", "gatewayAesKey001").putString("prm_aes_i", "gatewayAesIv0001").commit();
        db = new PasPayDatabaseHelper(context);
    }

    /** The signed-in user: saved once per mobile number, updated in place, loaded with every field decrypted. */
    @Test
    public void userIsSavedOnceUpdatedAndLoaded() {
        CustomerDetails user = new CustomerDetails();
        // The mobile number is carried in the bank-name field, so the first expected value below
        // is read back through getBankName.
        user.setBankName("09121234567");
        user.setCustomerId("C100");
        // A first name outside ASCII checks that such text survives storage and decryption
        // unchanged.
        user.setFirstName("\u0639\u0644\u06cc");
        user.setLastName("Rezaei");
        user.setBirthDate("1370/05/12");
        user.setNationalCode("0012345678");
        user.setGenderPosition(1);
        user.setMarriagePosition(2);
        user.setEmail("ali@example.com");
        assertTrue(db.saveUser(user));
        // Saving the same user again returns false rather than adding or overwriting a row;
        // changes must go through updateUser.
        assertFalse(db.saveUser(user));
        user.setLastName("Ahmadi");
        // After the surname change, loadUser must return the updated value, not the one first
        // saved.
        assertTrue(db.updateUser(user));
        CustomerDetails loaded = new CustomerDetails();
        // loadUser fills the object it is given rather than returning a new one.
        db.loadUser(loaded);
        assertEquals(Arrays.asList("09121234567", "C100", "\u0639\u0644\u06cc", "Ahmadi", "1370/05/12", "0012345678", "ali@example.com"),
                Arrays.asList(loaded.getBankName(), loaded.getCustomerId(), loaded.getFirstName(), loaded.getLastName(),
                        loaded.getBirthDate(), loaded.getNationalCode(), loaded.getEmail()));
        // Gender and marriage positions are ints, so they are checked apart from the string
        // fields.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(loaded.getGenderPosition(), loaded.getMarriagePosition()));
    }

    /** The history tab's transactions (encrypted columns, defaults for missing ones) and the today-report rows with their state. */
    @Test
    public void transactionsAndReportsKeepTheirFieldsAndState() {
        ServerResponse paid = new ServerResponse();
        paid.setFullName("Shop 1");
        paid.setTrackingCode("TRK1");
        paid.setReferenceNumber("REF1");
        paid.setAmount("150000");
        assertTrue(db.insertTransactions(Arrays.asList(paid)));
        // The inserted row comes back first from getAllTransactions with an empty argument; the
        // account number was never set, so it loads as an empty string, not null.
        ServerResponse read = db.getAllTransactions("").get(0);
        assertEquals(Arrays.asList("Shop 1", "TRK1", "", "150000"),
                Arrays.asList(read.getFullName(), read.getTrackingCode(), read.getAccountNumber(), read.getAmount()));
        assertTrue(db.hasTransaction(paid));
        // A response with no fields set matches no stored transaction.
        assertFalse(db.hasTransaction(new ServerResponse()));
        ServerResponse report = new ServerResponse();
        report.setReceiptText("R1");
        report.setToken("op1");
        report.setBankName("user1");
        report.setAmount("20000");
        report.setState(1);
        assertTrue(db.saveTrnReport(report));
        // A second save of the same report returns false, and the today list below still holds a
        // single row.
        assertFalse(db.saveTrnReport(report));
        List<ServerResponse> today = db.getTodayTransactions("op1", "user1");
        assertEquals(Arrays.asList(1, 1, "20000"), Arrays.asList(today.size(), today.get(0).getState(), today.get(0).getAmount()));
        // The loaded row's status code is the value markReportViewed uses to identify the report.
        db.markReportViewed(today.get(0).getStatusCode());
        // Once viewed, the report drops out of the today list, yet getTrnReports still returns it
        // with its state 1 kept.
        assertTrue(db.getTodayTransactions("op1", "user1").isEmpty());
        assertEquals(1, db.getTrnReports("op1", "user1").get(0).getState());
    }

    /**
     * Builds an acceptor with a fixed amount of 15000 and a trace number of "T" plus the code, so
     * code 1001 gives T1001. The value passed to setDateTime is the C100 that getAcceptors and
     * countAcceptors are later asked for.
     */
    private static TransactionRecord acceptor(String code, String status, String amountLimit) {
        TransactionRecord a = new TransactionRecord();
        a.setBankName(code);
        a.setAmount("15000");
        a.setTraceNo("T" + code);
        a.setStatusCode(status);
        a.setAmountLimit(amountLimit);
        a.setDateTime("C100");
        return a;
    }

    /** The acceptor list: only active ones, without the two hidden codes; marking a favourite keeps status, limit and amount. */
    @Test
    public void acceptorListKeepsStatusAndLimitWhenMarkedFavourite() {
        // Of the three, 1003 has status "0" and is inactive, and 71002989 is active but is one of
        // the hidden codes, which leaves only 1001 in the active list.
        db.replaceAcceptors(Arrays.asList(acceptor("1001", "1", "5000"), acceptor("71002989", "1", "0"), acceptor("1003", "0", "0")));
        List<TransactionRecord> active = db.getActiveAcceptors();
        assertEquals(Arrays.asList(1, false), Arrays.asList(active.size(), active.get(0).isFavourite()));
        // Marks the favourite by code; the reload then checks that amount, trace number, limit and
        // status were not cleared by the update.
        db.updateAcceptor("1001", true);
        active = db.getActiveAcceptors();
        TransactionRecord a = active.get(0);
        assertEquals(Arrays.asList(1, "1001", "15000", "T1001", "5000", "1", true), Arrays.asList(active.size(),
                a.getBankName(), a.getAmount(), a.getTraceNo(), a.getAmountLimit(), a.getStatusCode(), a.isFavourite()));
    }

    /** A merchant's acceptors, terminals and shebas: each saved once, listed by the customer with its status. */
    @Test
    public void merchantAcceptorsTerminalsAndShebasKeepTheirStatus() {
        assertTrue(db.saveAcceptor(acceptor("2001", "1", "5000")));
        // The duplicate save of acceptor 2001 returns false, which is why the count at the end is
        // still 1.
        assertFalse(db.saveAcceptor(acceptor("2001", "1", "5000")));
        TransactionRecord a = db.getAcceptors("C100").get(0);
        // Status "1" loads with a text label as well as the code.
        assertEquals(Arrays.asList("2001", "15000", "1", "\u0641\u0639\u0627\u0644"),
                Arrays.asList(a.getBankName(), a.getAmount(), a.getStatusCode(), a.getStatusText()));
        Terminal t = new Terminal();
        t.setTerminalCode("12345678");
        t.setAcceptorCode("2001");
        t.setTerminalName("POS 1");
        t.setCustomerCode("C100");
        // The status is set through setStatus and read back through getStatusCode.
        t.setStatus("2");
        assertTrue(db.addTerminal(t));
        assertFalse(db.addTerminal(t));
        Terminal tr = db.getTerminals("C100").get(0);
        assertEquals(Arrays.asList("12345678", "2001", "POS 1", "2"),
                Arrays.asList(tr.getTerminalCode(), tr.getAcceptorCode(), tr.getTerminalName(), tr.getStatusCode()));
        Sheba s = new Sheba();
        s.setSheba("IR820540102680020817909002");
        s.setAcceptorCode("2001");
        s.setTerminalCode("12345678");
        s.setBank("Pasargad");
        s.setCustomerCode("C100");
        s.setStatus("1");
        assertTrue(db.saveSheba(s));
        assertFalse(db.saveSheba(s));
        Sheba sr = db.getShebas("C100").get(0);
        assertEquals(Arrays.asList("IR820540102680020817909002", "2001", "12345678", "Pasargad", "1"),
                Arrays.asList(sr.getSheba(), sr.getAcceptorCode(), sr.getTerminalCode(), sr.getBank(), sr.getStatus()));
        // Each count is 1 although every item was saved twice, so the refused duplicates left no
        // extra rows.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(db.countAcceptors("C100"), db.countTerminals("C100"), db.countShebas("C100")));
    }

    /** Chat contacts with their encrypted codes; a conversation's messages stored once each, paged in order, read up to the offset. */
    @Test
    public void chatsAreStoredOnceAndReadInOrder() {
        // The contact constructor takes eleven strings; the check reads six of them back, the
        // first as account number and the last as session id.
        db.replaceChatContacts(Arrays.asList(new TransactionRequest("C7", "61", "1001", "3", "IRR", "M1", "T1", "R1", "TR1", "Sara", "S1")));
        TransactionRequest contact = db.getChatContacts().get(0);
        assertEquals(Arrays.asList("C7", "61", "1001", "3", "Sara", "S1"), Arrays.asList(contact.getAccountNo(),
                contact.getBankCode(), contact.getBranchCode(), contact.getAmount(), contact.getDescription(), contact.getSessionId()));
        db.insertChats(Arrays.asList(new Chat(1, "101", "salam", "10:00", true), new Chat(0, "102", "hi", "10:01", false)), "C7");
        // This batch repeats message 102 from the first one, so the conversation holds three
        // messages, 101, 102 and 103, not four.
        db.insertChats(Arrays.asList(new Chat(0, "102", "hi", "10:01", false), new Chat(1, "103", "ok", "10:02", false)), "C7");
        // With 2 and "0" all three messages come back in id order, and only 101, inserted as seen,
        // is marked seen.
        List<Chat> page = db.getChats("C7", 2, "0");
        assertEquals(Arrays.asList("101", "102", "103", "salam", 1, true, false), Arrays.asList(page.get(0).getId(), page.get(1).getId(),
                page.get(2).getId(), page.get(0).getText(), page.get(0).getSenderType(), page.get(0).isSeen(), page.get(1).isSeen()));
        // Passing "102" marks every message up to and including 102 as seen, leaving 103 unread.
        page = db.getChats("C7", 1, "102");
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(page.get(0).isSeen(), page.get(1).isSeen(), page.get(2).isSeen()));
        // ids compare as numbers: read up to 9 leaves 10 unread
        db.insertChats(Arrays.asList(new Chat(1, "9", "a", "10:03", false), new Chat(1, "10", "b", "10:04", false)), "C8");
        // The rows come back as 9 then 10, and only 9 is marked seen.
        page = db.getChats("C8", 1, "9");
        assertEquals(Arrays.asList("9", true, "10", false), Arrays.asList(page.get(0).getId(), page.get(0).isSeen(), page.get(1).getId(), page.get(1).isSeen()));
    }

    /** Saved cards: a second save of the same number is refused, all fields load decrypted, delete removes; a payment request's payer account. */
    @Test
    public void cardsAndPaymentRequestsRoundTrip() {
        CardDetails card = new CardDetails();
        // The number is given with dashes but loads as the sixteen digits alone; deleteCreditCard
        // is later called with that digits-only form.
        card.setPan("6037-9912-3456-7893");
        card.setCvv2("321");
        card.setExpiry("0512");
        card.setBankName("Saderat");
        assertEquals(1, db.saveCreditCard(card, ""));
        // Saving the same card again returns -2, where a first save returns 1.
        assertEquals(-2, db.saveCreditCard(card, ""));
        List<CardDetails> cards = db.getCreditCards();
        CardDetails c = cards.get(0);
        // Expiry "0512" loads split in two: the first two digits, 05, as the expiry year and the
        // last two, 12, as the month.
        assertEquals(Arrays.asList(1, "6037991234567893", "321", "05", "12", "Saderat"), Arrays.asList(cards.size(),
                c.getPan(), c.getCvv2(), c.getExpiryYear(), c.getExpiryMonth(), c.getBankName()));
        db.deleteCreditCard("6037991234567893");
        assertTrue(db.getCreditCards().isEmpty());
        PaymentRequest request = new PaymentRequest();
        request.setHolder(MessageStatus.Send);
        request.setRrn("RRN1");
        request.setPayerAccount("6037991234567893");
        request.setAmount("25000");
        assertTrue(db.insertPaymentRequest(request));
        // The id is read after insertPaymentRequest has run, so the lookup uses whatever id the
        // request holds once inserted.
        PaymentRequest loaded = db.getPaymentRequest(request.getId());
        assertEquals(Arrays.asList("RRN1", "6037991234567893", "25000"), Arrays.asList(loaded.getRrn(), loaded.getPayerAccount(), loaded.getAmount()));
    }

    /** Factors: every factor of a list is stored; the newest by factor id loads with its title, amounts, number and states. */
    @Test
    public void everyFactorOfAListIsStored() {
        // The eleventh constructor argument is what getFactorId returns: 7 for the older factor
        // and 8 for the newer.
        Factor older = new Factor("1", "Old", "1403/01/01", "F1", "S", "C100", "C200", "1000", "900", "1", "7", "N7", (short) 0, (short) 0);
        Factor newer = new Factor("2", "New", "1403/01/02", "F2", "S", "C100", "C200", "2000", "1800", "2", "8", "N8", (short) 1, (short) 2);
        assertTrue(db.insertFactorItems(Arrays.asList(older, newer)));
        // getLastFactorItem picks by factor id, so it returns the newer factor (8 over 7), with
        // its short states 1 and 2.
        Factor last = db.getLastFactorItem();
        assertEquals(Arrays.asList("8", "New", "2000", "1800", "N8", "2", (short) 1, (short) 2), Arrays.asList(last.getFactorId(),
                last.getTitle(), last.getAmount(), last.getFinalAmount(), last.getNumber(), last.getFactorType(), last.getAcceptState(),
                last.getPayState()));
    }
}
