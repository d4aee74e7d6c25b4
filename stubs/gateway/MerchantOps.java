/*
 * Part of the stand-in gateway server: the merchant's tools (acceptors, terminals, reports, images, directory, shebas, accounts, settlement, SizPay).
 *
 * A merchant is a customer who owns acceptors (State.Acceptor, each paid into its own account card)
 * with terminals; the transactions paid through those terminals (State.transactions) make the
 * merchant's reports and the balances of its accounts. Kept here, for merchants only: the shebas a
 * merchant registers (settlements go to one of them), the transactions already settled, the shop
 * images, what the directory shows of an acceptor (group, region, city, discount, guild), and the
 * SizPay panel's users. Operations: GetRegion 707, GetCity 708, GetAllAcptrGrp 718, GetAccRemAmount
 * 725, GetAccptrImages 743, 717:23000 (GetTodayTrnReport and GetTrnReport), GetBanks 603, SetShaba
 * 604, GetAccountsList 750, GetShaba 751, SettlementRequest 752, SizPayLogin 500,
 * SizPayTransactionReport 501; over plain HTTP the image upload (POST /upload) and the images
 * (GET /images/<acceptor>/<name>). The merchant directory's rows (AcceptorList "2684,17000,-1,...")
 * are made here by directory() for the 717:17000 operation.
 *
 * Lists go in one field as records joined by '$' (the app skips the first two) with fields joined
 * by '#', then a status ("1" success) and a message; a failure answers "0" and its message.
 */
package gateway;

import static gateway.StartOps.join;

