/*
 * Lets the user pick a charity and an amount, then opens a payment page with an encrypted request.
 * onCreate builds the views and asks the web service for the charity list. onResponse or onResult
 * splits the reply into Institute entries, appends them after a placeholder and binds them to the
 * spinner. The plus and minus buttons and typing all feed amountValue and the amount field; the
 * field's watcher and the spinner listener enable Continue only when a real charity is chosen and
 * the text is over three characters. Continue runs prepareAmount and then submitPayment, which
 * checks the minimum, builds a comma-joined payload and opens the payment page.
 */
package bz.itp.PasPay.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.Institute;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.sackcentury.shinebuttonlib.ShineButton;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class CharityActivity extends BaseActivity implements SoapCallback, View.OnClickListener, ResponseListener {

    EditText amountEdit;

    Spinner charitySpinner;


    private String amountText;

    /**
     * Set while the watcher rewrites the field itself, so the nested onTextChanged call that
     * setText triggers does not reformat a second time.
     */
    private boolean updatingAmount = false;
    private String previousAmountText = "";

    /**
     * Numeric amount without separators, kept in step with the field by the watcher (for texts
     * over three characters) and by the plus and minus buttons; it starts at 10,000.
     */
    long amountValue = 10_000L;
    /**
     * Spinner source; index 0 is the placeholder added in initialize, so spinner positions equal
     * the list indexes that submitPayment reads.
     */
    List<Institute> institutes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charity);
        initialize();
        // Requests the charity list; the reply is parsed in onResponse or onResult.
        webServiceCaller.callWebService(this, RequestType.GetCharity, false, getWsUp7(), getWsPp7(), "1");
    }

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);


        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.charity);

        // Placeholder at position 0; both enable checks treat position 0 as no selection, and the
        // adapter greys it.
        institutes.add(new Institute("0", "", "", getString(R.string.selectInstitute)));

        Button continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);

        charitySpinner = findViewById(R.id.spCharity);
        charitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Same rule as afterTextChanged below, checked again here because changing the
                // spinner does not fire the text watcher. The shortest text that passes has four
                // characters, e.g. "1000" or "1,000".
                if (charitySpinner.getSelectedItemPosition() != 0 && amountEdit.getText().length() > 3)
                    continueButton.setEnabled(true);
                else
                    continueButton.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        amountEdit = findViewById(R.id.etAmount);
        amountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();

                if (str.equals(previousAmountText))
                    return;

                // Only texts of four or more characters are reformatted; shorter ones leave
                // amountValue unchanged. setText re-enters this method, so updatingAmount blocks
                // the nested pass. Example: "12345" has its commas stripped, goes through
                // AppUtils.addThousandSeparators, the cursor moves to the end, and amountValue is
                // parsed back from the field with every comma removed.
                if (s.toString().length() > 3 && !updatingAmount) {
                    updatingAmount = true;
                    String prtA = AppUtils.addThousandSeparators(s.toString().replaceAll(",", ""));
                    amountEdit.setText(prtA);
                    amountEdit.setSelection(amountEdit.length());
                    amountValue = Long.parseLong(amountEdit.getText().toString().trim().replace(",", ""));
                    updatingAmount = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                continueButton.setEnabled(charitySpinner.getSelectedItemPosition() != 0 && s.length() > 3);
            }
        });

        ShineButton button1 = findViewById(R.id.shine_button);
        button1.init(this);

        findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                button1.setSmallShineColor(Color.RED);
                button1.showAnim();

                // An emptied field restarts the count from zero, so the first tap gives 10,000.
                if (amountEdit.getText().toString().equalsIgnoreCase("")) {
                    amountEdit.setText("0");
                    amountValue = 0;
                }

                // the step grows with the amount; nothing is added from 100,000,000 on
                if (amountValue < 100_000)
                    amountValue += 10_000;
                else if (amountValue < 1_000_000)
                    amountValue += 100_000;
                else if (amountValue < 10_000_000)
                    amountValue += 500_000;
                else if (amountValue < 100_000_000)
                    amountValue += 1_000_000;

                // Example: 90,000 becomes 100,000 and 950,000 becomes 1,050,000. The new text
                // re-enters the watcher, which adds separators and parses amountValue back.
                amountEdit.setText(String.valueOf(amountValue));
            }
        });

        findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button1.setSmallShineColor(Color.GRAY);
                button1.showAnim();

                // 20,000 is the floor the buttons keep, matching the minimum that submitPayment
                // enforces.
                if (amountValue <= 20_000)
                    return;

                // Steps mirror the plus button but compare with >, so at a boundary the smaller
                // step applies: 10,000,000 drops by 500,000 to 9,500,000, and 1,000,000 drops by
                // 100,000 to 900,000.
                if (amountValue > 10_000_000)
                    amountValue -= 1_000_000;
                else if (amountValue > 1_000_000)
                    amountValue -= 500_000;
                else if (amountValue > 100_000)
                    amountValue -= 100_000;
                else if (amountValue > 10_000)
                    amountValue -= 10_000;

                amountEdit.setText(String.valueOf(amountValue));
            }
        });


    }

    /**
     * Stores the comma-free amount in amountText before submitPayment puts it into the payload, so
     * this assignment has to come first.
     */
    private void prepareAmount() {

        try {
            amountText = amountEdit.getText().toString().trim().replace(",", "");

            submitPayment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spinner adapter over the activity's own list, since the constructor keeps the passed
     * reference. getItem and getItemId return fixed values, so callers go by the selected
     * position.
     */
    class InstituteAdapter extends BaseAdapter {

        List<Institute> institutes = new ArrayList<>();
        LayoutInflater inflater;

        public InstituteAdapter(Context ctx, List<Institute> items) {
            institutes = items;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return institutes.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // A fresh row is inflated on every call; the recycled view argument is not reused.
            View row = inflater.inflate(R.layout.simple_item_row, null);
            TextView text = row.findViewById(R.id.tvText);
            text.setText(institutes.get(position).getName());
            if (position == 0)
                text.setTextColor(Color.GRAY);

            return row;
        }
    }

    private void submitPayment() {

        try {
            // Integer.parseInt throws on an empty field or on values above Integer.MAX_VALUE, and
            // the catch below then shows the system error. Amounts under 20,000 are reset to 20000
            // with a toast, and nothing is submitted.
            if (Integer.parseInt(amountEdit.getText().toString().replace(",", "")) < 20000) {
                amountEdit.setText("20000");
                Toast.makeText(appContext, getString(R.string.minAmountInCharity), Toast.LENGTH_SHORT).show();

                return;
            }

            String billId = prefs.getString("prm_by_cd", "");
            String returnPage = prefs.getString("prm_ret_pg", "");

            // String.format("%020d", 0) yields twenty zero digits and the dots are dropped from
            // the version string, so the value is "napp0", the version digits, the credit number,
            // "800", then the zeros.
            String version = "napp0" + getResources().getString(R.string.versionNumber).replace(".", "") +
                    getCreditNo() + "800" + String.format("%020d", 0);

            Institute selectedItem = institutes.get(charitySpinner.getSelectedItemPosition());

            // Seventeen comma-separated fields: the two credentials, bill id, institute id and
            // code, amount, date, return page and version, with literal zeros in between.
            String paymentInfo = getWsUp7() + "," + getWsPp7() + "," + billId + "," + selectedItem.getId() + "," + selectedItem.getCode() + "," + amountText + "," + "0" + "," + AppUtils.getCurrentJalaliDate() + "," + "0" + "," + returnPage + "," + "0" + "," + "0" + "," + "0" + "," + "0" + "," + version + "," + "0" + "," + "0";
            // Only the encrypted, trimmed payload reaches the payment page.
            String enc = RequestEncoder.encryptAes(paymentInfo, appContext).trim();

            serviceHelper.openPaymentPage(enc);

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("validAcceptor", getString(R.string.systemError));
        }
    }

    @Override
    public void onResult(Object objResult) {

        if (objResult != null) {
            try {
                SoapObject pResponse = (SoapObject) objResult;
                // SOAP path: the text of the pubFunRequestResult property is split on '•' before
                // it is validated.
                String resultTemp = pResponse.getProperty("pubFunRequestResult").toString().trim();
                String[] response = resultTemp.split("•");

                // A failed ResponseValidator check logs the user out and stops here.
                if (!ResponseValidator.isNot400Response(response)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (apiService.getAction() == RequestType.GetCharity) {
                    // Parsing needs more than two '•' parts and a '#' in the first one; otherwise
                    // the spinner is still bound and shows only the entries already in the list.
                    if (response.length > 2 && response[0].contains("#")){
                        String[] institutesTemp = response[0].trim().split("\\$");

                        // institutes start at the third '$'-separated entry
                        if (institutesTemp.length > 0)
                            for (int i = 2; i < institutesTemp.length; i++) {
                                String[] institute = institutesTemp[i].split("#");
                                // Each entry needs at least four '#' fields, passed in order to
                                // Institute; fewer throws ArrayIndexOutOfBoundsException, which
                                // the catch turns into the system-error message. Example: with a
                                // first part of "a$b$7#c#d#e", only "7#c#d#e" is parsed.
                                Institute charity = new Institute(institute[0], institute[1], institute[2], institute[3]);
                                // Appended after the existing entries, so every reply processed
                                // here adds to the list.
                                institutes.add(charity);
                        }
                    }
                    InstituteAdapter adapter = new InstituteAdapter(CharityActivity.this, institutes);
                    charitySpinner.setAdapter(adapter);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }



    /**
     * Same parsing as onResult, for replies that arrive as a plain string, with the request type
     * passed in instead of read from apiService.
     */
    @Override
    public void onResponse(String response, RequestType requestType) {
        if (response != null) {
            try {

                String[] responses = response.trim().split("•");

                if (!ResponseValidator.isNot400Response(responses)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (requestType == RequestType.GetCharity) {
                    if (responses.length > 2 && responses[0].contains("#")){
                        String[] institutesTemp = responses[0].trim().split("\\$");

                        if (institutesTemp.length > 0)
                            for (int i = 2; i < institutesTemp.length; i++) {
                                String[] institute = institutesTemp[i].split("#");
                                Institute charity = new Institute(institute[0], institute[1], institute[2], institute[3]);
                                institutes.add(charity);
                            }
                    }
                    InstituteAdapter adapter = new InstituteAdapter(CharityActivity.this, institutes);
                    charitySpinner.setAdapter(adapter);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Continue button is routed here.
        if (v.getId() == R.id.btnContinue)
            prepareAmount();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.credit_card_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
