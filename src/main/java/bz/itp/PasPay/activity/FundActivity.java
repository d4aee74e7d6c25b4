/*
 * Creates a cash desk from a title and a subtitle. initialize sets up the helpers and the form,
 * and the title watcher keeps Continue enabled only while the title is non-empty. A tap sends
 * CreateCashDesk with the stored credentials and customer id and keeps the returned handle in
 * apiService, which onResult checks before it handles the reply. On success the activity returns
 * RESULT_OK to its caller and finishes; otherwise the last part of the server's reply is shown as
 * the error.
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

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay_ITP.R;

import org.ksoap2.serialization.SoapObject;

public class FundActivity extends BaseActivity implements SoapCallback {

    EditText titleEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund);
        initialize();
    }


    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.addCashDesk);


        serviceHelper = new DialogHelper(this);

        serviceCaller = new ServiceCaller(this);

        EditText subtitleEdit = findViewById(R.id.etSutTitle);

        Button button = findViewById(R.id.btnContinue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing the return value in apiService lets onResult match the reply to
                // CreateCashDesk. titleEdit is read at click time, so its assignment further down
                // has already run.
                apiService = serviceCaller.callWebService(FundActivity.this, RequestType.CreateCashDesk, true, getWsUp7(), getWsPp7(), getCustomerId(), titleEdit.getText().toString(), subtitleEdit.getText().toString(), "1");
            }
        });

        titleEdit = findViewById(R.id.etTitle);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only emptiness is checked, so a title of spaces alone still enables the button.
                if (s.toString().isEmpty())
                    button.setEnabled(false);
                else
                    button.setEnabled(true);

            }
        });

    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(Object objResult) {
        if (objResult != null) {
            try {
                SoapObject pResponse = (SoapObject) objResult;
                String resultTemp = pResponse.getProperty("pubFunRequestResult").toString().trim();
                String[] response = resultTemp.split("•");

                // Failed validation logs the user out before any message is shown.
                if (!ResponseValidator.isNot400Response(response)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (apiService.getAction() == RequestType.CreateCashDesk) {
                    // A first part longer than two characters counts as success; anything shorter
                    // shows the last '•' part as the error text.
                    if (response[0].length() > 2)
                        serviceHelper.showMessageWithListener(getString(R.string.message), getString(R.string.successCreateCashDesk), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serviceHelper.dismissDialog();
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("key", "value");
                                // RESULT_OK set before finish hands the outcome back to the
                                // activity that started this one for a result.
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        });
                    else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), response[response.length - 1], new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                // Any exception from casting or parsing the reply ends in the generic system-error
                // message.
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }
}
