/*
 * Bundles the UI helpers that screens share: custom-layout dialogs, number and card formatting, a
 * card check-digit test, error-code lookup, connectivity checks, and capturing a view to a JPEG
 * for saving or sharing. Every dialog method builds a new Dialog and stores it in the dialog
 * field, so dismissDialog and closeDialog act only on the most recent one. Payment and
 * connectivity code use the same "OfflineData" preferences file that BaseFragment reads. The
 * formatting helpers are static and need no Context, while the rest need the Context given to the
 * constructor.
 */
package bz.itp.PasPay.classes;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import bz.itp.PasPay.utils.AppUtils;

import bz.itp.PasPay_ITP.R;

import com.google.android.material.snackbar.Snackbar;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class DialogHelper {
    public Context context;
    public Dialog dialog;
    /**
     * Set when the options dialog is built and replaced by saveViewAsImage with the file it
     * actually writes; the share branch reads it from there.
     */
    private File imageFile;

    public DialogHelper(Context context) {
        this.context = context;
    }

    public static String getTimestamp() {
        return AppUtils.formatJalaliDate(System.currentTimeMillis());
    }

    /**
     * String.format right-aligns str in a field of size characters padded with spaces, then every
     * space, including any already in str, becomes padChar. padLeft("42", 5, '0') gives "00042",
     * and a str longer than size is not cut.
     */
    public static String padLeft(String str, int size, char padChar) {//pad string LTR
        return String.format("%1$" + size + "s", str).replace(' ', padChar);
    }

    /**
     * Reverses a fresh copy of the characters by swapping from both ends toward the middle; for
     * odd lengths the middle character stays where it is.
     */
    private static char[] reverseChars(String string) {
        char[] array = string.toCharArray();
        for (int i = 0; i < array.length / 2; i++) {
            char c = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = c;
        }
        return array;
    }

    /**
     * Shared builder behind the single-button message methods. code must be non-null: an empty
     * code hides tvCode, but its text is only set when showOptions is true. With showOptions, the
     * bill_message layout adds save and share buttons that capture the dialog window into an
     * image. A null listener becomes one that dismisses whatever the dialog field holds at click
     * time.
     */
    private void showMessageDialog(String title, String txt, View.OnClickListener listener, String buttonTitle, boolean showOptions, String code) {
        Log.i("da", "showMessage: ");
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(showOptions ? R.layout.bill_message : R.layout.show_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;

        Button btnOK = dialog.findViewById(R.id.btnOK);
        btnOK.setText(buttonTitle);
        if (listener == null)
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
        btnOK.setOnClickListener(listener);
        TextView txtCode = dialog.findViewById(R.id.tvCode);
        if (code.isEmpty()) {
            txtCode.setVisibility(View.GONE);
        }

        if (showOptions) {
            Date now = new Date();
            CharSequence stamp = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);
            imageFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay/" + stamp + ".jpg");
            ImageButton btnOk = dialog.findViewById(R.id.btnOk);
            ImageButton btnPrint = dialog.findViewById(R.id.btnPrtSrc);
            ImageButton btnShare = dialog.findViewById(R.id.btnShare);
            dialog.findViewById(R.id.msgOptions).setVisibility(View.VISIBLE);
            // Storage permission is requested first. The three buttons are hidden before capturing
            // so they do not appear in the saved image, and the finally block brings them back
            // even if the capture throws.
            dialog.findViewById(R.id.btnPrtSrc).setOnClickListener(v -> Permissions.check(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    try {
                        btnPrint.setVisibility(View.GONE);
                        btnShare.setVisibility(View.GONE);
                        btnOk.setVisibility(View.GONE);
                        saveViewAsImage(dialog.getWindow().getDecorView().getRootView(), true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    } finally {
                        btnPrint.setVisibility(View.VISIBLE);
                        btnShare.setVisibility(View.VISIBLE);
                        btnOk.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                }
            }));
            // Same hide, capture and restore sequence as saving, but passes false so the image is
            // offered to a share chooser instead.
            dialog.findViewById(R.id.btnShare).setOnClickListener(v -> Permissions.check(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {

                    btnPrint.setVisibility(View.GONE);
                    btnShare.setVisibility(View.GONE);
                    btnOk.setVisibility(View.GONE);
                    saveViewAsImage(dialog.getWindow().getDecorView().getRootView(), false);
                    btnPrint.setVisibility(View.VISIBLE);
                    btnShare.setVisibility(View.VISIBLE);
                    btnOk.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {

                }
            }));
            txtCode.setText(code);
            // In the options layout the listener is also bound to the image OK button, so both OK
            // buttons act the same.
            btnOk.setOnClickListener(listener);

        }
        MyTextView tvText = dialog.findViewById(R.id.tvTitle);
        MyTextView tvMsg = dialog.findViewById(R.id.tvMessage);
        tvText.setText(title);
        tvMsg.setText(txt);
        dialog.show();
    }

    /**
     * Adds thousands separators and the fixed suffix; value must be non-empty. The digits are
     * reversed and a comma is written before every third one, starting with the first, then the
     * result is reversed back, which leaves one trailing comma that is cut off. "1234567" reversed
     * is "7654321", grouped ",765,432,1", reversed "1,234,567,", and returned as "1,234,567" plus
     * the suffix.
     */
    public static String formatRial(String value) {
        if (value.toCharArray()[0] == '-')
            value = value.substring(1);
        char[] arr = reverseChars(value);
        String val = "";
        for (int i = 0; i < arr.length; i++) {
            if (i % 3 == 0)
                val = val + "," + String.valueOf(arr[i]);
            else
                val = val + String.valueOf(arr[i]);
        }
        char[] chars = reverseChars(val);
        if (chars[chars.length - 1] == ',')
            val = String.valueOf(chars).substring(0, chars.length - 1) + " ریال";
        else
            val = String.valueOf(chars) + " ریال";
        return val;
    }

    /**
     * Same grouping as formatRial without the suffix, so "1000" becomes "1,000"; value must be
     * non-empty.
     */
    public static String formatNumber(String value) {
        if (value.toCharArray()[0] == '-')
            value = value.substring(1);
        char[] arr = reverseChars(value);
        String val = "";
        for (int i = 0; i < arr.length; i++) {
            if (i % 3 == 0)
                val = val + "," + String.valueOf(arr[i]);
            else
                val = val + String.valueOf(arr[i]);
        }
        char[] chars = reverseChars(val);
        if (chars[chars.length - 1] == ',')
            val = String.valueOf(chars).substring(0, chars.length - 1);
        else val = String.valueOf(chars);
        return val;
    }

    /**
     * Luhn-style test for a 16-digit number whose last digit is the check digit. Digits at even
     * indices 0 to 14 are doubled and their two digits summed (7 gives 14, added as 4 + 1),
     * odd-index digits are added as they are, and the check digit is (10 - sum % 10) % 10. For
     * 4111111111111111 the first fifteen digits sum to 29, giving 1, which matches. Input shorter
     * than 16 characters or containing a non-digit throws inside the try and yields false.
     */
    public boolean isValidLuhn(String value) {
        boolean flag;
        try {
            String cd = value.substring(15, 16);
            String pcd = value.substring(0, 15);
            int sum = 0;
            int multiplier = 0;
            String ncd = "";
            for (int i = 0; i <= value.length() - 2; i++) {
                if (i % 2 == 0) {
                    multiplier = Integer.parseInt(value.substring(i, i + 1)) * 2;
                    sum += multiplier % 10;
                    multiplier /= 10;
                } else {
                    multiplier = Integer.parseInt(value.substring(i, i + 1));
                }
                sum += multiplier;
                // Recomputed after each digit; only the value from the last iteration is compared.
                ncd = String.valueOf((10 - sum % 10) % 10);
            }
            flag = cd.equalsIgnoreCase(ncd);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (!flag)
            return false;
        return true;
    }

    /**
     * This and the next two wrappers use the plain show_message layout with no code; they differ
     * only in listener and button caption.
     */
    public void showMessage(String title, String txt) {
        showMessageDialog(title, txt, null, "تایید", false, "");
    }

    public void showMessageWithListener(String title, String txt, View.OnClickListener listener) {
        showMessageDialog(title, txt, listener, "تایید", false, "");
    }

    public void showMessageWithButton(String title, String txt, View.OnClickListener listener, String btnText) {
        showMessageDialog(title, txt, listener, btnText, false, "");
    }

    /**
     * With showOptions false, a non-empty code keeps tvCode visible but leaves its text unset.
     */
    public void showMessageWithOptions(String title, String txt, View.OnClickListener listener, boolean showOptions, String code) {
        showMessageDialog(title, txt, listener, "تایید", showOptions, code);
    }

    /**
     * Builds the payment URL from the base address and parameter name stored under prm_str_pg and
     * prm_str_pg_p, appending refNo as an encoded query parameter. The URL is then handed to
     * whatever app handles ACTION_VIEW.
     */
    public void openPaymentPage(String refNo) {
        SharedPreferences preferences = context.getSharedPreferences("OfflineData", 0);
        String payUrl = preferences.getString("prm_str_pg", "");
        String payParam = preferences.getString("prm_str_pg_p", "");
        Uri.Builder builder = Uri.parse(payUrl).buildUpon();
        builder.appendQueryParameter(payParam, refNo);
        payUrl = builder.build().toString();
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
        context.startActivity(browser);
    }

    /**
     * Unlike closeDialog, skips the call when the last dialog is already hidden.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Snapshots view by taking a bitmap from its drawing cache before turning the cache off. The
     * bitmap is written at full JPEG quality under Pictures/PasPay, creating the folder when
     * needed. With print true, a snackbar reports the folder; otherwise the file is shared through
     * a FileProvider whose authority is the package name plus ".provider", with read permission
     * granted to the receiver. Any failure is caught and reported with showMessage, which replaces
     * the dialog field with the error dialog.
     */
    public void saveViewAsImage(View view, boolean print) {
        try {
            view.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay");
            if (!imagePath.exists())
                imagePath.mkdirs();
            // The name comes from Date.toString(), which has one-second resolution, so a second
            // save within the same second overwrites the first.
            imageFile = new File(imagePath, new Date() + ".jpg");
            FileOutputStream outPutStream = new FileOutputStream(imageFile);

            b.compress(Bitmap.CompressFormat.JPEG, 100, outPutStream);
            outPutStream.flush();
            outPutStream.close();

            if (print) {
                Snackbar.make(view, "در مسیر sdcard/pictures/PasPay ذخیره شد.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
            }

        } catch (Throwable t) {
            t.printStackTrace();
            showMessage("createImage", context.getString(R.string.systemError));
        }

    }

    /**
     * Dismisses the last dialog whether or not it is showing; does nothing if no dialog has been
     * built yet.
     */
    public void closeDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /*
    * Error description method
    * */
    public String getErrorMessage(int mode) {
        String message = "کد خطا : " + String.valueOf(mode);

        // Known codes map to their own string resource. Any other code, such as 99, returns the
        // general error text followed by a new line and this label with 99 appended.
        switch (mode) {
            case 1:
                return context.getResources().getString(R.string.error_1);
            case 5:
                return context.getResources().getString(R.string.error_5);
            case 12:
                return context.getResources().getString(R.string.error_12);
            case 14:
                return context.getResources().getString(R.string.error_14);
            case 15:
                return context.getResources().getString(R.string.error_15);
            case 19:
                return context.getResources().getString(R.string.error_19);
            case 51:
                return context.getResources().getString(R.string.error_51);
            case 54:
                return context.getResources().getString(R.string.error_54);
            case 55:
                return context.getResources().getString(R.string.error_55);
            case 56:
                return context.getResources().getString(R.string.error_56);
            case 61:
                return context.getResources().getString(R.string.error_61);
            case 62:
                return context.getResources().getString(R.string.error_62);
            case 63:
                return context.getResources().getString(R.string.error_63);
            case 65:
                return context.getResources().getString(R.string.error_65);
            case 75:
                return context.getResources().getString(R.string.error_75);
            case 81:
                return context.getResources().getString(R.string.error_81);
            default:
                return context.getResources().getString(R.string.publicBuyError) + "\n" + message;
        }
    }

    /**
     * Check network connection and store the result in "connectionStatus".
     */
    public boolean checkConnection() {
        // Returns true as soon as any network reports CONNECTED, and stores the result under
        // connectionStatus with apply, which writes asynchronously. A missing ConnectivityManager
        // or network list counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("OfflineData", 0);
        SharedPreferences.Editor editor = preferences.edit();
        if (connectivityManager != null) {
            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            if (netInfo != null)
                for (int i = 0; i < netInfo.length; i++)
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        editor.putBoolean("connectionStatus", true).apply();
                        return true;
                    }
        }
        editor.putBoolean("connectionStatus", false).apply();
        return false;
    }

    /**
     * Replaces characters at indices 6 to 11, and any no-break space, with '*', then collapses
     * each run of six stars to one. "1234567812345678" becomes "123456******5678" and then
     * "123456*5678".
     */
    public String maskCardNumber(String unmaskedCardNumber) {
        String maskedCardNumber = "";
        for (int i = 0; i < unmaskedCardNumber.length(); i++)
            if ((i > 5 && i < 12) || (unmaskedCardNumber.charAt(i) == '\u00A0'))
                maskedCardNumber += "*";
            else maskedCardNumber += unmaskedCardNumber.charAt(i);

        return maskedCardNumber.replace("******", "*");
    }


    /**
     * Draws v into a new ARGB_8888 bitmap of its current size, so v must already be laid out with
     * a non-zero width and height or createBitmap throws.
     */
    public Bitmap captureView(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(canvas);
        return bitmap;
    }

    /**
     * Fixed title and text, shown through the plain single-button layout.
     */
    public void showNetworkError() {
        showMessageDialog("خطا", "شبکه در دسترس نیست.", null, "تایید", false, "");
    }

    /**
     * Non-cancelable, so back or an outside touch cannot close it; only the two buttons can. A
     * null listener for either button becomes one that dismisses the dialog field. The cancel
     * control in show_message_2btn is an ImageButton.
     */
    public void showTwoButtonMessage(String title, String message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.show_message_2btn);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        MyTextView tvText = dialog.findViewById(R.id.tvTitle);
        MyTextView tvMsg = dialog.findViewById(R.id.tvMessage);
        tvText.setText(title);
        tvMsg.setText(message);
        Button btnOK = dialog.findViewById(R.id.btnOK);
        if (okListener == null)
            okListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
        btnOK.setOnClickListener(okListener);
        if (cancelListener == null)
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
        ImageButton btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(cancelListener);
        dialog.show();
    }


    /**
     * Same behaviour as showTwoButtonMessage but with the dialog_alert2btn layout, whose cancel
     * control is a plain Button.
     */
    public void showTwoButtonAlert(String title, String message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_alert2btn);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        MyTextView tvText = dialog.findViewById(R.id.tvTitle);
        MyTextView tvMsg = dialog.findViewById(R.id.tvMessage);
        tvText.setText(title);
        tvMsg.setText(message);
        Button btnOK = dialog.findViewById(R.id.btnOK);
        if (okListener == null)
            okListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
        btnOK.setOnClickListener(okListener);
        if (cancelListener == null)
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(cancelListener);
        dialog.show();
    }

    /**
     * Like showTwoButtonAlert, with caller-supplied captions for both buttons.
     */
    public void showAlertWithCustomButtons(String title, String message, View.OnClickListener okListener, String okCaption, View.OnClickListener cancelListener, String cancelCaption) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_alert2btn);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;

        MyTextView tvText = dialog.findViewById(R.id.tvTitle);
        MyTextView tvMsg = dialog.findViewById(R.id.tvMessage);
        tvText.setText(title);
        tvMsg.setText(message);

        Button btnOK = dialog.findViewById(R.id.btnOK);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        btnCancel.setText(cancelCaption);
        btnOK.setText(okCaption);

        if (okListener == null)
            okListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
        btnOK.setOnClickListener(okListener);
        if (cancelListener == null)
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
        btnCancel.setOnClickListener(cancelListener);
        dialog.show();
    }
}