import bz.itp.PasPay.utils.AppUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class MerchantOps {
    /** Provinces: code, name. */
    static final String[][] REGIONS = {{"1", "تهران"}, {"2", "اصفهان"}, {"3", "خراسان رضوی"}};
    /** Cities: province code, code, name. */
    static final String[][] CITIES = {{"1", "11", "تهران"}, {"1", "12", "شهریار"}, {"2", "21", "اصفهان"},
            {"2", "22", "کاشان"}, {"3", "31", "مشهد"}};
    /** Acceptor groups: code, name. */
    static final String[][] GROUPS = {{"1", "پوشاک"}, {"2", "مواد غذایی"}, {"3", "رستوران"}};
    /** Banks: the three-digit code a sheba carries after its check digits, name. */
    static final String[][] BANKS = {{"017", "بانک ملی"}, {"012", "بانک ملت"}, {"018", "بانک تجارت"}, {"061", "بانک پاس"}};

    /** What the directory shows of an acceptor beside its name, phone and address. */
    public static class Listing {
        public String mobile = "", guildCode = "0", group = "1", region = "1", city = "11";
        /** Registered on (Jalali), also its terminals' date. */
        public String since = AppUtils.getCurrentJalaliDate();
        /** Discount in percent (0 to 99), the range the directory filters on. */
        public int discount;
        /** Shown in the directory (status "1") or not. */
        public boolean active = true;
    }

    public static class Sheba {
        public String number, bankCode, accountNo, cardNo, regDate;
        public int rank;
        public State.Customer owner;
        /** What was settled into it. */
        public long deposited;
    }

    public static class SizPayUser {
        public String userName, password, code;
        /** The merchant whose transactions the panel reports. */
        public State.Customer merchant;
    }

    private static final Map<State, MerchantOps> all = Collections.synchronizedMap(new WeakHashMap<>());

    private final State state;
    public final Map<String, Listing> listings = new HashMap<>();
    public final List<Sheba> shebas = new ArrayList<>();
    /** Transactions already settled to a sheba. */
    public final Set<State.Transaction> settled = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Shop images by acceptor code: file name, bytes. */
    public final Map<String, Map<String, byte[]>> images = new HashMap<>();
    public final Map<String, SizPayUser> sizPayUsers = new LinkedHashMap<>();

    private MerchantOps(State state) {
        this.state = state;
    }

    /** The merchant state of this server. */
    public static MerchantOps of(GatewayServer server) {
        return of(server.state);
    }

    static MerchantOps of(State state) {
        return all.get(state);
    }

    static void register(GatewayServer server) {
        MerchantOps ops = new MerchantOps(server.state);
        all.put(server.state, ops);
        server.onSignedIn("707", (r, c) -> join(InvoiceOps.list(rows(REGIONS, null)), StartOps.OK, "استان‌ها دریافت شد"));
        server.onSignedIn("708", (r, c) -> join(InvoiceOps.list(rows(CITIES, r.param(3))), StartOps.OK, "شهرها دریافت شد"));
        server.onSignedIn("718", (r, c) -> join(InvoiceOps.list(groupRows()), StartOps.OK, "گروه‌ها دریافت شد"));
        server.onSignedIn("603", (r, c) -> join(InvoiceOps.list(rows(BANKS, null)), StartOps.OK, "بانک‌ها دریافت شد"));
        server.onSignedIn("725", ops::remainAmount);
        server.onSignedIn("743", ops::imageList);
        server.onSignedIn("717:23000", ops::report);
        server.onSignedIn("604", ops::setSheba);
        server.onSignedIn("751", ops::shebaList);
        server.onSignedIn("750", ops::accounts);
        server.onSignedIn("752", ops::settle);
        server.onSignedIn("500", ops::sizPayLogin);
        server.onSignedIn("501", ops::sizPayReport);
        server.route("/upload", ops::upload);
        server.route("/images/", (method, path, headers, body) -> ops.image(path));
    }

    /** The rows of a table; with a key, only those whose first column is the key. */
    private static List<String> rows(String[][] table, String key) {
        List<String> rows = new ArrayList<>();
        for (String[] row : table)
            if (key == null || row[0].equals(key)) rows.add(String.join("#", row));
        return rows;
    }

    /** Groups as the app reads them: name, code. */
    private static List<String> groupRows() {
        List<String> rows = new ArrayList<>();
        for (String[] g : GROUPS) rows.add(g[1] + "#" + g[0]);
        return rows;
    }

    /** Text as a field of a comma-separated answer: without any of its separators. */
    static String field(String text) {
        return InvoiceOps.field(text == null ? "" : text.replace(',', ' '));
    }

    public synchronized Listing listing(State.Acceptor acceptor) {
        return listings.computeIfAbsent(acceptor.code, k -> new Listing());
    }

    private List<State.Acceptor> acceptorsOf(State.Customer c) {
        List<State.Acceptor> list = new ArrayList<>();
        synchronized (state) {
            for (State.Acceptor a : state.acceptors.values())
                if (a.owner == c) list.add(a);
        }
        return list;
    }

    private List<State.Transaction> paidTo(State.Acceptor acceptor) {
        List<State.Transaction> list = new ArrayList<>();
        synchronized (state) {
            for (State.Transaction t : state.transactions)
                if (t.terminal != null && t.terminal.acceptor == acceptor) list.add(t);
        }
        return list;
    }

    private static boolean succeeded(State.Transaction t) {
        return t.confirmed && !t.reversed;
    }

    // ------------------------------------------------------------------ directory

    /**
     * The directory's answer to AcceptorList "2684,17000,-1,0,0,<customerId>": every acceptor as
     * code, name, phone, mobile, address, guild code, group name, status, discount, city, region,
     * group and the asking customer's favourite flag ("1"), which `favourite` tells.
     */
    public synchronized String directory(java.util.function.Predicate<State.Acceptor> favourite) {
        List<String> rows = new ArrayList<>();
        List<State.Acceptor> acceptors;
        synchronized (state) {
            acceptors = new ArrayList<>(state.acceptors.values());
        }
        for (State.Acceptor a : acceptors) {
            Listing l = listing(a);
            rows.add(String.join("#", a.code, field(a.name), field(a.phone), field(l.mobile), field(a.address),
                    l.guildCode, groupName(l.group), l.active ? "1" : "0", String.valueOf(l.discount), l.city,
                    l.region, l.group, favourite.test(a) ? "1" : "0"));
        }
        return "2684,17000," + rows.size() + "#True," + String.join("$", rows) + ",0";
    }

    static String groupName(String code) {
        for (String[] g : GROUPS)
            if (g[0].equals(code)) return g[1];
        return "-";
    }

    // ------------------------------------------------------------------ balance and report

    /** Params: user, pass, IntUsr, IntPass, customer code, "". The balance of all the merchant's accounts. */
    String remainAmount(Request r, State.Customer c) {
        long sum = 0;
        for (State.Acceptor a : acceptorsOf(c)) sum += a.account.balance;
        return join(sum, StartOps.OK, "موجودی دریافت شد");
    }

    /**
     * Param 0: "2684,23000,0,<customer>,<acceptor>,<terminal>,<type>,<state>,<settled>,<from>,<to>" (the
     * today's report ends its last date with '#'). type "2" purchase, "103" bill and charge, "21"
     * settlement, "2-103" either of the first two; state "0" successful, "1" failed, other all;
     * settled "1" settled, "0" not, other all; dates Jalali yyyy/MM/dd, both included. The answer:
     * "2684,23000,<count>#True,<records>,<sum>", the merchant's transactions newest first as acceptor
     * code, acceptor name, terminal, type name, trace, amount, approved ("0" yes, "1" no), rrn, date,
     * date and time (…HHmmss), done ("1", "0" still in progress), settled ("2", "0" not) and card.
     */
    synchronized String report(Request r, State.Customer c) {
        String[] f = r.param(0).split(",", -1);
        if (f.length < 11) return "2684,-1,0#False,,0";
        String acceptorCode = f[4], terminalCode = f[5], type = f[6], trnState = f[7], taState = f[8];
        String from = f[9].replace("#", ""), to = f[10].replace("#", "");
        List<State.Transaction> found = new ArrayList<>();
        for (State.Acceptor a : acceptorsOf(c)) {
            if (!acceptorCode.isEmpty() && !acceptorCode.equals(a.code)) continue;
            for (State.Transaction t : paidTo(a)) {
                String date = AppUtils.formatJalaliDate(t.time);
                if (!terminalCode.isEmpty() && !terminalCode.equals(t.terminal.code)) continue;
                if (!type.equals("2") && !type.equals("2-103")) continue; // the terminals take purchases only
                if (trnState.equals("0") && !succeeded(t) || trnState.equals("1") && succeeded(t)) continue;
                if (taState.equals("1") && !settled.contains(t) || taState.equals("0") && settled.contains(t)) continue;
                if (!from.isEmpty() && date.compareTo(from) < 0 || !to.isEmpty() && date.compareTo(to) > 0) continue;
                found.add(t);
            }
        }
        found.sort((x, y) -> Long.compare(y.time, x.time));
        List<String> rows = new ArrayList<>();
        long sum = 0;
        for (State.Transaction t : found) {
            State.Acceptor a = t.terminal.acceptor;
            String date = AppUtils.formatJalaliDate(t.time);
            rows.add(String.join("#", a.code, field(a.name), t.terminal.code, "خرید", field(t.trace),
                    String.valueOf(t.amount), succeeded(t) ? "0" : "1", field(t.rrn), date,
                    date.replace("/", "") + new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(t.time),
                    t.confirmed || t.reversed ? "1" : "0", settled.contains(t) ? "2" : "0",
                    t.card == null ? "-" : t.card.pan));
            if (succeeded(t)) sum += t.amount;
        }
        return "2684,23000," + rows.size() + "#True," + String.join("$", rows) + "," + sum;
    }

    // ------------------------------------------------------------------ images

    /** The values GetBaseParams hands out ('#'-joined after the about texts). */
    private String baseParam(int index) {
        return StartOps.baseParams(state).split("\\$")[1].split("#")[index];
    }

    /** As the app's RequestEncoder.encryptAes does it, with the key and IV GetBaseParams hands out. */
    private String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(StartOps.aes(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Params: wsUser, wsPass, acceptor code. The image names, encrypted and joined by '◘', then "200". */
    synchronized String imageList(Request r, State.Customer c) {
        State.Acceptor a;
        synchronized (state) {
            a = state.acceptors.get(r.param(2));
        }
        if (a == null || a.owner != c) return join("", "404", "پذیرنده یافت نشد");
        Map<String, byte[]> shop = images.get(a.code);
        if (shop == null || shop.isEmpty()) return join("", "204", "تصویری ثبت نشده است");
        return join(encrypt(String.join("◘", shop.keySet())), "200", "تصاویر دریافت شد");
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    /**
     * POST /upload, multipart: prmWsUser and prmWsPass (the web-service user GetBaseParams hands
     * out), prmFileGroup (the acceptor code), prmFile (the image). Answers JSON with prmResultCod
     * "200" when the image is stored under the acceptor.
     */
    synchronized byte[] upload(String method, String path, Map<String, String> headers, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        String type = headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (!method.equals("POST") || b < 0) return result("400", "درخواست نامعتبر");
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            Matcher m = PART_NAME.matcher(part.substring(0, end));
            if (!m.find()) continue;
            String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (m.group(2) != null) {
                fileName = new String(m.group(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (!baseParam(0).equals(fields.get("prmWsUser")) || !baseParam(1).equals(fields.get("prmWsPass")))
            return result("401", "کاربر وب‌سرویس نامعتبر است");
        State.Acceptor a;
        synchronized (state) {
            a = state.acceptors.get(fields.getOrDefault("prmFileGroup", ""));
        }
        if (a == null) return result("404", "پذیرنده یافت نشد");
        if (file == null || file.length == 0 || fileName == null || fileName.isEmpty()) return result("400", "فایلی ارسال نشده است");
        images.computeIfAbsent(a.code, k -> new LinkedHashMap<>()).put(fileName.replaceAll("[/\\\\◘]", "_"), file);
        return result("200", "تصویر ذخیره شد");
    }

    private static byte[] result(String code, String message) {
        return ("{\"prmResultCod\":\"" + code + "\",\"prmResultMsg\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** GET /images/<acceptor>/<name>: the stored image, or none. */
    synchronized byte[] image(String path) {
        String[] p = path.substring("/images/".length()).split("/", 2);
        Map<String, byte[]> shop = images.get(p[0]);
        if (shop == null && p.length == 2) return PeopleOps.photo(state, p[0], p[1]); // a customer's profile photo
        return shop == null || p.length < 2 ? null : shop.get(java.net.URLDecoder.decode(p[1], StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ shebas, accounts, settlement

    /** A valid Iranian sheba: IR, two check digits (ISO 7064 mod 97), 22 more digits. */
    static boolean shebaValid(String sheba) {
        if (!sheba.matches("IR[0-9]{24}")) return false;
        String digits = sheba.substring(4) + "1827" + sheba.substring(2, 4);
        int mod = 0;
        for (char ch : digits.toCharArray()) mod = (mod * 10 + (ch - '0')) % 97;
        return mod == 1;
    }

    static String bankName(String code) {
        for (String[] bank : BANKS)
            if (bank[0].equals(code)) return bank[1];
        return null;
    }

    synchronized List<Sheba> shebasOf(State.Customer c) {
        List<Sheba> list = new ArrayList<>();
        for (Sheba s : shebas)
            if (s.owner == c) list.add(s);
        return list;
    }

    /**
     * Params: IntUsr, IntPass, "0#0#0#<sheba>#100#0#1##<bank>#<account>#<card>#<customer>$". A valid
     * sheba of the chosen bank (its code follows the check digits), an account number and a card
     * number (Luhn) not registered before by this customer.
     */
    synchronized String setSheba(Request r, State.Customer c) {
        String[] f = r.param(2).replace("$", "").split("#", -1);
        if (f.length < 11) return join("0", "اطلاعات ناقص است");
        String sheba = f[3].trim().toUpperCase(Locale.ROOT), bank = f[8].trim(), account = f[9].trim(), card = f[10].trim();
        if (!shebaValid(sheba)) return join("0", "شماره شبا نامعتبر است");
        if (bankName(bank) == null || !sheba.substring(4, 7).equals(bank)) return join("0", "شماره شبا از بانک انتخاب‌شده نیست");
        if (!account.matches("[0-9.\\-]{4,26}")) return join("0", "شماره حساب نامعتبر است");
        if (!State.luhnValid(card)) return join("0", "شماره کارت نامعتبر است");
        for (Sheba s : shebasOf(c))
            if (s.number.equals(sheba)) return join("0", "این شماره شبا قبلا ثبت شده است");
        Sheba s = new Sheba();
        s.number = sheba;
        s.bankCode = bank;
        s.accountNo = account;
        s.cardNo = card;
        s.owner = c;
        s.rank = shebasOf(c).size() + 1;
        s.regDate = AppUtils.getCurrentJalaliDate();
        shebas.add(s);
        return join(StartOps.OK, "شماره شبا ثبت شد");
    }

    /**
     * Params (either form): IntUsr, IntPass, customer code - or customer code, customer id, return
     * page. The signed-in merchant's shebas as sheba, date, bank code, card, account, bank name, rank.
     */
    synchronized String shebaList(Request r, State.Customer c) {
        List<String> rows = new ArrayList<>();
        for (Sheba s : shebasOf(c))
            rows.add(String.join("#", s.number, s.regDate, s.bankCode, s.cardNo, s.accountNo, bankName(s.bankCode),
                    String.valueOf(s.rank)));
        return join(InvoiceOps.list(rows), StartOps.OK, "شباها دریافت شد");
    }

    /** Still in progress (neither confirmed nor reversed), so held back from a settlement. */
    private long blocked(State.Acceptor a) {
        long sum = 0;
        for (State.Transaction t : paidTo(a))
            if (!t.confirmed && !t.reversed) sum += t.amount;
        return Math.min(sum, Math.max(a.account.balance, 0));
    }

    /**
     * Params: customer code, customer id, return page. Third field: one record per acceptor account,
     * as account number, type, balance, blocked, settleable, acceptor code, code, "202" (listed).
     */
    synchronized String accounts(Request r, State.Customer c) {
        List<String> rows = new ArrayList<>();
        for (State.Acceptor a : acceptorsOf(c)) {
            long blocked = blocked(a);
            rows.add(String.join("#", a.account.pan, "حساب " + field(a.name), String.valueOf(a.account.balance),
                    String.valueOf(blocked), String.valueOf(a.account.balance - blocked), a.code, a.account.pan, "202"));
        }
        return join(StartOps.OK, "حساب‌ها دریافت شد", InvoiceOps.list(rows));
    }

    /**
     * Params: customer code, customer id, card, account code, sheba rank, "1" to settle all the
     * merchant's accounts together, "". Moves what each account can settle to the sheba and marks
     * the account's successful transactions settled.
     */
    synchronized String settle(Request r, State.Customer c) {
        Sheba sheba = null;
        for (Sheba s : shebasOf(c))
            if (String.valueOf(s.rank).equals(r.param(4))) sheba = s;
        if (sheba == null) return join("0", "شماره شبا یافت نشد");
        List<State.Acceptor> chosen = new ArrayList<>();
        for (State.Acceptor a : acceptorsOf(c))
            if (r.param(5).equals("1") || a.account.pan.equals(r.param(3))) chosen.add(a);
        if (chosen.isEmpty()) return join("0", "حساب یافت نشد");
        long total = 0;
        synchronized (state) {
            for (State.Acceptor a : chosen) {
                long amount = a.account.balance - blocked(a);
                if (amount <= 0) continue;
                a.account.balance -= amount;
                total += amount;
                for (State.Transaction t : paidTo(a))
                    if (succeeded(t)) settled.add(t);
            }
        }
        if (total == 0) return join("0", "موجودی قابل تسویه نیست");
        sheba.deposited += total;
        return join(StartOps.OK, "درخواست تسویه " + total + " ریال ثبت شد");
    }

    // ------------------------------------------------------------------ SizPay

    /** A SizPay panel user reporting the merchant's transactions. */
    public synchronized SizPayUser newSizPayUser(State.Customer merchant, String userName, String password) {
        SizPayUser u = new SizPayUser();
        u.userName = userName;
        u.password = password;
        u.merchant = merchant;
        u.code = "SP" + state.next();
        sizPayUsers.put(userName, u);
        return u;
    }

    /** Params: up7, pp7, user name, the password in Base64. Answers the user's code, "1", a message. */
    synchronized String sizPayLogin(Request r, State.Customer c) {
        SizPayUser u = sizPayUsers.get(r.param(2));
        String password;
        try {
            password = new String(Base64.getMimeDecoder().decode(r.param(3)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            password = null;
        }
        if (u == null || !u.password.equals(password)) return join("0", "نام کاربری یا رمز عبور اشتباه است");
        return join(u.code, StartOps.OK, "ورود انجام شد");
    }

    /**
     * Params: up7, pp7, the user's code. The merchant's successful transactions, newest first, as
     * date, time, amount, masked card, rrn, terminal.
     */
    synchronized String sizPayReport(Request r, State.Customer c) {
        SizPayUser user = null;
        for (SizPayUser u : sizPayUsers.values())
            if (u.code.equals(r.param(2))) user = u;
        if (user == null) return join("0", "کاربر سیزپی یافت نشد");
        List<State.Transaction> found = new ArrayList<>();
        for (State.Acceptor a : acceptorsOf(user.merchant))
            for (State.Transaction t : paidTo(a))
                if (succeeded(t)) found.add(t);
        found.sort((x, y) -> Long.compare(y.time, x.time));
        List<String> rows = new ArrayList<>();
        for (State.Transaction t : found)
            rows.add(String.join("#", AppUtils.formatJalaliDate(t.time), AppUtils.formatTime(t.time),
                    String.valueOf(t.amount), t.card == null ? "-" : t.card.pan.substring(0, 6) + "******" + t.card.pan.substring(12),
                    field(t.rrn), t.terminal.code));
        return join(InvoiceOps.list(rows), StartOps.OK, "گزارش دریافت شد");
    }
}
