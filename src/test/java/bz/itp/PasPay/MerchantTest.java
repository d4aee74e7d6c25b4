/*
 * Robolectric tests that drive the merchant screens of the app end to end against the server state
 * that AppTestCase provides as `server`, reached through `server.state` and
 * `MerchantOps.of(server)`. Most tests build a fresh merchant with newMerchant and seed sales,
 * shebas or images on the server side. They then call becomeMerchant so the app stores the
 * acceptor's terminals locally, open a screen through clickMoreRow and waitForStart, and poll with
 * waitUntil until each asynchronous load shows up in the views. Whenever the tests change or read
 * the lists and maps of `MerchantOps` or `State`, they hold that object's lock, because the server
 * side reads the same objects. The helpers at the end find views, pick spinner items and dates,
 * lay out dialogs, decode the shown QR code and build noisy JPEGs and valid shebas.
 */
package bz.itp.PasPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.AcceptorDetailActivity;
import bz.itp.PasPay.activity.AcceptorListActivity;
import bz.itp.PasPay.activity.AccountsListActivity;
import bz.itp.PasPay.activity.MerchantDetailActivity;
import bz.itp.PasPay.activity.Merchant_Activity;
import bz.itp.PasPay.activity.MrchQrActivity;
import bz.itp.PasPay.activity.ShabaActivity;
import bz.itp.PasPay.activity.TodayReportActivity;
import bz.itp.PasPay.activity.TransactionsReportActivity;
import bz.itp.PasPay.activity.UploadActivity;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.main.submenu.sizpaymanage.SizPayActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import gateway.MerchantOps;
import gateway.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The merchant's tools from the More tab's merchant row (and the merchant directory and SizPay from
 * their rows): acceptor lists, today's report and the report filter, shop images, the payment QR,
 * the directory, shebas, settlement, the SizPay panel.
 */
public class MerchantTest extends AppTestCase {

    /**
     * The sheba of bank "017" is registered before becomeMerchant, so the detail screen's first
     * load already lists it. The second terminal exists only on the server until the refresh menu
     * item asks again. The expandable list is then checked against what the detail screen stored.
     */
    @Test
    public void acceptorTerminalAndShebaListsLoadAndRefresh() {
        Merchant m = newMerchant();
        MerchantOps.Sheba sheba = addSheba(m.customer, "017");
        becomeMerchant(m);

        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.acceptor_content);
        AcceptorDetailActivity detail = waitForStart(AcceptorDetailActivity.class);
        // Only the sheba list is awaited; the acceptor and terminal lists are asserted right
        // after, so they must be filled by the time the shebas arrive.
        waitUntil("the sheba list", () -> count(detail, R.id.rvSheba) == 1);
        assertEquals(1, count(detail, R.id.rvAcceptors));
        assertEquals(1, count(detail, R.id.rvTerminal));
        String texts = visibleTexts(detail);
        assertTrue(texts, texts.contains(m.acceptor.code) && texts.contains(m.acceptor.name));
        assertTrue(texts, texts.contains(m.terminal.code) && texts.contains(sheba.number));

        // Added on the server only: the open screen still shows one terminal until the refresh
        // below.
        State.Terminal second = server.state.newTerminal(m.acceptor, "صندوق دو");
        shadowOf(detail).clickMenuItem(R.id.itmRefresh);
        waitUntil("the second terminal", () -> count(detail, R.id.rvTerminal) == 2);
        assertTrue(visibleTexts(detail).contains(second.code));

