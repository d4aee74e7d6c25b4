/*
 * Part of the stand-in gateway server: the operations of the main tabs, the drawer and the background services.
 */
package gateway;

import static gateway.StartOps.OK;
import static gateway.StartOps.join;

import bz.itp.PasPay.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

class MainOps {
    static void register(GatewayServer server) {
        State state = server.state;
        server.onSignedIn("703", (r, c) -> customerInfo(state, c));
        server.onSignedIn("709", (r, c) -> customerPic(state, c));
        server.onSignedIn("733", (r, c) -> join(c.points, OK, "امتیاز دریافت شد"));
        server.onSignedIn("738", (r, c) -> join(InvoiceOps.list(PeopleOps.of(state).chatRows(c)), OK, "گفتگوها دریافت شد"));
        server.onSignedIn("717:25000", (r, c) -> history(state, r, c));
        // RequestService's TransactionInfo ("2684,23000,0,<customer>,,,2,,,<today>,<today>") is the merchant's
        // report of 717:23000, which MerchantOps serves: the rows of today's payments to the customer's terminals
        // ITPService's hourly CheckVersion: its own SOAP line, without header, session and MAC
        server.on("plain:722", r -> StartOps.checkVersion(state, r));
        // GetCustomerMerchantInfo and the merchant's 717 data (written by the merchant helper, who needs them)
        server.onSignedIn("742", (r, c) -> merchantInfo(server.state, c));
        for (String process : new String[]{"17000", "18000", "19000"})
            server.onSignedIn("717:" + process, (r, c) -> acceptorData(server.state, r, c));
    }

