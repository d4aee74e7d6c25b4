/*
 * Part of the stand-in gateway server: cash desks (create, lists, lottery, loan payment).
 * A desk is a savings group: its members each pay the desk's instalment in every period (through the
 * bank page, which records the payment here), a lottery opens each period and picks its winner among
 * the members who have not won yet, and once all instalments of the period are in, the desk's owner
 * pays the period's loan (the instalments together) onto the winner's wallet card. Each member has a
 * turn in each period: the turn's number identifies the member's instalment and, for the winner, the loan.
 */
package gateway;

import static gateway.StartOps.OK;
import static gateway.StartOps.join;

import bz.itp.PasPay.utils.AppUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class CashDeskOps {
    /** The instalment of a desk created in the app (the create request carries none). */
    public static long newDeskInstalment = Long.getLong("gateway.cashDeskInstalment", 1_000_000L);
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static class Desk {
        public String code, title, subtitle = "";
        public State.Customer owner;
        public long instalment;
        public final List<State.Customer> members = new ArrayList<>();
        public final List<Period> periods = new ArrayList<>();
    }

    public static class Period {
        public String id;
        public Desk desk;
        public long from, to;
        public final List<Turn> turns = new ArrayList<>();
        public Turn winner;
        public boolean loanPaid;
    }

    public static class Turn {
        public String id;
        public Period period;
        public State.Customer member;
        /** The instalment payment as the bank confirmed it: its time and reference, or 0 and null. */
        public long paidAt;
        public String paymentRef;
    }

    private static final SecureRandom random = new SecureRandom();

    static void register(GatewayServer server) {
        State state = server.state;
        server.onSignedIn("753", (r, c) -> create(state, c, r.param(3), r.param(4)));
        server.onSignedIn("754", (r, c) -> lists(state, c, r.param(2), r.param(4)));
        server.onSignedIn("755", (r, c) -> lottery(state, c, r.param(3)));
        server.onSignedIn("756", (r, c) -> loanPayment(state, c, r.param(2), r.param(3), r.param(5)));
    }

    /** A desk of the owner (its first member). */
    public static synchronized Desk newDesk(State state, State.Customer owner, String title, long instalment) {
        Desk desk = new Desk();
        desk.code = String.valueOf(state.next());
        desk.title = title;
        desk.owner = owner;
        desk.instalment = instalment;
        desk.members.add(owner);
        state.desks.put(desk.code, desk);
        return desk;
    }

    /** Opens the desk's next period with this winner; every member gets a turn in it. */
    public static synchronized Period openPeriod(State state, Desk desk, State.Customer winner) {
        Period period = new Period();
        period.id = String.valueOf(state.next());
        period.desk = desk;
        period.from = desk.periods.isEmpty() ? System.currentTimeMillis() : desk.periods.get(desk.periods.size() - 1).to;
        period.to = period.from + 30 * DAY;
        for (State.Customer member : desk.members) {
            Turn turn = new Turn();
            turn.id = String.valueOf(state.next());
            turn.period = period;
            turn.member = member;
            period.turns.add(turn);
            state.turns.put(turn.id, turn);
            if (member == winner) period.winner = turn;
        }
        desk.periods.add(period);
        state.periods.put(period.id, period);
        return period;
    }

    /** Records a member's instalment of the period as the bank page confirms it. */
    public static synchronized Turn payInstalment(State state, Period period, State.Customer member) {
        for (Turn turn : period.turns) {
            if (turn.member == member) {
                turn.paidAt = System.currentTimeMillis();
                turn.paymentRef = state.digits(12);
                return turn;
            }
        }
        return null;
    }

    /** Params: up7, pp7, customer id, title, subtitle, "1". Answers the new desk's code. */
    static synchronized String create(State state, State.Customer c, String title, String subtitle) {
        if (title.trim().isEmpty()) return join("0", "عنوان صندوق را وارد کنید");
        Desk desk = newDesk(state, c, title.trim(), newDeskInstalment);
        desk.subtitle = subtitle;
        return join(desk.code, OK, "صندوق ایجاد شد");
    }

    /** A list as the screens read it: the row count, the column names, then the rows, '$'-joined. */
    private static String list(String columns, List<String> rows) {
        StringBuilder sb = new StringBuilder().append(rows.size()).append('$').append(columns);
        for (String row : rows) sb.append('$').append(row);
        return join(sb, OK, "فهرست دریافت شد");
    }

    private static String row(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (Object f : fields) sb.append(sb.length() == 0 ? "" : "#").append(f);
        return sb.toString();
    }

    private static String date(long time) {
        return AppUtils.formatJalaliDate(time);
    }

    /**
     * Params: up7, pp7, mode, customer id, key. Mode 1: the customer's desks; 2: the periods of desk
     * (key); 3: the turns of period (key), one a member; 4: the instalments paid towards turn (key)'s loan.
     */
    static String lists(State state, State.Customer c, String mode, String key) {
        List<String> rows = new ArrayList<>();
        synchronized (CashDeskOps.class) {
            switch (mode) {
                case "1":
                    for (Desk desk : state.desks.values())
                        if (desk.members.contains(c))
                            rows.add(row(desk.code, desk.title, desk.owner.id, desk.members.size(), desk.instalment));
                    return list("code#title#owner#members#instalment", rows);
                case "2": {
                    Desk desk = state.desks.get(key);
                    if (desk == null || !desk.members.contains(c)) return join("0", "صندوق یافت نشد");
                    for (Period p : desk.periods) {
                        State.Customer w = p.winner.member;
                        rows.add(row(p.id, p.turns.size(), date(p.from), date(p.to), desk.instalment, w.id, w.firstName,
                                w.lastName, desk.code, p.loanPaid ? "1" : "0"));
                    }
                    return list("period#members#from#to#instalment#winner#firstName#lastName#desk#loanPaid", rows);
                }
                case "3": {
                    Period p = state.periods.get(key);
                    if (p == null || !p.desk.members.contains(c)) return join("0", "دوره یافت نشد");
                    for (Turn t : p.turns) {
                        boolean won = t == p.winner;
                        rows.add(row(t.id, t.member.id, won ? p.turns.size() : 0, date(t.paidAt > 0 ? t.paidAt : p.to),
                                t.paidAt > 0 ? "1" : "0", t.member.code, t.member.firstName, t.member.lastName,
                                t.paymentRef == null ? "0" : t.paymentRef, won && !p.loanPaid ? "0" : "1"));
                    }
                    return list("turn#member#instalments#date#paid#code#firstName#lastName#reference#settled", rows);
                }
                case "4": {
                    Turn turn = state.turns.get(key);
                    if (turn == null || !turn.period.desk.members.contains(c)) return join("0", "نوبت یافت نشد");
                    if (turn == turn.period.winner)
                        for (Turn t : turn.period.turns)
                            if (t.paidAt > 0)
                                rows.add(row(t.id, t.member.id, turn.period.id, date(t.paidAt), turn.period.desk.instalment,
                                        t.member.code, t.member.firstName, t.member.lastName, t.paymentRef));
                    return list("turn#member#period#date#amount#code#firstName#lastName#reference", rows);
                }
                default:
                    return join("0", "نوع فهرست نامعتبر است");
            }
        }
    }

    /** Params: up7, pp7, customer id, desk code. The owner opens the next period; its winner is drawn among those who haven't won. */
    static String lottery(State state, State.Customer c, String deskCode) {
        synchronized (CashDeskOps.class) {
            Desk desk = state.desks.get(deskCode);
            if (desk == null) return join("0", "صندوق یافت نشد");
            if (desk.owner != c) return join("0", "قرعه‌کشی را فقط مدیر صندوق انجام می‌دهد");
            List<State.Customer> candidates = new ArrayList<>(desk.members);
            for (Period p : desk.periods) candidates.remove(p.winner.member);
            if (candidates.isEmpty()) return join("0", "همه اعضای صندوق وام خود را گرفته‌اند");
            State.Customer winner = candidates.get(random.nextInt(candidates.size()));
            openPeriod(state, desk, winner);
            return join(OK, winner.firstName + " " + winner.lastName + " برنده دوره " + desk.periods.size() + " شد");
        }
    }

    /** Params: up7, pp7, period id, turn, customer id, desk code. The owner pays the period's loan to its winner. */
    static String loanPayment(State state, State.Customer c, String periodId, String turnId, String deskCode) {
        synchronized (CashDeskOps.class) {
            Period period = state.periods.get(periodId);
            Turn turn = state.turns.get(turnId);
            if (period == null || turn == null || turn.period != period || !period.desk.code.equals(deskCode))
                return join("0", "نوبت یافت نشد");
            if (period.desk.owner != c) return join("0", "وام را فقط مدیر صندوق پرداخت می‌کند");
            if (turn != period.winner) return join("0", "این نوبت برنده وام این دوره نیست");
            if (period.loanPaid) return join("0", "وام این دوره پیش‌تر پرداخت شده است");
            for (Turn t : period.turns)
                if (t.paidAt == 0) return join("0", "همه اقساط این دوره پرداخت نشده است");
            long loan = period.desk.instalment * period.turns.size();
            synchronized (state) {
                turn.member.wallet.balance += loan;
            }
            period.loanPaid = true;
            return join(OK, "وام پرداخت شد");
        }
    }
}
