/*
 * Drives the cash-desk screens end to end under Robolectric against the test server. The tests
 * seed its State directly through CashDeskOps, then read that state back to check what the app's
 * requests changed. Each test signs in, reaches the desks list through the More tab, clicks on
 * into the fund, lottery, period list, period detail or turn screens, and waits on dialog text or
 * list counts, because answers arrive after the click returns. The helpers share one pattern:
 * scroll a RecyclerView to a position, idle the main looper so the row is bound, then read its
 * TextViews.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.CashDesksActivity;
import bz.itp.PasPay.activity.FundActivity;
import bz.itp.PasPay.activity.LotteryActivity;
import bz.itp.PasPay.activity.PrdDetailsActivity;
import bz.itp.PasPay.activity.PrdListActivity;
import bz.itp.PasPay.activity.TurnDetailListActivity;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.ui.auth.SplashActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import gateway.CashDeskOps;
import gateway.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Cash desks: the desks list and a new desk, the lottery, periods with the instalment payment, turns with the loan payment. */
public class CashDeskTest extends AppTestCase {

    @Test
    public void moreTabListsTheDesksAndANewDeskJoinsTheList() {
        String mobile = newMobile();
        CashDesksActivity desks = openCashDesks(signIn(mobile));
        // The server-side customer is fetched by identity so the later desk lookup and the session
        // removal act on this exact object.
        State.Customer me = server.state.customerByMobile(mobile);
        // A just signed-up customer has no desks; this zero is the baseline for the count of one
        // after creation.
        assertEquals(0, rows(desks).getAdapter().getItemCount());

        click(desks, R.id.btnAddCashDesk);
        FundActivity fund = waitForStart(FundActivity.class);
        // Continue starts disabled; the three spaces typed next are refused by a dialog, and the
        // screen stays open after it is closed.
        assertFalse(fund.findViewById(R.id.btnContinue).isEnabled());
        type(fund, R.id.etTitle, "   ");
        click(fund, R.id.btnContinue);
        waitUntil("the refusal of a blank title", () -> dialogMessage().equals("عنوان صندوق را وارد کنید"));
        dismissDialog();
        assertFalse(fund.isFinishing());

        type(fund, R.id.etTitle, "صندوق خانواده");
        type(fund, R.id.etSutTitle, "پس‌انداز ماهانه");
        click(fund, R.id.btnContinue);
        // The success text comes from a string resource, so the check follows any change of
        // wording.
        waitUntil("the new desk", () -> dialogMessage().equals(fund.getString(R.string.successCreateCashDesk)));
        dismissDialog();
        assertTrue(fund.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fund).getResultCode());
        // Robolectric does not pass a finished activity's result back to its caller by itself, so
        // the test hands FundActivity's code and intent to CashDesksActivity; the following wait
        // expects the list to reload in response.
        shadowOf(desks).receiveResult(new Intent(desks, FundActivity.class), shadowOf(fund).getResultCode(), shadowOf(fund).getResultIntent());

        waitUntil("the list again", () -> rows(desks).getAdapter().getItemCount() == 1);
        // deskOf matches the owner by reference, so this also proves the server stored the desk
        // under the signed-in customer.
        CashDeskOps.Desk desk = deskOf(me);
        assertEquals("صندوق خانواده", desk.title);
        assertEquals("پس‌انداز ماهانه", desk.subtitle);
        View row = row(rows(desks), 0);
        assertEquals("صندوق خانواده", text(row, R.id.tvTitle));
        // One member means the creator alone; tvAmount is newDeskInstalment with separators, so
        // 200000 would read "200,000".
        assertEquals("1", text(row, R.id.tvMemberCount));
        assertEquals(AppUtils.addThousandSeparators(String.valueOf(CashDeskOps.newDeskInstalment)), text(row, R.id.tvAmount));
        // The lottery button shows because this customer owns the desk.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnNewPrd).getVisibility());

