/*
 * Part of the stand-in gateway server: invoices. A seller registers an invoice (goods rows,
 * discount, tax and cost) and edits it, sends it to a buyer (another customer, found by mobile
 * number), or asks a buyer for a payment without rows (a quick request); the buyer confirms or
 * rejects it; the seller deletes it while the buyer has not decided. Operations: GetUnits 747,
 * RegFactor 746 (by its action, the last parameter), GetFactors 748, GetDetailFactor 749,
 * GetPhoneNumberInfo 740.
 *
 * Lists go in the first field as records joined by '$' (the app skips the first two) with fields
 * joined by '#'; then a status ("1" success) and a message. A failed RegFactor answers "0" and
 * its message.
 */
package gateway;

import static gateway.StartOps.join;

import bz.itp.PasPay.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class InvoiceOps {
    /** Units of goods: id, code, name. */
    static final String[][] UNITS = {{"1", "01", "عدد"}, {"2", "02", "کیلوگرم"}, {"3", "03", "متر"},
            {"4", "04", "لیتر"}, {"5", "05", "بسته"}, {"6", "06", "ساعت"}};

    /** What the buyer did: awaiting, confirmed, paid, rejected (the detail's status). */
    public static final int AWAITING = 0, CONFIRMED = 1, PAID = 2, REJECTED = 3;

    public static class Row {
        public String name, unit;
        public long count, fee;

        public long total() {
            return count * fee;
        }
    }

    public static class Invoice {
        public String id, code, title, reason = "";
        public State.Customer seller, buyer;
        public final List<Row> rows = new ArrayList<>();
        public long discount, tax, cost, paid;
        public int status = AWAITING;
        public long time = System.currentTimeMillis();

        public long subtotal() {
            long sum = 0;
            for (Row row : rows) sum += row.total();
            return sum;
        }

        /** For a quick request (no rows) the amount asked for is kept as its cost. */
        public long total() {
            return subtotal() + cost + tax - discount;
        }

        public Row add(String name, String unit, long count, long fee) {
            Row row = new Row();
            row.name = name;
            row.unit = unit;
            row.count = count;
            row.fee = fee;
            rows.add(row);
            return row;
        }
    }

    private static final Map<State, InvoiceOps> books = Collections.synchronizedMap(new WeakHashMap<>());

    private final State state;
    public final Map<String, Invoice> invoices = new LinkedHashMap<>();

    private InvoiceOps(State state) {
        this.state = state;
    }

    /** The invoices of this server. */
    public static InvoiceOps of(GatewayServer server) {
        return books.get(server.state);
    }

    static void register(GatewayServer server) {
        InvoiceOps ops = new InvoiceOps(server.state);
        books.put(server.state, ops);
        server.onSignedIn("747", (r, c) -> join(list(unitRows()), StartOps.OK, "واحدها دریافت شد"));
        server.onSignedIn("746", ops::regFactor);
        server.onSignedIn("748", ops::factors);
        server.onSignedIn("749", ops::detail);
        server.onSignedIn("740", ops::phoneNumberInfo);
    }

    public synchronized Invoice newInvoice(State.Customer seller, String code, String title) {
        Invoice invoice = new Invoice();
        invoice.id = String.valueOf(state.next());
        invoice.code = code;
        invoice.title = title;
        invoice.seller = seller;
        invoices.put(invoice.id, invoice);
        return invoice;
    }

    private static List<String> unitRows() {
        List<String> rows = new ArrayList<>();
        for (String[] unit : UNITS) rows.add(String.join("#", unit));
        return rows;
    }

    /** The records after the two the app skips (a count and a page). */
    static String list(List<String> rows) {
        StringBuilder sb = new StringBuilder("تعداد#" + rows.size() + "$صفحه#1");
        for (String row : rows) sb.append('$').append(row);
        return sb.toString();
    }

    /** Text as a field: without the separators of the answer. */
    static String field(String text) {
        String s = text == null ? "" : text.replaceAll("[#$\u2022]", " ").trim();
        return s.isEmpty() ? "-" : s;
    }

    public static String name(State.Customer c) {
        String name = (c.firstName + " " + c.lastName).trim();
        return name.isEmpty() ? c.mobile : name;
    }

    private State.Customer customerById(String id) {
        synchronized (state) {
            for (State.Customer c : state.customers.values())
                if (c.id.equals(id)) return c;
        }
        return null;
    }

    private static long amount(String text) {
        try {
            long value = Long.parseLong(text.replace(",", "").trim());
            return value < 0 ? -1 : value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Params: up, pp, factorId, code, title, customerId, buyerId, discount, tax, cost, subtotal, total, "0", goods or description, creditNo, confirmed, action. */
    synchronized String regFactor(Request r, State.Customer c) {
        String action = r.param(16);
        if (action.equals("3")) // the settlement's form: cstmrCode, customerId, ... (after SettlementRequest 752)
            return r.param(0).equals(c.code) ? join(StartOps.OK, "درخواست تسویه ثبت شد") : join("0", "مشتری نامعتبر است");
        if (action.equals("1")) return register(r, c);
        if (action.equals("6")) return quickRequest(r, c);
        Invoice invoice = invoices.get(r.param(2));
        if (invoice == null || (invoice.seller != c && invoice.buyer != c)) return join("0", "فاکتور یافت نشد");
        switch (action) {
            case "2":
                if (invoice.buyer != c) return join("0", "این فاکتور برای شما ارسال نشده است");
                if (invoice.status != AWAITING) return join("0", "وضعیت این فاکتور قبلا تعیین شده است");
                if (r.param(15).equals("1")) {
                    invoice.status = CONFIRMED;
                    return join(StartOps.OK, "فاکتور تایید شد");
                }
                if (!r.param(15).equals("3")) return join("0", "وضعیت نامعتبر است");
                if (r.param(13).trim().isEmpty()) return join("0", "دلیل رد فاکتور را وارد کنید");
                invoice.status = REJECTED;
                invoice.reason = r.param(13).trim();
                return join(StartOps.OK, "فاکتور رد شد");
            case "4":
                if (invoice.seller != c) return join("0", "فقط صادرکننده می‌تواند فاکتور را حذف کند");
                if (invoice.status != AWAITING) return join("0", "فاکتوری که خریدار تایید یا رد کرده حذف نمی‌شود");
                invoices.remove(invoice.id);
                return join(StartOps.OK, "فاکتور حذف شد");
            case "5":
                if (invoice.seller != c) return join("0", "فقط صادرکننده می‌تواند فاکتور را ارسال کند");
                if (invoice.buyer != null) return join("0", "این فاکتور قبلا ارسال شده است");
                State.Customer buyer = customerById(r.param(6));
                if (buyer == null || buyer == c) return join("0", "خریدار یافت نشد");
                invoice.buyer = buyer;
                return join(StartOps.OK, "فاکتور ارسال شد");
            default:
                return join("0", "عملیات نامعتبر است");
        }
    }

    /** A new invoice (factorId "0") or an edit of one the buyer has not decided on; the rows come as "name,unitId,count,unitName,total#...". */
    private String register(Request r, State.Customer c) {
        Invoice invoice = r.param(2).equals("0") ? null : invoices.get(r.param(2));
        if (!r.param(2).equals("0") && (invoice == null || invoice.seller != c)) return join("0", "فاکتور یافت نشد");
        if (invoice != null && invoice.status != AWAITING) return join("0", "فاکتوری که خریدار تایید یا رد کرده ویرایش نمی‌شود");
        String code = r.param(3).trim();
        if (code.isEmpty()) return join("0", "شماره فاکتور را وارد کنید");
        for (Invoice other : invoices.values())
            if (other != invoice && other.seller == c && other.code.equals(code))
                return join("0", "این شماره فاکتور قبلا ثبت شده است");
        long discount = amount(r.param(7)), tax = amount(r.param(8)), cost = amount(r.param(9));
        if (discount < 0 || tax < 0 || cost < 0) return join("0", "مبلغ نامعتبر است");
        List<Row> rows = new ArrayList<>();
        for (String good : r.param(13).split("#")) {
            if (good.trim().isEmpty()) continue;
            String[] f = good.split(",");
            if (f.length < 5) return join("0", "ردیف کالا نامعتبر است");
            Row row = new Row();
            row.name = String.join(",", java.util.Arrays.copyOf(f, f.length - 4)).trim();
            row.unit = f[f.length - 2].trim();
            row.count = amount(f[f.length - 3]);
            long total = amount(f[f.length - 1]);
            if (row.name.isEmpty() || row.count <= 0 || total < 0 || total % row.count != 0)
                return join("0", "ردیف کالا نامعتبر است");
            row.fee = total / row.count;
            rows.add(row);
        }
        if (rows.isEmpty()) return join("0", "هیچ کالایی در فاکتور نیست");
        long subtotal = 0;
        for (Row row : rows) subtotal += row.total();
        if (subtotal + cost + tax - discount <= 0) return join("0", "تخفیف از مبلغ فاکتور بیشتر است");
        if (invoice == null) invoice = newInvoice(c, code, "");
        invoice.code = code;
        invoice.title = r.param(4).trim();
        invoice.discount = discount;
        invoice.tax = tax;
        invoice.cost = cost;
        invoice.rows.clear();
        invoice.rows.addAll(rows);
        return join(StartOps.OK, invoice.id, "فاکتور ثبت شد");
    }

    /** A payment request without rows: the buyer, the amount (subtotal and total) and a description as its title. */
    private String quickRequest(Request r, State.Customer c) {
        State.Customer buyer = customerById(r.param(6));
        if (buyer == null || buyer == c) return join("0", "خریدار یافت نشد");
        long amount = amount(r.param(11));
        if (amount <= 0) return join("0", "مبلغ نامعتبر است");
        Invoice invoice = newInvoice(c, "", r.param(4).trim());
        invoice.code = invoice.id;
        invoice.cost = amount;
        invoice.buyer = buyer;
        return join(StartOps.OK, invoice.id, "درخواست پرداخت ارسال شد");
    }

    /** Params: up, pp, customerId, mode ("0" not sent yet, "1" sent, "2" received), last factorId, its type. */
    synchronized String factors(Request r, State.Customer c) {
        String mode = r.param(3);
        List<String> rows = new ArrayList<>();
        for (Invoice invoice : invoices.values()) {
            boolean listed = mode.equals("0") ? invoice.seller == c && invoice.buyer == null
                    : mode.equals("1") ? invoice.seller == c && invoice.buyer != null
                    : mode.equals("2") && invoice.buyer == c;
            if (listed) rows.add(row(invoice));
        }
        return join(list(rows), StartOps.OK, "فهرست فاکتورها دریافت شد");
    }

    /**
     * id, code, date, title, seller id, seller name, buyer id, buyer name, total, accept state (0
     * not sent, 1 awaiting the buyer, 2 confirmed, 3 rejected), pay state (0 unpaid, 1 partly, 2
     * paid), number, the id the app keeps it under (empty: the app keeps none) and its type.
     */
    private String row(Invoice invoice) {
        int accept = invoice.buyer == null ? 0 : invoice.status == AWAITING ? 1 : invoice.status == REJECTED ? 3 : 2;
        int pay = invoice.paid == 0 ? 0 : invoice.paid < invoice.total() ? 1 : 2;
        return String.join("#", invoice.id, field(invoice.code), AppUtils.formatJalaliDate(invoice.time),
                field(invoice.title), invoice.seller.id, field(name(invoice.seller)),
                invoice.buyer == null ? "0" : invoice.buyer.id, invoice.buyer == null ? "-" : field(name(invoice.buyer)),
                String.valueOf(invoice.total()), String.valueOf(accept), String.valueOf(pay), invoice.id, "",
                invoice.rows.isEmpty() ? "2" : "1");
    }

    /** Params: up, pp, factorId. One record per goods row (one with empty goods fields for a quick request). */
    synchronized String detail(Request r, State.Customer c) {
        Invoice invoice = invoices.get(r.param(2));
        if (invoice == null || (invoice.seller != c && invoice.buyer != c)) return join("0", "فاکتور یافت نشد");
        List<String> records = new ArrayList<>();
        List<Row> rows = invoice.rows.isEmpty() ? Collections.singletonList(null) : invoice.rows;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            State.Customer b = invoice.buyer;
            records.add(String.join("#", invoice.id, String.valueOf(i + 1), field(invoice.code), field(invoice.title),
                    invoice.seller.id, field(name(invoice.seller)), invoice.seller.mobile, "-",
                    b == null ? "0" : b.id, b == null ? "-" : field(name(b)), b == null ? "-" : b.mobile, "-",
                    String.valueOf(invoice.discount), String.valueOf(invoice.tax), String.valueOf(invoice.cost),
                    String.valueOf(invoice.subtotal()), String.valueOf(invoice.total() - invoice.paid),
                    String.valueOf(invoice.paid), String.valueOf(invoice.total()), String.valueOf(invoice.status),
                    field(invoice.reason), "0", "0", AppUtils.formatJalaliDate(invoice.time), AppUtils.formatTime(invoice.time),
                    row == null ? "" : field(row.name), row == null ? "" : String.valueOf(row.count),
                    row == null ? "" : field(row.unit), row == null ? "" : String.valueOf(row.fee),
                    row == null ? "0" : String.valueOf(row.total()),
                    invoice.rows.isEmpty() ? "درخواست پرداخت" : "فاکتور فروش", invoice.rows.isEmpty() ? "2" : "1"));
        }
        return join(list(records), StartOps.OK, "جزئیات فاکتور دریافت شد");
    }

    /** Params: up, pp, mobile. A customer as id#code#name; none for a number that is not a customer. */
    String phoneNumberInfo(Request r, State.Customer c) {
        String mobile = r.param(2).trim();
        if (!mobile.matches("09[0-9]{9}")) return join("12", "شماره همراه نامعتبر است");
        State.Customer found = state.customerByMobile(mobile);
        if (found == null) return join(list(Collections.emptyList()), "0", "این شماره عضو نیست");
        return join(list(Collections.singletonList(String.join("#", found.id, found.code, field(name(found))))),
                StartOps.OK, "مشتری یافت شد");
    }
}
