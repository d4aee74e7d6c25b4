/*
 * Screen for paying a bill: the user types a bill id and payment id, or scans a code holding both,
 * and the pay button opens BuyCardChargeActivity with those values and a derived amount. Text
 * watchers on the two fields recompute the bill icon, the amount and the pay button state, so a
 * scan only needs to fill the fields. A menu item switches between a camera panel and a keyboard
 * panel, and the scannerActive flag decides whether the camera runs after a resume. Torch
 * callbacks keep the flash button icon and the flashOn flag in step.
 */
package bz.itp.PasPay.ui.main.submenu.bill;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.main.submenu.BuyCardChargeActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.SlideInAnimation;
import com.easyandroidanimations.library.SlideOutAnimation;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class BillActivity extends BaseActivity implements View.OnClickListener, DecoratedBarcodeView.TorchListener {

    EditText billIdField, paymentIdField;
    TextView amountText;
    Button payButton;
    /**
     * Amount derived from the payment id by the payment field's watcher; sent to the next screen
     * as "eAmount".
     */
    String amount;
    private DecoratedBarcodeView barcodeView;
    private ImageButton flashButton;
    private boolean flashOn = false;
    private View cameraPanel, keyboardPanel;
    /**
     * True while the camera panel is the chosen mode; it starts false, so the camera stays paused
     * until the user switches to scanning.
     */
    private boolean scannerActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);

        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // barcodeView is already set here because startScanner runs in every onResume, which
        // precedes any onPause.
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks up the barcode view and registers the scan callback on every resume, but only
        // resumes the camera in scanning mode.
        startScanner();
        if (scannerActive) {
            barcodeView.resume();
        }
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.billPayment);
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);

        amountText = findViewById(R.id.tvAmount);

        billIdField = findViewById(R.id.etBillId);
        billIdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBillIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePayButton();
            }
        });

        paymentIdField = findViewById(R.id.etPaymentId);
        paymentIdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Parsing with Integer.valueOf drops leading zeros from the prefix. For example,
                // "1250012345" gives prefix "12500", so amount is "12500000". Text of five
                // characters or fewer leaves amount and the shown amount unchanged.
                if (paymentIdField.getText().toString().trim().length() > 5) {
                    amount = Integer.valueOf(paymentIdField.getText().toString().trim().substring(0, paymentIdField.getText().toString().trim().length() - 5)).toString();
                    amount += "000";
                    amountText.setText(AppUtils.addThousandSeparators(amount));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePayButton();
            }
        });

        payButton = findViewById(R.id.btnPayment);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops decoding before leaving so a scan cannot refill the fields while the next
                // screen is open.
                barcodeView.pause();
                Intent intent = new Intent(BillActivity.this, BuyCardChargeActivity.class);
                intent.putExtra("eAmount", amount);
                intent.putExtra("billId", billIdField.getText().toString());
                intent.putExtra("paymentId", paymentIdField.getText().toString());
                intent.putExtra("activityType", "billPayment");

                // Builds a three-line summary of bill id, payment id and amount, passed under the
                // "exteraInfo" key.
                String temp = getString(R.string.billID) + ": " + billIdField.getText().toString();
                temp += "\n";
                temp += getString(R.string.paymentID) + ": " + paymentIdField.getText().toString();
                temp += "\n";
                temp += getString(R.string.amount) + ": " + amount;

                intent.putExtra("exteraInfo", temp);
                startActivity(intent);
            }
        });

        TextView textView = findViewById(R.id.zxing_status_view);
        textView.setText(R.string.setBarcode);

        flashButton = findViewById(R.id.btnFlash);
        flashButton.setTag(0);
        flashButton.setOnClickListener(this);
        // Devices without the camera flash feature never see the flash toggle.
        if (!hasCameraFlash()) {
            flashButton.setVisibility(View.GONE);
        }

        cameraPanel = findViewById(R.id.lytExpandCamera);
        keyboardPanel = findViewById(R.id.lytExpandKeyboard);
    }

    private void updatePayButton() {
        // A payment id of at least six characters is also the point where the watcher has derived
        // an amount, so the button is never enabled before amount has been set at least once.
        if (!billIdField.getText().toString().isEmpty()
                && !paymentIdField.getText().toString().isEmpty()
                && paymentIdField.getText().length() >= 6) {
            payButton.setEnabled(true);
        } else {
            payButton.setEnabled(false);
        }
    }

    private boolean hasCameraFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void showKeyboardPanel() {
        // Slides the camera panel out over 500 ms and only pauses the camera and swaps panel
        // visibility when the animation ends.
        SlideOutAnimation expander = new SlideOutAnimation(cameraPanel);
        expander.setDirection(4);
        expander.setDuration(500L);
        expander.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                barcodeView.pause();

                cameraPanel.setVisibility(View.GONE);
                keyboardPanel.setVisibility(View.VISIBLE);

            }
        });
        expander.animate();
        // The flag flips at once, before the animation finishes, so a quick second menu tap
        // already sees the new mode.
        scannerActive = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bill_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuItem:
                // The icon shows the mode the next tap will switch to: the camera icon while
                // typing, the keyboard icon while scanning.
                if (scannerActive) {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_photo_camera_white_24dp));
                    showKeyboardPanel();
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.ic_keyboard_white_24dp));
                    showCameraPanel();
                }
                break;
        }

        // Only the home case returns early; the toggle case falls through to the superclass after
        // switching panels.
        return super.onOptionsItemSelected(item);
    }

    private void updateBillIcon() {
        // Bill ids shorter than 13 trimmed characters leave the current icon as it is.
        if (billIdField.getText().toString().trim().length() >= 13) {
            // The 12th digit of the bill id identifies the billing company
            String temp = billIdField.getText().toString().trim().substring(11, 12);
            ImageView imageView = findViewById(R.id.ivBill);
            Drawable drawable = null;
            switch (temp) {
                case "1":
                    drawable = getResources().getDrawable(R.mipmap.ic_bill_ab_00);
                    break;
                case "2":
                    drawable = getResources().getDrawable(R.mipmap.ic_bill_tavanir_00);
                    break;
                case "3":
                    drawable = getResources().getDrawable(R.mipmap.ic_bill_gaz_00);
                    break;
                case "4":
                    drawable = getResources().getDrawable(R.mipmap.ic_bill_tel_00);
                    break;
                case "5":
                    drawable = getResources().getDrawable(R.drawable.ic_haval);
                    break;
                case "6":
                    drawable = getResources().getDrawable(R.mipmap.ic_bill_shahrdari_00);
                    break;
                default:
                    // A digit outside 1 to 6 also keeps the previous icon rather than clearing it.
                    return;
            }
            imageView.setImageDrawable(drawable);
        }
    }

    private void startScanner() {
        barcodeView = findViewById(R.id.barcode_view);
        // Continuous decoding keeps delivering results to scanCallback until the view is paused.
        barcodeView.decodeContinuous(scanCallback);
        barcodeView.setTorchListener(this);
    }

    private void showCameraPanel() {
        SlideInAnimation collapser = new SlideInAnimation(cameraPanel);
        // Slides the camera panel in over 250 ms; the camera resumes only after the panel is
        // visible again.
        collapser.setDirection(View.INVISIBLE);
        collapser.setDuration(250L);
        collapser.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                cameraPanel.setVisibility(View.VISIBLE);
                keyboardPanel.setVisibility(View.GONE);

                barcodeView.resume();
            }
        });
        collapser.animate();
        scannerActive = true;
    }

    private BarcodeCallback scanCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            // Results without text are ignored and scanning continues.
            if (result.getText() == null) {
                return;
            }

            // Pausing first stops further results from arriving while the fields are being filled.
            barcodeView.pause();

            // Filling the fields fires their watchers, which update the amount and the pay button;
            // the icon is then refreshed here as well.
            parseScanResult(result.getText());

            updateBillIcon();


        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };

    // The scanned code holds the 13-digit bill id followed by the payment id
    private void parseScanResult(String code) {
        try {
            // Codes shorter than 18 characters are ignored and scanning resumes. The first 13
            // characters become the bill id. The rest is parsed as a Long, which drops leading
            // zeros. For example, "1234567890123" followed by "00012345" gives bill id
            // "1234567890123" and payment id "12345".
            if (code.length() >= 18) {
                String temp = code.substring(0, 13);
                billIdField.setText(temp.toString());

                String paymentId = Long.valueOf(code.substring(13, code.length())).toString();
                paymentIdField.setText(paymentId.toString());

                billIdField.setText(temp.toString());
                paymentIdField.setText(paymentId.toString());

                // A successful read switches to the keyboard panel so the user can check the
                // values and pay.
                showKeyboardPanel();
            } else {
                barcodeView.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessage("splitResult", "خطا در خواندن اطلاعات!");
            barcodeView.resume();
        }
    }

    @Override
    public void onTorchOn() {
        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off_white_24dp));
        // flashOn follows the torch state reported by the barcode view rather than the button
        // taps, so the toggle in onClick always acts on the real state.
        flashOn = true;
    }

    @Override
    public void onTorchOff() {
        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on_white_24dp));
        flashOn = false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFlash:
                // Switches the torch to the opposite of its last reported state. The icon and flag
                // update later, through onTorchOn or onTorchOff.
                if (!flashOn) {
                    barcodeView.setTorchOn();
                } else {
                    barcodeView.setTorchOff();
                }
                break;
        }
    }
}
