package bz.itp.PasPay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;



import bz.itp.PasPay.ui.auth.SplashActivity;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay_ITP.R;

import gateway.GatewayServer;
import gateway.State;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app's screens under Robolectric against the stand-in gateway
 * server, which starts once on this machine under the port the app's address names (the test JVM
 * resolves the gateway's name to 127.0.0.1 through its hosts-file setting).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {
    protected static GatewayServer server;
    private static int mobiles;

    @Before
    public void startGateway() throws IOException, ReflectiveOperationException {
        // as on a device, where the merged manifest's provider hands Picasso its context at start
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // FileProvider keeps the storage roots it read for the whole process; each test has its own storage
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // so do the app's singletons, which would hand an earlier test's screens this test's broadcasts and answers
        forget(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        forget(bz.itp.PasPay.classes.network.SocketClient.class, "instance");
        // spinners tell their listener of a new selection when they lay it out, as on a device (not at once, without a view)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        if (server == null) {
            InetAddress address = InetAddress.getByName("gateway.example");
            server = new GatewayServer();
            server.state.settings.address = address.getHostAddress() + ":" + GatewayServer.PORT;
            server.start(address, GatewayServer.PORT);
        }
    }

    /** Drops a process-wide singleton, as a new process would start without it. */
    private static void forget(Class<?> type, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A mobile number no other test has used. */
    protected static String newMobile() {
        return String.format("0912%07d", ++mobiles + (int) (System.nanoTime() % 1000) * 1000);
    }

    /** Runs the main looper, its clock going on, until the condition holds (network answers arrive on other threads). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app started, as a running one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName()))
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the app has started an activity of this type (passing over others it starts) and returns it running. */
    protected static <T extends Activity> T waitForStart(Class<T> type) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        waitUntil(type.getSimpleName(), () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            // skip what else the app started meanwhile (e.g. the system's permission request)
            while (next != null && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()))) {
                shadowOf(app).getNextStartedActivity();
                next = shadowOf(app).peekNextStartedActivity();
            }
            return next != null;
        });
        return started(type);
    }

    /** The message of the newest dialog the app shows through DialogHelper, or "" when there is none. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(R.id.tvMessage);
        return message == null ? "" : message.getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the More tab and taps the row of the list that shows the text. */
    protected static void clickMoreRow(MainTabActivity main, int listId, int textId) {
        main.findViewById(R.id.mnu_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String text = main.getString(textId);
        waitUntil("the row " + text, () -> {
            RecyclerView list = main.findViewById(listId);
            if (list == null || list.getAdapter() == null) return false;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                if (row != null && text.contentEquals(((TextView) row.itemView.findViewById(R.id.tvText)).getText())) {
                    row.itemView.findViewById(R.id.layoutParent).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
            return false;
        });
    }

    /** A finger's tap on a row of a list, as the lists' touch listeners read it. */
    protected static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger pulling the list down from its top and letting go. */
    protected static void pullDown(View layout) {
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 460; y += 100)
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x, 460, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new customer in through the start screen, as a user would, and returns the main tabs it opens. */
    protected static MainTabActivity signIn(String mobile) {
        typeCode(codeEntry(mobile), activationCode(mobile));
        return waitForStart(MainTabActivity.class);
    }

    /** Starts the app, sends the mobile number from the start screen and returns it at the activation code. */
    protected static SplashActivity codeEntry(String mobile) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the phone entry", () -> splash.findViewById(R.id.cL_splash_enterPhoneNumber).getVisibility() == View.VISIBLE);
        type(splash, R.id.etMobile, mobile);
        click(splash, R.id.btnGoNext);
        waitUntil("the activation code", () -> splash.findViewById(R.id.cL_splash_enterActiveCode).getVisibility() == View.VISIBLE);
        return splash;
    }

    /** Types the activation code into its five boxes, a digit each (the last box sends it). */
    protected static void typeCode(SplashActivity splash, String code) {
        int[] boxes = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5};
        for (int i = 0; i < 5; i++) type(splash, boxes[i], code.substring(i, i + 1));
    }

    /** The activation code the stand-in issued (it prints it instead of sending an SMS). */
    protected static String activationCode(String mobile) {
        synchronized (server.state) {
            for (State.Login login : server.state.logins.values())
                if (login.mobile.equals(mobile)) return login.code;
        }
        fail("no activation code was issued for " + mobile);
        return null;
    }

    /** The texts the screen shows, one per line. */
    protected static String visibleTexts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), sb);
    }

    /** Draws the activity into target/screenshots/<name>.png. */
    protected static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /** The contacts app's data (a device's): one contact, id 7, with one phone number, found by its contact or as phone row 7. */
    public static class Contacts extends ContentProvider {
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
                contact.addRow(new Object[]{"7", "1", "علی رضایی"});
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if ("7".equals(uri.getLastPathSegment()) || args != null && args.length == 1 && args[0].equals("7"))
                phones.addRow(new Object[]{number});
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Plays the browser on the bank page the app opened, which pays while paid and else answers unpaid: follows its
     * redirects to the intent: address they end at and starts the activity that intent resolves to, as a browser does.
     */
    protected static MainTabActivity payAtBankPage(Intent browser, boolean paid) throws IOException, java.net.URISyntaxException {
        server.state.bankPagePays = paid;
        try {
            String location = browser.getDataString();
            while (location.startsWith("http")) {
                java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(location).openConnection();
                page.setInstanceFollowRedirects(false);
                location = page.getHeaderField("Location");
                page.disconnect();
            }
            Intent back = Intent.parseUri(location, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
            android.content.pm.ActivityInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo;
            org.junit.Assert.assertEquals(MainTabActivity.class.getName(), app.name);
            return Robolectric.buildActivity(MainTabActivity.class, back.setClassName(app.packageName, app.name)).setup().get();
        } finally {
            server.state.bankPagePays = false;
        }
    }
}
