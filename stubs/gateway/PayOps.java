/*
 * Part of the stand-in gateway server: paying a merchant's terminal (terminal info, payment, confirm, reverse), favourites and abuse reports.
 *
 * A payment moves the amount from the card to the acceptor's account and is recorded as a transaction;
 * Confirm marks it confirmed, Reverse undoes it. The app pays with the customer's own wallet card or, at a
 * terminal that sells packs, with a bank card (checked as CardOps checks one: second password, CVV2,
 * expiry); the payment's MAC is made as the app makes it, with its all-zero placeholder key.
 */
package gateway;

import static gateway.StartOps.OK;
import static gateway.StartOps.join;

import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.TextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class PayOps {
    /** An abuse report a customer sent about an acceptor. */
    public static final class Report {
        public final State.Customer customer;
        public final State.Acceptor acceptor;
        public final String text;

        Report(State.Customer customer, State.Acceptor acceptor, String text) {
            this.customer = customer;
            this.acceptor = acceptor;
            this.text = text;
        }
    }

    /** The abuse reports received. */
    public static final List<Report> reports = Collections.synchronizedList(new ArrayList<>());

    private final State state;

    private PayOps(State state) {
        this.state = state;
    }

    static void register(GatewayServer server) {
        PayOps ops = new PayOps(server.state);
        server.onSignedIn("704", ops::terminalInfo);
        server.onSignedIn("705", ops::payment);
        server.onSignedIn("727", ops::confirm);
        server.onSignedIn("728", ops::reverse);
        server.onSignedIn("723", ops::setFavourite);
        server.onSignedIn("745", ops::reportAbuse);
    }

    /** The MAC the app makes over the data (CryptoHelper, all-zero key), as hex. */
    static String mac(String data) {
        TextHolder out = new TextHolder(""), error = new TextHolder("");
        new CryptoHelper().encryptToHex(data, data.length(), new byte[8], out, error);
        return out.toString();
    }

    private static long amount(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The newest transaction of the customer that matches. */
    private State.Transaction latest(State.Customer c, Predicate<State.Transaction> matches) {
        synchronized (state) {
            for (int i = state.transactions.size() - 1; i >= 0; i--) {
                State.Transaction t = state.transactions.get(i);
                if (t.payer == c && matches.test(t)) return t;
            }
        }
        return null;
    }

    /**
     * GetTerminalInfo (user, pass, terminal code): acceptor code, owner's name, acceptor name, terminal title,
     * pack count, the acceptor code its image is kept under, phone, address, minimum amount, terminal code,
     * three unused fields, status and message.
     */
    private String terminalInfo(Request r, State.Customer c) {
        synchronized (state) {
            State.Terminal t = state.terminals.get(r.param(2).trim());
            if (t == null) return join("0", "پایانه‌ای با این کد یافت نشد");
            State.Acceptor a = t.acceptor;
            String owner = a.owner == null ? "" : (a.owner.firstName + " " + a.owner.lastName).trim();
            return join(a.code, owner.isEmpty() ? a.name : owner, a.name, t.title, t.pakCount, a.code, a.phone, a.address,
                    t.minAmount, t.code, "0", "0", "0", OK, "اطلاعات پایانه دریافت شد");
        }
    }

    /**
     * Payment (user, pass, acceptor, terminal, pan, PIN block, CVV2, expiry, amount, trace, "", trace, "0", MAC, ...):
     * tracking number, reference (RRN), the card's balance, "00" and a message; a refusal is "0•0•0•code•message".
     * When the acceptor has no account to take the amount, the card has been charged but the payment can't
     * complete: "-96" (the app reverses it).
     */
    private String payment(Request r, State.Customer c) {
        String acceptor = r.param(2), terminal = r.param(3), pan = r.param(4), pinBlock = r.param(5);
        String cvv2 = r.param(6), expiry = r.param(7), trace = r.param(9);
        long amount = amount(r.param(8));
        if (!mac(acceptor + terminal + pan + pinBlock + cvv2 + expiry + r.param(8) + trace).equalsIgnoreCase(r.param(13)))
            return join("0", "0", "0", "63", "MAC تراکنش نامعتبر است");
        synchronized (state) {
            State.Terminal t = state.terminals.get(terminal);
            State.Card card = state.cards.get(pan);
            String refusal = null;
            if (t == null || !t.acceptor.code.equals(acceptor)) refusal = join("12", "پایانه یافت نشد");
            else if (amount < t.minAmount) refusal = join("13", "مبلغ کمتر از حداقل مبلغ پایانه است");
            else if (card != null && card == c.wallet) {
                if (card.balance < amount) refusal = join("51", "موجودی کافی نیست");
            } else refusal = CardOps.cardRefusal(card, pinBlock, cvv2, expiry, amount);
            if (refusal != null) return join("0", "0", "0", refusal);

            State.Transaction tx = state.transaction(c, card, t, amount, trace);
            card.balance -= amount;
            if (t.acceptor.account == null) return join("-96", tx.rrn, "0", "96", "نتیجه پرداخت نامشخص است");
            t.acceptor.account.balance += amount;
            return join(tx.id, tx.rrn, card.balance, "00", "پرداخت انجام شد");
        }
    }

    /** Confirm (user, pass, acceptor, terminal, process code, pan, amount, tracking number, RRN, "59", MAC over the payment's trace). */
    private String confirm(Request r, State.Customer c) {
        State.Transaction tx = latest(c, t -> t.id.equals(r.param(7)) && t.rrn.equals(r.param(8)) && t.terminal.code.equals(r.param(3)));
        synchronized (state) {
            if (tx == null || tx.reversed) return join("25", "تراکنش یافت نشد");
            if (!mac(r.param(2) + r.param(3) + r.param(6) + tx.trace).equalsIgnoreCase(r.param(10)))
                return join("63", "MAC تایید نامعتبر است");
            tx.confirmed = true;
            return join("00", tx.rrn, "پرداخت تایید شد");
        }
    }

    /** Reverse (user, pass, acceptor, terminal, process code, pan, amount, the payment's trace, "59", MAC): undoes the payment. */
    private String reverse(Request r, State.Customer c) {
        State.Transaction tx = latest(c, t -> !t.reversed && t.card != null && t.terminal.code.equals(r.param(3)) && t.card.pan.equals(r.param(5))
                && String.valueOf(t.amount).equals(r.param(6)) && t.trace.equals(r.param(7)));
        synchronized (state) {
            if (tx == null) return join("25", "تراکنشی برای برگشت یافت نشد");
            if (!mac(r.param(2) + r.param(3) + r.param(6) + r.param(7)).equalsIgnoreCase(r.param(9)))
                return join("63", "MAC برگشت نامعتبر است");
            tx.reversed = true;
            tx.card.balance += tx.amount;
            if (tx.terminal.acceptor.account != null) tx.terminal.acceptor.account.balance -= tx.amount;
            return join("00", tx.rrn, "پرداخت برگشت داده شد");
        }
    }

    /** SetFavouriteAcceptors (user, pass, customer code, acceptor code, "1" star / "0" unstar): the state asked for, "1", message. */
    private String setFavourite(Request r, State.Customer c) {
        String star = r.param(4);
        synchronized (state) {
            if (!state.acceptors.containsKey(r.param(3)) || !star.matches("[01]")) return join(star, "0", "پذیرنده یافت نشد");
            if (star.equals("1")) c.favourites.add(r.param(3));
            else c.favourites.remove(r.param(3));
        }
        return join(star, OK, star.equals("1") ? "به علاقه‌مندی‌ها افزوده شد" : "از علاقه‌مندی‌ها حذف شد");
    }

    /** ReportAbuse (user, pass, customer id, acceptor code, customer code, description): "1" and a message when recorded. */
    private String reportAbuse(Request r, State.Customer c) {
        State.Acceptor a;
        synchronized (state) {
            a = state.acceptors.get(r.param(3));
        }
        String text = r.param(5).trim();
        if (a == null) return join("0", "پذیرنده یافت نشد");
        if (text.isEmpty()) return join("0", "شرح تخلف را وارد کنید");
        reports.add(new Report(c, a, text));
        return join(OK, "گزارش تخلف ثبت شد");
    }
}
