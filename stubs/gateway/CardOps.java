/*
 * Part of the stand-in gateway server: card-to-card transfer, transfer password, return credit, fund transfer, top-up, bills and charity.
 *
 * A transfer moves credit between two cards' accounts (an account number per card, see account());
 * paying with a bank card by its number checks the second password's PIN block (made as the app makes
 * it, with the app's all-zero placeholder key), the CVV2 and the expiry the card was issued with.
 */
package gateway;

import static gateway.StartOps.OK;
import static gateway.StartOps.join;

import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.TextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class CardOps {
    /** What the holder of a bank card types to pay with it: the second password, the CVV2 and the expiry (YYMM). */
    public static final class BankCard {
        public final String pin2, cvv2, expiry;

        BankCard(String pin2, String cvv2, String expiry) {
            this.pin2 = pin2;
            this.cvv2 = cvv2;
            this.expiry = expiry;
        }
    }

    private static final Map<State.Card, BankCard> bankCards = Collections.synchronizedMap(new WeakHashMap<>());
    /** Customers who confirmed the activation code of a forgotten transfer password and may set a new one. */
    private static final Set<State.Customer> transferPassResets = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** A fund transfer that FundInquiry looked up, by its trace number, until FundTransfer pays it. */
    private static final class Inquiry {
        final State.Card destination;
        final long amount;

        Inquiry(State.Card destination, long amount) {
            this.destination = destination;
            this.amount = amount;
        }
    }

    private final State state;
    /** The acceptors that take donations (GetCharity's institutes). */
    private final List<State.Acceptor> charities = new ArrayList<>();
    private final Map<String, Inquiry> inquiries = new HashMap<>();
    /** Bills paid, as bill id + "/" + payment id. */
    private final Set<String> paidBills = new HashSet<>();

    private CardOps(State state) {
        this.state = state;
        for (String name : new String[]{"موسسه نیکوکاری امید", "بنیاد خیریه مهر"}) {
            State.Acceptor charity = state.newAcceptor(null, name);
            state.newTerminal(charity, name);
            charities.add(charity);
        }
    }

    static void register(GatewayServer server) {
        CardOps ops = new CardOps(server.state);
        server.onSignedIn("712", ops::checkCard);
        server.onSignedIn("713", ops::transferCheck);
        server.onSignedIn("719", ops::transferCost);
        server.onSignedIn("714", ops::setTransferPass);
        server.onSignedIn("715", ops::changeTransferPass);
        server.onSignedIn("716", ops::returnCost);
        server.onSignedIn("730", ops::fundInquiry);
        server.onSignedIn("731", ops::fundTransfer);
        server.onSignedIn("724", ops::topUp);
        server.onSignedIn("726", ops::payBill);
        server.onSignedIn("757", ops::payBillWithOwnCard);
        server.onSignedIn("744", ops::charities);
    }

    /** A bank card with the balance, paid with by its second password, CVV2 and expiry (YYMM). */
    public static State.Card newBankCard(State state, State.Customer owner, long balance, String pin2, String cvv2, String expiry) {
        State.Card card = state.newCard(owner, balance);
        bankCards.put(card, new BankCard(pin2, cvv2, expiry));
        return card;
    }

    /** The account number behind a card, which transfers name. */
    static String account(State.Card card) {
        return "0100" + card.pan.substring(6, 15);
    }

    private State.Card byAccount(String account) {
        synchronized (state) {
            for (State.Card card : state.cards.values())
                if (account(card).equals(account)) return card;
        }
        return null;
    }

    private static long amount(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String reference() {
        return state.digits(12);
    }

    /** CheckingOwnCard (pan): the owner's code, the pan, its account, the owner's names; a single "0" when unknown. */
    private String checkCard(Request r, State.Customer c) {
        State.Card card = state.cards.get(r.param(0));
        if (card == null) return "0";
        State.Customer owner = card.owner;
        return join(owner == null ? "0" : owner.code, card.pan, account(card), owner == null ? card.bank : owner.firstName,
                owner == null ? "" : owner.lastName, OK, "کارت یافت شد");
    }

    /** The refusal of a transfer from the customer's account to another, or null when it may go. */
    private String transferRefusal(State.Customer c, State.Card from, State.Card to, long amount) {
        if (from == null || from.owner != c) return join("0", "حساب مبدا متعلق به شما نیست");
        if (to == null || to == from) return join("0", "حساب مقصد نامعتبر است");
        if (amount <= 0) return join("0", "مبلغ نامعتبر است");
        if (from.balance < amount) return join("0", "موجودی کافی نیست");
        return null;
    }

    /** Transfer_Check (user, pass, receiver account, own account, amount, customer code). */
    private String transferCheck(Request r, State.Customer c) {
        State.Card to = byAccount(r.param(2)), from = byAccount(r.param(3));
        long amount = amount(r.param(4));
        synchronized (state) {
            String refusal = transferRefusal(c, from, to, amount);
            if (refusal != null) return refusal;
        }
        return join(to.pan, amount, OK, "انتقال امکان‌پذیر است");
    }

    /** TransferCost (user, pass, transfer password, customer code, trans user, own account, receiver account, amount, ...). */
    private String transferCost(Request r, State.Customer c) {
        State.Card from = byAccount(r.param(5)), to = byAccount(r.param(6));
        long amount = amount(r.param(7));
        synchronized (state) {
            String refusal = transferRefusal(c, from, to, amount);
            if (from != null && from.owner == c && (from.password.isEmpty() || !from.password.equals(r.param(2))))
                refusal = join("0", "رمز انتقال اشتباه است");
            if (refusal != null) return refusal;
            from.balance -= amount;
            to.balance += amount;
        }
        return join(reference(), OK, "انتقال انجام شد");
    }

    /** TransferPass (card, customer code, new password, ...): sets the password, or a new one after a confirmed reset. */
    private String setTransferPass(Request r, State.Customer c) {
        State.Card card = state.cards.get(r.param(0));
        String password = r.param(2);
        synchronized (state) {
            if (card == null || card.owner != c) return join("0", "کارت متعلق به شما نیست");
            if (password.isEmpty()) return join("0", "رمز انتقال خالی است");
            if (!card.password.isEmpty() && !transferPassResets.remove(c))
                return join("0", "رمز انتقال قبلا ثبت شده است");
            card.password = password;
        }
        return join(account(card), OK, "رمز انتقال ثبت شد");
    }

    /** Change_Pass (user, pass, old password, "2", new password, customer code): "1" when the old one was right. */
    private String changeTransferPass(Request r, State.Customer c) {
        synchronized (state) {
            String old = c.wallet.password;
            if (old.isEmpty() || !old.equals(r.param(2)) || r.param(4).isEmpty()) return join("0", "رمز انتقال اشتباه است");
            c.wallet.password = r.param(4);
        }
        return join(OK, "رمز انتقال تغییر کرد");
    }

    /**
     * Service 700 in its form "7" (param 4), for a forgotten transfer password: step 1 sends an activation code to the
     * signed-in customer's mobile (printed here, as at sign-in), step 2 checks it and lets TransferPass set a new password.
     */
    static String forgottenTransferPass(State state, Request r) {
        State.Customer c = state.customerOf(r);
        if (c == null) return GatewayServer.SESSION_INVALID;
        synchronized (state) {
            switch (r.param(5)) {
                case "1":
                    if (!State.mobileKey(r.param(2)).equals(State.mobileKey(c.mobile)))
                        return join("0", "شماره موبایل با حساب شما نمی‌خواند");
                    State.Login login = new State.Login();
                    login.mobile = r.param(2);
                    login.code = state.digits(5);
                    state.logins.put(r.sessionId, login);
                    System.out.println("gateway: activation code for " + login.mobile + " is " + login.code);
                    return join(r.sessionId, login.mobile, "7", "1", OK, "کد فعال‌سازی ارسال شد");
                case "2":
                    State.Login pending = r.param(6).equals(r.sessionId) ? state.logins.get(r.sessionId) : null;
                    if (pending == null || !pending.code.equals(r.param(3)))
                        return join("0", "کد فعال‌سازی درست نیست");
                    state.logins.remove(r.sessionId);
                    transferPassResets.add(c);
                    return join(c.code, pending.mobile, "7", "2", OK, "کد فعال‌سازی تایید شد");
                default:
                    return join("0", "مرحله نامعتبر");
            }
        }
    }

    /** Return_Cost (user, pass, card, amount, customer code): the credit goes back from the customer's card to the bank. */
    private String returnCost(Request r, State.Customer c) {
        State.Card card = state.cards.get(r.param(2));
        long amount = amount(r.param(3));
        synchronized (state) {
            if (card == null || card.owner != c) return join("0", "کارت متعلق به شما نیست");
            if (amount <= 0 || amount > card.balance) return join("0", "مبلغ بیشتر از موجودی است");
            card.balance -= amount;
        }
        return join(reference(), OK, "اعتبار بازگشت داده شد");
    }

    /** The second password's PIN block as the app makes it. */
    static String pinBlock(String pin, String pan) {
        TextHolder out = new TextHolder(""), error = new TextHolder("");
        new CryptoHelper().encryptPinBlock(pin, pan + "=", pin.length(), new byte[8], out, error);
        return out.toString();
    }

    /** The refusal (code, message) of paying the amount with a bank card, or null when it may be paid. */
    static String cardRefusal(State.Card card, String pinBlock, String cvv2, String expiry, long amount) {
        BankCard bank = card == null ? null : bankCards.get(card);
        if (bank == null) return join("14", "شماره کارت نامعتبر است");
        if (!pinBlock(bank.pin2, card.pan).equals(pinBlock)) return join("55", "رمز دوم نادرست است");
        if (!bank.cvv2.equals(cvv2)) return join("82", "CVV2 نادرست است");
        if (!bank.expiry.equals(expiry)) return join("54", "تاریخ انقضای کارت نادرست است");
        if (amount <= 0) return join("13", "مبلغ نامعتبر است");
        if (card.balance < amount) return join("51", "موجودی کافی نیست");
        return null;
    }

    /** FundInquiry (user, pass, pass3, amount, source card, destination card, ...): "00", the trace, the destination and its owner's names. */
    private String fundInquiry(Request r, State.Customer c) {
        State.Card source = state.cards.get(r.param(4)), destination = state.cards.get(r.param(5));
        long amount = amount(r.param(3));
        if (source == null || !bankCards.containsKey(source)) return join("14", "کارت مبدا نامعتبر است");
        if (destination == null || destination == source) return join("14", "کارت مقصد نامعتبر است");
        if (amount <= 0) return join("13", "مبلغ نامعتبر است");
        String trace = state.digits(6);
        synchronized (inquiries) {
            inquiries.put(trace, new Inquiry(destination, amount));
        }
        State.Customer owner = destination.owner;
        return join("00", trace, destination.pan, owner == null ? destination.bank : owner.firstName,
                owner == null ? "" : owner.lastName, "استعلام انجام شد");
    }

    /** FundTransfer (user, pass, pass3, amount, pan, pin block, cvv2, expiry, destination, trace, ...): pays the inquiry. */
    private String fundTransfer(Request r, State.Customer c) {
        State.Card card = state.cards.get(r.param(4));
        long amount = amount(r.param(3));
        synchronized (state) {
            Inquiry inquiry;
            synchronized (inquiries) {
                inquiry = inquiries.get(r.param(9));
            }
            if (inquiry == null || !inquiry.destination.pan.equals(r.param(8)) || inquiry.amount != amount)
                return join("12", "استعلام انتقال یافت نشد");
            String refusal = cardRefusal(card, r.param(5), r.param(6), r.param(7), amount);
            if (refusal != null) return refusal;
            synchronized (inquiries) {
                inquiries.remove(r.param(9));
            }
            card.balance -= amount;
            inquiry.destination.balance += amount;
        }
        return join("00", reference(), "انتقال وجه انجام شد");
    }

    /** CreditCardCharge (user, pass, pass3, amount, pan, pin block, mobile, cvv2, expiry, profile, operator, card): a top-up. */
    private String topUp(Request r, State.Customer c) {
        State.Card card = state.cards.get(r.param(4));
        long amount = amount(r.param(3));
        if (!r.param(6).matches("09[0-9]{9}")) return join("12", "شماره موبایل نامعتبر است");
        if (!r.param(10).matches("[012]")) return join("12", "اپراتور نامعتبر است");
        synchronized (state) {
            String refusal = cardRefusal(card, r.param(5), r.param(7), r.param(8), amount);
            if (refusal != null) return refusal;
            card.balance -= amount;
        }
        return join("00", reference(), "شارژ انجام شد");
    }

    /**
     * The refusal of a bill, or null: the 12th digit of the 13-digit bill id names the company (1 water .. 6 municipality),
     * the payment id without its last five digits is the amount in thousands, and a bill is paid once.
     */
    private String billRefusal(String billId, String paymentId, long amount) {
        if (!billId.matches("[0-9]{11}[1-6][0-9]")) return join("12", "شناسه قبض نامعتبر است");
        if (!paymentId.matches("[0-9]{6,}") || amount <= 0 || amount(paymentId.substring(0, paymentId.length() - 5)) * 1000 != amount)
            return join("13", "مبلغ با شناسه پرداخت نمی‌خواند");
        if (paidBills.contains(billId + "/" + paymentId)) return join("94", "این قبض قبلا پرداخت شده است");
        return null;
    }

    /** BillPAYMENT (user, pass, pass3, amount, pan, pin block, cvv2, expiry, bill id, payment id, ...): pays with a bank card. */
    private String payBill(Request r, State.Customer c) {
        State.Card card = state.cards.get(r.param(4));
        long amount = amount(r.param(3));
        synchronized (state) {
            String refusal = billRefusal(r.param(8), r.param(9), amount);
            if (refusal == null) refusal = cardRefusal(card, r.param(5), r.param(6), r.param(7), amount);
            if (refusal != null) return refusal;
            card.balance -= amount;
            paidBills.add(r.param(8) + "/" + r.param(9));
        }
        return join("00", reference(), "قبض پرداخت شد");
    }

    /** BillAutoPAYMENT (user, pass, key, amount, pan, pin block, cvv2, expiry, bill id, payment id, ...): pays from the customer's own card. */
    private String payBillWithOwnCard(Request r, State.Customer c) {
        State.Card card = state.cards.get(r.param(4));
        long amount = amount(r.param(3));
        synchronized (state) {
            String refusal = billRefusal(r.param(8), r.param(9), amount);
            if (refusal == null && (card == null || card.owner != c)) refusal = join("14", "کارت متعلق به شما نیست");
            if (refusal == null && card.balance < amount) refusal = join("51", "موجودی کافی نیست");
            if (refusal != null) return refusal;
            card.balance -= amount;
            paidBills.add(r.param(8) + "/" + r.param(9));
        }
        return join("00", reference(), "قبض پرداخت شد");
    }

    /** GetCharity (user, pass, "1"): '$'-joined rows from the third on, acceptor code # terminal code # title # name. */
    private String charities(Request r, State.Customer c) {
        StringBuilder rows = new StringBuilder("نیکوکاری$" + charities.size());
        synchronized (state) {
            for (State.Acceptor charity : charities)
                rows.append('$').append(String.join("#", charity.code, charity.terminals.get(0).code, "نیکوکاری", charity.name));
        }
        return join(rows, OK, "فهرست موسسات");
    }
}
