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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.DecimalFormat;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class PaymentFragment extends BaseFragment implements View.OnClickListener, SoapCallback, DecoratedBarcodeView.TorchListener,ResponseListener{
    private String resultText,receiptSignature,extraAmount;
    private LinearLayout scannerLayout;
    private FloatingActionButton scanFab;
    private ImageButton flashButton,syncButton;
    private DecoratedBarcodeView barcodeView;
    private Context context2;
    private ProgressBar progressBar;
    private CountAnimationTextView amountView = null,pointView = null;
    private PaymentRequest transaction;
    private SoapTask requestState;
    private CryptoHelper macCalculator = new CryptoHelper();
    private PaymentParams paymentParams;

    TextHolder amountBuffer = new TextHolder("");

    private boolean flashOn = false;
    private byte macKey[] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    public static PaymentFragment newInstance(int someInt, String someTitle) {
        logPrefix = "warlock_PASPay => ";
        PaymentFragment myFragment = new PaymentFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        myFragment.a1(args);
        Log.d(logPrefix, "Payment_Fragment_00  :: Payment Fragment");

        return myFragment;
    }

    @Override
    public View d0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context2 = container.getContext();
        b.n.a.a_2.b(context2)
                .c(refreshReceiver, new IntentFilter("refreshAmount"));
        dialogs = new DialogHelper(context2);
        appFont = Typeface.createFromAsset((context2.getAssets()), "font/iran_sans.ttf");

        View layout = inflater.inflate(R.layout.layout_payment_fragment_00, container, false);
        initViews(layout);
        return layout;
    }

    @Override
    public void c() {
        flashButton.setImageDrawable(D().getDrawable(R.drawable.ic_flash_on_white_24dp));
        flashOn = false;
    }

    @Override
    public void e() {
        flashButton.setImageDrawable(D().getDrawable(R.drawable.ic_flash_off_white_24dp));
        flashOn = true;
    }

    @Override
    public void Z(Bundle savedInstanceState) {
        super.Z(savedInstanceState);
    }

    @SuppressLint("WrongCall")
    private void initViews(View view)
    {
        BaseFragment.sharedEditor = (preferences = context2.getSharedPreferences("OfflineData", Context.MODE_PRIVATE)).edit();
        ServiceCaller serviceCaller = new ServiceCaller(context2);
        dataHelper = new WebServiceCaller(context2);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_layoutPaymentFragment00_progressbar);
        progressBar.setVisibility(View.INVISIBLE);
        appService = new PasPayDatabaseHelper(context2);
        paymentParams = new PaymentParams();
        transaction = new PaymentRequest();
        transaction.q(getShortCellphone());
        scannerLayout = (LinearLayout) view.findViewById(R.id.scannerLayout);
        amountView = (CountAnimationTextView) view.findViewById(R.id.tvAmount);
        pointView = (CountAnimationTextView) view.findViewById(R.id.tvPoint);
        barcodeView = (DecoratedBarcodeView) view.findViewById(R.id.barcode_view);
        barcodeView.b(barcodeCallback);
        barcodeView.setTorchListener(this);
        barcodeView.g();

        flashButton = (ImageButton) view.findViewById(R.id.btnFlash);
        flashButton.setTag(0);
        flashButton.setOnClickListener(this);
        view.findViewById(R.id.btnQRScanner).setOnClickListener(this);
        if (!hasFlash()) {
            flashButton.setVisibility(View.GONE);
        }
        scanFab = (FloatingActionButton) view.findViewById(R.id.fabQRScanner);
        scanFab.setOnClickListener(this);

        LinearLayout terminalInfo = (LinearLayout) view.findViewById(R.id.layoutTerminal);
        view.findViewById(R.id.btnSyncCreditValue).setOnClickListener(this);
        syncButton = (ImageButton) view.findViewById(R.id.btnSyncCreditValue);
        final AVLoadingIndicatorView mainAvi = (AVLoadingIndicatorView) view.findViewById(R.id.remAmtAvi);

        showScanner();
        showRemainingAmount(OfflineDataStore.c("remAmtCr", "0"), false);
        showPoint(OfflineDataStore.c("point", "0"), false);
        OfflineDataStore.a("getRemAmount", true);

        fetchRemainingAmount(1);
    }

    private void fetchRemainingAmount(int buttonIsClicked){
        if(!getCustomerId().isEmpty() && !getCreditNo().trim().equalsIgnoreCase("0") && !getCreditNo().trim().isEmpty()) {
            if((preferences.getBoolean("getRemAmountAnyWay",true) && buttonIsClicked==1)
                    ||(buttonIsClicked==2 && AppUtils.h(s())))
            {
                progressBar.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.INVISIBLE);
                dataHelper.b(this, RequestType.CardRemAmt, false, getCreditNo(), "3");
            }else {
                showRemainingAmount(preferences.getString("remAmtCr", ""),true);
            }
        } else {
            dataHelper.b(this, RequestType.GetCardData, false, BaseFragment.tagPrefix, preferences.getString("IPGSrvcType", "3"));
        }
    }

    private String createConfirmMac() {
        TextHolder macResult = new TextHolder(""), macBlock = new TextHolder("");

        String businessCode = paymentParams.b();
        String terminalCode = paymentParams.d();
        String payId = paymentParams.c();

        StringBuilder macDataBuilder = new StringBuilder();
        macDataBuilder.append(businessCode)
                .append(terminalCode)
                .append(payId)
                .append(amountBuffer.toString());

        if (!macCalculator.d(macDataBuilder.toString(),
                macDataBuilder.toString().length(), macKey, macResult, macBlock)) {
            Log.d(logPrefix, "fail for create mac for Confirm");
        }
        return macResult.toString();

    }

    private void startQrScan(){

        openPaymentActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSyncCreditValue:
                onSyncCreditClicked();
                break;
            case R.id.btnFlash:
                if (!flashOn) {
                    barcodeView.i();
                } else {
                    barcodeView.h();
                }
                break;

            case R.id.fabQRScanner:
            case R.id.btnQRScanner:
                startQrScan();
                break;
        }
    }

    private void onSyncCreditClicked(){
        try{
            fetchRemainingAmount(2);
        }catch (Exception ee){
            ee.printStackTrace();
            dialogs.b("btnSyncCreditValueOnClick", I(R.string.systemError));
        }
    }

    private boolean hasFlash() {return context2.getApplicationContext()
            .getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void resumeScanner() {
        barcodeView.requestFocus();
        barcodeView.g();
    }


    private void showScanner(){
        scannerLayout.setVisibility(View.VISIBLE);
        barcodeView.g();
    }

    private void openPaymentActivity(){
        Intent intent = new Intent(context2, PaymentActivity.class);
        context2.startActivity(intent);
    }

    @Override
    public void g0() {
        super.g0();
    }

    @Override
    public void p0() {
        super.p0();
        barcodeView.f();
    }

    @Override
    public void t0() {
        super.t0();
        barcodeView.g();
    }

    @Override
    public void e0() {
        super.e0();
        System.gc();
    }

    @Override
    public void U(int requestCode, int resultCode, Intent data) {

        c.d.c.w.a.b_2 result = c.d.c.w.a.a_2.b(requestCode, resultCode, data);
        barcodeView.f();
        if (result != null && result.a() != null) {
            String fetchTerminalCode = result.a();

            handleScanResult(fetchTerminalCode);


        } else {
            Toast.makeText(context2, "\u0627\u0637\u0644\u0627\u0639\u0627\u062a\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f.", Toast.LENGTH_SHORT)
                    .show();
            barcodeView.g();
        }
    }

    private void handleScanResult(String fetchTerminalCode) {
        try {
            String tCode = RequestEncoder.c(fetchTerminalCode, context2);
            if (tCode != null) {


                handleTerminalCode(tCode);
            } else {
                throw new Exception("102");
            }

        } catch (Exception e) {
            if(e.getMessage().equalsIgnoreCase("102")){
                dialogs.c("خطا", "بار کد نامعتبر است.", (new View.OnClickListener() {
                    public void onClick(View view) {
                        barcodeView.g();
                        dialogs.h();
                    }
                }));
            } else {
                e.printStackTrace();
                barcodeView.g();
                dialogs.b("analyzeResultData", e.getMessage());
            }
        }
    }

    private void handleTerminalCode(String fetchTerminalCode) {

        try {
            if(fetchTerminalCode.length() > 4) {
                dataHelper.b(this, RequestType.GetTerminalInfo, true, getWsUp4(), getWsPp4(), fetchTerminalCode);
                }
            else {
                barcodeView.g();
            }

        } catch (Exception ee) {
            ee.printStackTrace();
            if(ee.getMessage().equalsIgnoreCase("111")){
                dialogs.c("خطا", "تاریخ اعتبار بارکد به پایان رسیده است.", (new View.OnClickListener() {
                    public void onClick(View view) {
                        barcodeView.g();
                        dialogs.h();
                    }
                }));
            } else {
                dialogs.b("splitResult", ee.getMessage());
                barcodeView.g();
            }
        }
    }

    private void resetScanner() {
        c.b.a.d_2 sd = new c.b.a.d_2(scannerLayout);
        sd.c(View.INVISIBLE);
        sd.d(250L);
        sd.e(new c.b.a.b_2() {
            @Override
            public void a(c.b.a.a_2 animation) {
                barcodeView.g();
                resumeScanner();
                scanFab.setVisibility(View.GONE);
            }
        });
        sd.a();
        hideKeyboard();
    }

    @Override
    public void d(Object result) {
        try {
            if (result != null) {
                SoapObject myObject = (SoapObject) result;
                final String resultData = myObject.getProperty("pubFunRequestResult").toString().trim();
                String[] splitResult = resultData.split("•");

                if (!ResponseValidator.a(splitResult)) ResponseValidator.c(context2);
                if (requestState.getAction() == RequestType.GetTerminalInfo) {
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

                        Log.i("Payment_Fragment_00", "onPostResult: "+terminalInfo.j()+"  "+terminalInfo.e());

                        int chargeType = Integer.valueOf(terminalInfo.e());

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
                        h1(intent);

                    } else {
                            terminalCode = splitResult[splitResult.length - 1];
                        dialogs.c("خطا",
                                terminalCode,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogs.h();
                                    }
                                });
                    }
                } else if (requestState.getAction() == RequestType.CardRemAmt) {
                    if (splitResult.length == 3) {
                        String remAmnt = splitResult[0].trim();

                        progressBar.setVisibility(View.INVISIBLE);
                        syncButton.setVisibility(View.VISIBLE);
                        BaseFragment.sharedEditor.putBoolean("isRemAmt", true).putString("remAmtCr", remAmnt).apply();
                        showRemainingAmount(remAmnt, true);

                    } else {

                        String message = splitResult[splitResult.length - 1];
                        dialogs.c("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.h();
                            }
                        });
                    }
                }
                else if (requestState.getAction() == RequestType.GetPoint) {

                    if (splitResult.length == 3) {
                        String _point = splitResult[0].trim();
                        BaseFragment.sharedEditor.putString("point", _point).apply();
                        showPoint(_point, true);
                    } else {

                        String message = splitResult[splitResult.length - 1];
                        dialogs.c(D().getString(R.string.error), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.h();
                            }
                        });
                    }
                    dataHelper.b(this, RequestType.GetChatList, false, getWsUp7(), getWsPp7(), getCustomerId(), "0", "0", "1");
                }
                if (requestState.getAction() == RequestType.GetChatList) {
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
                else if (requestState.getAction() == RequestType.GetCardData) {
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
                        dialogs.c("خطا", anyType, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.h();
                            }
                        });
                    }
                } else if (requestState.getAction() == RequestType.Payment) {


                    if (splitResult.length > 2 && splitResult[3].equalsIgnoreCase("00")) {

                        String user = preferences.getString("prm_ws_up5", "");
                        String pass = preferences.getString("prm_ws_pp5", "");
                        String trxNumber = splitResult[0].trim();
                        String refNumber = splitResult[1].trim();

                        transaction.B(trxNumber);
                        transaction.s(refNumber);
                        transaction.t("");
                        transaction.u(System.currentTimeMillis());
                        String currentDate = AppUtils.g(System.currentTimeMillis());

                        transaction.r(MessageStatus.Success);

                        resultText = DialogHelper.v(paymentParams.c());
                        resultText += "\n" + I(R.string.referenceNumber) + "\t" + refNumber;
                        resultText += "\n" + D().getString(R.string.dialog_TerminalInfo_lblTerminalCode) + "\t" + paymentParams.d();
                        resultText += "\n" + I(R.string.trnType) + "\t" + I(R.string.buy);
                        resultText += "\n" + I(R.string.trnNo) + "\t" + trxNumber;
                        resultText += "\n" + I(R.string.crdNumber) + "\t" + dialogs.m(preferences.getString("creditNo", ""));
                        String signatureMsg = trxNumber + refNumber + currentDate.split(" ")[0] + paymentParams.c();
                        receiptSignature = RequestEncoder.a(context2, signatureMsg);


                        dataHelper.b(this, RequestType.Confirm, true, user, pass, paymentParams.b(), paymentParams.d(), preferences.getString("prm_prc_cd", ""), getCreditNo(), paymentParams.c(), trxNumber, refNumber, "59", createConfirmMac());


                    } else if (splitResult[0].equalsIgnoreCase("-96") || splitResult[0].equalsIgnoreCase("-1")) {
                        sendReverseRequest();

                    } else {
                            transaction.r(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];

                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.h();
                            }
                        });
                    }

                } else if (requestState.getAction() == RequestType.Confirm) {

                    if (splitResult.length > 1 && splitResult[0].equalsIgnoreCase("00")) {
                        String currentDate = AppUtils.g(System.currentTimeMillis());
                        dialogs.e(I(R.string.successTransaction), currentDate + "\n" + resultText, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        resetScanner();
                                        appService.updatePaymentRequest(transaction);
                                        fetchRemainingAmount(1);
                                        dialogs.h();
                                    }
                                },
                                true, receiptSignature);
                    } else {
                            transaction.r(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];
                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.h();
                            }
                        });
                    }

                }else if (requestState.getAction() == RequestType.Reverse) {

                    showErrorDialog(I(R.string.notPayment), "",
                                    new View.OnClickListener() {
                                        public void onClick(View view) {
                                            resetScanner();
                                            dialogs.h();
                                        }
                                    }
                    );
                }
            } else if (requestState.getAction() == RequestType.Payment) {
                sendReverseRequest();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            showScanner();
            dialogs.b("onPostResult", I(R.string.systemError));
        }

    }

    @Override
    public void f(String result, RequestType action) {
        try {
            if (result != null) {
                String resultData = result.trim();
                String[] splitResult = resultData.split("•");

                if (!ResponseValidator.a(splitResult)) ResponseValidator.c(context2);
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

                        Log.i("Payment_Fragment_00", "onPostResult: "+terminalInfo.j()+"  "+terminalInfo.e());

                        int chargeType = Integer.valueOf(terminalInfo.e());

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
                        h1(intent);

                    } else {
                            terminalCode = splitResult[splitResult.length - 1];
                        dialogs.c("خطا",
                                terminalCode,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogs.h();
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
                        dialogs.c("خطا", message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.h();
                            }
                        });
                    }
                }
                else if (action == RequestType.GetPoint) {

                    if (splitResult.length == 3) {
                        String _point = splitResult[0].trim();
                        BaseFragment.sharedEditor.putString("point", _point).apply();
                        showPoint(_point, true);
                    } else {

                        String message = splitResult[splitResult.length - 1];
                        dialogs.c(D().getString(R.string.error), message, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.h();
                            }
                        });
                    }
                    dataHelper.b(this, RequestType.GetChatList, false, getWsUp7(), getWsPp7(), getCustomerId(), "0", "0", "1");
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
                        dialogs.c("خطا", anyType, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogs.h();
                            }
                        });
                    }
                } else if (action == RequestType.Payment) {


                    if (splitResult.length > 2 && splitResult[3].equalsIgnoreCase("00")) {

                        String user = preferences.getString("prm_ws_up5", "");
                        String pass = preferences.getString("prm_ws_pp5", "");
                        String trxNumber = splitResult[0].trim();
                        String refNumber = splitResult[1].trim();

                        transaction.B(trxNumber);
                        transaction.s(refNumber);
                        transaction.t("");
                        transaction.u(System.currentTimeMillis());
                        String currentDate = AppUtils.g(System.currentTimeMillis());

                        transaction.r(MessageStatus.Success);

                        resultText = DialogHelper.v(paymentParams.c());
                        resultText += "\n" + I(R.string.referenceNumber) + "\t" + refNumber;
                        resultText += "\n" + D().getString(R.string.dialog_TerminalInfo_lblTerminalCode) + "\t" + paymentParams.d();
                        resultText += "\n" + I(R.string.trnType) + "\t" + I(R.string.buy);
                        resultText += "\n" + I(R.string.trnNo) + "\t" + trxNumber;
                        resultText += "\n" + I(R.string.crdNumber) + "\t" + dialogs.m(preferences.getString("creditNo", ""));
                        String signatureMsg = trxNumber + refNumber + currentDate.split(" ")[0] + paymentParams.c();
                        receiptSignature = RequestEncoder.a(context2, signatureMsg);


                        dataHelper.b(this, RequestType.Confirm, true, user, pass, paymentParams.b(), paymentParams.d(), preferences.getString("prm_prc_cd", ""), getCreditNo(), paymentParams.c(), trxNumber, refNumber, "59", createConfirmMac());


                    } else if (splitResult[0].equalsIgnoreCase("-96") || splitResult[0].equalsIgnoreCase("-1")) {
                        sendReverseRequest();

                    } else {
                            transaction.r(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];

                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.h();
                            }
                        });
                    }

                } else if (action == RequestType.Confirm) {

                    if (splitResult.length > 1 && splitResult[0].equalsIgnoreCase("00")) {
                        String currentDate = AppUtils.g(System.currentTimeMillis());
                        dialogs.e(I(R.string.successTransaction), currentDate + "\n" + resultText, new View.OnClickListener() {
                                    public void onClick(View view) {
                                        resetScanner();
                                        appService.updatePaymentRequest(transaction);
                                        fetchRemainingAmount(1);
                                        dialogs.h();
                                    }
                                },
                                true, receiptSignature);
                    } else {
                            transaction.r(MessageStatus.Fail);
                        final String message = splitResult[splitResult.length - 1];
                        final String resultCode = splitResult[splitResult.length - 2];
                        showErrorDialog(message, resultCode, new View.OnClickListener() {
                            public void onClick(View view) {
                                resetScanner();
                                dialogs.h();
                            }
                        });
                    }

                }else if (action == RequestType.Reverse) {

                    showErrorDialog(I(R.string.notPayment), "",
                            new View.OnClickListener() {
                                public void onClick(View view) {
                                    resetScanner();
                                    dialogs.h();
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
            dialogs.b("onPostResult", I(R.string.systemError));
        }

    }

    private void sendReverseRequest(){
        String user = preferences.getString("prm_ws_up5", "");
        String pass = preferences.getString("prm_ws_pp5", "");
        dataHelper.b(this, RequestType.Reverse, true, user, pass, paymentParams.b(), paymentParams.d(), preferences.getString("prm_prc_cd", ""), getCreditNo(), paymentParams.c(), amountBuffer.toString(), "59", createConfirmMac());
    }

    private void showPoint(String point, boolean withAnim){
        pointView.setTypeface(appFont);
        if (pointView.getVisibility() == View.INVISIBLE) {
            pointView.setVisibility(View.VISIBLE);
        }
        try {
            if(withAnim) {
                CountAnimationTextView counterView = pointView;
                DecimalFormat format = new DecimalFormat("###,###,###,###");
                counterView.h(format);
                counterView.g(defaultDelay);
                counterView.f(0, Integer.parseInt(point));
            } else {
                pointView.setText(AppUtils.p(point));
            }
        } catch (Exception e) {
            e.printStackTrace();
            pointView.setText(AppUtils.p(point));
        }
    }

    private void showRemainingAmount(String remAmnt, boolean withAnim) {
        amountView.setTypeface(appFont);
        if (amountView.getVisibility() == View.INVISIBLE) {
            amountView.setVisibility(View.VISIBLE);
        }
        try {
            if(withAnim) {
                CountAnimationTextView counterView = amountView;
                DecimalFormat format = new DecimalFormat("###,###,###,###");
                counterView.h(format);
                counterView.g(defaultDelay);
                counterView.f(0, Integer.parseInt(remAmnt));
            } else {
                amountView.setText(AppUtils.p(remAmnt));
            }
        } catch (Exception e) {
            e.printStackTrace();
            amountView.setText(AppUtils.p(remAmnt));
        }
    }

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void a(final BarcodeResult result) {

            if (result.e() == null) {
                return;
            }
                barcodeView.f();
                handleScanResult(result.e());

        }

        @Override
        public void b(List<c.d.c.p> resultPoints) {

        }
    };

    private void showErrorDialog(String message, String anyType, View.OnClickListener onclikevent) {

        int resultCode = 0;
        if (!anyType.isEmpty()) resultCode = Integer.valueOf(anyType);

        String errorCodeMsg = "کد خطا :\u200c " + String.valueOf(resultCode);
        if (resultCode < 0) {
            message = D().getString(R.string.systemError) + "\n" + errorCodeMsg;
        } else if (resultCode > 0) {
            if (message.trim().equalsIgnoreCase("anyType{}")) {
                message = dialogs.k(resultCode);
            } else {
                message = dialogs.k(resultCode) + "\n" + errorCodeMsg;
            }
        }

        dialogs.c("خطا", message, onclikevent);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchRemainingAmount(1);
        }
    };


}