        // the session ended elsewhere: the server's 400 signs the user out and no desk is reported made
        server.state.sessions.values().remove(me);
        // The same create flow is repeated after the server has dropped the session.
        click(desks, R.id.btnAddCashDesk);
        FundActivity expired = waitForStart(FundActivity.class);
        type(expired, R.id.etTitle, "صندوق دوم");
        type(expired, R.id.etSutTitle, "پس‌انداز");
        click(expired, R.id.btnContinue);
        // The expired session is seen as SplashActivity starting, not as a success dialog on the
        // fund screen.
        waitForStart(SplashActivity.class);
        assertEquals("", dialogMessage());
    }

    @Test
    public void theOwnerRunsTheLotteryOfHisDeskOnly() {
        String mobile = newMobile();
        // signUp makes the customer on the server without the UI, so desks can be seeded before
        // the app signs in.
        State.Customer me = server.state.signUp(mobile);
        State.Customer other = member("نگار", "احمدی");
        // Two desks are seeded crosswise: the signed-in customer owns one and is only a member of
        // the other, with instalments of 200,000 and 300,000.
        CashDeskOps.Desk mine = CashDeskOps.newDesk(server.state, me, "صندوق من", 200_000);
        mine.members.add(other);
        CashDeskOps.Desk theirs = CashDeskOps.newDesk(server.state, other, "صندوق دیگران", 300_000);
        theirs.members.add(me);

        CashDesksActivity desks = openCashDesks(signIn(mobile));
        // The list holds desks the customer belongs to as well as the one they own.
        waitUntil("both desks", () -> rows(desks).getAdapter().getItemCount() == 2);
        // A member who is not the owner gets no lottery button.
        assertEquals(View.GONE, deskRow(desks, "صندوق دیگران").findViewById(R.id.btnNewPrd).getVisibility());
        deskRow(desks, "صندوق من").findViewById(R.id.btnNewPrd).performClick();
        LotteryActivity lottery = waitForStart(LotteryActivity.class);
        // Two members: the owner plus the one added.
        assertEquals("2", ((TextView) lottery.findViewById(R.id.tvMemberCount)).getText().toString());

        click(lottery, R.id.btnLottery);
        waitUntil("the lottery", () -> dialogMessage().equals(lottery.getString(R.string.successLottery)));
        assertEquals(1, mine.periods.size());
        CashDeskOps.Period period = mine.periods.get(0);
        // The winner is drawn by the server, so either member is accepted.
        assertTrue(period.winner.member == me || period.winner.member == other);
        // The new period has one turn per member, two here.
        assertEquals(2, period.turns.size());
        // The lottery touched only the chosen desk.
        assertTrue(theirs.periods.isEmpty());
        dismissDialog();
        // Closing the success dialog finishes the lottery screen.
        assertTrue(lottery.isFinishing());
    }

    @Test
    public void eachMemberWinsOnceAndThenTheLotteryIsRefused() {
        String mobile = newMobile();
        State.Customer me = server.state.signUp(mobile);
        State.Customer other = member("رضا", "کریمی");
        CashDeskOps.Desk desk = CashDeskOps.newDesk(server.state, me, "صندوق دوستان", 100_000);
        desk.members.add(other);
        // A first period already won by the owner leaves the other member as the only one who can
        // still win.
        CashDeskOps.openPeriod(server.state, desk, me);

        CashDesksActivity desks = openCashDesks(signIn(mobile));
        deskRow(desks, "صندوق دوستان").findViewById(R.id.btnNewPrd).performClick();
        LotteryActivity lottery = waitForStart(LotteryActivity.class);
        click(lottery, R.id.btnLottery);
        waitUntil("the lottery", () -> dialogMessage().equals(lottery.getString(R.string.successLottery)));
        assertEquals(2, desk.periods.size());
        // The second period must go to the one member without a win.
        assertTrue(desk.periods.get(1).winner.member == other);

        // the success dialog closes the screen; the owner opens it again
        dismissDialog();
        deskRow(desks, "صندوق دوستان").findViewById(R.id.btnNewPrd).performClick();
        LotteryActivity again = waitForStart(LotteryActivity.class);
        click(again, R.id.btnLottery);
        // With every member a winner, the server refuses a third draw.
        waitUntil("the refusal", () -> dialogMessage().equals("همه اعضای صندوق وام خود را گرفته‌اند"));
        // The refusal adds no period.
        assertEquals(2, desk.periods.size());
        dismissDialog();
        // Unlike success, the refusal leaves the lottery screen open.
        assertFalse(again.isFinishing());
    }

    /** The bank page answers unpaid and the instalment stays open; paid (the test's setting), the period shows it paid. */
    @Test
    public void aPeriodShowsItsMembersAndOpensTheBankPageWhichPaysTheInstalmentWhenPaid() throws Exception {
        String mobile = newMobile();
        State.Customer me = server.state.signUp(mobile);
        State.Customer owner = member("مریم", "رستمی");
        CashDeskOps.Desk desk = CashDeskOps.newDesk(server.state, owner, "صندوق همکاران", 500_000);
        desk.members.add(me);
        // The owner wins the first period and the signed-in customer the next; only the owner's
        // instalment of the first is paid, so the customer's stays open.
        CashDeskOps.Period period = CashDeskOps.openPeriod(server.state, desk, owner);
        CashDeskOps.Period next = CashDeskOps.openPeriod(server.state, desk, me);
        CashDeskOps.payInstalment(server.state, period, owner);

        CashDesksActivity desks = openCashDesks(signIn(mobile));
        // Tapping the title opens the periods list, while btnNewPrd opens the lottery.
        deskRow(desks, "صندوق همکاران").findViewById(R.id.tvTitle).performClick();
        PrdListActivity periods = waitForStart(PrdListActivity.class);
        waitUntil("the periods", () -> rows(periods).getAdapter() != null && rows(periods).getAdapter().getItemCount() == 2);
        View periodRow = row(rows(periods), 0);
        assertEquals(period.id, text(periodRow, R.id.tvTurn));
        // A row's range is its period's from and to in Jalali dates.
        assertEquals(AppUtils.formatJalaliDate(period.from) + " - " + AppUtils.formatJalaliDate(period.to), text(periodRow, R.id.tvDate));
        assertEquals("2", text(periodRow, R.id.tvMemberCount));
        // The second row's range starts at the first period's end date, not at the second period's
        // own start.
        assertEquals(AppUtils.formatJalaliDate(period.to) + " - " + AppUtils.formatJalaliDate(next.to), text(row(rows(periods), 1), R.id.tvDate));

        tap(rows(periods), 0);
        PrdDetailsActivity details = waitForStart(PrdDetailsActivity.class);
        waitUntil("the members", () -> rows(details).getAdapter() != null && rows(details).getAdapter().getItemCount() == 2);
        assertEquals("2", ((TextView) details.findViewById(R.id.tvMemberCount)).getText().toString());
        String names = visibleTexts(details);
        assertTrue(names, names.contains("مریم رستمی"));
        // The pay button shows because the signed-in member's instalment is unpaid.
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnPayment).getVisibility());

        click(details, R.id.btnPayment);
        // The pay button starts an ACTION_VIEW intent; Robolectric records it instead of opening a
        // browser.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // Without its query, the page address is the server's settings address with the /pay path.
        assertEquals("http://" + server.state.settings.address + "/pay", page.buildUpon().clearQuery().build().toString());
        // The token is decrypted with the app's own RequestEncoder and split on commas into 17
        // fields.
        String[] request = RequestEncoder.decryptAes(page.getQueryParameter("token"), details).split(",");
        assertEquals(17, request.length);
        // Field 5 is the desk instalment without separators, field 7 today's Jalali date.
        assertEquals("500000", request[5]);
        assertEquals(AppUtils.getCurrentJalaliDate(), request[7]);
        // Field 14 joins a fixed prefix, the wallet pan, a fixed code, then the period id and
        // customer id each zero-padded to 20 digits, so an id of 7 becomes nineteen zeros then 7.
        assertEquals("napp0100" + me.wallet.pan + "802" + String.format("%020d", Long.parseLong(period.id))
                + String.format("%020d", Long.parseLong(me.id)), request[14]);

        // An unpaid return from the bank page shows a failure dialog and leaves the turn open.
        payAtBankPage(browser, false);
        assertEquals("پرداخت انجام نشد.", dialogMessage());
        // Turn 1 is the signed-in customer's; paidAt stays 0.
        assertEquals(0, period.turns.get(1).paidAt);
        // A paid return lands on the main tabs with a dialog giving the amount with separators.
        MainTabActivity back = payAtBankPage(browser, true);
        assertTrue(dialogMessage(), dialogMessage().contains("مبلغ: 500,000"));
        // The desks and period are opened afresh so the detail reloads from the server.
        PrdDetailsActivity paid = openPeriod(openCashDesks(back), "صندوق همکاران");
        waitUntil("the members", () -> rows(paid).getAdapter().getItemCount() == 2);
        // The member's row now shows the payment date in tvMessage, today in Jalali.
        assertEquals(AppUtils.getCurrentJalaliDate(), text(row(rows(paid), 1), R.id.tvMessage));
        assertEquals(View.GONE, paid.findViewById(R.id.btnPayment).getVisibility());
    }

    @Test
    public void theOwnerPaysTheLoanOfAPeriodToItsWinner() {
        String mobile = newMobile();
        State.Customer me = server.state.signUp(mobile);
        State.Customer winner = member("سارا", "محمدی");
        CashDeskOps.Desk desk = CashDeskOps.newDesk(server.state, me, "صندوق محله", 400_000);
        desk.members.add(winner);
        CashDeskOps.Period period = CashDeskOps.openPeriod(server.state, desk, winner);
        CashDeskOps.payInstalment(server.state, period, me);
        // Both instalments paid make the loan 2 × 400,000 = 800,000.
        CashDeskOps.payInstalment(server.state, period, winner);
        long balance = winner.wallet.balance;

        // Position 1 is the winner, added after the owner.
        TurnDetailListActivity turn = openTurn(openCashDesks(signIn(mobile)), "صندوق محله", 1);
        waitUntil("the instalments", () -> rows(turn).getAdapter() != null && rows(turn).getAdapter().getItemCount() == 2);
        // The pay button is enabled only because every instalment is in.
        assertTrue(turn.findViewById(R.id.btnPayment).isEnabled());

        click(turn, R.id.btnPayment);
        waitUntil("the loan payment", () -> dialogMessage().equals(turn.getString(R.string.successPayment)));
        assertTrue(period.loanPaid);
        // Paying moves the whole 800,000 into the winner's wallet.
        assertEquals(balance + 800_000, winner.wallet.balance);
        dismissDialog();
        // After the dialog the app goes back to the desks list and the turn screen finishes.
        waitForStart(CashDesksActivity.class);
        assertTrue(turn.isFinishing());
    }

    @Test
    public void theLoanWaitsForEveryInstalmentAndOnlyTheOwnerPaysIt() {
        String mobile = newMobile();
        State.Customer me = server.state.signUp(mobile);
        State.Customer owner = member("علی", "نوری");
        CashDeskOps.Desk desk = CashDeskOps.newDesk(server.state, owner, "صندوق فامیل", 250_000);
        desk.members.add(me);
        CashDeskOps.Period period = CashDeskOps.openPeriod(server.state, desk, me);
        // Only the winner's own instalment is paid; the owner's is missing.
        CashDeskOps.payInstalment(server.state, period, me);

        // one of two instalments in: the winner's turn can't be paid yet
        CashDesksActivity desks = openCashDesks(signIn(mobile));
        PrdDetailsActivity details = openPeriod(desks, "صندوق فامیل");
        TurnDetailListActivity turn = openTurn(details, 1);
        // One instalment row, one of two paid.
        waitUntil("the instalments", () -> rows(turn).getAdapter() != null && rows(turn).getAdapter().getItemCount() == 1);
        assertFalse(turn.findViewById(R.id.btnPayment).isEnabled());

        // all in: the turn can be paid, but the server leaves it to the owner
        CashDeskOps.payInstalment(server.state, period, owner);
        // The turn is reopened from the same detail screen after the owner's instalment is paid on
        // the server.
        TurnDetailListActivity full = openTurn(details, 1);
        waitUntil("the instalments", () -> rows(full).getAdapter() != null && rows(full).getAdapter().getItemCount() == 2);
        click(full, R.id.btnPayment);
        // Every instalment is in, but the signed-in member is not the owner, so the server
        // refuses.
        waitUntil("the refusal", () -> dialogMessage().equals("وام را فقط مدیر صندوق پرداخت می‌کند"));
        // The refusal leaves the loan unpaid on the server.
        assertFalse(period.loanPaid);
        dismissDialog();

        // a paid loan leaves nothing to pay
        period.loanPaid = true;
        // The detail is opened afresh so the turn reloads with loanPaid, which was set directly on
        // the server.
        PrdDetailsActivity again = openPeriod(desks, "صندوق فامیل");
        TurnDetailListActivity settled = openTurn(again, 1);
        waitUntil("the instalments", () -> rows(settled).getAdapter() != null && rows(settled).getAdapter().getItemCount() == 2);
        // With the loan paid the button is hidden, not just disabled.
        assertEquals(View.GONE, settled.findViewById(R.id.btnPayment).getVisibility());
    }

    // --- helpers

    private static State.Customer member(String firstName, String lastName) {
        // A second customer is signed up under a new number and given a name, which the detail
        // screen shows.
        State.Customer c = server.state.signUp(newMobile());
        c.firstName = firstName;
        c.lastName = lastName;
        return c;
    }

    /**
     * Returns the first desk in map order whose owner is this exact object; a missing desk fails
     * the test with the owner's mobile.
     */
    private static CashDeskOps.Desk deskOf(State.Customer owner) {
        for (CashDeskOps.Desk desk : server.state.desks.values())
            if (desk.owner == owner) return desk;
        throw new AssertionError("no desk of " + owner.mobile);
    }

    /** The More tab's cash desks row, and the list it opens, loaded. */
    private static CashDesksActivity openCashDesks(MainTabActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.mnu_more);
        // Idling lets the tab switch lay out the settings list before its rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView services = main.findViewById(R.id.rvSetting);
        // The cash desks entry is found by its label, not by position.
        rowWith(services, R.id.tvText, main.getString(R.string.cashDesks)).performClick();
        CashDesksActivity desks = waitForStart(CashDesksActivity.class);
        // A hidden progress bar marks the end of the desks request.
        waitUntil("the desks", () -> desks.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return desks;
    }

    /** The desk's periods, and the detail of its first period, loaded. */
    private static PrdDetailsActivity openPeriod(CashDesksActivity desks, String title) {
        deskRow(desks, title).findViewById(R.id.tvTitle).performClick();
        PrdListActivity periods = waitForStart(PrdListActivity.class);
        // The first period is tapped only once at least one row exists.
        waitUntil("the periods", () -> rows(periods).getAdapter() != null && rows(periods).getAdapter().getItemCount() > 0);
        tap(rows(periods), 0);
        PrdDetailsActivity details = waitForStart(PrdDetailsActivity.class);
        // This waits only for an adapter; callers wait for the row count they need.
        waitUntil("the members", () -> rows(details).getAdapter() != null);
        return details;
    }

    private static TurnDetailListActivity openTurn(CashDesksActivity desks, String title, int member) {
        return openTurn(openPeriod(desks, title), member);
    }

    /** The turn of the period's member at this position (the desk's members in order). */
    private static TurnDetailListActivity openTurn(PrdDetailsActivity details, int member) {
        // Positions follow the desk's member order, owner first for desks seeded with newDesk.
        tap(rows(details), member);
        return waitForStart(TurnDetailListActivity.class);
    }

    private static RecyclerView rows(Activity activity) {
        // Every screen in these flows uses the same recyclerView id for its list.
        return activity.findViewById(R.id.recyclerView);
    }

    private static View deskRow(CashDesksActivity desks, String title) {
        return rowWith(rows(desks), R.id.tvTitle, title);
    }

    private static View rowWith(RecyclerView list, int id, String text) {
        // Each position is scrolled to and bound in turn; the first row whose view text matches is
        // returned, otherwise the test fails.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (text(row(list, i), id).equals(text)) return row(list, i);
        throw new AssertionError("no row " + text + " in the list");
    }

    /** The row's view at this position, scrolled to and laid out. */
    private static View row(RecyclerView list, int position) {
        // Without scrolling and idling, an off-screen position has no bound holder and the lookup
        // returns null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        // The view under this id is assumed to be a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Presses the OK button of DialogHelper's dialog. */
    private static void dismissDialog() {
        // Only the most recent dialog is closed; earlier ones are left as they are.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnOK).performClick();
        // Idling runs what the OK click posts, such as finishing the screen, before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
