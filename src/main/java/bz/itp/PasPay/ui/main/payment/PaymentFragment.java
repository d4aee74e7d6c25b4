/*
 * Shows the card's remaining credit and loyalty points, runs a continuous QR scanner, and turns
 * each scanned code into a terminal-info lookup that opens a purchase screen. Scanned text is
 * AES-decrypted in handleScanResult and may be parsed as an "ITP_v3" record in handleTerminalCode
 * before a GetTerminalInfo web-service call is sent. Replies come back either as a SOAP object in
 * onResult or as a string in onResponse; both split the reply on '•' and branch on the request
 * type. A successful Payment reply leads to a Confirm call carrying a MAC and a signed receipt,
 * and the failure codes "-96" and "-1" lead to a Reverse call. The handlers share the fields
 * paymentParams, transaction, extraAmount, resultText and receiptSignature, plus the
 * SharedPreferences editor held statically on BaseFragment.
 */
package bz.itp.PasPay.ui.main.payment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.activity.PaymentActivity;
import bz.itp.PasPay.activity.TerminalInfoActivity;
import bz.itp.PasPay.classes.BaseFragment;
import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TerminalInfo;
import bz.itp.PasPay.classes.TextHolder;
import bz.itp.PasPay.classes.customObject.PaymentParams;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.classes.model.MessageStatus;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.service.RequestService;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.ui.pakPay.BuyPakActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay.utils.OfflineDataStore;
import bz.itp.PasPay_ITP.R;

import com.daasuu.cat.CountAnimationTextView;
import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.SlideInAnimation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.DecimalFormat;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Wires itself into four callback paths: button clicks, SOAP replies (onResult), string replies
 * (onResponse) and torch state changes from the barcode view.
 */
public class PaymentFragment extends BaseFragment implements View.OnClickListener, SoapCallback, DecoratedBarcodeView.TorchListener,ResponseListener{
    /**
     * resultText is the receipt body built on a successful Payment reply and shown later by the
     * Confirm dialog. receiptSignature is the value signed alongside it. extraAmount holds the
     * amount from an "ITP_v3" QR code, or null for other codes.
     */
    private String resultText,receiptSignature,extraAmount;
    private LinearLayout scannerLayout;
    private FloatingActionButton scanFab;
    private ImageButton flashButton,syncButton;
    private DecoratedBarcodeView barcodeView;
    /**
     * Captured from the container in onCreateView and used by every later call that needs a
     * context. The GetChatList branches cast it to MainTabActivity, so any other host would raise
     * ClassCastException, which the handler's catch turns into the system-error dialog.
     */
    private Context context2;
    private ProgressBar progressBar;
    /**
     * Both counters are filled first from cached values without animation, then animated from 0
     * when fresh values arrive.
     */
    private CountAnimationTextView amountView = null,pointView = null;
    /**
     * Gets its mobile number in initViews. Trace number, RRN, response time and status are filled
     * from the Payment reply, and the record is written to the database only when the Confirm
     * success dialog's button is clicked.
     */
    private PaymentRequest transaction;
    /**
     * onResult reads this task's action to decide which reply branch to run.
     */
    private SoapTask soapTask;
    private CryptoHelper macCalculator = new CryptoHelper();
    /**
     * Supplies the acceptor id, terminal code and amount used in the Confirm and Reverse calls, in
     * the MAC input and in the receipt text.
     */
    private PaymentParams paymentParams;

    /**
     * Appended last to the MAC input in createConfirmMac and sent as its own argument in the
     * Reverse request.
     */
    TextHolder amountBuffer = new TextHolder("");

