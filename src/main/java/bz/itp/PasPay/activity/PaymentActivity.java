/*
 * Looks up a terminal by the serial code the user types, then opens a pack-purchase screen or a
 * terminal-info screen. The continue button is enabled only when more than six characters are
 * entered. Pressing it disables the button and sends a GetTerminalInfo request through
 * WebServiceCaller, with this activity passed as the callback target. A reply arrives either as a
 * SOAP object in onResult or as a string in onResponse. Both handlers split it on "•", log out and
 * stop on a 400 response, else show the last field as an error unless the reply is well formed; otherwise
 * they build a TerminalInfo from the first 13 fields and pick the next screen by its pack count.
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TerminalInfo;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.pakPay.BuyPakActivity;
import bz.itp.PasPay_ITP.R;

import org.ksoap2.serialization.SoapObject;

public class PaymentActivity extends BaseActivity implements SoapCallback, ResponseListener {

    Button continueButton;
    EditText terminalEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        initialize();
    }

    private void initialize() {
        prefs = getSharedPreferences("OfflineData", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textView = findViewById(R.id.tvTitle);
        textView.setText(R.string.paymentBySerialCode);
        this.continueButton = findViewById(R.id.btnContinue);
        this.terminalEdit = findViewById(R.id.etTerminal);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while the request is pending and is re-enabled only by
                // the result handlers after a GetTerminalInfo reply is handled or fails to parse; a
                // null reply leaves it disabled.
                PaymentActivity.this.continueButton.setEnabled(false);
                // The typed code is trimmed before sending, so spaces around it are not part of
                // the lookup.
                webServiceCaller.callWebService(PaymentActivity.this, RequestType.GetTerminalInfo, false, getWsUp4(), getWsPp4(), PaymentActivity.this.terminalEdit.getText().toString().trim());
            }
        });
        this.terminalEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                // Checked after every edit, so at least seven characters enable the button and
                // deleting below that disables it again; surrounding spaces count toward the
                // length.
                if (PaymentActivity.this.terminalEdit.length() > 6) {
                    PaymentActivity.this.continueButton.setEnabled(true);
                } else {
                    PaymentActivity.this.continueButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onResult(Object obj) {
        if (obj != null) {
            try {
                int i;
                // The reply text is read from the pubFunRequestResult property and trimmed before
                // splitting.
                String result = ((SoapObject) obj).getProperty("pubFunRequestResult").toString().trim();
                TerminalInfo terminalInfo = null;
                String[] strArr = result.split("\\•");
                // A 400 response triggers logout and ends the processing here.
                if (!ResponseValidator.isNot400Response(strArr)) {
                    ResponseValidator.logout(appContext);
                    return;
                }
                // The request type comes from apiService here, whereas onResponse receives it as a
                // parameter.
                if (apiService.getAction() == RequestType.GetTerminalInfo) {
                    // The status flag sits in the second-to-last field and the message in the
                    // last. A reply like "a•0•Not found" has 3 fields, so "Not found" is shown,
                    // and even a 14-field reply with status "1" is treated as an error.
                    if (strArr.length < 15 || !strArr[strArr.length - 2].equalsIgnoreCase("1")) {
                        result = strArr[strArr.length - 1];
                        this.serviceHelper.showMessageWithListener("خطا", result, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PaymentActivity.this.serviceHelper.dismissDialog();
                            }
                        });
                    } else {
                        // Only fields 0 to 12 become TerminalInfo; with exactly 15 fields, field
                        // 13 is the status and field 14 the message.
                        terminalInfo = new TerminalInfo(strArr[0].trim(), strArr[1].trim(), strArr[2].trim(), strArr[3].trim(), strArr[4].trim(), strArr[5].trim(), strArr[6].trim(), strArr[7].trim(), strArr[8].trim(), strArr[9].trim(), strArr[10].trim(), strArr[11].trim(), strArr[12].trim());
                        // A pack count above zero opens BuyPakActivity, otherwise
                        // TerminalInfoActivity; a non-numeric count throws and is reported by the
                        // catch.
                        if (Integer.valueOf(terminalInfo.getPakCount()).intValue() > 0) {
                            i = 1;
                        } else {
                            i = 0;
                        }
                        if (i != 0) {
                            final Intent intent = new Intent(this, BuyPakActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            new Bundle();
                            startActivity(intent);
                        } else {
                            final Intent intent = new Intent(this, TerminalInfoActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            startActivity(intent);
                        }
                    }
                    this.continueButton.setEnabled(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The exception message is shown in a dialog titled "onPostResult".
                this.serviceHelper.showMessage("onPostResult", ex.getMessage());
                this.continueButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 16908332:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same handling as onResult, but the reply arrives as plain text and the request type as an
     * argument.
     */
    @Override
    public void onResponse(String result, RequestType requestType)
    {
        if (result != null) {
            try {
                int i;

                TerminalInfo terminalInfo = null;
                // The string is trimmed before splitting, matching what onResult does to the SOAP
                // property.
                String[] strArr = result.trim().split("\\•");
                if (!ResponseValidator.isNot400Response(strArr)) {
                    ResponseValidator.logout(appContext);
                    return;
                }
                if (requestType == RequestType.GetTerminalInfo) {
                    if (strArr.length < 15 || !strArr[strArr.length - 2].equalsIgnoreCase("1")) {
                        result = strArr[strArr.length - 1];
                        this.serviceHelper.showMessageWithListener("خطا", result, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PaymentActivity.this.serviceHelper.dismissDialog();
                            }
                        });
                    } else {
                        terminalInfo = new TerminalInfo(strArr[0].trim(), strArr[1].trim(), strArr[2].trim(), strArr[3].trim(), strArr[4].trim(), strArr[5].trim(), strArr[6].trim(), strArr[7].trim(), strArr[8].trim(), strArr[9].trim(), strArr[10].trim(), strArr[11].trim(), strArr[12].trim());
                        if (Integer.valueOf(terminalInfo.getPakCount()).intValue() > 0) {
                            i = 1;
                        } else {
                            i = 0;
                        }
                        if (i != 0) {
                            final Intent intent = new Intent(this, BuyPakActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            startActivity(intent);
                        } else {
                            final Intent intent = new Intent(this, TerminalInfoActivity.class);
                            intent.putExtra("terminalInfo", terminalInfo);
                            startActivity(intent);
                        }
                    }
                    this.continueButton.setEnabled(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.serviceHelper.showMessage("onPostResult", ex.getMessage());
                this.continueButton.setEnabled(true);
            }
        }
    }
}
