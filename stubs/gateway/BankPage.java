/*
 * Stand-in for the bank's payment page (the bank's internet payment gateway can't be had here), with
 * the return page that hands its result to the app. The app opens GET /pay?token=<the request that
 * RequestEncoder.encryptAes made> in the browser: user, pass, bank code, merchant, terminal, amount,
 * discount, date, fee, return address, four "0", order id, "0", "0", comma-separated. The page sends the
 * browser back through the return address with the result as MainTabActivity.handlePaymentResult reads
 * it. It is a billing stand-in: it answers unpaid ("false,0,unpaid") and records nothing, unless a test
 * sets State.bankPagePays; then it records what the order id names and answers
 * "true,<reference>,<tracking number>,<amount>". The return page (/return) hands the result to the app
 * as a browser on a device does: an intent: address with action bz.itp.PAS_Pay and extra msg_from_browser.
 */
package gateway;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class BankPage {
    /*
     * The order ids the app makes: "napp0" and its version's digits, then the payer's wallet card and 802 with the
     * period and the customer id (a cash desk instalment), or the card and 001 (wallet charge) or 800 (donation to
     * the merchant and terminal of the request), or the invoice's kind and 801 with its id; the ids in 20 digits.
     */
    private static final Pattern INSTALMENT = Pattern.compile("napp0\\d*(\\d{16})802(\\d{20})\\d{20}");
    private static final Pattern WALLET = Pattern.compile("napp0\\d*(\\d{16})(001|800)\\d{20}");
    private static final Pattern INVOICE = Pattern.compile("napp0\\d*801(\\d{20})");

    private final GatewayServer server;
    private final State state;

    private BankPage(GatewayServer server) {
        this.server = server;
        this.state = server.state;
    }

    static void register(GatewayServer server) {
        server.redirect("/pay", new BankPage(server)::pay);
        server.redirect("/return", path -> {
            String result = query(path, "msg");
            return result == null ? null : "intent:#Intent;action=bz.itp.PAS_Pay;S.msg_from_browser=" + encode(result) + ";end";
        });
    }

    /** GET /pay?token=…: the return address with the result, or null for a token that doesn't decrypt. */
    String pay(String path) {
        String[] request = decrypt(query(path, "token"));
        if (request == null || request.length < 15) return null;
        String result = state.bankPagePays ? record(request) : null;
        String back = request[9];
        return back + (back.contains("?") ? "&" : "?") + "msg=" + encode(result == null ? "false,0,unpaid" : result);
    }

    /** Records the payment the order names and answers its receipt; null when it names nothing to pay. */
    private String record(String[] request) {
        long amount;
        try {
            amount = Long.parseLong(request[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (amount <= 0) return null;
        String order = request[14], reference = state.digits(12);
        Matcher m;
        if ((m = INSTALMENT.matcher(order)).matches()) {
            State.Card card = state.cards.get(m.group(1));
            CashDeskOps.Period period = state.periods.get(String.valueOf(Long.parseLong(m.group(2))));
            CashDeskOps.Turn turn = card == null || period == null ? null : CashDeskOps.payInstalment(state, period, card.owner);
            if (turn == null) return null;
            reference = turn.paymentRef;
        } else if ((m = WALLET.matcher(order)).matches()) {
            synchronized (state) {
                State.Card card = state.cards.get(m.group(1));
                if (card == null) return null;
                if (m.group(2).equals("001")) card.balance += amount;
                else if (!donate(card.owner, request[3], request[4], amount, reference)) return null;
            }
        } else if ((m = INVOICE.matcher(order)).matches()) {
            InvoiceOps ops = InvoiceOps.of(server);
            synchronized (ops) {
                InvoiceOps.Invoice invoice = ops.invoices.get(String.valueOf(Long.parseLong(m.group(1))));
                if (invoice == null || invoice.buyer == null) return null;
                synchronized (state) {
                    invoice.buyer.wallet.balance -= amount;
                    invoice.seller.wallet.balance += amount;
                }
                invoice.paid += amount;
                invoice.status = InvoiceOps.PAID;
            }
        } else {
            return null;
        }
        return String.join(",", "true", reference, String.valueOf(state.next()), String.valueOf(amount));
    }

    /** A donation paid to the acceptor's terminal with a bank card (the wallet isn't charged): the payer's transaction there. */
    private boolean donate(State.Customer payer, String acceptor, String terminal, long amount, String reference) {
        State.Terminal t = state.terminals.get(terminal);
        if (t == null || !t.acceptor.code.equals(acceptor) || t.acceptor.account == null) return false;
        State.Transaction tx = state.transaction(payer, null, t, amount, state.digits(6));
        tx.rrn = reference;
        tx.confirmed = true;
        t.acceptor.account.balance += amount;
        return true;
    }

    /** The request as RequestEncoder.encryptAes made it (AES/CBC, the key and IV GetBaseParams hands out), split; null when it doesn't decrypt. */
    private static String[] decrypt(String token) {
        if (token == null) return null;
        try {
            return new String(StartOps.aes(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(token)), StandardCharsets.UTF_8).split(",", -1);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The query parameter of the path, decoded; null when it has none. */
    private static String query(String path, String name) {
        int q = path.indexOf('?');
        if (q < 0) return null;
        for (String pair : path.substring(q + 1).split("&"))
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
