/*
 * Starts every activity the manifest declares in the bz.itp.PasPay package under Robolectric and
 * draws its window at 720 by 1280. Each activity gets the extras prepared for it in a map keyed by
 * full class name, or a bare Intent when none are listed. Crashes and blank draws are gathered
 * instead of stopping the loop, and after a five-second wait the test fails with the whole list.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.Period;
import bz.itp.PasPay.classes.ServiceResult;
import bz.itp.PasPay.classes.TerminalInfo;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.customObject.PaymentRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Every activity of the manifest starts with the extras its callers give, and draws. */
public class ScreensTest extends AppTestCase {

    @Test
    public void everyActivityOfTheManifestStartsAndDraws() throws Exception {
        signIn(newMobile());
        // One terminal object is handed to all three screens that read a terminalInfo extra;
        // period and desk below are shared the same way.
        TerminalInfo terminal = new TerminalInfo("1001", "فروشگاه", "فروشگاه", "پایانه", "0", "1001",
                "", "", "1000", "12345678", "0", "0", "0");
        Period period = new Period("دوره ۱", "3", "1403/01/01", "1403/02/01", "2001", "1", "1000000");
        ServiceResult desk = new ServiceResult("", "2001", "صندوق", "100001", "3", "1000000", "");
        Map<String, Intent> extras = new HashMap<>();
        put(extras, "activity.TerminalInfoActivity").putExtra("terminalInfo", terminal);
        put(extras, "ui.pakPay.BuyPakActivity").putExtra("terminalInfo", terminal);
        put(extras, "ui.pakPay.AddNewCardActivity").putExtra("terminalInfo", terminal);
        put(extras, "ui.pakPay.ResultActivity").putExtra("CC", new CardDetails()).putExtra("PR", new PaymentRequest());
        put(extras, "activity.ReportAbuseActivity").putExtra("merchantObject", new TransactionRecord());
        put(extras, "activity.MerchantDetailActivity").putExtra("merchantObject", new TransactionRecord());
        put(extras, "activity.ConfirmActivity").putExtra("confirmText", "انتقال وجه").putExtra("srcCardNumber", "6037990000000006")
                .putExtra("desCardNumber", "6037990000000014").putExtra("refNo", "1").putExtra("eAmount", "10000");
        put(extras, "ui.main.submenu.BuyCardChargeActivity").putExtra("ePhoneNumber", "09120000000").putExtra("eAmount", "10000")
                .putExtra("eOperatorType", "1").putExtra("eprofileId", "1").putExtra("exteraInfo", "");
        put(extras, "ui.main.submenu.factor.FactorListActivity").putExtra("mode", "1");
        put(extras, "ui.main.submenu.factor.FactorDetailActivity").putExtra("factorId", "1");
        put(extras, "activity.PrdListActivity").putExtra("cashDesk", desk);
        put(extras, "activity.LotteryActivity").putExtra("cashDesk", desk);
        // Here cashDesk is a plain string, while the product list and lottery screens get a
        // ServiceResult under the same key.
        put(extras, "activity.PrdDetailsActivity").putExtra("period", period).putExtra("cashDesk", "صندوق");
        put(extras, "activity.TurnDetailListActivity").putExtra("turns", period);
        put(extras, "ui.messanger.ChatActivity").putExtra("cellphone", "09120000000").putExtra("fullName", "مخاطب")
                .putExtra("id", "1").putExtra("lastId", "0").putExtra("minMsgId", "0").putExtra("maxMsgId", "0")
                .putExtra("lastReadId", "0").putExtra("cstmrCode", "100001");
        put(extras, "ui.update.UpdateAppActivity").putExtra("latestVersion", "1.0.0");

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities;
        StringBuilder failures = new StringBuilder();
        int drawn = 0;
        for (ActivityInfo info : activities) {
            // Activities outside the app's package are skipped.
            if (!info.name.startsWith("bz.itp.PasPay.")) continue;
            // Screens without a map entry get an empty Intent; the map's own Intent is reused and
            // gets its component set on the next line.
            Intent intent = extras.getOrDefault(info.name, new Intent());
            intent.setClassName(pkg, info.name);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                if (!draws(activity)) failures.append(info.name).append(": draws nothing\n");
                drawn++;
            } catch (Throwable t) {
                // Catching Throwable keeps one failing screen from hiding the rest; each failure
                // is one line naming the class and the exception.
                failures.append(info.name).append(": ").append(t).append('\n');
            }
        }
        // the screens' answers land while they still stand, not on the next test's main looper
        long end = System.currentTimeMillis() + 5000;
        // The condition ignores the screens and turns true once 5000 ms of wall time have passed
        // since end was set.
        waitUntil("the screens' answers", () -> System.currentTimeMillis() > end);
        if (failures.length() > 0) fail(failures.toString());
        // A floor on the count, so the test cannot pass when the package filter matches almost
        // nothing.
        assertTrue(drawn > 50);
    }

    /**
     * Stores a new Intent under the full class name and returns it for chained putExtra calls; a
     * repeated name replaces the earlier Intent.
     */
    private static Intent put(Map<String, Intent> extras, String name) {
        Intent intent = new Intent();
        extras.put("bz.itp.PasPay." + name, intent);
        return intent;
    }

    /** Lays the window out at a phone's size and draws it; true when the window painted the whole canvas. */
    private static boolean draws(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs give the decor view a size of 720 by 1280, whatever its layout params ask.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // The bitmap starts magenta, so a pixel still magenta after drawing is one the window left
        // unpainted or transparent.
        bitmap.eraseColor(Color.MAGENTA);
        root.draw(new Canvas(bitmap));
        // Only the top-left and bottom-right pixels are tested, so a screen that itself paints
        // magenta at a corner counts as blank.
        return bitmap.getPixel(0, 0) != Color.MAGENTA && bitmap.getPixel(719, 1279) != Color.MAGENTA;
    }
}
