/*
 * Part of the stand-in gateway server (the real server can't be had here): the state it keeps and
 * answers from - its settings, customers with their cards and balances, sign-in sessions, merchants'
 * acceptors and terminals, the transactions paid through them, and cash desks.
 */
package gateway;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {
    /** The server's own settings; each can be set with -Dgateway.<name>=value. */
    public static class Settings {
        /** The newest app version; an older app is told to update. */
        public String latestVersion = System.getProperty("gateway.latestVersion", "1.0.0");
        /** The oldest app version still allowed; an older one is deactivated. */
        public String minimumVersion = System.getProperty("gateway.minimumVersion", "1.0.0");
        /** Bumped when the base parameters change, so that apps fetch them again. */
        public int baseParamsVersion = Integer.getInteger("gateway.baseParamsVersion", 1);
        /** Balance of the wallet card a new customer gets. */
        public long newCustomerBalance = Long.getLong("gateway.newCustomerBalance", 5_000_000L);
        /** host:port under which this server is reached, for the addresses it hands out. */
        public String address = System.getProperty("gateway.address", "127.0.0.1:" + GatewayServer.PORT);
    }

    /** Whether the bank page (BankPage) pays what it is asked to pay. A billing stand-in answers unpaid: only a test sets this. */
    public volatile boolean bankPagePays;

    public static class Card {
        public String pan;
        public long balance;
        public Customer owner;
        public String password = "";
        public String bank = "بانک پاس";
    }

    public static class Customer {
        public String code, id, mobile, transUser;
        public String firstName = "", lastName = "", nationalCode = "", email = "", birthDate = "";
        public String gender = "0", marriage = "0";
        public final String bankCode = "61", branchCode = "1001";
        public Card wallet;
        public long points;
        /** The codes of the acceptors the customer starred (SetFavouriteAcceptors; AcceptorList shows the star). */
        public final Set<String> favourites = new LinkedHashSet<>();
        /** The profile's province and city codes (those of GetRegion and GetCity), "0" when not given. */
        public String region = "0", city = "0";
        /** When the customer signed up. */
        public final long since = System.currentTimeMillis();
        /** The profile photo (a JPEG) and its file id, served as /images/<code>/<code>_p.jpg; none while null. */
        public byte[] photo;
        public String photoId = "0";
    }

    public static class Terminal {
        public String code, title;
        public Acceptor acceptor;
        public long minAmount = 1000;
        /** How many packs the terminal sells: above 0 the app buys one with a bank card (BuyPakActivity). */
        public int pakCount;
    }

    public static class Acceptor {
        public String code, name, phone = "", address = "";
        public Customer owner;
        public Card account;
        public final List<Terminal> terminals = new ArrayList<>();
    }

    public static class Transaction {
        public String id, rrn, trace;
        public Customer payer;
        public Card card;
        public Terminal terminal;
        public long amount, time = System.currentTimeMillis();
        public boolean confirmed, reversed;
    }

    /** A pending sign-in: the code sent to the mobile number under a sign-in session id. */
    public static class Login {
        public String mobile, code;
        /** The device it came from, as LoginP1 sends it ("os,brand,model,deviceId,..."), and when it signed in. */
        public String device = "";
        public long time = System.currentTimeMillis();
    }

    public final Settings settings = new Settings();
    public final Map<String, Customer> customers = new LinkedHashMap<>();
    public final Map<String, Customer> sessions = new LinkedHashMap<>();
    public final Map<String, Login> logins = new LinkedHashMap<>();
    /** The sign-in each signed-in session came from, by session id (GetActiveSessions lists them). */
    public final Map<String, Login> signIns = new LinkedHashMap<>();
    public final Map<String, Card> cards = new LinkedHashMap<>();
    public final Map<String, Acceptor> acceptors = new LinkedHashMap<>();
    public final Map<String, Terminal> terminals = new LinkedHashMap<>();
    public final List<Transaction> transactions = new ArrayList<>();
    /** Cash desks by code, their periods and the members' turns in them by id (CashDeskOps). */
    public final Map<String, CashDeskOps.Desk> desks = new LinkedHashMap<>();
    public final Map<String, CashDeskOps.Period> periods = new LinkedHashMap<>();
    public final Map<String, CashDeskOps.Turn> turns = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private int sequence = 100000;

    public synchronized int next() {
        return ++sequence;
    }

    public String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    public String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** The last ten digits of a mobile number in any of the forms the app sends (09..., 9..., +989...). */
    public static String mobileKey(String mobile) {
        String digits = mobile.replaceAll("[^0-9]", "");
        return digits.length() >= 10 ? digits.substring(digits.length() - 10) : digits;
    }

    public synchronized Customer customerByMobile(String mobile) {
        return customers.get(mobileKey(mobile));
    }

    /** The customer with this mobile number, signed up with a new wallet card when new. */
    public synchronized Customer signUp(String mobile) {
        Customer c = customerByMobile(mobile);
        if (c != null) return c;
        c = new Customer();
        c.code = String.valueOf(next());
        c.id = String.valueOf(next());
        c.transUser = "U" + c.code;
        c.mobile = "0" + mobileKey(mobile);
        c.wallet = newCard(c, settings.newCustomerBalance);
        customers.put(mobileKey(mobile), c);
        return c;
    }

    public synchronized Card newCard(Customer owner, long balance) {
        Card card = new Card();
        card.pan = luhn("603799" + digits(9));
        card.balance = balance;
        card.owner = owner;
        cards.put(card.pan, card);
        return card;
    }

    /** The number with its Luhn check digit appended. */
    public static String luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 0) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return number + (10 - sum % 10) % 10;
    }

    public static boolean luhnValid(String pan) {
        return pan.matches("[0-9]{16}") && luhn(pan.substring(0, 15)).equals(pan);
    }

    public synchronized Customer customerOf(Request request) {
        return sessions.get(request.sessionId);
    }

    /** A new transaction of the payer's at the terminal, with its own id and reference, kept with the others. */
    public synchronized Transaction transaction(Customer payer, Card card, Terminal terminal, long amount, String trace) {
        Transaction tx = new Transaction();
        tx.id = String.valueOf(next());
        tx.rrn = digits(12);
        tx.trace = trace;
        tx.payer = payer;
        tx.card = card;
        tx.terminal = terminal;
        tx.amount = amount;
        transactions.add(tx);
        return tx;
    }

    /** A merchant's acceptor (shop) with one terminal, paid into its own account card. */
    public synchronized Acceptor newAcceptor(Customer owner, String name) {
        Acceptor a = new Acceptor();
        a.code = String.valueOf(next());
        a.name = name;
        a.owner = owner;
        a.account = newCard(owner, 0);
        acceptors.put(a.code, a);
        return a;
    }

    public synchronized Terminal newTerminal(Acceptor acceptor, String title) {
        Terminal t = new Terminal();
        t.code = digits(8);
        t.title = title;
        t.acceptor = acceptor;
        acceptor.terminals.add(t);
        terminals.put(t.code, t);
        return t;
    }
}
