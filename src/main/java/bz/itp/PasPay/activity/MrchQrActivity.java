/*
 * Builds a merchant payment QR code from a chosen terminal, an optional amount and an optional
 * expiry, and saves it as a PNG on request. onCreate runs initialize to find views and attach
 * listeners, then runs loadSpinnerItems, which loads terminals and fills the minute, hour and day
 * lists before initAdapters binds them. Any change to the terminal, amount, expiry switch or
 * expiry spinners calls generateQrCode. That method asks buildQrContent for an encrypted payload
 * and paints it into qrBitmap. The fields terminalCode, amountSuffix and expireText are written
 * while building content and read by saveQrImage, so the saved file name follows the last
 * generated code.
 */
package bz.itp.PasPay.activity;

import android.Manifest.permission;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.TerminalAdapter;
import bz.itp.PasPay.adapter.spinner.TextItemAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MrchQrActivity extends BaseActivity {

    private Spinner terminalSpinner, minuteSpinner, hourSpinner, daySpinner;
    private EditText amountEdit;
    private Switch expireSwitch;
    private MyTextView expireDateText;
    private ImageView qrImageView;
    private AVLoadingIndicatorView loadingIndicator;
    private View contentLayout;
    private TerminalAdapter terminalAdapter;
    private TextItemAdapter minuteAdapter, hourAdapter, dayAdapter;
    /**
     * Each list keeps index 0 for a label string and numbers from 1 upward, so 61 slots give
     * minutes 1 to 60, 25 give hours 1 to 24 and 32 give days 1 to 31; a spinner position
     * therefore equals the number it shows.
     */
    private String[] minuteItems = new String[61];
    private String[] hourItems = new String[25];
    private String[] dayItems = new String[32];
    private List<Terminal> terminals;
    /**
     * Stays null until generateQrCode first succeeds, and keeps the previous image whenever a
     * later generation fails before the bitmap is created.
     */
    private Bitmap qrBitmap = null;
    /**
     * terminalCode is "0" while the first spinner entry is selected; amount holds digits without
     * commas, or "000" when the field is empty; amountSuffix is text appended to the saved file
     * name.
     */
    private String terminalCode, amount, amountSuffix = "";
    // far-future expiry used in the saved file name until an expiry is chosen
    private String expireText = AppUtils.formatDateTime(Long.parseLong(String.valueOf(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5694000L))));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrch_qr);
        // initialize must run first because loadSpinnerItems reads terminals through the
        // database helper it creates and binds adapters to the spinners it looks up.
        initialize();
        loadSpinnerItems();
    }

    private void initialize() {
        try {
            serviceHelper = new DialogHelper(this);
            databaseHelper = new PasPayDatabaseHelper(this);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.createQR);


            contentLayout = findViewById(R.id.lytContent);
            expireSwitch = findViewById(R.id.swExpireDate);
            amountEdit = findViewById(R.id.etAmount);
            minuteSpinner = findViewById(R.id.spMinute);
            hourSpinner = findViewById(R.id.spHour);
            daySpinner = findViewById(R.id.spDays);
            expireDateText = findViewById(R.id.tvExpireDate);
            qrImageView = findViewById(R.id.imgQrCode);
            loadingIndicator = findViewById(R.id.qrCodeLoading);
            // Hidden at start; generateQrCode shows it and hides it again only after an image is
            // drawn.
            loadingIndicator.hide();
			
            Button saveButton=findViewById(R.id.btnSaveQrCode);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveQrCode();

                }
            });

            terminalSpinner = findViewById(R.id.spTerminalCode);
            terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Spinner positions are one ahead of the terminals list, so position i maps to
                    // terminals.get(i - 1) and position 0 counts as no terminal; for example
                    // position 2 selects the second terminal and uses its terminal code.
                    if (i != 0) {
                        terminalCode = terminals.get(i - 1).getTerminalCode();
                        contentLayout.setVisibility(View.VISIBLE);
                        generateQrCode();
                    } else {
                        terminalCode = "0";
                        // Choosing position 0 hides the form and disables expiry input without
                        // generating a code.
                        resetExpireControls();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            expireSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        minuteSpinner.setEnabled(true);
                        hourSpinner.setEnabled(true);
                        daySpinner.setEnabled(true);
                    } else {
                        // Resetting to position 0 selects the label entries, which buildQrContent
                        // treats as zero, so re-enabling later starts from no expiry.
                        minuteSpinner.setSelection(0);
                        hourSpinner.setSelection(0);
                        daySpinner.setSelection(0);
                        minuteSpinner.setEnabled(false);
                        hourSpinner.setEnabled(false);
                        daySpinner.setEnabled(false);
                        expireDateText.setText("");
                    }
                    // Runs in both branches so the payload switches between an expiry time and
                    // "0".
                    generateQrCode();
                }
            });

            amountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().isEmpty()) {

                        // Formatting starts only past three characters. The watcher is removed
                        // while setText runs so the new text does not call back into this method,
                        // commas are stripped before regrouping, and the caret is moved to the
                        // end.
                        if (s.toString().length() > 3) {
                            amountEdit.removeTextChangedListener(this);
                            String formatedValue = AppUtils.addThousandSeparators(s.toString().replaceAll(",", ""));
                            amountEdit.setText(formatedValue);
                            amountEdit.setSelection(amountEdit.length());
                            amountEdit.addTextChangedListener(this);
                        }

                    }
                    // Runs on every edit, including clearing the field, which yields an amount of
                    // "000".
                    generateQrCode();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The three expiry spinners share one listener type that only regenerates the code.
            minuteSpinner.setOnItemSelectedListener(new QrRefreshListener());
            hourSpinner.setOnItemSelectedListener(new QrRefreshListener());
            daySpinner.setOnItemSelectedListener(new QrRefreshListener());

            // Starts with the form hidden and expiry disabled until a terminal is selected.
            resetExpireControls();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveQrCode() {

        try {
            Permissions.check(this, permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {

                    // Amounts from 0 to 99 show a message and nothing is saved; an empty amount is
                    // allowed and saves a code with no amount.
                    if (amountEdit.getText().toString().replace(",", "").length() > 0 && Integer.parseInt(amountEdit.getText().toString().replace(",", "")) <= 99) {
                        serviceHelper.showMessage(getString(R.string.message), "\u0645\u0628\u0644\u063a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a. \u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a 100 \u0631\u06cc\u0627\u0644 \u0645\u06cc \u0628\u0627\u0634\u062f");
                    } else {
                        // Writes whatever qrBitmap currently holds; saveQrImage catches its own
                        // exceptions, so the next message appears whenever the amount check
                        // passes.
                        saveQrImage(terminalCode, qrBitmap);

                        serviceHelper.showMessage(getString(R.string.message), "در مسیر sdcard/pictures/PasPay ذخیره شد");
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * setChecked(false) fires the switch listener only when the switch was checked, which also
     * resets the spinners and regenerates; the explicit disables cover the case where no callback
     * fires.
     */
    private void resetExpireControls() {
        contentLayout.setVisibility(View.GONE);
        expireSwitch.setChecked(false);
        minuteSpinner.setEnabled(false);
        hourSpinner.setEnabled(false);
        daySpinner.setEnabled(false);
    }

    private void generateQrCode() {
        try {
            // The indicator is shown and the image hidden first; if content is empty or encoding
            // fails, the catch leaves them that way until a later call succeeds.
            loadingIndicator.show();
            qrImageView.setVisibility(View.GONE);
            String content = buildQrContent();
            // buildQrContent returns an empty string on any failure, such as an amount of 99 or
            // less or a non-numeric amount, and this throw sends control straight to the catch.
            if (content.equalsIgnoreCase("")) {
                throw new Exception("error in create qr code content!");
            }
            com.google.zxing.common.BitMatrix result;
            result = new com.google.zxing.qrcode.QRCodeWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
            int w = result.getWidth();
            int h = result.getHeight();

            // The bitmap is sized from result.getWidth() and result.getHeight(); RGB_565 has no alpha channel,
            // which is enough for black and white pixels.
            qrBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // Every pixel is set one at a time, black where result.get(i, j) is true; a 512 by 512
            // result means 262,144 setPixel calls on the UI thread for each change.
            for (int i = 0; i < w; i++)
                for (int j = 0; j < h; j++)
                    qrBitmap.setPixel(i, j, result.get(i, j) ? Color.BLACK : Color.WHITE);

            qrImageView.setImageBitmap(qrBitmap);
            qrImageView.setVisibility(View.VISIBLE);
            loadingIndicator.hide();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadSpinnerItems() {
        try {
            // Terminals come from the database helper for the current customer code.
            terminals = databaseHelper.getTerminals(getCustomerCode());

            for (int i = 0; i <= 60; i++) {
                if (i == 0) {
                    minuteItems[i] = getString(R.string.minute);
                } else {
                    minuteItems[i] = String.valueOf(i);
                }
            }

            for (int i = 0; i <= 24; i++) {
                if (i == 0) {
                    hourItems[i] = getString(R.string.hour);
                } else {
                    hourItems[i] = String.valueOf(i);
                }
            }

            for (int i = 0; i <= 31; i++) {
                if (i == 0) {
                    dayItems[i] = getString(R.string.day);
                } else {
                    dayItems[i] = String.valueOf(i);
                }
            }

            // Adapters are created only after the arrays are filled; if loading terminals throws,
            // this line is skipped and no spinner gets an adapter.
            initAdapters();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initAdapters() {
        try {
            terminalAdapter = new TerminalAdapter(this, terminals);
            terminalSpinner.setAdapter(terminalAdapter);

            minuteAdapter = new TextItemAdapter(this, minuteItems);
            hourAdapter = new TextItemAdapter(this, hourItems);
            dayAdapter = new TextItemAdapter(this, dayItems);

            daySpinner.setAdapter(dayAdapter);
            hourSpinner.setAdapter(hourAdapter);
            minuteSpinner.setAdapter(minuteAdapter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Encrypted payload: version, terminal code, amount and expiry time in millis ("0" for none)
    private String buildQrContent() {
        try {
            String content = "";
            // Commas added by the amount watcher are removed so the value parses as an integer.
            amount = amountEdit.getText().toString().replace(",", "");

            if(amount.length()>0){

                // An amount of 99 or less, or one that is not a number or exceeds int range,
                // throws and makes the method return an empty string.
                if(Integer.parseInt(amount)<=99)
                    throw new Exception("\u0645\u0628\u0644\u063a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a. \u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a 100 \u0631\u06cc\u0627\u0644 \u0645\u06cc \u0628\u0627\u0634\u062f.");

                amountSuffix = " _ Amount :" + amount + "\u0631\u06CC\u0627\u0644";
            }
            else {
                // A missing amount is encoded as "000" and leaves no amount text in the file name.
                amount = "000";
                amountSuffix = "";
            }

            // Expiry stays "0" when the switch is off or all three spinners are on their label
            // entries.
            String xpDate = "0";
            if (expireSwitch.isChecked()) {
                int minute = 0;
                int hour = 0;
                int day = 0;
                // Spinner positions index the item arrays, which hold the same number. For 30
                // minutes, 2 hours and 1 day the total is 30 + 120 + 1440 = 1590 minutes, so the
                // expiry is now plus 95,400,000 ms.
                if (minuteSpinner.getSelectedItemPosition() > 0) {
                    minute = Integer.parseInt(minuteItems[minuteSpinner.getSelectedItemPosition()]);
                }

                if (hourSpinner.getSelectedItemPosition() > 0) {
                    hour = (Integer.parseInt(hourItems[hourSpinner.getSelectedItemPosition()]) * 60);
                }

                if (daySpinner.getSelectedItemPosition() > 0) {
                    day = Integer.parseInt(dayItems[daySpinner.getSelectedItemPosition()]) * 24 * 60;
                }

                int minutesTotal = minute + hour + day;
                long currentTime = System.currentTimeMillis();

                if (minutesTotal > 0) {
                    xpDate = String.valueOf(currentTime + TimeUnit.MINUTES.toMillis(minutesTotal));
                    // expireText changes only when a real expiry is computed; otherwise it keeps
                    // its earlier value for the file name.
                    expireText = AppUtils.formatDateTime(Long.parseLong(xpDate));
                    expireDateText.setText(AppUtils.formatDateTime(Long.parseLong(xpDate)));
                } else {
                    expireDateText.setText("");
                }
            }
            // Plain payload before encryption, for example "ITP_v3,T1,000,0" for terminal T1 with
            // no amount and no expiry.
            content = "ITP_v3," + terminalCode + "," + amount + "," + xpDate;
            content = RequestEncoder.encryptAes(content, this);
            return content;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveQrImage(String terminalId, Bitmap image) {
        try {

            // Files go to a PasPay folder inside the public Pictures directory; mkdirs runs every
            // time, and its result is ignored when the folder already exists.
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES + "/PasPay");
            path.mkdirs();
            // Slashes in the formatted timestamps are replaced with dashes because a "/" would be
            // read as a path separator; the name carries terminal, save time, expiry and amount
            // suffix.
            File f = new File(path, "QR-v3_" + terminalId + "_" + AppUtils.formatDateTime(System.currentTimeMillis()).replace("/","-") + "_ Expire:" + expireText.replace("/","-") + amountSuffix + ".png");
            amountSuffix = "";
            // A file with the same name is deleted first so the new image replaces it.
            if (f.exists())
                f.delete();
            FileOutputStream fos = new FileOutputStream(f);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // Scanning registers the new file with the media store so gallery apps can list it;
            // the callback only logs the path and URI.
            MediaScannerConnection.scanFile(appContext, new String[]{f.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Regenerates on any selection, so each expiry spinner change rebuilds the payload with an
     * expiry counted from the current clock.
     */
    private class QrRefreshListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            generateQrCode();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

}