        // the expandable list shows what the detail screen stored: acceptors, terminals, shebas
        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.acceptorList);
        AcceptorListActivity list = waitForStart(AcceptorListActivity.class);
        ExpandableListView groups = list.findViewById(R.id.exList);
        // Three groups with 1, 2 and 1 children: the one acceptor, the two terminals
        // (newMerchant's and the second one), and the one sheba.
        assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
        assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(2));
        server.state.newTerminal(m.acceptor, "صندوق سه");
        shadowOf(list).clickMenuItem(R.id.itmRefresh);
        // Both conditions are checked together, so the wait ends only when the terminal group
        // holds the third terminal and no other group has been added.
        waitUntil("the third terminal", () -> groups.getExpandableListAdapter().getGroupCount() == 3
                && groups.getExpandableListAdapter().getChildrenCount(1) == 3);
    }

    /**
     * Three sales are seeded: 120,000 confirmed a minute ago, 30,000 reversed two minutes ago, and
     * 75,000 confirmed a day ago. pay credits every sale that is not reversed, so the balance is
     * 120,000 + 75,000 = 195,000. The test then widens the dates, drops the success-only box and
     * opens, saves and shares one receipt.
     */
    @Test
    public void todayReportShowsTodaysSectionBalanceFiltersAndReceipt() throws Exception {
        Merchant m = newMerchant();
        // One day is 24 × 3,600,000 = 86,400,000 ms.
        long now = System.currentTimeMillis(), day = 24 * 3600_000L;
        State.Transaction sale = pay(m.terminal, 120000, now - 60_000, true, false);
        pay(m.terminal, 30000, now - 120_000, false, true);
        pay(m.terminal, 75000, now - day, true, false);
        becomeMerchant(m);

        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.transactions);
        TodayReportActivity report = waitForStart(TodayReportActivity.class);
        ListView list = report.findViewById(R.id.pinnedList);
        // today's purchases, successful or not, under one date header
        waitUntil("today's report", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(AppUtils.getCurrentJalaliDate(), list.getAdapter().getItem(0));
        waitUntil("the balance", () -> "195,000".equals(text(report, R.id.tvRemain)));

        // from yesterday, successful only (the checked box): two dates, one sale each
        pickDate(report, R.id.btnFromDate, now - day);
        // From yesterday, with only successful sales, the count is 4: today's header, today's
        // confirmed sale, yesterday's header at position 2, and yesterday's sale. The newest day
        // comes first.
        waitUntil("two days", () -> list.getAdapter().getCount() == 4);
        assertEquals(AppUtils.formatJalaliDate(now - day), list.getAdapter().getItem(2));
        ((CheckBox) report.findViewById(R.id.chBox_TrState0)).setChecked(false);
        click(report, R.id.btnGetReport);
        // Unchecking the box lets the reversed 30,000 sale in, which makes 5 rows.
        waitUntil("the failed sale too", () -> list.getAdapter().getCount() == 5);

        // a row's receipt, saved as an image and shared
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertEquals("120,000", text(receipt, R.id.tvAmount));
        assertEquals(sale.rrn, text(receipt, R.id.tvRefNumber));
        assertEquals(m.terminal.code, text(receipt, R.id.tv_TerminalCode));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay");
        // Files are counted before and after, so the check holds whatever the Pictures folder
        // already contains from earlier saves.
        int before = files(pictures);
        layout(receipt.getWindow().getDecorView()); // drawn, as on a screen, before it is saved
        receipt.findViewById(R.id.btnbtn_trnDialog_PrtSrc).performClick();
        // The save finishes on the main looper, so it is drained before the folder is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, files(pictures));
        // as on a device, the public Pictures folder lies under the external storage the share provider serves
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().getParentFile().toPath());
        receipt.findViewById(R.id.btn_trnDialog_Share).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent; the wrapped intent is read
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // closed with the back key; a row tapped with no shop stored on the phone opens a new receipt
        receipt.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Every row of the local acceptor table is deleted, so the next receipt has no stored shop
        // to fill its phone field from.
        new PasPayDatabaseHelper(report).getWritableDatabase().delete(PasPayDatabaseHelper.TBL_I_ACCPTR, null, null);
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance is shown, not the closed one, and its acceptor phone field stays
        // empty.
        assertTrue(again != receipt && again.isShowing());
        assertEquals("", text(again, R.id.tvAcceptorPhone));
    }

    /**
     * Sales of 18,000 on the first terminal and 64,000 on the second. The filter screen picks the
     * second terminal and hands the matching rows to the report screen. The report screen's own
     * filter is then widened to both terminals. Finally, a settled-only filter matches nothing, so
     * a message appears and no screen is started.
     */
    @Test
    public void reportFilterHandsItsRowsToTheReportScreenOrSaysThereAreNone() {
        Merchant m = newMerchant();
        State.Terminal second = server.state.newTerminal(m.acceptor, "صندوق دو");
        pay(m.terminal, 18000, System.currentTimeMillis(), true, false);
        State.Transaction sale = pay(second, 64000, System.currentTimeMillis(), true, false);
        becomeMerchant(m);

        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.transactionsReport);
        TransactionsReportActivity filter = waitForStart(TransactionsReportActivity.class);
        // Position 0 is the empty choice, so 1 and 2 are the two terminals; 2 is the one added
        // here.
        select(filter, R.id.spTerminalCode, 2); // the second terminal, read as the shop and the terminal
        assertEquals(m.acceptor.code + "_" + second.code, text(((Spinner) filter.findViewById(R.id.spTerminalCode)).getSelectedView(), R.id.tvCode));
        click(filter, R.id.btnGetReport);
        TodayReportActivity report = waitForStart(TodayReportActivity.class);
        ListView list = report.findViewById(R.id.pinnedList);
        // Two items: one date header and the second terminal's single 64,000 sale.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(visibleTexts(report).contains(sale.rrn));
        // The filter stores its choice under "chk_trn_vld" in the preferences; this run stores
        // "0".
        assertEquals("0", filter.prefs.getString("chk_trn_vld", ""));

        // on the report screen's own filter, a terminal picked and then the empty choice again: both terminals' sales
        click(report, R.id.btnToggle1);
        select(report, R.id.spTerminalCode, 2);
        select(report, R.id.spTerminalCode, 0);
        click(report, R.id.btnGetReport);
        // Three items: the header and the sales of both terminals.
        waitUntil("both terminals' sales", () -> list.getAdapter().getCount() == 3);

        // settled only: nothing has been settled yet
        ((CheckBox) filter.findViewById(R.id.chBox_TaState0)).setChecked(true);
        click(filter, R.id.btnGetReport);
        waitUntil("the no-transactions message", () -> dialogMessage().equals("تراکنشی ثبت نشده است."));
        // No report screen is started when the filter matches no rows.
        org.junit.Assert.assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * One 100×80 image is seeded on the server under the acceptor's code. The gallery lists it,
     * and tapping it loads the bytes into the large view, recognised by its width. A 1,600×1,200
     * picked photo and a 640×480 camera photo are then uploaded, which brings the server's count
     * to 3.
     */
    @Test
    public void shopImagesListThenAPickedAndATakenPhotoAreCompressedAndUploaded() throws Exception {
        Merchant m = newMerchant();
        MerchantOps ops = MerchantOps.of(server);
        // The images map is shared with the server side, so it is changed only under the ops lock,
        // as imagesOf reads it.
        synchronized (ops) {
            ops.images.computeIfAbsent(m.acceptor.code, k -> new java.util.LinkedHashMap<>()).put("shop1.jpg", jpeg(100, 80));
        }
        becomeMerchant(m);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.profile);
        UploadActivity upload = waitForStart(UploadActivity.class);
        Gallery gallery = upload.findViewById(R.id.gallery);
        waitUntil("the shop's images", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 1);
        gallery.performItemClick(null, 0, 0);
        ImageView selected = upload.findViewById(R.id.imgSelectedImage);
        waitUntil("the image from the server", () -> selected.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) selected.getDrawable()).getBitmap().getWidth() == 100);

        // the gallery: the picker is asked for an image, the test hands back a large photo
        click(upload, R.id.btnSelectFile);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(upload.getCacheDir(), "picked.jpg");
        write(picked, jpeg(1600, 1200));
        // Request code 2 is taken as the gallery's result; the file URI points at the JPEG written
        // into the cache directory.
        upload.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(((ImageView) upload.findViewById(R.id.imgSelectedImage)).getDrawable());
        click(upload, R.id.btnUploadFile);
        waitUntil("the upload", () -> imagesOf(m.acceptor).size() == 2);
        byte[] stored = imagesOf(m.acceptor).get("picked.jpg");
        // The stored bytes are smaller than the quality-100 original, yet the width stays 1,600:
        // the image is compressed, not scaled.
        assertTrue("compressed: " + stored.length + " of " + picked.length(), stored.length < picked.length());
        assertEquals(1600, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
        // After an upload, the progress bar is gone and the upload button is disabled until
        // another image is chosen.
        waitUntil("the upload's end", () -> upload.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && !upload.findViewById(R.id.btnUploadFile).isEnabled());

        // the camera writes its photo where the app asked (as on a device, Pictures lies under the external storage the provider serves)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        click(upload, R.id.btnCCamera); // writing the photo needs more than the gallery's read permission
        // With only the read permission granted, the first camera click starts the permission
        // request activity instead of the camera.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(upload, R.id.btnCCamera);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme()); // shared through the app's FileProvider: a file: URI throws on Android 7+
        // The photo is written through the content resolver to the URI the app passed in
        // EXTRA_OUTPUT, as a camera app would write it.
        try (java.io.OutputStream out = upload.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(640, 480));
        }
        // Request code 1 is the camera's; the result carries no data intent, since the photo is
        // already at the output URI.
        upload.onActivityResult(1, Activity.RESULT_OK, null);
        click(upload, R.id.btnUploadFile);
        waitUntil("the photo's upload", () -> imagesOf(m.acceptor).size() == 3);
    }

    /**
     * The shown QR code is decoded and decrypted through qrContent, and its comma-separated
     * content is checked: a version tag, the terminal code, the amount and the expiry time in ms,
     * with 0 for none. Amounts under 100 rials hide the code and refuse to save. A 50,000 code
     * with a one-day expiry is saved as a 512-pixel PNG.
     */
    @Test
    public void paymentQrCarriesTerminalAmountAndExpiryAndIsSavedAsPng() throws Exception {
        Merchant m = newMerchant();
        becomeMerchant(m);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.createQR);
        MrchQrActivity qr = waitForStart(MrchQrActivity.class);
        select(qr, R.id.spTerminalCode, 1);
        // the picker reads as the shop and the terminal
        assertEquals(m.acceptor.code + "_" + m.terminal.code, text(((Spinner) qr.findViewById(R.id.spTerminalCode)).getSelectedView(), R.id.tvCode));
        screenshot(qr, "qr-terminal-picker");
        // With no amount typed, the content carries "000" as the amount and 0 as the expiry.
        assertEquals("ITP_v3," + m.terminal.code + ",000,0", qrContent(qr));

        // under 100 rials there is no code and nothing is saved
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay");
        int before = files(pictures);
        type(qr, R.id.etAmount, "50");
        shadowOf(Looper.getMainLooper()).idle();
        // For "50" the image is hidden, so qrContent, which asserts visibility, is not called
        // here.
        assertEquals(View.GONE, qr.findViewById(R.id.imgQrCode).getVisibility());
        click(qr, R.id.btnSaveQrCode);
        assertTrue(dialogMessage(), dialogMessage().startsWith("مبلغ نامعتبر است"));
        // The refused save leaves the folder's file count unchanged.
        assertEquals(before, files(pictures));

        type(qr, R.id.etAmount, "50000");
        click(qr, R.id.swExpireDate);
        // The time is taken before the day is picked, so the expiry is expected near asked +
        // 86,400,000 ms. A 60-second tolerance covers the time between the two.
        long asked = System.currentTimeMillis();
        select(qr, R.id.spDays, 1);
        // The field shows the amount grouped, as "50,000", while the code carries the plain
        // "50000".
        assertEquals("50,000", text(qr, R.id.etAmount));
        String[] content = qrContent(qr).split(",");
        assertEquals(m.terminal.code, content[1]);
        assertEquals("50000", content[2]);
        long expiry = Long.parseLong(content[3]);
        assertTrue(Math.abs(expiry - asked - 24 * 3600_000L) < 60_000);
        assertEquals(AppUtils.formatDateTime(expiry), text(qr, R.id.tvExpireDate));

        click(qr, R.id.btnSaveQrCode);
        assertEquals("در مسیر sdcard/pictures/PasPay ذخیره شد", dialogMessage());
        File saved = null;
        // The saved file is found by its prefix, "QR-v3_", then the terminal code and "_". Its
        // name ends with the amount and the rial word.
        for (File f : pictures.listFiles())
            if (f.getName().startsWith("QR-v3_" + m.terminal.code + "_")) saved = f;
        assertNotNull(saved);
        assertTrue(saved.getName().endsWith("50000ریال.png"));
        assertEquals(512, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // a second code, without expiry, is saved as a second file
        click(qr, R.id.swExpireDate);
        type(qr, R.id.etAmount, "70000");
        assertEquals("ITP_v3," + m.terminal.code + ",70000,0", qrContent(qr));
        click(qr, R.id.btnSaveQrCode);
        // Two saves, for 50,000 and 70,000, make two new files; the refused "50" added none.
        assertEquals(before + 2, files(pictures));
    }

    /**
     * A tag from the nanosecond clock is put into each listing's name, and the search uses it, so
     * only this test's three listings match. The listings are a bakery (group 2, region 1, city
     * 11, 0 discount), a cafe (group 3, region 1, city 12, 10) and a clothing shop (group 1,
     * region 2, city 21, 5). The narrowing goes 1, then 2, then 1.
     */
    @Test
    public void directoryFiltersByRegionCityRangeAndSearchAndKeepsFavourites() {
        String tag = "T" + (System.nanoTime() % 1_000_000);
        State.Acceptor bakery = listed("نانوایی " + tag, "2", "1", "11", 0);
        State.Acceptor cafe = listed("کافه " + tag, "3", "1", "12", 10);
        listed("پوشاک " + tag, "1", "2", "21", 5);
        String mobile = newMobile();
        MainTabActivity main = signIn(mobile);

        clickMoreRow(main, R.id.rvRowOne, R.string.merchantList);
        Merchant_Activity directory = waitForStart(Merchant_Activity.class);
        Spinner groups = directory.findViewById(R.id.spinnerAccGrp_mrchnt);
        Spinner regions = directory.findViewById(R.id.spinnerRegion_mrchnt);
        waitUntil("the groups", () -> groups.getCount() == 4);
        click(directory, R.id.btnToggle); // the filter panel: its spinners ask for the regions once shown
        waitUntil("the regions", () -> regions.getCount() == 4);
        assertEquals("رستوران", labelOf(groups, 3));

        // the range starts at 0 to 0: of the three, only the one without a discount
        search(directory, tag);
        // The discount range starts at 0 to 0, so only the bakery, with 0 discount, matches.
        assertEquals(1, count(directory, R.id.recyclerview_merchant));
        assertTrue(visibleTexts(directory).contains(bakery.name));

        ((NumberPicker) directory.findViewById(R.id.npTo)).setValue(99);
        select(directory, R.id.spinnerRegion_mrchnt, 1);
        Spinner cities = directory.findViewById(R.id.spinnerCity_mrchnt);
        waitUntil("Tehran's cities", () -> cities.getCount() == 3);
        // Raising the upper bound to 99 and picking region position 1 leaves two listings. Picking
        // city position 2 below leaves only the cafe.
        assertEquals(2, count(directory, R.id.recyclerview_merchant));
        select(directory, R.id.spinnerCity_mrchnt, 2);
        waitUntil("the city's merchant", () -> count(directory, R.id.recyclerview_merchant) == 1);
        assertTrue(visibleTexts(directory).contains(cafe.name));

        // a star is kept by the server and lists the favourites
        RecyclerView list = directory.findViewById(R.id.recyclerview_merchant);
        holder(list, 0).findViewById(R.id.favarite_merchant).performClick();
        State.Customer customer = server.state.customerByMobile(mobile);
        waitUntil("the favourite", () -> customer.favourites.contains(cafe.code));
        // The star is recorded on the server in the customer's favourites and also in the local
        // database, where it is found by the tag.
        waitUntil("the stored star", () -> new PasPayDatabaseHelper(directory).getAcceptorsByKind("1", tag).size() == 1);
        // The favourites menu item lists only starred listings, which here is the cafe.
        shadowOf(directory).clickMenuItem(R.id.favourite_merchant);
        assertEquals(1, count(directory, R.id.recyclerview_merchant));

        holder(list, 0).findViewById(R.id.card_merchant).performClick();
        MerchantDetailActivity detail = waitForStart(MerchantDetailActivity.class);
        assertEquals(cafe.name, text(detail, R.id.tvMerchantName));
        assertEquals(cafe.phone, text(detail, R.id.tvMerchantPhone));
        // The detail screen shows for group "3" the same label that the group spinner shows at
        // position 3.
        assertEquals("رستوران", text(detail, R.id.tvMerchantGroup));
    }

    /**
     * The form is tried three times. A valid sheba with the wrong bank picked gets the bank
     * message. A sheba with its last digit changed gets the checksum message. The valid sheba with
     * the right bank is registered on the server and then listed when the screen opens again.
     */
    @Test
    public void shebaIsCheckedAgainstItsBankAndChecksumThenRegisteredAndListed() {
        Merchant m = newMerchant();
        becomeMerchant(m);
        // Luhn is applied to 6 + 9 digits, which gives the 16-digit card that fillSheba splits
        // into four groups of 4.
        String card = State.luhn("603799" + server.state.digits(9));
        // Bank "017", seven zeros and 12 digits make the 22-digit body. With "IR" and two check
        // digits, the sheba is 26 characters.
        String sheba = sheba("017", "0000000" + server.state.digits(12));

        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.bankInfo);
        ShabaActivity form = waitForStart(ShabaActivity.class);
        // There are five bank entries; the hidden progress bar marks that the existing shebas have
        // loaded too.
        waitUntil("the banks and the shebas", () -> ((Spinner) form.findViewById(R.id.spBank)).getCount() == 5
                && form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        fillSheba(form, card, sheba, 2); // بانک ملت
        click(form, R.id.btnOk);
        waitUntil("the bank message", () -> dialogMessage().equals("شماره شبا از بانک انتخاب‌شده نیست"));
        clickDialogOk();
        // The last character is raised by one, mod 10 (for example 9 becomes 0 and 3 becomes 4),
        // so the mod-97 check fails while the bank digits stay right.
        String wrong = sheba.substring(0, 25) + (char) ('0' + (sheba.charAt(25) - '0' + 1) % 10);
        fillSheba(form, card, wrong, 1);
        click(form, R.id.btnOk);
        waitUntil("the checksum message", () -> dialogMessage().equals("شماره شبا نامعتبر است"));
        clickDialogOk();

        fillSheba(form, card, sheba, 1); // بانک ملی
        click(form, R.id.btnOk);
        waitUntil("the success message", () -> dialogMessage().equals(form.getString(R.string.successAction)));
        clickDialogOk();
        // After a successful registration, OK closes the form. The server then holds exactly one
        // sheba for the customer, with the typed card.
        assertTrue(form.isFinishing());
        List<MerchantOps.Sheba> shebas = shebasOf(m.customer);
        assertEquals(1, shebas.size());
        assertEquals(sheba, shebas.get(0).number);
        assertEquals(card, shebas.get(0).cardNo);

        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.bankInfo);
        ShabaActivity again = waitForStart(ShabaActivity.class);
        waitUntil("the registered sheba", () -> count(again, R.id.recyclerView) == 1);
        assertTrue(visibleTexts(again).contains(sheba));
    }

    /**
     * A confirmed 200,000 sale and an unconfirmed 50,000 one are both credited to the account,
     * which gives an inventory of 250,000. The unconfirmed 50,000 is blocked, so 200,000 can be
     * removed. Settlement moves that 200,000 to the sheba, leaves the balance at 50,000 and marks
     * only the confirmed sale as settled.
     */
    @Test
    public void settlementMovesWhatTheAccountCanSettleToTheSheba() {
        Merchant m = newMerchant();
        State.Transaction sale = pay(m.terminal, 200000, System.currentTimeMillis(), true, false);
        State.Transaction pending = pay(m.terminal, 50000, System.currentTimeMillis(), false, false);
        becomeMerchant(m);

        // without a sheba the screen asks for one
        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.accounts);
        AccountsListActivity first = waitForStart(AccountsListActivity.class);
        waitUntil("the accounts", () -> count(first, R.id.recyclerView) == 1);
        // With no sheba registered, the description asking for one is visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvDescription).getVisibility());
        first.finish();

        // The sheba is added only after the first screen has closed, so the second opening loads
        // it.
        MerchantOps.Sheba sheba = addSheba(m.customer, "061");
        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.accounts);
        AccountsListActivity accounts = waitForStart(AccountsListActivity.class);
        waitUntil("the accounts", () -> count(accounts, R.id.recyclerView) == 1);
        View row = row(accounts, R.id.recyclerView, 0);
        assertEquals("250,000", text(row, R.id.tvInventory));
        assertEquals("50,000", text(row, R.id.tvBlockedInventory));
        assertEquals("200,000", text(row, R.id.tvRemovableInventory));
        row.findViewById(R.id.rdbSelect).performClick();
        click(accounts, R.id.btnCheckout);
        Dialog choose = ShadowDialog.getLatestDialog();
        RecyclerView shebas = choose.findViewById(R.id.recyclerView);
        // The dialog's list is laid out by hand so that its first row's view holder exists to be
        // clicked.
        layout(shebas);
        shebas.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rdbSelect).performClick();
        choose.findViewById(R.id.btnContinue).performClick();
        waitUntil("the settlement's success", () -> dialogMessage().equals(accounts.getString(R.string.successAction)));
        clickDialogOk();
        // The row is fetched again, since the list is rebuilt after settlement and the old row
        // view may no longer be shown.
        waitUntil("nothing left to settle", () -> "0".equals(text(row(accounts, R.id.recyclerView, 0), R.id.tvRemovableInventory)));

        assertEquals(200000, sheba.deposited);
        assertEquals(50000, m.acceptor.account.balance);
        // The settled set is read under the ops lock, as the server side writes it.
        MerchantOps ops = MerchantOps.of(server);
        synchronized (ops) {
            assertTrue(ops.settled.contains(sale));
            assertFalse(ops.settled.contains(pending));
        }
    }

    /**
     * A confirmed 91,000 sale and a reversed 5,000 one; only the confirmed sale appears in the
     * report. Logging in with an empty username gives a toast, and a wrong password gives a dialog
     * and leaves the login flag false. Submitting the filter sheet after a new 44,000 sale reloads
     * two rows and closes the sheet.
     */
    @Test
    public void sizPayLogsInThenReportsTheMerchantsSalesAndRefreshesOnFilter() {
        Merchant m = newMerchant();
        pay(m.terminal, 91000, System.currentTimeMillis() - 60_000, true, false);
        pay(m.terminal, 5000, System.currentTimeMillis(), false, true);
        String user = "shop" + m.acceptor.code;
        MerchantOps.of(server).newSizPayUser(m.customer, user, "s3cret");

        clickMoreRow(m.main, R.id.rvSetting, R.string.sizPay);
        SizPayActivity sizPay = waitForStart(SizPayActivity.class);
        // The login form's views are looked up until the button exists, because the form is shown
        // after the activity starts.
        waitUntil("the login form", () -> sizPay.findViewById(R.id.btn_sizpayLogin_login) != null);
        click(sizPay, R.id.btn_sizpayLogin_login);
        assertEquals(sizPay.getString(R.string.pleaseEnterUserName), ShadowToast.getTextOfLatestToast());
        type(sizPay, R.id.et_sizpayLogin_userName, user);
        type(sizPay, R.id.et_sizpayLogin_passwd, "wrong");
        click(sizPay, R.id.btn_sizpayLogin_login);
        waitUntil("the refusal", () -> dialogMessage().equals("نام کاربری یا رمز عبور اشتباه است"));
        assertFalse(sizPay.prefs.getBoolean("sizPay_login_status", false));

        type(sizPay, R.id.et_sizpayLogin_passwd, "s3cret");
        click(sizPay, R.id.btn_sizpayLogin_login);
        // The list view and its adapter appear only once the report has replaced the login form.
        waitUntil("the report", () -> sizPay.findViewById(R.id.lv_sizpayTrans_list) != null
                && ((ListView) sizPay.findViewById(R.id.lv_sizpayTrans_list)).getAdapter() != null);
        ListView list = sizPay.findViewById(R.id.lv_sizpayTrans_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("91,000"));
        assertTrue(sizPay.prefs.getBoolean("sizPay_login_status", false));

        pay(m.terminal, 44000, System.currentTimeMillis(), true, false);
        click(sizPay, R.id.imgBtn_sizpayTrans_filter);
        waitUntil("the filter sheet", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_sizpayTransFilter_submit) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_sizpayTransFilter_submit).performClick();
        waitUntil("the refreshed report", () -> ((ListView) sizPay.findViewById(R.id.lv_sizpayTrans_list)).getAdapter().getCount() == 2);
        assertFalse(sheet.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** A signed-in customer owning an acceptor with one terminal. */
    private static class Merchant {
        /**
         * The main tab screen, signed in as the customer; clickMoreRow opens the merchant tools
         * from it.
         */
        MainTabActivity main;
        State.Customer customer;
        State.Acceptor acceptor;
        State.Terminal terminal;
    }

    /**
     * Each merchant signs in with a fresh mobile, so tests never share a customer. The shop's name
     * and phone are built from parts of that mobile.
     */
    private static Merchant newMerchant() {
        String mobile = newMobile();
        Merchant m = new Merchant();
        m.main = signIn(mobile);
        m.customer = server.state.customerByMobile(mobile);
        m.acceptor = server.state.newAcceptor(m.customer, "فروشگاه " + mobile.substring(7));
        m.acceptor.phone = "021" + mobile.substring(4);
        m.acceptor.address = "تهران، خیابان آزادی";
        m.terminal = server.state.newTerminal(m.acceptor, "صندوق یک");
        return m;
    }

    /** The merchant row's first item: the app learns it is a merchant and stores its acceptors and terminals. */
    private static void becomeMerchant(Merchant m) {
        clickMoreRow(m.main, R.id.rvPaspayManagement, R.string.manage_mrchnt_content);
        PasPayDatabaseHelper db = new PasPayDatabaseHelper(m.main);
        // The wait ends when the local database holds as many terminals for the customer's code as
        // the acceptor has on the server. Terminals added after this call are therefore not
        // awaited.
        waitUntil("the merchant's terminals", () -> db.getTerminals(m.customer.code).size() == m.acceptor.terminals.size());
    }

    /** A transaction paid to the terminal by another customer, credited to the acceptor's account unless reversed. */
    private static State.Transaction pay(State.Terminal terminal, long amount, long time, boolean confirmed, boolean reversed) {
        State.Customer payer = server.state.signUp(newMobile());
        synchronized (server.state) {
            State.Transaction t = server.state.transaction(payer, payer.wallet, terminal, amount, server.state.digits(6));
            t.time = time;
            t.confirmed = confirmed;
            t.reversed = reversed;
            // A reversed sale is not credited; an unconfirmed one is, which is where the
            // settlement test's blocked 50,000 comes from.
            if (!reversed) terminal.acceptor.account.balance += amount;
            return t;
        }
    }

    /** Another merchant's acceptor in the directory. */
    private static State.Acceptor listed(String name, String group, String region, String city, int discount) {
        State.Customer owner = server.state.signUp(newMobile());
        State.Acceptor a = server.state.newAcceptor(owner, name);
        a.phone = "031" + server.state.digits(8);
        a.address = "خیابان " + name;
        // The directory fields are set on the listing object that MerchantOps returns for the
        // acceptor.
        MerchantOps.Listing l = MerchantOps.of(server).listing(a);
        l.group = group;
        l.region = region;
        l.city = city;
        l.discount = discount;
        return a;
    }

    /** An Iranian sheba of the bank with the 19 digits after the bank's code. */
    private static String sheba(String bank, String rest) {
        String bban = bank + rest;
        int check = 98 - new BigInteger(bban + "182700").mod(BigInteger.valueOf(97)).intValue();
        // %02d keeps the check two digits wide, so a check of 5 is written "05".
        return String.format("IR%02d", check) + bban;
    }

    /**
     * The sheba is added straight to the server's list, under the ops lock, with a Luhn-valid card
     * and today's registration date.
     */
    private static MerchantOps.Sheba addSheba(State.Customer owner, String bank) {
        MerchantOps ops = MerchantOps.of(server);
        MerchantOps.Sheba s = new MerchantOps.Sheba();
        s.number = sheba(bank, "0000000" + server.state.digits(12));
        s.bankCode = bank;
        s.accountNo = "0101" + server.state.digits(8);
        s.cardNo = State.luhn("603799" + server.state.digits(9));
        s.regDate = AppUtils.getCurrentJalaliDate();
        s.owner = owner;
        s.rank = 1;
        synchronized (ops) {
            ops.shebas.add(s);
        }
        return s;
    }

    /**
     * Owners are compared by identity, so only the very customer object passed in matches.
     */
    private static List<MerchantOps.Sheba> shebasOf(State.Customer owner) {
        MerchantOps ops = MerchantOps.of(server);
        List<MerchantOps.Sheba> list = new ArrayList<>();
        synchronized (ops) {
            // The matching shebas are copied under the lock, so callers can read the result after
            // releasing it.
            for (MerchantOps.Sheba s : ops.shebas)
                if (s.owner == owner) list.add(s);
        }
        return list;
    }

    private static Map<String, byte[]> imagesOf(State.Acceptor acceptor) {
        MerchantOps ops = MerchantOps.of(server);
        synchronized (ops) {
            // A copy is returned, never the live map. It is empty when the shop has no images yet,
            // and a LinkedHashMap keeps the upload order.
            Map<String, byte[]> shop = ops.images.get(acceptor.code);
            return shop == null ? new java.util.HashMap<>() : new java.util.LinkedHashMap<>(shop);
        }
    }

    private static void fillSheba(ShabaActivity form, String card, String sheba, int bank) {
        int[] cards = {R.id.et1, R.id.et2, R.id.et3, R.id.et4};
        // The 16-digit card is typed as 4 + 4 + 4 + 4 digits.
        for (int i = 0; i < 4; i++) type(form, cards[i], card.substring(i * 4, i * 4 + 4));
        String digits = sheba.substring(2);
        int[] parts = {R.id.etShaba1, R.id.etShaba2, R.id.etShaba3, R.id.etShaba4, R.id.etShaba5};
        int[] widths = {6, 4, 4, 4, 6};
        // The 24 digits after "IR" are typed as 6 + 4 + 4 + 4 + 6. The running offset `at` takes
        // the values 0, 6, 10, 14 and 18.
        for (int i = 0, at = 0; i < 5; at += widths[i], i++) type(form, parts[i], digits.substring(at, at + widths[i]));
        type(form, R.id.etAccountNumber, "0101234567008");
        // The bank is picked last, after every text field is typed.
        select(form, R.id.spBank, bank);
    }

    private static void select(Activity activity, int spinnerId, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        // a shown spinner is first laid out with its items, as on a screen the user looks at
        if (spinner.isShown()) waitUntil("the laid-out list", () -> spinner.getSelectedView() != null);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame: the spinner reports its selection
    }

    private static void search(Merchant_Activity directory, String text) {
        ((SearchView) directory.findViewById(R.id.searchView_merchant)).setQuery(text, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the date picker the button opens to the day of the time and confirms it. */
    private static void pickDate(Activity activity, int buttonId, long time) {
        click(activity, buttonId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        // The pickers are collected in view-tree order; the code below treats index 2 as the year,
        // 1 as the month and 0 as the day.
        collect(dialog.getWindow().getDecorView(), NumberPicker.class, pickers);
        // The Jalali date string is split on "/" into year, month and day.
        String[] date = AppUtils.formatJalaliDate(time).split("/");
        pickers.get(2).setValue(Integer.parseInt(date[0]));
        // The month picker counts from 0, so the month number is lowered by one.
        pickers.get(1).setValue(Integer.parseInt(date[1]) - 1);
        pickers.get(0).setValue(Integer.parseInt(date[2]));
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Visits the view tree depth first, adding each match before its children.
        if (type.isInstance(view)) found.add((T) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The QR code the screen shows, read back and decrypted as a scanning app would. */
    private static String qrContent(MrchQrActivity qr) throws Exception {
        ImageView image = qr.findViewById(R.id.imgQrCode);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The pixels are copied row by row as ARGB ints, which RGBLuminanceSource reads to build
        // the image ZXing decodes.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                // the drawn code alone, as the encoder made it: read as is, not searched for as in a camera's picture
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decoded text is encrypted; RequestEncoder.decryptAes, given the activity, returns
        // the plain comma-separated content.
        return RequestEncoder.decryptAes(text, qr);
    }

    /** A photo-like JPEG (noisy, so that its quality shows in its size). */
    private static byte[] jpeg(int width, int height) {
        int[] pixels = new int[width * height];
        // The random source is seeded with the width, so the same size always gives the same
        // bytes. The noise in red and blue keeps quality-100 JPEGs large, so recompression shows
        // in their size.
        java.util.Random random = new java.util.Random(width);
        for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(random.nextInt(256), 120, random.nextInt(256));
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // The parent folders are created first, so the write also works when the cache directory
        // has no such folder yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static int files(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing folder, which counts as 0, so counting before the
        // first save works.
        return files == null ? 0 : files.length;
    }

    private static void layout(View view) {
        // The width is exactly 720 pixels and the height is at most 1,280, about a phone screen,
        // so the dialog has a real size when it is drawn and saved.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 720, view.getMeasuredHeight());
    }

    private static int count(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Returns -1 while the list has no adapter, so the polls keep waiting instead of failing
        // on null, and an empty list (0) stays distinct from a list not yet loaded.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static View row(Activity activity, int listId, int position) {
        return holder(activity.findViewById(listId), position);
    }

    /** The row of a list, once the list has laid it out. */
    private static View holder(RecyclerView list, int position) {
        // The holder exists only after the list has laid the row out, so it is polled first and
        // then read.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String labelOf(Spinner spinner, int position) {
        // The item view is built from the adapter, so any position can be read without opening the
        // spinner.
        View view = spinner.getAdapter().getView(position, null, spinner);
        return ((TextView) view.findViewById(R.id.tvText)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void clickDialogOk() {
        // R.id.btnOK is looked up in the latest dialog; idling the looper lets the click's work
        // run before the test goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