    /** Params: up7, pp7, mobile, customer code. The customer's acceptors as customer code, acceptor code, name; none for a non-merchant. */
    static String merchantInfo(State state, State.Customer c) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        synchronized (state) {
            for (State.Acceptor a : state.acceptors.values())
                if (a.owner == c) rows.add(String.join("#", c.code, a.code, MerchantOps.field(a.name)));
        }
        return StartOps.join(InvoiceOps.list(rows), rows.isEmpty() ? "0" : StartOps.OK,
                rows.isEmpty() ? "پذیرنده‌ای ثبت نشده است" : "اطلاعات پذیرندگی دریافت شد");
    }

    /**
     * GetData and AcceptorList, param 0 "2684,<process>,<customer code or -1>,<rows the app has>,0,<last>":
     * "2684,<process>,<count>#True,<records>,0", the signed-in merchant's records from the one after
     * those the app has. 17000 acceptors: code, name, phone, mobile, address, guild code, group, status
     * (with -1: the merchant directory, MerchantOps.directory). 18000 terminals: with last "18000" (the
     * acceptor screens) acceptor, terminal, type, model, POS code, date, title, status; otherwise (GetData)
     * id, code, title, address, phone, region, city, status. 19000 shebas: acceptor, terminal, sheba,
     * bank, date, status.
     */
    static String acceptorData(State state, Request r, State.Customer c) {
        String[] f = r.param(0).split(",", -1);
        if (f.length < 6) return "2684,-1,0#False,,0";
        MerchantOps merchant = MerchantOps.of(state);
        if (f[1].equals("17000") && f[2].equals("-1")) return merchant.directory(a -> c.favourites.contains(a.code));
        java.util.List<String> rows = new java.util.ArrayList<>();
        java.util.List<State.Acceptor> own = new java.util.ArrayList<>();
        synchronized (state) {
            for (State.Acceptor a : state.acceptors.values())
                if (a.owner == c) own.add(a);
        }
        for (State.Acceptor a : own) {
            MerchantOps.Listing l = merchant.listing(a);
            if (f[1].equals("17000"))
                rows.add(String.join("#", a.code, MerchantOps.field(a.name), MerchantOps.field(a.phone), MerchantOps.field(l.mobile),
                        MerchantOps.field(a.address), l.guildCode, MerchantOps.groupName(l.group), l.active ? "1" : "0"));
            else if (f[1].equals("18000"))
                for (State.Terminal t : a.terminals)
                    rows.add(f[5].equals("18000")
                            ? String.join("#", a.code, t.code, "POS", "PasPay", t.code, l.since, MerchantOps.field(t.title), "1")
                            : String.join("#", t.code, t.code, MerchantOps.field(t.title), MerchantOps.field(a.address),
                                    MerchantOps.field(a.phone), l.region, l.city, "1"));
        }
        if (f[1].equals("19000"))
            for (MerchantOps.Sheba s : merchant.shebasOf(c))
                rows.add(String.join("#", own.isEmpty() ? "0" : own.get(0).code, "0", s.number, MerchantOps.bankName(s.bankCode), s.regDate, "1"));
        rows = after(rows, f[3]);
        return "2684," + f[1] + "," + rows.size() + "#True," + String.join("$", rows) + ",0";
    }

    /** The rows after those the app says it has (all of them when it says no number). */
    private static java.util.List<String> after(java.util.List<String> rows, String had) {
        int from;
        try {
            from = Math.min(Math.max(Integer.parseInt(had), 0), rows.size());
        } catch (NumberFormatException e) {
            from = 0;
        }
        return rows.subList(from, rows.size());
    }

    private static String name(String[][] table, int column, String code) {
        for (String[] row : table)
            if (row[column].equals(code)) return row[column + 1];
        return "_";
    }

    /**
     * Params: up1, pp1, customer code. The profile as ProfileActivity reads it: first name, last name, 2 unused,
     * mobile, birth date, 2 unused, national code, sign-up date (Jalali), gender, marriage, 3 unused, email, 1 unused,
     * province name and code, 3 unused, city name and code (ProfileActivity looks the names up by the codes in its
     * tables); then status and message. Empty text is "_".
     */
    static String customerInfo(State state, State.Customer c) {
        synchronized (state) {
            return join(PeopleOps.orEmpty(c.firstName), PeopleOps.orEmpty(c.lastName), "_", "_", c.mobile,
                    PeopleOps.orEmpty(c.birthDate), "_", "_", PeopleOps.orEmpty(c.nationalCode), AppUtils.formatJalaliDate(c.since),
                    c.gender, c.marriage, "0", "0", "0", PeopleOps.orEmpty(c.email), "_",
                    name(MerchantOps.REGIONS, 0, c.region), c.region, "0", "0", "0",
                    name(MerchantOps.CITIES, 1, c.city), c.city, OK, "اطلاعات مشتری دریافت شد");
        }
    }

    /** Params: up1, pp1, "0", customer code, "1", "0". The photo's file id as the only record of field 4 (none without a photo). */
    static String customerPic(State state, State.Customer c) {
        synchronized (state) {
            return join(c.code, "تصویر مشتری", "0", "1",
                    InvoiceOps.list(c.photo == null ? Arrays.asList() : Arrays.asList(c.photoId + "#" + c.code + "_p.jpg")),
                    OK, c.photo == null ? "تصویری ثبت نشده است" : "تصویر دریافت شد");
        }
    }

    /**
     * GetTrnReport of the history tab, param 0 "26845,25000,<rows the app has>,<card>,<types '-'>,,,<from>,<to>,0,0":
     * "26845,25000,<count>,0,<records>,0", the customer's payments with the card, oldest first, from the one after
     * those the app has, as acceptor code, acceptor name, terminal, type name, tracking number, amount, type code,
     * date (Jalali), RRN, extra, status, reversed ("1"), date and time (…HHmmss), 0, 0, card, card, the acceptor
     * owner's code.
     */
    static String history(State state, Request r, State.Customer c) {
        String[] f = r.param(0).split(",", -1);
        if (f.length < 9) return "26845,-1,0,0,,0";
        java.util.List<String> rows = new java.util.ArrayList<>();
        boolean purchases = Arrays.asList(f[4].split("-")).contains("2");
        synchronized (state) {
            for (State.Transaction t : state.transactions) {
                String date = AppUtils.formatJalaliDate(t.time);
                if (!purchases || t.payer != c || t.card == null || !t.card.pan.equals(f[3])) continue;
                if (!f[7].isEmpty() && date.compareTo(f[7]) < 0 || !f[8].isEmpty() && date.compareTo(f[8]) > 0) continue;
                State.Acceptor a = t.terminal.acceptor;
                rows.add(String.join("#", a.code, MerchantOps.field(a.name), t.terminal.code, "خرید", t.id,
                        String.valueOf(t.amount), "2", date, t.rrn, "-", "0", t.reversed ? "1" : "0",
                        date.replace("/", "") + new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(t.time),
                        "0", "0", t.card.pan, t.card.pan, a.owner == null ? "0" : a.owner.code));
            }
        }
        rows = after(rows, f[2]);
        return "26845,25000," + rows.size() + ",0," + String.join("$", rows) + ",0";
    }
}