    /**
     * Tracks the torch state reported through onTorchOn and onTorchOff, so onClick knows which way
     * to toggle.
     */
    private boolean flashOn = false;
    /**
     * Key handed to CryptoHelper.encryptToHex when createConfirmMac computes the MAC.
     */
    private byte macKey[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Stores both values in the argument bundle and assigns the static logPrefix, which the
     * fragment's later log calls use.
     */
    public static PaymentFragment newInstance(int someInt, String someTitle) {
        logPrefix = "warlock_PASPay => ";
        PaymentFragment myFragment = new PaymentFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.setArguments(args);
        Log.d(logPrefix, "Payment_Fragment_00  :: Payment Fragment");

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The receiver registered here is unregistered in onDestroyView, so each created view
        // holds exactly one registration. dialogs and appFont are set before initViews because
        // initViews calls showRemainingAmount and showPoint, which apply appFont.
        context2 = container.getContext();
        LocalBroadcastManager.getInstance(context2)
                .registerReceiver(refreshReceiver, new IntentFilter("refreshAmount"));
        dialogs = new DialogHelper(context2);
        appFont = Typeface.createFromAsset((context2.getAssets()), "font/iran_sans.ttf");

        View layout = inflater.inflate(R.layout.layout_payment_fragment_00, container, false);
        initViews(layout);
        return layout;
    }

    /**
     * Called by the barcode view once the torch goes off. The icon switches to the "flash on"
     * image so the next tap offers to turn it on, and flashOn is cleared to keep onClick's toggle
     * in step.
     */
    @Override
    public void onTorchOff() {
        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on_white_24dp));
        flashOn = false;
    }

    /**
     * Mirror of onTorchOff: shows the "flash off" icon and sets flashOn so the next tap turns the
     * torch off.
     */
    @Override
    public void onTorchOn() {
        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off_white_24dp));
        flashOn = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here. Preferences and webServiceCaller must exist before fetchRemainingAmount
     * runs at the end, and barcodeView must be found before showScanner resumes it.
     */
    @SuppressLint("WrongCall")
    private void initViews(View view)
    {
        // Opens the "OfflineData" preferences and keeps their editor on the static
        // BaseFragment.sharedEditor, which the reply handlers later use to store amount, points,
        // card data and unread count.
        BaseFragment.sharedEditor = (preferences = context2.getSharedPreferences("OfflineData", Context.MODE_PRIVATE)).edit();
        ServiceCaller serviceCaller = new ServiceCaller(context2);
        webServiceCaller = new WebServiceCaller(context2);
        progressBar = view.findViewById(R.id.progressbar_layoutPaymentFragment00_progressbar);
        progressBar.setVisibility(View.INVISIBLE);
        databaseHelper = new PasPayDatabaseHelper(context2);
        paymentParams = new PaymentParams();
        transaction = new PaymentRequest();
        transaction.setMobile(getShortCellphone());
        scannerLayout = view.findViewById(R.id.scannerLayout);
        amountView = view.findViewById(R.id.tvAmount);
        pointView = view.findViewById(R.id.tvPoint);
        barcodeView = view.findViewById(R.id.barcode_view);
        // Continuous decoding calls barcodeCallback for every decoded frame. The callback
        // therefore pauses the view before handling a result.
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.setTorchListener(this);
        barcodeView.resume();

        flashButton = view.findViewById(R.id.btnFlash);
        flashButton.setTag(0);
        flashButton.setOnClickListener(this);
        view.findViewById(R.id.btnQRScanner).setOnClickListener(this);
        // Hides the torch button on devices that report no camera flash, so setTorchOn is never
        // reached through the UI there.
        if (!hasFlash()) {
            flashButton.setVisibility(View.GONE);
        }
        scanFab = view.findViewById(R.id.fabQRScanner);
        scanFab.setOnClickListener(this);

        LinearLayout terminalInfo = view.findViewById(R.id.layoutTerminal);
        view.findViewById(R.id.btnSyncCreditValue).setOnClickListener(this);
        syncButton = view.findViewById(R.id.btnSyncCreditValue);
        final AVLoadingIndicatorView mainAvi = view.findViewById(R.id.remAmtAvi);

        showScanner();
        // Shows the cached amount and points immediately, using "0" when nothing is stored, before
        // any network reply arrives.
        showRemainingAmount(OfflineDataStore.getStringWithDefault("remAmtCr", "0"), false);
        showPoint(OfflineDataStore.getStringWithDefault("point", "0"), false);
        OfflineDataStore.saveBoolean("getRemAmount", true);

        // Mode 1 asks for a fresh balance, subject to the getRemAmountAnyWay preference.
        fetchRemainingAmount(1);
    }

    /**
     * buttonIsClicked is 1 for automatic or broadcast refreshes and 2 for the sync button. With
     * card data present, the network is used when mode 1 meets the getRemAmountAnyWay preference
     * (default true) or when mode 2 finds the refresh interval expired; otherwise the cached
     * remAmtCr is animated. Without card data, GetCardData is requested instead, and its success
     * handler calls this method again with mode 1. Example: mode 2 before the interval expires
     * shows the cached value and sends nothing.
     */
    private void fetchRemainingAmount(int buttonIsClicked){
        // Card data counts as present only when the customer id is non-empty and the credit number
        // is neither blank nor "0" after trimming.
        if(!getCustomerId().isEmpty() && !getCreditNo().trim().equalsIgnoreCase("0") && !getCreditNo().trim().isEmpty()) {
            if((preferences.getBoolean("getRemAmountAnyWay",true) && buttonIsClicked==1)
                    ||(buttonIsClicked==2 && AppUtils.isIntervalExpired(getContext())))
            {
                // The progress bar replaces the sync button until a CardRemAmt reply restores
                // them.
                progressBar.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.INVISIBLE);
                webServiceCaller.callWebService(this, RequestType.CardRemAmt, false, getCreditNo(), "3");
            }else {
                // An empty cached value makes Integer.parseInt fail inside showRemainingAmount,
                // which then falls back to plain text.
                showRemainingAmount(preferences.getString("remAmtCr", ""),true);
            }
        } else {
            webServiceCaller.callWebService(this, RequestType.GetCardData, false, getShortCellphone(), preferences.getString("IPGSrvcType", "3"));
        }
    }

    /**
     * Builds the MAC input as acceptor id + terminal code + amount + amountBuffer. For example,
     * "A1", "T9", "5000" and an empty buffer give "A1T95000", length 8. That text is encrypted to
     * hex with macKey. On failure only a log line is written, and whatever macResult holds is
     * returned.
     */
    private String createConfirmMac() {
        TextHolder macResult = new TextHolder(""), macBlock = new TextHolder("");

        String businessCode = paymentParams.getAcceptorId();
        String terminalCode = paymentParams.getTerminalCode();
        String payId = paymentParams.getAmount();

        StringBuilder macDataBuilder = new StringBuilder();
        macDataBuilder.append(businessCode)
                .append(terminalCode)
                .append(payId)
                .append(amountBuffer.toString());

        // The input length is passed explicitly, matching the string handed over in the same call.
        if (!macCalculator.encryptToHex(macDataBuilder.toString(),
                macDataBuilder.toString().length(), macKey, macResult, macBlock)) {
            Log.d(logPrefix, "fail for create mac for Confirm");
        }
        return macResult.toString();

    }

    /**
     * Does no scanning of its own; it only opens PaymentActivity. In-fragment scanning runs
     * through barcodeView's continuous decoder.
     */
    private void startQrScan(){

        openPaymentActivity();
    }

    /**
     * Both the floating button and the scanner button lead to startQrScan. The torch button calls
     * setTorchOn or setTorchOff, and flashOn is updated afterwards by the torch callbacks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSyncCreditValue:
                onSyncCreditClicked();
                break;
            case R.id.btnFlash:
                if (!flashOn) {
                    barcodeView.setTorchOn();
                } else {
                    barcodeView.setTorchOff();
                }
                break;

            case R.id.fabQRScanner:
            case R.id.btnQRScanner:
                startQrScan();
                break;
        }
    }

    /**
     * Mode 2 reaches the network only once AppUtils reports the refresh interval expired. Any
     * exception thrown while sending becomes a system-error dialog.
     */
    private void onSyncCreditClicked(){
        try{
            fetchRemainingAmount(2);
        }catch (Exception ee){
            ee.printStackTrace();
            dialogs.showMessage("btnSyncCreditValueOnClick", getString(R.string.systemError));
        }
    }

    /**
     * Reads the camera-flash feature flag from the application's PackageManager.
     */
    private boolean hasFlash() {return context2.getApplicationContext()
            .getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Focus is requested before resuming so the scanner view regains input after a dialog or
     * animation.
     */
    private void resumeScanner() {
        barcodeView.requestFocus();
        barcodeView.resume();
    }


    /**
     * Also called from the reply handlers' catch blocks to bring the scanner back after a failure.
     */
    private void showScanner(){
        scannerLayout.setVisibility(View.VISIBLE);
        barcodeView.resume();
    }

    private void openPaymentActivity(){
        Intent intent = new Intent(context2, PaymentActivity.class);
        context2.startActivity(intent);
    }

    /**
     * Unregisters the receiver before the view goes away, pairing the registration done in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(context2).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    /**
     * Stops the camera preview while the fragment is not in the foreground. onResume restarts it,
     * for example after an activity started from a scan returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Handles a scan launched through ZXing's IntentIntegrator. The scanner is paused first; a
     * result with contents goes to handleScanResult, while a missing result or empty contents
     * shows a short toast and resumes scanning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        barcodeView.pause();
        if (result != null && result.getContents() != null) {
            String fetchTerminalCode = result.getContents();

            handleScanResult(fetchTerminalCode);


        } else {
            Toast.makeText(context2, "\u0627\u0637\u0644\u0627\u0639\u0627\u062a\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f.", Toast.LENGTH_SHORT)
                    .show();
            barcodeView.resume();
        }
    }

    /**
     * A null or empty decrypted value is turned into an exception with message "102", which the
     * catch recognizes and answers with the invalid-barcode dialog. That dialog's button resumes
     * the scanner. Any other exception resumes scanning and shows its message.
     */
    private void handleScanResult(String fetchTerminalCode) {
        try {
            String tCode = RequestEncoder.decryptAes(fetchTerminalCode, context2);
            // decryptAes answers "" for what it can't decrypt
            if (tCode != null && !tCode.isEmpty()) {


                handleTerminalCode(tCode);
            } else {
                throw new Exception("102");
            }

        } catch (Exception e) {
            if(e.getMessage().equalsIgnoreCase("102")){
                dialogs.showMessageWithListener("خطا", "بار کد نامعتبر است.", (new View.OnClickListener() {
                    public void onClick(View view) {
                        barcodeView.resume();
                        dialogs.dismissDialog();
                    }
                }));
            } else {
                e.printStackTrace();
                barcodeView.resume();
                dialogs.showMessage("analyzeResultData", e.getMessage());
            }
        }
    }

    /**
     * extraAmount is cleared first so an amount from an earlier ITP_v3 code never carries over.
     * Example: "ITP_v3,12345,5000,0" has no expiry, uses terminal "12345" and keeps "5000". A code
     * that is not ITP_v3 is used whole as the terminal code.
     */
    private void handleTerminalCode(String fetchTerminalCode) {

        try {
            // a merchant's QR (MrchQrActivity): "ITP_v3,<terminal>,<amount or 000>,<expiry in ms or 0>"
            String[] splitResult = fetchTerminalCode.split(",");
            extraAmount = null;
            if (splitResult[0].equals("ITP_v3")) {
                // An expiry of "0" means no limit. Otherwise the millisecond value is compared
                // with the current time, and an expired code raises "111", which the catch shows
                // as the expired-barcode dialog.
                if (!splitResult[3].equals("0") && Long.parseLong(splitResult[3]) < System.currentTimeMillis())
                    throw new Exception("111");
                fetchTerminalCode = splitResult[1];
                extraAmount = splitResult[2];
            }
            // Codes of four characters or fewer send nothing and only resume the scanner. Longer
            // codes go to GetTerminalInfo with the stored credentials, and the scanner stays
            // paused while the lookup runs.
            if(fetchTerminalCode.length() > 4) {
                webServiceCaller.callWebService(this, RequestType.GetTerminalInfo, true, getWsUp4(), getWsPp4(), fetchTerminalCode);
                }
            else {
                barcodeView.resume();
            }

        } catch (Exception ee) {
            ee.printStackTrace();
            // An ITP_v3 code with fewer than four fields fails on array indexing and reaches the
            // generic branch below.
            if(ee.getMessage().equalsIgnoreCase("111")){
                dialogs.showMessageWithListener("خطا", "تاریخ اعتبار بارکد به پایان رسیده است.", (new View.OnClickListener() {
                    public void onClick(View view) {
                        barcodeView.resume();
                        dialogs.dismissDialog();
                    }
                }));
            } else {
                dialogs.showMessage("splitResult", ee.getMessage());
                barcodeView.resume();
            }
        }
    }

    /**
     * Slides the scanner layout back in over 250 ms. When the animation ends, the scanner resumes
     * and the floating button is hidden; the keyboard is hidden at once without waiting for the
     * animation.
     */
    private void resetScanner() {
        SlideInAnimation sd = new SlideInAnimation(scannerLayout);
        sd.setDirection(View.INVISIBLE);
        sd.setDuration(250L);
        sd.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                barcodeView.resume();
                resumeScanner();
                scanFab.setVisibility(View.GONE);
            }
        });
        sd.animate();
        hideKeyboard();
    }

    /**
     * Handles SOAP replies. The text of "pubFunRequestResult" is trimmed, split on '•', checked by
     * ResponseValidator (failure logs the user out and stops), then dispatched on soapTask's
     * action. Fields are read by position, so a reply with too few fields throws and ends in the
     * catch's system-error dialog.
     */
    @Override
    public void onResult(Object result) {
        try {
            if (result != null) {
                SoapObject myObject = (SoapObject) result;
                final String resultData = myObject.getProperty("pubFunRequestResult").toString().trim();
                String[] splitResult = resultData.split("•");

                if (!ResponseValidator.isNot400Response(splitResult)) {
                    ResponseValidator.logout(context2);
                    return;
                }
                if (soapTask.getAction() == RequestType.GetTerminalInfo) {
                    String terminalCode;
                    // Success needs at least 15 fields with "1" second to last; only the first 13
                    // go into TerminalInfo. Example: 15 fields with field 13 equal to "1" succeed.
                    // Any other reply shows its last field as the error text.
                    if (splitResult.length >= 15 && splitResult[splitResult.length - 2].equalsIgnoreCase("1")) {
                        TerminalInfo terminalInfo = new TerminalInfo(splitResult[0].trim(),
                                splitResult[1].trim(),
                                splitResult[2].trim(),
                                splitResult[3].trim(),
                                splitResult[4].trim(),
                                splitResult[5].trim(),
                                splitResult[6].trim(),
                                splitResult[7].trim(),
                                splitResult[8].trim(),
                                splitResult[9].trim(),
                                splitResult[10].trim(),
                                splitResult[11].trim(),
                                splitResult[12].trim());

                        Log.i("Payment_Fragment_00", "onPostResult: "+terminalInfo.getTerminalCode()+"  "+terminalInfo.getPakCount());

                        // A pack count above zero opens BuyPakActivity; zero or less opens
                        // TerminalInfoActivity. Either way "eAmount" is attached only when the QR
                        // supplied an amount other than "000".
                        int chargeType = Integer.valueOf(terminalInfo.getPakCount());

                        Intent intent;
                        if (chargeType > 0) {
                            intent = new Intent(context2, BuyPakActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            if (extraAmount != null && !extraAmount.equalsIgnoreCase("000"))
                                intent.putExtra("eAmount", extraAmount);
                        } else {
                            intent = new Intent(context2, TerminalInfoActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            if (extraAmount != null && !extraAmount.equalsIgnoreCase("000"))
                                intent.putExtra("eAmount", extraAmount);
                        }
                        startActivity(intent);

                    } else {
                            terminalCode = splitResult[splitResult.length - 1];
                        dialogs.showMessageWithListener("خطا",
                                terminalCode,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogs.dismissDialog();
                                    }
                                });
                    }
                } else if (soapTask.getAction() == RequestType.CardRemAmt) {
                    // A balance reply has exactly three fields, the first being the amount. It is
                    // saved as remAmtCr with isRemAmt set, which is what fetchRemainingAmount
                    // shows when it skips the network.
                    if (splitResult.length == 3) {
                        String remAmnt = splitResult[0].trim();

                        progressBar.setVisibility(View.INVISIBLE);
                        syncButton.setVisibility(View.VISIBLE);
                        BaseFragment.sharedEditor.putBoolean("isRemAmt", true).putString("remAmtCr", remAmnt).apply();
                        showRemainingAmount(remAmnt, true);

                    } else {

                        String message = splitResult[splitResult.length - 1];
                        dialogs.showMessageWithListener("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                }
                else if (soapTask.getAction() == RequestType.GetPoint) {

                    // A points reply also has exactly three fields, the first being the points.
                    // Whether it succeeds or not, a GetChatList request follows.
                    if (splitResult.length == 3) {
                        String _point = splitResult[0].trim();
                        BaseFragment.sharedEditor.putString("point", _point).apply();
                        showPoint(_point, true);
                    } else {

                        String message = splitResult[splitResult.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                    webServiceCaller.callWebService(this, RequestType.GetChatList, false, getWsUp7(), getWsPp7(), getCustomerId(), "0", "0", "1");
                }
                // This is a separate if, not part of the else-if chain above it. Example: a first
                // field "h0$h1$a#b#c#2$d#e#f#3" skips the first two entries and adds 2 and 3,
                // giving a count of 5, which is stored as countOfUnread.
                if (soapTask.getAction() == RequestType.GetChatList) {
                    int count = 0;
                    // A first field of two characters or fewer, or one without '#', leaves the
                    // stored count unchanged.
                    if (splitResult[0].length() > 2 && splitResult[0].contains("#")) {

                        String[] messageList = splitResult[0].trim().split("\\$");

                        if (messageList.length > 0) {
                            // sums the fourth '#'-separated field of every entry after the first two
                            for (int i = 2; i < messageList.length; i++) {
                                count += Integer.valueOf(messageList[i].split("#")[3]);
                            }
                            ((MainTabActivity) context2).refreshUnreadBadge();
                            BaseFragment.sharedEditor.putString("countOfUnread", String.valueOf(count)).apply();
                        }
                    }
                }
                else if (soapTask.getAction() == RequestType.GetCardData) {
                    // Success needs "1" second to last. The code reads fields 0 to 4 and field 6,
                    // so a reply with fewer than seven fields throws into the catch. The stored
                    // card data is followed by a fresh balance request and the start of
                    // RequestService.
                    if (splitResult.length > 2 && splitResult[splitResult.length - 2].equalsIgnoreCase("1")) {
                        String customerCode = splitResult[0];
                        String fName = splitResult[1];
                        String lName = splitResult[2];
                        String cardNumber = splitResult[3];
                        String userName = splitResult[4];

                        BaseFragment.sharedEditor.putString("TransUser", userName);
                        sharedEditor.putString("cstmrCode", customerCode);
                        sharedEditor.putString("fnm", fName);
                        sharedEditor.putString("lnm", lName);
                        sharedEditor.putString("creditNo", cardNumber);
                        sharedEditor.putString("customerId", splitResult[6]);
                        sharedEditor.apply();

                        fetchRemainingAmount(1);
                        context2.startService(new Intent(context2, RequestService.class));
                    } else {
                        final String anyType = splitResult[splitResult.length - 1];
                        dialogs.showMessageWithListener("خطا", anyType, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                } else if (soapTask.getAction() == RequestType.Payment) {


                    // Payment succeeds when there are more than three fields and field 3 is "00";
                    // fields 0 and 1 are the trace number and RRN. These fill transaction and the
                    // receipt text, after which Confirm is sent with the same credentials, card
                    // number, amount and a MAC from createConfirmMac.
                    if (splitResult.length > 3 && splitResult[3].equalsIgnoreCase("00")) {

                        String user = preferences.getString("prm_ws_up5", "");
                        String pass = preferences.getString("prm_ws_pp5", "");
                        String trxNumber = splitResult[0].trim();
                        String refNumber = splitResult[1].trim();

                        transaction.setTraceNo(trxNumber);
                        transaction.setRrn(refNumber);
                        transaction.setAdditionalData("");
                        transaction.setResponseTime(System.currentTimeMillis());
                        String currentDate = AppUtils.formatDateTime(System.currentTimeMillis());

                        transaction.setStatus(MessageStatus.Success);

                        resultText = DialogHelper.formatRial(paymentParams.getAmount());
                        resultText += "\n" + getString(R.string.referenceNumber) + "\t" + refNumber;
                        resultText += "\n" + getResources().getString(R.string.dialog_TerminalInfo_lblTerminalCode) + "\t" + paymentParams.getTerminalCode();
                        resultText += "\n" + getString(R.string.trnType) + "\t" + getString(R.string.buy);
                        resultText += "\n" + getString(R.string.trnNo) + "\t" + trxNumber;
                        resultText += "\n" + getString(R.string.crdNumber) + "\t" + dialogs.maskCardNumber(preferences.getString("creditNo", ""));
                        // Only the part of the formatted date before the first space is signed.
                        // Example: trace "7", RRN "8", date part "d" and amount "5000" give
                        // "78d5000".
                        String signatureMsg = trxNumber + refNumber + currentDate.split(" ")[0] + paymentParams.getAmount();
                        receiptSignature = RequestEncoder.signWithStoredKey(context2, signatureMsg);


                        webServiceCaller.callWebService(this, RequestType.Confirm, true, user, pass, paymentParams.getAcceptorId(), paymentParams.getTerminalCode(), preferences.getString("prm_prc_cd", ""), getCreditNo(), paymentParams.getAmount(), trxNumber, refNumber, "59", createConfirmMac());


                    } else if (splitResult[0].equalsIgnoreCase("-96") || splitResult[0].equalsIgnoreCase("-1")) {
                        // Codes "-96" and "-1" in the first field trigger a Reverse instead of a
                        // failure dialog.
                        sendReverseRequest();

                    } else {
                            // Any other reply marks the transaction failed and passes the last
                            // field as the message and the second-to-last as the numeric code to
                            // showErrorDialog.
                            transaction.setStatus(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];

                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.dismissDialog();
                            }
                        });
                    }

                } else if (soapTask.getAction() == RequestType.Confirm) {

                    // Confirm succeeds when there are more than one field and the first is "00".
                    // The dialog shows the current time and resultText and receives
                    // receiptSignature. Its button resets the scanner, saves the transaction and
                    // refreshes the balance, in that order.
                    if (splitResult.length > 1 && splitResult[0].equalsIgnoreCase("00")) {
                        String currentDate = AppUtils.formatDateTime(System.currentTimeMillis());
                        dialogs.showMessageWithOptions(getString(R.string.successTransaction), currentDate + "\n" + resultText, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        resetScanner();
                                        databaseHelper.updatePaymentRequest(transaction);
                                        fetchRemainingAmount(1);
                                        dialogs.dismissDialog();
                                    }
                                },
                                true, receiptSignature);
                    } else {
                            transaction.setStatus(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];
                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.dismissDialog();
                            }
                        });
                    }

                }else if (soapTask.getAction() == RequestType.Reverse) {

                    showErrorDialog(getString(R.string.notPayment), "",
                                    new View.OnClickListener() {
                                        public void onClick(View view) {
                                            resetScanner();
                                            dialogs.dismissDialog();
                                        }
                                    }
                    );
                }
            } else if (soapTask.getAction() == RequestType.Payment) {
                sendReverseRequest();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            showScanner();
            dialogs.showMessage("onPostResult", getString(R.string.systemError));
        }

    }

    /**
     * Handles the string replies from WebServiceCaller with the same field layout as onResult, but
     * branches on the action passed in. A balance reply, good or bad, restores the progress bar
     * and sync button and is followed by a GetPoint request, so balance, points and chat list load
     * one after another.
     */
    @Override
    public void onResponse(String result, RequestType action) {
        try {
            if (result != null) {
                String resultData = result.trim();
                String[] splitResult = resultData.split("•");

                if (!ResponseValidator.isNot400Response(splitResult)) {
                    ResponseValidator.logout(context2);
                    return;
                }
                if (action == RequestType.GetTerminalInfo) {
                    String terminalCode;
                    if (splitResult.length >= 15 && splitResult[splitResult.length - 2].equalsIgnoreCase("1")) {
                        TerminalInfo terminalInfo = new TerminalInfo(splitResult[0].trim(),
                                splitResult[1].trim(),
                                splitResult[2].trim(),
                                splitResult[3].trim(),
                                splitResult[4].trim(),
                                splitResult[5].trim(),
                                splitResult[6].trim(),
                                splitResult[7].trim(),
                                splitResult[8].trim(),
                                splitResult[9].trim(),
                                splitResult[10].trim(),
                                splitResult[11].trim(),
                                splitResult[12].trim());

                        Log.i("Payment_Fragment_00", "onPostResult: "+terminalInfo.getTerminalCode()+"  "+terminalInfo.getPakCount());

                        int chargeType = Integer.valueOf(terminalInfo.getPakCount());

                        Intent intent;
                        if (chargeType > 0) {
                            intent = new Intent(context2, BuyPakActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            if (extraAmount != null && !extraAmount.equalsIgnoreCase("000"))
                                intent.putExtra("eAmount", extraAmount);
                        } else {
                            intent = new Intent(context2, TerminalInfoActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            if (extraAmount != null && !extraAmount.equalsIgnoreCase("000"))
                                intent.putExtra("eAmount", extraAmount);
                        }
                        startActivity(intent);

                    } else {
                            terminalCode = splitResult[splitResult.length - 1];
                        dialogs.showMessageWithListener("خطا",
                                terminalCode,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogs.dismissDialog();
                                    }
                                });
                    }
                } else if (action == RequestType.CardRemAmt) {
                    if (splitResult.length == 3) {
                        String remAmnt = splitResult[0].trim();

                        progressBar.setVisibility(View.INVISIBLE);
                        syncButton.setVisibility(View.VISIBLE);
                        BaseFragment.sharedEditor.putBoolean("isRemAmt", true).putString("remAmtCr", remAmnt).apply();
                        showRemainingAmount(remAmnt, true);

                    } else {

                        String message = splitResult[splitResult.length - 1];
                        progressBar.setVisibility(View.INVISIBLE);
                        syncButton.setVisibility(View.VISIBLE);
                        dialogs.showMessageWithListener("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                    // Sent after every non-null balance reply, using the stored customer code.
                    webServiceCaller.callWebService(this, RequestType.GetPoint, false, getWsUp7(), getWsPp7(), getCustomerCode(), "");
                }
                else if (action == RequestType.GetPoint) {

                    if (splitResult.length == 3) {
                        String _point = splitResult[0].trim();
                        BaseFragment.sharedEditor.putString("point", _point).apply();
                        showPoint(_point, true);
                    } else {

                        String message = splitResult[splitResult.length - 1];
                        dialogs.showMessageWithListener(getResources().getString(R.string.error), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                    webServiceCaller.callWebService(this, RequestType.GetChatList, false, getWsUp7(), getWsPp7(), getCustomerId(), "0", "0", "1");
                }
                if (action == RequestType.GetChatList) {
                    int count = 0;
                    if (splitResult[0].length() > 2 && splitResult[0].contains("#")) {

                        String[] messageList = splitResult[0].trim().split("\\$");

                        if (messageList.length > 0) {
                            // sums the fourth '#'-separated field of every entry after the first two
                            for (int i = 2; i < messageList.length; i++) {
                                count += Integer.valueOf(messageList[i].split("#")[3]);
                            }
                            ((MainTabActivity) context2).refreshUnreadBadge();
                            BaseFragment.sharedEditor.putString("countOfUnread", String.valueOf(count)).apply();
                        }
                    }
                }
                else if (action == RequestType.GetCardData) {
                    if (splitResult.length > 2 && splitResult[splitResult.length - 2].equalsIgnoreCase("1")) {
                        String customerCode = splitResult[0];
                        String fName = splitResult[1];
                        String lName = splitResult[2];
                        String cardNumber = splitResult[3];
                        String userName = splitResult[4];

                        BaseFragment.sharedEditor.putString("TransUser", userName);
                        sharedEditor.putString("cstmrCode", customerCode);
                        sharedEditor.putString("fnm", fName);
                        sharedEditor.putString("lnm", lName);
                        sharedEditor.putString("creditNo", cardNumber);
                        sharedEditor.putString("customerId", splitResult[6]);
                        sharedEditor.apply();

                        fetchRemainingAmount(1);
                        context2.startService(new Intent(context2, RequestService.class));
                    } else {
                        final String anyType = splitResult[splitResult.length - 1];
                        dialogs.showMessageWithListener("خطا", anyType, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.dismissDialog();
                            }
                        });
                    }
                } else if (action == RequestType.Payment) {


                    if (splitResult.length > 3 && splitResult[3].equalsIgnoreCase("00")) {

                        String user = preferences.getString("prm_ws_up5", "");
                        String pass = preferences.getString("prm_ws_pp5", "");
                        String trxNumber = splitResult[0].trim();
                        String refNumber = splitResult[1].trim();

                        transaction.setTraceNo(trxNumber);
                        transaction.setRrn(refNumber);
                        transaction.setAdditionalData("");
                        transaction.setResponseTime(System.currentTimeMillis());
                        String currentDate = AppUtils.formatDateTime(System.currentTimeMillis());

                        transaction.setStatus(MessageStatus.Success);

                        resultText = DialogHelper.formatRial(paymentParams.getAmount());
                        resultText += "\n" + getString(R.string.referenceNumber) + "\t" + refNumber;
                        resultText += "\n" + getResources().getString(R.string.dialog_TerminalInfo_lblTerminalCode) + "\t" + paymentParams.getTerminalCode();
                        resultText += "\n" + getString(R.string.trnType) + "\t" + getString(R.string.buy);
                        resultText += "\n" + getString(R.string.trnNo) + "\t" + trxNumber;
                        resultText += "\n" + getString(R.string.crdNumber) + "\t" + dialogs.maskCardNumber(preferences.getString("creditNo", ""));
                        String signatureMsg = trxNumber + refNumber + currentDate.split(" ")[0] + paymentParams.getAmount();
                        receiptSignature = RequestEncoder.signWithStoredKey(context2, signatureMsg);


                        webServiceCaller.callWebService(this, RequestType.Confirm, true, user, pass, paymentParams.getAcceptorId(), paymentParams.getTerminalCode(), preferences.getString("prm_prc_cd", ""), getCreditNo(), paymentParams.getAmount(), trxNumber, refNumber, "59", createConfirmMac());


                    } else if (splitResult[0].equalsIgnoreCase("-96") || splitResult[0].equalsIgnoreCase("-1")) {
                        sendReverseRequest();

                    } else {
                            transaction.setStatus(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];

                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.dismissDialog();
                            }
                        });
                    }

                } else if (action == RequestType.Confirm) {

                    if (splitResult.length > 1 && splitResult[0].equalsIgnoreCase("00")) {
                        String currentDate = AppUtils.formatDateTime(System.currentTimeMillis());
                        dialogs.showMessageWithOptions(getString(R.string.successTransaction), currentDate + "\n" + resultText, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        resetScanner();
                                        databaseHelper.updatePaymentRequest(transaction);
                                        fetchRemainingAmount(1);
                                        dialogs.dismissDialog();
                                    }
                                },
                                true, receiptSignature);
                    } else {
                            transaction.setStatus(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];
                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.dismissDialog();
                            }
                        });
                    }

                }else if (action == RequestType.Reverse) {

                    showErrorDialog(getString(R.string.notPayment), "",
                            new View.OnClickListener() {
                                public void onClick(View view) {
                                    resetScanner();
                                    dialogs.dismissDialog();
                                }
                            }
                    );
                }
            }
            else if (action == RequestType.GetTerminalInfo) {
                // nothing to do when no terminal info arrives
            } else if (action == RequestType.Payment) {

                sendReverseRequest();
            } else if (action == RequestType.CardRemAmt) {
                progressBar.setVisibility(View.INVISIBLE);
                syncButton.setVisibility(View.VISIBLE);
                Toast.makeText(context2, "خطا در دریافت موجودی", Toast.LENGTH_SHORT).show();
            }


        } catch (Exception ee) {
            ee.printStackTrace();
            showScanner();
            dialogs.showMessage("onPostResult", getString(R.string.systemError));
        }

    }

    /**
     * Uses the same credentials and leading arguments as Confirm up to the amount. It then sends
     * amountBuffer in place of the trace number and RRN, followed by "59" and a fresh MAC.
     */
    private void sendReverseRequest(){
        String user = preferences.getString("prm_ws_up5", "");
        String pass = preferences.getString("prm_ws_pp5", "");
        webServiceCaller.callWebService(this, RequestType.Reverse, true, user, pass, paymentParams.getAcceptorId(), paymentParams.getTerminalCode(), preferences.getString("prm_prc_cd", ""), getCreditNo(), paymentParams.getAmount(), amountBuffer.toString(), "59", createConfirmMac());
    }

    /**
     * Makes the view visible, then either counts from 0 up to the parsed value with digit grouping
     * over defaultDelay, or sets grouped text directly. Text that does not parse as an int, such
     * as "" or "3000000000", falls back to the plain grouped text.
     */
    private void showPoint(String point, boolean withAnim){
        pointView.setTypeface(appFont);
        if (pointView.getVisibility() == View.INVISIBLE) {
            pointView.setVisibility(View.VISIBLE);
        }
        try {
            if(withAnim) {
                CountAnimationTextView counterView = pointView;
                DecimalFormat format = new DecimalFormat("###,###,###,###");
                counterView.setDecimalFormat(format);
                counterView.setAnimationDuration(defaultDelay);
                counterView.countAnimation(0, Integer.parseInt(point));
            } else {
                pointView.setText(AppUtils.addThousandSeparators(point));
            }
        } catch (Exception e) {
            e.printStackTrace();
            pointView.setText(AppUtils.addThousandSeparators(point));
        }
    }

    /**
     * Same steps as showPoint, applied to the balance view.
     */
    private void showRemainingAmount(String remAmnt, boolean withAnim) {
        amountView.setTypeface(appFont);
        if (amountView.getVisibility() == View.INVISIBLE) {
            amountView.setVisibility(View.VISIBLE);
        }
        try {
            if(withAnim) {
                CountAnimationTextView counterView = amountView;
                DecimalFormat format = new DecimalFormat("###,###,###,###");
                counterView.setDecimalFormat(format);
                counterView.setAnimationDuration(defaultDelay);
                counterView.countAnimation(0, Integer.parseInt(remAmnt));
            } else {
                amountView.setText(AppUtils.addThousandSeparators(remAmnt));
            }
        } catch (Exception e) {
            e.printStackTrace();
            amountView.setText(AppUtils.addThousandSeparators(remAmnt));
        }
    }

    /**
     * Null text is ignored. The view is paused before handling so frames decoded while a dialog or
     * request is pending are not handled again; each failure path in handleScanResult and
     * handleTerminalCode resumes it.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {

            if (result.getText() == null) {
                return;
            }
                barcodeView.pause();
                handleScanResult(result.getText());

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * anyType carries the numeric result code; an empty string counts as 0 and leaves the message
     * unchanged. A negative code shows the system error plus a code line. A positive code replaces
     * the server text with dialogs.getErrorMessage, adding the code line unless the server text
     * was the literal "anyType{}". A non-numeric code throws NumberFormatException to the caller.
     */
    private void showErrorDialog(String message, String anyType, View.OnClickListener onclikevent) {

        int resultCode = 0;
        if (!anyType.isEmpty()) resultCode = Integer.valueOf(anyType);

        String errorCodeMsg = "کد خطا :\u200c " + String.valueOf(resultCode);
        if (resultCode < 0) {
            message = getResources().getString(R.string.systemError) + "\n" + errorCodeMsg;
        } else if (resultCode > 0) {
            if (message.trim().equalsIgnoreCase("anyType{}")) {
                message = dialogs.getErrorMessage(resultCode);
            } else {
                message = dialogs.getErrorMessage(resultCode) + "\n" + errorCodeMsg;
            }
        }

        dialogs.showMessageWithListener("خطا", message, onclikevent);
    }

    /**
     * Any "refreshAmount" local broadcast triggers a mode-1 balance fetch, which reaches the
     * network only when getRemAmountAnyWay allows it.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchRemainingAmount(1);
        }
    };


}
