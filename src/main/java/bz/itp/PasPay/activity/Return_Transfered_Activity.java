/*
 * Lets the user return an amount from a card's credit, checked against the remaining balance.
 * Pressing return resets step to 0 and requests CardRemAmt for creditNumber. In onResult, the
 * balance is taken from the first section and the typed amount is checked: it must be present, at
 * least 5000 and not above the balance. A valid amount sends Return_Cost and moves step to 1. The
 * next answer with more than two sections shows a success dialog that closes the screen. Failed
 * checks are thrown as codes 1000, 1001 and 1002, which the catch maps to dialogs. A text watcher
 * regroups the amount with separators while the user types.
 */
package bz.itp.PasPay.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import org.ksoap2.serialization.SoapObject;

public class Return_Transfered_Activity extends BaseActivity implements View.OnClickListener, SoapCallback {


    private Button returnButton;
    private Button cancelButton;
    private MyEditText amountField;

    /**
     * The typed amount with commas removed; set during the check and sent with Return_Cost.
     */
    private String amountText;
    /**
     * The balance string from the CardRemAmt answer; it must parse as long.
     */
    private String maxAmount;
    private Toolbar toolbar;

    private String previousText = "";
    /**
     * Stops the watcher from acting on its own setText, which calls onTextChanged again before the
     * flag is cleared.
     */
    private boolean isFormatting = false;

    /**
     * 0 while waiting for the balance and 1 while waiting for the Return_Cost answer; onResult
     * branches on this value.
     */
    private int step = 0;

    private void initialize() {
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);

        amountField = findViewById(R.id.etInputText_Return_Amount);
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence editable, int i, int i1, int i2) {

                // Texts of three characters or fewer are left alone. The length check counts any
                // commas already present.
                if (!editable.toString().equals(previousText) && editable.toString().length()>3 && !isFormatting) {
                    isFormatting = true;

                    // Commas are removed first so that AppUtils.addThousandSeparators regroups the
                    // plain digits instead of adding to old separators.
                    editable = editable.toString().replaceAll(",","");
                    String temp = AppUtils.addThousandSeparators(editable.toString());
                    amountField.setText(temp);
                    // Moves the cursor to the end, because replacing the text would otherwise
                    // leave it somewhere else.
                    amountField.setSelection(amountField.length());
                    isFormatting = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        returnButton = findViewById(R.id.btn_Return);
        returnButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btn_cancel_Rtrn);
        cancelButton.setOnClickListener(this);

    }

    private void requestCardRemAmount() {
        try {
            // Resetting step sends the next answer through the amount checks again, even after an
            // earlier Return_Cost.
            step = 0;
            serviceCaller.callWebService(this, RequestType.CardRemAmt, false,
                    creditNumber,
                    "3"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showError(String error, String errorCode) {
        // Logs the title and message, then shows a dialog that can only be closed with its OK
        // button.
        Log.d("EXCEPTION: " + error, errorCode);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(error);
        alertDialog.setMessage(errorCode);
        alertDialog.setCancelable(false);
        alertDialog.setNeutralButton("OK", null);
        alertDialog.show();
    }

    /**
     * the return of request
     *
     * @param result inputs
     */
    @Override
    public void onResult(Object result) {
        if (result != null) {
            try {
                SoapObject response = (SoapObject) result;
                String r = response.getProperty("pubFunRequestResult").toString().trim();
                String spliter = "•";
                String tmpStr[] = r.split(spliter);
                if (!ResponseValidator.isNot400Response(tmpStr)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (step == 0) {
                    // At step 0, an answer with fewer than two sections does nothing, and the user
                    // sees no message.
                    if (tmpStr.length > 1) {
                        String remAmount = tmpStr[0].trim();
                        this.maxAmount = remAmount;
                        // Removes the commas added by the watcher, so "12,500" becomes "12500".
                        amountText = amountField.getText().toString().replace(",","");

                        if(amountText.equalsIgnoreCase("")){
                            // These checks throw code strings as messages, and the catch turns
                            // each into its own dialog.
                            throw new Exception("1000");
                        }
                        // Non-digit input makes parseLong throw; that message is not a code, so it
                        // falls to showError.
                        long amount = Long.parseLong(amountText);
                        long max = Long.parseLong(maxAmount);
                        // For example, with a balance of 20000: 4999 gives 1001, 25000 gives 1002,
                        // and 20000 passes because only amounts above the balance fail.
                        if(amount<5000){
                            throw new Exception("1001");
                        }
                        if(amount>max){
                            throw new Exception("1002");
                        }

                        proceedToConfirm();
                        // step becomes 1 once the request is sent, so the next onResult call is
                        // read as the Return_Cost answer.
                        step = 1;
                    }
                } else if(step == 1){
                    // Success is judged only by having more than two sections. Fewer sections show
                    // a retry toast and keep step at 1.
                    if(tmpStr.length > 2){
                        finishTransfer();
                    }else
                        Toast.makeText(getApplicationContext() ,
                                "خطا ! مجددا تلاش نمایید .",Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                int flag = -1;
                // String.valueOf turns a null message into "null", which then takes the default
                // branch.
                String errCode = String.valueOf(e.getMessage());
                switch (errCode) {
                    case "1000" :
                        flag = 0;
                        break;
                    case "1001" :
                        flag = 1;
                        break;
                    case "1002" :
                        flag = 2;
                        break;
                    default: flag = -1;
                        break;
                }
                switch (flag){
                    case 0:
                        serviceHelper.showMessageWithListener("ورود اطلاعات" ,
                                "لطفا مبلغ را وارد نمایید .", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                        break;
                    case 1:
                        serviceHelper.showMessageWithListener("ورود اطلاعات" ,
                                "حداقل مبلغ برگشتی 5000 ریال میباشد .", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                        break;
                    case 2:
                        serviceHelper.showMessageWithListener("ورود اطلاعات" ,
                                "مبلغ وارد شده بیشتر از موجودی اعتبار شماست .", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });
                        break;
                    // Any other failure shows its raw message under the title onPostResult.
                    default:showError("onPostResult", errCode);
                        break;
                }

            }
        }
    }

    private void proceedToConfirm(){
        // Sends the card number, the comma-free amount and the customer code with the first set of
        // credentials.
        apiService = serviceCaller.callWebService(this, RequestType.Return_Cost, true, getWsUp1(), getWsPp1(), creditNumber, amountText, getCustomerCode());
    }

    private void finishTransfer(){
        serviceHelper.showMessageWithListener(getString(R.string.message), getString(R.string.successAction), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceHelper.dismissDialog();
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_Return :
                requestCardRemAmount();
                break;
            case R.id.btn_cancel_Rtrn :
                // Cancel behaves exactly like the system back button.
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return__transfered);
        initialize();
        // The action bar is set up after initialize, which never touches the toolbar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.credit_card_menu, menu);
        return true;
    }

}
