/*
 * Lets the user pay a bill either by scanning its barcode with the camera or by typing the bill id
 * and payment id. A scan fills both text fields, and their text watchers then derive the amount,
 * pick the bill logo and enable the pay button. Pressing pay reads card data from preferences,
 * encrypts it through CryptoHelper and sends a bill-payment web service request. The reply comes
 * back through onResponse and is shown in a dialog. The camera and keyboard panels are swapped
 * with slide animations, and scannerActive records which one is current so that onResume knows
 * whether to restart the camera.
 */
package bz.itp.PasPay.ui.main.submenu.bill;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TextHolder;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.base.BaseActivity;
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

/**
 * The activity is its own click listener (flash button), response listener (web service replies)
 * and torch listener (flash state changes).
 */
public class BillAutoActivity extends BaseActivity implements View.OnClickListener, ResponseListener,
        DecoratedBarcodeView.TorchListener {

    Button paymentButton;
    EditText billIdInput;
    EditText paymentIdInput;
    TextView amountView;
    String billId;
    String paymentId;
    /**
     * Set only by the payment id watcher, so it holds the amount from the most recent payment id
     * longer than five characters.
     */
    String amount;
    /**
     * Built when pay is pressed and read only by the success dialog in onResponse.
     */
    String paymentMessage;

    private DecoratedBarcodeView barcodeView;
    private ImageButton flashButton;
    private View keyboardLayout;
    private View cameraLayout;
    /**
     * Follows the torch callbacks rather than the button taps, so it matches the real torch state;
     * onClick uses it to decide whether to switch the torch on or off.
     */
    private boolean flashOn = false;
    /**
     * Set as soon as a panel animation starts, not when it ends; onResume reads it to decide
     * whether to resume the camera.
     */
    private boolean scannerActive = true;

    /**
     * Output holder for the encrypted value; it is recreated on each payment and sent to the
     * server as a string.
     */
    TextHolder paymentResult;

    /**
     * Runs once from onCreate after the layout is set, so every view lookup depends on
     * activity_bill. barcodeView is not assigned here; onResume does that.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.billPayment);
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        amountView = findViewById(R.id.tvAmount);
        billIdInput = findViewById(R.id.etBillId);
        billIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
               // The logo changes only once the bill id is long enough; see updateBillLogo.
               updateBillLogo();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updatePayButton();
            }
        });
        paymentIdInput = findViewById(R.id.etPaymentId);
        paymentIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // everything before the last five digits of the payment id is the amount in thousands
                if (paymentIdInput.getText().toString().trim().length() > 5) {
                    // Integer parsing drops leading zeros from the prefix, e.g. payment id
                    // "1250012345" gives prefix "12500", so amount becomes "12500000".
                    String remain = Integer.valueOf(paymentIdInput.getText().toString().trim().
                            substring(0, (paymentIdInput.getText().toString().trim().length()) - 5)).toString();
                    amount = remain + "000";
                    amountView.setText(AppUtils.addThousandSeparators(amount));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updatePayButton();
            }
        });
        // Pressing pay freezes the camera and takes a snapshot of both ids, so later edits do not
        // change the request that is sent.
        paymentButton = findViewById(R.id.btnPayment);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                barcodeView.pause();
                billId = billIdInput.getText().toString().trim();
                paymentId = paymentIdInput.getText().toString().trim();
                // Three lines (bill id, payment id, amount) that the success dialog shows back to
                // the user.
                paymentMessage = getString(R.string.billID) + ": " + billIdInput.getText().toString();
                paymentMessage = paymentMessage + "\n";
                paymentMessage = paymentMessage + getString(R.string.paymentID) + ": " + paymentIdInput.getText().toString();
                paymentMessage = paymentMessage + "\n";
                paymentMessage = paymentMessage + getString(R.string.amount) + ": " + amount;
                startPayment();
            }
        });

        TextView statusView = findViewById(R.id.zxing_status_view);
        statusView.setText(R.string.setBarcode);

        flashButton = findViewById(R.id.btnFlash);
        flashButton.setTag(0);
        flashButton.setOnClickListener(this);
        // The flash button is hidden on devices that report no flash feature, so onClick is never
        // triggered for it there.
        if (!hasFlash()) {
            flashButton.setVisibility(View.GONE);
        }

        cameraLayout = findViewById(R.id.lytExpandCamera);
        keyboardLayout = findViewById(R.id.lytExpandKeyboard);
        // The activity opens in scanner mode.
        showScanner();
    }

    /**
     * Reads the stored card fields (missing keys become empty strings), encrypts them and sends
     * the request. On any encryption failure it shows the message and returns without calling the
     * server.
     */
    private void startPayment() {
        CardDetails cardDetails = new CardDetails();
        cardDetails.setPan(prefs.getString("creditNo", ""));
        cardDetails.setCvv2(prefs.getString("prm_crdt_c", ""));
        cardDetails.setAccount(prefs.getString("prm_crdt_p", ""));
        cardDetails.setExpiry(prefs.getString("prm_crdt_e", ""));

        // key for the encryption below
        byte[] MKey = {0, 0, 0, 0, 0, 0, 0, 0};
        paymentResult = new TextHolder("");
        TextHolder warning = new TextHolder("");
        CryptoHelper csp = new CryptoHelper();
        try {
            // The account value is passed with its own length and with the pan plus a trailing
            // "="; the result goes into paymentResult, and any problem text goes into warning.
            boolean isDone = csp.encryptPinBlock(cardDetails.getAccount(),
                    cardDetails.getPan() + "=", cardDetails.getAccount().length(),
                    MKey, paymentResult, warning);
            // A false result is converted into an exception carrying the warning text, so it ends
            // in the same message-and-return path as a thrown error.
            if (!isDone) {
                throw new Exception(warning.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessage("startPayment", e.getMessage());
            return;
        }
        // The reply arrives asynchronously in onResponse with RequestType.BillAutoPAYMENT; the pan
        // appears twice in the argument list.
        webServiceCaller.callWebService(this, RequestType.BillAutoPAYMENT,
                true, getWsUp2(),
                getWsPp2(), getWsPp3(), amount, cardDetails.getPan(),
                String.valueOf(paymentResult), cardDetails.getCvv2(),
                cardDetails.getExpiry(), billId, paymentId,
                "0", cardDetails.getPan());
    }

    /**
     * Pay is enabled only when the bill id is non-empty and the payment id has at least six
     * characters, the shortest length from which the watcher derives an amount.
     */
    private void updatePayButton() {
        if (billIdInput.getText().toString().isEmpty() || paymentIdInput.getText().toString().isEmpty() ||
                paymentIdInput.getText().length() < 6) {
            paymentButton.setEnabled(false);
        } else {
            paymentButton.setEnabled(true);
        }
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Slides the camera panel out, then pauses the camera and shows the manual entry panel.
     */
    private void showKeyboard() {

        SlideOutAnimation bounceAnim = new SlideOutAnimation(cameraLayout);
        bounceAnim.setDirection(4);
        bounceAnim.setDuration(500L);
        bounceAnim.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                barcodeView.pause();
                cameraLayout.setVisibility(View.GONE);
                keyboardLayout.setVisibility(View.VISIBLE);
            }
        });
        bounceAnim.animate();
        scannerActive = false;
    }

    /**
     * Needs at least 13 trimmed characters; for "1234567890123" the twelfth character is "2",
     * which selects the second logo. Characters outside 1 to 6 leave the current logo in place.
     */
    private void updateBillLogo() {
        // the twelfth character of the bill id selects the bill type
        if (billIdInput.getText().toString().trim().length() >= 13) {
            String ch = billIdInput.getText().toString().trim().substring(11, 12);
            ImageView billLogo = findViewById(R.id.ivBill);
            switch (ch) {
                case "1":
                    billLogo.setImageDrawable(getResources().
                            getDrawable(R.mipmap.ic_bill_ab_00));
                    break;
                case "2":
                    billLogo.setImageDrawable(getResources().
                            getDrawable(R.mipmap.ic_bill_tavanir_00));
                    break;
                case "3":
                    billLogo.setImageDrawable(getResources().
                            getDrawable(R.mipmap.ic_bill_gaz_00));
                    break;
                case "4":
                    billLogo.setImageDrawable(getResources().
                            getDrawable(R.mipmap.ic_bill_tel_00));
                    break;
                case "5":
                    billLogo.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_haval));
                    break;
                case "6":
                    billLogo.setImageDrawable(getResources().
                            getDrawable(R.mipmap.ic_bill_shahrdari_00));
                    break;
            }
        }
    }

    /**
     * barcodeView is assigned only here, called from onResume, so the other methods that use it
     * depend on the activity having been resumed at least once. The callback and torch listener
     * are re-registered on every resume.
     */
    private void startScanning() {
        barcodeView = findViewById(R.id.barcode_view);
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.setTorchListener(this);
    }

    /**
     * Slides the camera panel in over 250 ms, then swaps the panels and resumes decoding.
     */
    private void showScanner() {
        SlideInAnimation bounceAnim = new SlideInAnimation(cameraLayout);
        bounceAnim.setDirection(4);
        bounceAnim.setDuration(250L);
        bounceAnim.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                cameraLayout.setVisibility(View.VISIBLE);
                keyboardLayout.setVisibility(View.GONE);
                barcodeView.resume();
            }
        });
        bounceAnim.animate();
        scannerActive = true;
    }

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {
            // Results without text are ignored, and the camera keeps decoding.
            if (result.getText() == null) {
                return;
            }
            // Decoding is paused before parsing so that the same barcode does not fire again while
            // the fields are filled.
            barcodeView.pause();
            parseScanResult(result.getText());
            updateBillLogo();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };

    /**
     * Splits scanned text of at least 18 characters into a 13-character bill id and a payment id.
     * Setting the fields fires their watchers, which update the amount, logo and pay button.
     */
    private void parseScanResult(String result) {
        try {
            // the first 13 characters are the bill id, the rest is the payment id
            if (result.length() >= 18) {
                String billIdPart = result.substring(0, 13);
                billIdInput.setText(billIdPart.toString());
                // Long parsing strips leading zeros: a remainder of "0012500012345" becomes
                // "12500012345", from which the watcher derives the amount "125000000". A
                // non-numeric remainder throws and reaches the catch block.
                String paymentIdPart = Long.valueOf(result.
                        substring(13, result.length())).toString();
                paymentIdInput.setText(paymentIdPart.toString());
                billIdInput.setText(billIdPart.toString());
                paymentIdInput.setText(paymentIdPart.toString());
                // After a successful parse the view switches to the entry panel so the user can
                // check the values before paying.
                showKeyboard();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error dialog's button starts a one-second timer, and scanning resumes only when
            // the timer finishes.
            serviceHelper.showMessageWithListener("splitResult",
                    "خطا در خواندن اطلاعات!",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CountDownTimer timer = new CountDownTimer(1000, 1000) {

                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    barcodeView.resume();
                                }

                            };
                            timer.start();
                        }
                    });
        }

    }

    // called when the torch is switched off
    @Override
    public void onTorchOff() {
        // The icon shows the action the next tap will take, so while the torch is off it shows the
        // flash-on icon.
        flashButton.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_flash_on_white_24dp));
        flashOn = false;

    }

    // called when the torch is switched on
    @Override
    public void onTorchOn() {
        flashButton.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_flash_off_white_24dp));
        flashOn = true;
    }

    /**
     * A null response is ignored; any exception while handling a reply is printed and no dialog is
     * shown.
     */
    @Override
    public void onResponse(String response, RequestType requestType) {
        String[] temp;
        if (response != null) {
            try {
                // Replies are a status code and a detail separated by "•", e.g. "00•123456" is
                // success with reference 123456.
                temp = response.trim().split("•");
                if (temp.length < 2) {
                    // A reply without a separator gets an empty detail, so temp[1] can be read
                    // safely below.
                    temp = new String[]{temp[0], ""};
                }
                // When the validator rejects the reply, the user is logged out and nothing else is
                // shown.
                if (!ResponseValidator.isNot400Response(temp)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (requestType == RequestType.BillAutoPAYMENT) {
                    String title = getString(R.string.bill) + " " + getString(R.string.billPayment);
                    String message;
                    // Status "00" means success; any other code is shown as an error number
                    // followed by the detail text.
                    if (temp[0].equalsIgnoreCase("00")) {
                        message = getResources().getString(R.string.paySuccess) + "\n";
                        message += paymentMessage;
                        message += "\n";
                        message += getResources().getString(R.string.referenceNumber)
                                + temp[1];
                    } else {
                        title = getString(R.string.message);
                        message = getResources().getString(R.string.errorNumber)
                                + temp[0]
                                + " \n "
                                + temp[1];
                    }
                    final String[] finalTemp = temp;
                    // The share text is the detail field followed by the amount, signed with the
                    // stored key; it is built for failures too.
                    String shareMessage = RequestEncoder.signWithStoredKey(this, temp[1] + this.amount);
                    serviceHelper.showMessageWithOptions(title, message, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // On success the dialog button also closes the activity; otherwise the
                            // user stays to retry.
                            if (finalTemp[0].equalsIgnoreCase("00")) {
                                serviceHelper.dialog.dismiss();
                                finish();
                            }
                            serviceHelper.dialog.dismiss();
                        }
                    }, true, shareMessage);
                } else {
                    // Other request types always show the status code and detail, and a "00"
                    // status closes the activity when the dialog button is pressed.
                    String message = getResources().getString(R.string.errorNumber) + temp[0] + " \n " + temp[1];
                    final String[] finalTemp = temp;
                    serviceHelper.showMessageWithListener(getString(R.string.message), message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (finalTemp[0].equalsIgnoreCase("00")) {
                                        finish();
                                    }
                                    serviceHelper.dismissDialog();
                                }
                            });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnFlash) {
            // The torch callbacks update flashOn and the icon; this method only sends the request
            // to the torch.
            if (!flashOn) {
                barcodeView.setTorchOn();
            } else {
                barcodeView.setTorchOff();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        initialize();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bill_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses the camera once more at teardown, after the base class has run its own cleanup.
        barcodeView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuItem) {
            // The icon is set to the mode the next tap will switch to: the barcode icon while the
            // keyboard is shown, the keyboard icon while the scanner is shown.
            if (scannerActive) {
                item.setIcon(getResources().getDrawable(R.drawable.ic_barcode_white));
                showKeyboard();
            } else {
                item.setIcon(getResources().getDrawable(R.drawable.ic_keyboard_white_24dp));
                showScanner();
            }
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // The toggle item also falls through to the base class, so only the home button reports
        // the event as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScanning();
        // The camera restarts only if the scanner panel was the active one; in keyboard mode it
        // stays paused after returning to the activity.
        if (scannerActive) {
            barcodeView.resume();
        }
    }
}
