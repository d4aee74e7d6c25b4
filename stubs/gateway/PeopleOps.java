/*
 * Part of the stand-in gateway server: profile, sessions, referral, points, messages and chat, Hafez, and the technician's address test.
 * Operations: EditCustomerInfo 706, SetCustomerPic and DeleteCustomerPic 710 (by param 7: "1" set, "2" delete),
 * GetActiveSessions 720, TerminateSession 721, HafezHoroscope 729, Reagent 732 (by param 4: "0" own referrer,
 * "1" look a number up, "2" register one), GetPointDetails 734, Introduce 735, SendMessage 736,
 * UpdateChatSituation 737, GetChat 739, and SOAP TestService (no request line). The chat list (GetChatList 738,
 * MainOps') is computed here from the messages this keeps.
 *
 * Lists go in the first field as records joined by '$' (the app skips the first two, InvoiceOps.list) with
 * fields joined by '#'; then a status ("1" success) and a message. Failures answer "0" and a message.
 */
package gateway;

import static gateway.StartOps.OK;
import static gateway.StartOps.join;

import bz.itp.PasPay.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class PeopleOps {
    /** Points the referrer of a new customer gets, and the new customer for registering one. */
    public static final long REFERRER_POINTS = 100, REFERRED_POINTS = 50;

    /** A record of the points a customer got. */
    public static class PointRecord {
        public String id, title;
        public long points, balance, time = System.currentTimeMillis();
    }

    /** A chat message between two customers. */
    public static class Message {
        public String id, text;
        public State.Customer from, to;
        public long time = System.currentTimeMillis();
    }

    /** Couplets of Hafez, each with a short reading of it. */
    public static final String[][] POEMS = {
            {"الا یا ایها الساقی ادر کأسا و ناولها\nکه عشق آسان نمود اول ولی افتاد مشکل‌ها",
                    "کاری که آغاز کرده‌ای آسان می‌نمود و اکنون دشواری‌هایش پیدا شده است؛ صبور باش که پایانش خوش است."},
            {"یوسف گم گشته بازآید به کنعان غم مخور\nکلبه احزان شود روزی گلستان غم مخور",
                    "اندوه را از دل دور کن؛ آنچه از دست رفته بازمی‌گردد و روزهای روشن در راه است."},
            {"دوش دیدم که ملائک در میخانه زدند\nگل آدم بسرشتند و به پیمانه زدند",
                    "خبری خوش در راه است؛ به دل خود اعتماد کن و از تغییر نترس."},
            {"صبا به لطف بگو آن غزال رعنا را\nکه سر به کوه و بیابان تو داده‌ای ما را",
                    "کسی چشم به راه توست؛ با مهربانی پیوندی را که سست شده دوباره استوار کن."},
    };

    private static final Map<State, PeopleOps> all = Collections.synchronizedMap(new WeakHashMap<>());

    private final State state;
    /** Who referred each customer. */
    public final Map<State.Customer, State.Customer> referrers = new LinkedHashMap<>();
    public final Map<State.Customer, List<PointRecord>> points = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    /** Up to which message id each customer has read each contact's messages: reader -> (contact -> id). */
    public final Map<State.Customer, Map<State.Customer, String>> read = new LinkedHashMap<>();

    private PeopleOps(State state) {
        this.state = state;
    }

    /** The people state of this server. */
    public static PeopleOps of(GatewayServer server) {
        return of(server.state);
    }

    static PeopleOps of(State state) {
        return all.get(state);
    }

    static void register(GatewayServer server) {
        PeopleOps ops = new PeopleOps(server.state);
        all.put(server.state, ops);
        server.onSignedIn("706", ops::editCustomerInfo);
        server.onSignedIn("710", ops::customerPic);
        server.onSignedIn("720", ops::activeSessions);
        server.onSignedIn("721", ops::terminateSession);
        server.onSignedIn("729", (r, c) -> hafez(ops.state));
        server.onSignedIn("732", ops::reagent);
        server.onSignedIn("734", ops::pointDetails);
        server.onSignedIn("735", ops::introduce);
        server.onSignedIn("736", ops::sendMessage);
        server.onSignedIn("737", ops::updateChatSituation);
        server.onSignedIn("739", ops::chat);
        server.on("soap:TestService", r -> "سرویس در دسترس است " + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()));
    }

    // ------------------------------------------------------------------ profile

    /** An empty profile field as the app sends and reads it. */
    static String orEmpty(String value) {
        return value == null || value.isEmpty() ? "_" : InvoiceOps.field(value);
    }

    private static String given(String value) {
        return value.trim().equals("_") ? "" : value.trim();
    }

    /** The Iranian national code's check digit. */
    static boolean nationalCodeValid(String code) {
        if (!code.matches("[0-9]{10}") || code.chars().distinct().count() == 1) return false;
        int sum = 0;
        for (int i = 0; i < 9; i++) sum += (code.charAt(i) - '0') * (10 - i);
        int r = sum % 11, check = code.charAt(9) - '0';
        return r < 2 ? check == r : check == 11 - r;
    }

    /**
     * Params: up1, pp1, customer code, first name, last name, English first and last names, national code, "",
     * birth date (yyyy/MM/dd), gender, marriage, ..., email (17), ..., province (20), "", city (22); "_" for empty.
     */
    String editCustomerInfo(Request r, State.Customer c) {
        if (!r.param(2).equals(c.code)) return join("0", "کد مشتری نادرست است");
        String nationalCode = given(r.param(7)), birth = given(r.param(9)), email = given(r.param(17));
        if (!nationalCode.isEmpty() && !nationalCodeValid(nationalCode)) return join("0", "کد ملی نامعتبر است");
        if (!birth.isEmpty() && !birth.matches("1[0-9]{3}/[0-9]{2}/[0-9]{2}")) return join("0", "تاریخ تولد نامعتبر است");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return join("0", "پست الکترونیک نامعتبر است");
        synchronized (state) {
            c.firstName = given(r.param(3));
            c.lastName = given(r.param(4));
            c.nationalCode = nationalCode;
            c.birthDate = birth;
            c.gender = r.param(10).matches("[0-2]") ? r.param(10) : "0";
            c.marriage = r.param(11).matches("[0-2]") ? r.param(11) : "0";
            c.email = email;
            c.region = r.param(20).matches("[0-9]+") ? r.param(20) : "0";
            c.city = r.param(22).matches("[0-9]+") ? r.param(22) : "0";
        }
        return join(c.code, OK, "اطلاعات شما ثبت شد");
    }

    /** Params: up1, pp1, photo id, customer code, the photo (Base64 JPEG) or "", "", "1", "1" set / "2" delete. */
    String customerPic(Request r, State.Customer c) {
        if (!r.param(3).equals(c.code)) return join("0", "کد مشتری نادرست است");
        synchronized (state) {
            if (r.param(7).equals("2")) {
                // the app deletes before every upload, also when there is no photo yet (its id then "0")
                if (c.photo == null) return join(c.code, OK, "تصویری ثبت نشده است");
                if (!c.photoId.equals(r.param(2))) return join("0", "تصویر یافت نشد");
                c.photo = null;
                c.photoId = "0";
                return join(c.code, OK, "تصویر حذف شد");
            }
            byte[] photo;
            try {
                photo = Base64.getMimeDecoder().decode(r.param(4));
            } catch (IllegalArgumentException e) {
                photo = new byte[0];
            }
            if (photo.length < 3 || (photo[0] & 0xff) != 0xff || (photo[1] & 0xff) != 0xd8) return join("0", "تصویر نامعتبر است");
            if (c.photo != null) return join("0", "ابتدا تصویر قبلی را حذف کنید");
            c.photo = photo;
            c.photoId = String.valueOf(state.next());
            return join(c.photoId, OK, "تصویر ثبت شد");
        }
    }

    /** The photo the image route serves for /images/<code>/<code>_p.jpg, or null. */
    static byte[] photo(State state, String code, String name) {
        synchronized (state) {
            for (State.Customer c : state.customers.values())
                if (c.code.equals(code) && name.equals(code + "_p.jpg")) return c.photo;
        }
        return null;
    }

    // ------------------------------------------------------------------ sessions

    /** Params: user, pass, customer code. The customer's other sessions: id, OS, brand, model, sign-in time. */
    String activeSessions(Request r, State.Customer c) {
        List<String> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        synchronized (state) {
            for (Map.Entry<String, State.Customer> s : state.sessions.entrySet()) {
                if (s.getValue() != c || s.getKey().equals(r.sessionId)) continue;
                State.Login login = state.signIns.get(s.getKey());
                String[] device = (login == null ? "" : login.device).split(",", -1);
                rows.add(String.join("#", s.getKey(), InvoiceOps.field(device.length > 0 ? device[0] : ""),
                        InvoiceOps.field(device.length > 1 ? device[1] : ""), InvoiceOps.field(device.length > 2 ? device[2] : ""),
                        format.format(new Date(login == null ? c.since : login.time))));
            }
        }
        return join(String.join("$", rows), OK, "نشست‌ها دریافت شد");
    }

    /** Params: user, pass, session id: ends another session of the same customer. */
    String terminateSession(Request r, State.Customer c) {
        String id = r.param(2);
        synchronized (state) {
            if (id.equals(r.sessionId) || state.sessions.get(id) != c) return join("false", "نشست یافت نشد");
            state.sessions.remove(id);
            state.signIns.remove(id);
        }
        return join("true", "نشست پایان یافت");
    }

    // ------------------------------------------------------------------ referral and points

    static String namePart(String part) {
        return part == null || part.trim().isEmpty() ? "نامشخص" : InvoiceOps.field(part);
    }

    private State.Customer byCode(String code) {
        synchronized (state) {
            for (State.Customer c : state.customers.values())
                if (c.code.equals(code)) return c;
        }
        return null;
    }

    State.Customer byId(String id) {
        synchronized (state) {
            for (State.Customer c : state.customers.values())
                if (c.id.equals(id)) return c;
        }
        return null;
    }

    private void addPoints(State.Customer c, long amount, String title) {
        PointRecord p = new PointRecord();
        p.id = String.valueOf(state.next());
        p.title = title;
        p.points = amount;
        synchronized (state) {
            c.points += amount;
            p.balance = c.points;
        }
        points.computeIfAbsent(c, k -> new ArrayList<>()).add(p);
    }

    /**
     * Params: up7, pp7, mobile, customer code (mode "2") or "", mode. "0": the customer's own referrer; "1": the
     * customer with the mobile; "2": registers the customer with the mobile as the referrer. Found: code, first
     * name, last name, status, message.
     */
    synchronized String reagent(Request r, State.Customer c) {
        String mode = r.param(4);
        if (mode.equals("0")) {
            State.Customer referrer = referrers.get(c);
            return referrer == null ? join("0", "معرفی ثبت نشده است")
                    : join(referrer.code, namePart(referrer.firstName), namePart(referrer.lastName), OK, "معرف شما");
        }
        State.Customer found = state.customerByMobile(r.param(2));
        if (found == null || !r.param(2).replaceAll("[^0-9]", "").matches("0?9[0-9]{9}")) return join("0", "مشتری یافت نشد");
        if (mode.equals("1"))
            return join(found.code, namePart(found.firstName), namePart(found.lastName), OK, "مشتری یافت شد");
        if (!mode.equals("2") || !r.param(3).equals(c.code)) return join("0", "درخواست نامعتبر");
        String refused = refer(c, found);
        return refused != null ? join("0", refused)
                : join(found.code, namePart(found.firstName), namePart(found.lastName), OK, "معرف ثبت شد");
    }

    /** Registers the customer's referrer and gives both their points: null, or why it can't be. */
    public synchronized String refer(State.Customer c, State.Customer referrer) {
        if (referrer == c) return "معرفی خود ممکن نیست";
        if (referrers.containsKey(c)) return "معرف شما قبلا ثبت شده است";
        for (State.Customer up = referrer; up != null; up = referrers.get(up))
            if (up == c) return "این مشتری را شما معرفی کرده‌اید";
        referrers.put(c, referrer);
        addPoints(referrer, REFERRER_POINTS, "معرفی " + namePart(c.firstName) + " " + namePart(c.lastName));
        addPoints(c, REFERRED_POINTS, "ثبت معرف");
        return null;
    }

    /** Params: up7, pp7, customer code. The customers the customer referred: mobile, code, first name, last name. */
    synchronized String introduce(Request r, State.Customer c) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<State.Customer, State.Customer> e : referrers.entrySet())
            if (e.getValue() == c)
                rows.add(String.join("#", e.getKey().mobile, e.getKey().code, namePart(e.getKey().firstName), namePart(e.getKey().lastName)));
        return join(InvoiceOps.list(rows), OK, "معرفی‌شدگان دریافت شد");
    }

    /** Params: up7, pp7, customer code. Point records: id, title, kind, points, balance, 0 x5, date and time. */
    synchronized String pointDetails(Request r, State.Customer c) {
        List<String> rows = new ArrayList<>();
        for (PointRecord p : points.getOrDefault(c, Collections.emptyList()))
            rows.add(String.join("#", p.id, InvoiceOps.field(p.title), "1", String.valueOf(p.points), String.valueOf(p.balance),
                    "0", "0", "0", "0", "0", AppUtils.formatDateTime(p.time)));
        return join(InvoiceOps.list(rows), OK, "امتیازها دریافت شد");
    }

    // ------------------------------------------------------------------ messages

    private String lastRead(State.Customer reader, State.Customer contact) {
        return read.getOrDefault(reader, Collections.emptyMap()).getOrDefault(contact, "0");
    }

    private static boolean upTo(String id, String last) {
        return Long.parseLong(id) <= Long.parseLong(last);
    }

    /** Params: up7, pp7, customer id, contact id, text. The message's id, status, message. */
    synchronized String sendMessage(Request r, State.Customer c) {
        State.Customer to = byId(r.param(3));
        String text = r.param(4).trim();
        if (to == null || to == c) return join("0", "0", "گیرنده یافت نشد");
        if (text.isEmpty()) return join("0", "0", "پیام خالی است");
        Message m = new Message();
        m.id = String.valueOf(state.next());
        m.from = c;
        m.to = to;
        m.text = text;
        messages.add(m);
        return join(m.id, OK, "پیام ارسال شد");
    }

    /**
     * Params: up7, pp7, "1", customer id, contact id, the last message id the app has, page size, page, ...
     * The newer messages with the contact: sender (0 the customer, 1 the contact), id, text, date and time, read.
     */
    synchronized String chat(Request r, State.Customer c) {
        State.Customer contact = byId(r.param(4));
        if (contact == null) return join("0", "مخاطب یافت نشد");
        String after = r.param(5).matches("[0-9]+") ? r.param(5) : "0";
        int size;
        try {
            size = Integer.parseInt(r.param(6));
        } catch (NumberFormatException e) {
            size = 50;
        }
        List<String> rows = new ArrayList<>();
        for (Message m : messages) {
            boolean mine = m.from == c && m.to == contact;
            if (!mine && !(m.from == contact && m.to == c) || upTo(m.id, after)) continue;
            boolean seen = mine ? upTo(m.id, lastRead(contact, c)) : upTo(m.id, lastRead(c, contact));
            rows.add(String.join("#", mine ? "0" : "1", m.id, InvoiceOps.field(m.text), AppUtils.formatDateTime(m.time), seen ? "1" : "0"));
        }
        if (rows.size() > size) rows = rows.subList(rows.size() - size, rows.size());
        return join(InvoiceOps.list(rows), OK, "پیام‌ها دریافت شد");
    }

    /** Params: up7, pp7, chat status, customer id, contact id, the last message id read: the contact's messages up to it are read. */
    synchronized String updateChatSituation(Request r, State.Customer c) {
        State.Customer contact = byId(r.param(4));
        if (contact == null || !r.param(5).matches("[0-9]+")) return join("0", "مخاطب یافت نشد");
        if (Long.parseLong(r.param(5)) > Long.parseLong(lastRead(c, contact)))
            read.computeIfAbsent(c, k -> new LinkedHashMap<>()).put(contact, r.param(5));
        return join(OK, "وضعیت گفتگو به‌روز شد");
    }

    /**
     * The customer's conversations, newest first: contact id, name, mobile, unread count, last id, first id,
     * newest id, last text, its date and time, the last id of the customer's the contact has read, the contact's code.
     */
    synchronized List<String> chatRows(State.Customer c) {
        Map<State.Customer, List<Message>> byContact = new LinkedHashMap<>();
        for (Message m : messages) {
            if (m.from == c) byContact.computeIfAbsent(m.to, k -> new ArrayList<>()).add(m);
            else if (m.to == c) byContact.computeIfAbsent(m.from, k -> new ArrayList<>()).add(m);
        }
        List<String> rows = new ArrayList<>();
        for (Map.Entry<State.Customer, List<Message>> e : byContact.entrySet()) {
            State.Customer contact = e.getKey();
            List<Message> list = e.getValue();
            Message first = list.get(0), last = list.get(list.size() - 1);
            int unread = 0;
            for (Message m : list)
                if (m.from == contact && !upTo(m.id, lastRead(c, contact))) unread++;
            rows.add(0, String.join("#", contact.id, InvoiceOps.field(InvoiceOps.name(contact)), contact.mobile, String.valueOf(unread),
                    last.id, first.id, last.id, InvoiceOps.field(last.text), AppUtils.formatDateTime(last.time),
                    lastRead(contact, c), contact.code));
        }
        return rows;
    }

    // ------------------------------------------------------------------ Hafez

    /** Params: up7, pp7. A poem by chance: count, its number, then verse#reading. */
    static String hafez(State state) {
        int i = Integer.parseInt(state.digits(3)) % POEMS.length;
        return join(POEMS.length + "$" + (i + 1) + "$" + POEMS[i][0] + "#" + POEMS[i][1], OK, "فال شما");
    }
}
