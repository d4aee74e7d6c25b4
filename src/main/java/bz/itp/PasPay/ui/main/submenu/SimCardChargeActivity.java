/*
 * Screen for topping up a mobile number: the user types or picks a phone number, chooses an
 * operator, a charge method, an amount and a charge profile, and then continues to
 * BuyCardChargeActivity. The operatorType field is the shared state. detectOperator sets it from
 * the number's prefix, and the radio buttons set it by hand. loadAmounts and loadProfiles then
 * rebuild their lists from it and attach new spinner adapters. Each list keeps a placeholder at
 * index 0, so the continue button is enabled only once every spinner has moved past position 0.
 * The continue handler reads the chosen entries by spinner position and sends them as string
 * extras.
 */
package bz.itp.PasPay.ui.main.submenu;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.ChargeAmount;
import bz.itp.PasPay.classes.ChargeOption;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.adapter.spinner.FilteredItemAdapter;
import bz.itp.PasPay.adapter.spinner.FilteredTextAdapter;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the three operator radio buttons; see onClick below.
 */
public class SimCardChargeActivity extends BaseActivity implements View.OnClickListener {
    private Spinner creditTypeSpinner, creditValueSpinner, profileSpinner;
    RadioButton mciRadio, mtnRadio, rtlRadio;
    private MyEditText phoneEditText;
    /**
     * Decides which amount and profile lists the load methods build. It stays 1 until a known
     * prefix is detected or a radio button is clicked.
     */
    private int operatorType = 1; // 1: Mtn - 0: Mci - 2: Rtl
    Button continueButton;
    /**
     * In this list and in the two below, index 0 is a prompt entry with id or amount 0, so a
     * selected position of 0 means nothing has been chosen yet.
     */
    List<ChargeOption> chargeOptions = new ArrayList<>();
    FilteredItemAdapter creditTypeAdapter = null;

    /**
     * Indexed directly by creditValueSpinner's selected position when continuing, so this list
     * must stay the one behind the current amount adapter.
     */
    List<ChargeAmount> chargeAmounts = new ArrayList<>();
    FilteredTextAdapter amountAdapter = null;


    /**
     * Indexed by profileSpinner's selected position when continuing; it is rebuilt together with
     * its adapter in loadProfiles.
     */
    List<ChargeOption> profileOptions = new ArrayList<>();
    FilteredItemAdapter profileAdapter = null;
    public DialogHelper dialogHelper;

    /**
     * The order of steps matters here. The spinners are found before the load methods run, because
     * those methods set adapters on them. The radio buttons are found before detectOperator is
     * called, because it checks and disables them.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dialogHelper = new DialogHelper(this);
        TextView t = findViewById(R.id.tvTitle);
        t.setText(R.string.chargeSimCard);

        t = findViewById(R.id.tvDescription);
        t.setText(R.string.audienceNumberForCharge);

        phoneEditText = findViewById(R.id.etPhoneNumber);
        // The text is set before the watcher is attached, so this prefill does not fire the
        // watcher; the explicit detectOperator call further down handles the prefilled number
        // instead.
        phoneEditText.setText(getNormalizedCellphone());
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // detectOperator takes substring(0, 4), so it is only called once more than three
                // characters exist; for example, typing the fourth digit of "0912" triggers it.
                if (editable.length() > 3) {
                    detectOperator();
                }

                // Lengths 10, 11, 13 and 14 or more make the method spinner clickable, and length
                // 12 does not. Nothing in this watcher makes it unclickable again when the text
                // gets shorter.
                if (editable.length() == 10 ||
                        editable.length() == 11 || editable.length() == 13 || editable.length() >= 14) {
                    creditTypeSpinner.setClickable(true);
                }
            }
        });

        creditValueSpinner = findViewById(R.id.spCreditValue);
        profileSpinner = findViewById(R.id.spProfileId);
        creditTypeSpinner = findViewById(R.id.spCreditType);

        // loadAmounts and loadProfiles attach their own adapters, but loadCreditTypes only fills
        // chargeOptions, which is why its adapter is created just below.
        loadCreditTypes();
        loadAmounts();
        loadProfiles();

        // The adapter receives operatorType as it stands at this moment, which is the default of 1
        // before detectOperator has run.
        creditTypeAdapter = new FilteredItemAdapter(this, chargeOptions, operatorType);
        creditTypeSpinner.setAdapter(creditTypeAdapter);
        creditTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Remembers the last chosen position so that the toast in onNothingSelected appears
            // only while the placeholder was the last selection.
            int selectedPosition = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                // Choosing the placeholder does nothing. Any real method rebuilds the amount list,
                // which installs a new adapter and resets the amount spinner to its placeholder,
                // and then re-checks the continue button.
                if (position == 0) return;
                loadAmounts();
                Log.i(LOG_PREFIX, "enable clickable for spCreditType");
                updateContinueButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (selectedPosition == 0)
                    Toast.makeText(SimCardChargeActivity.this, "لطفا نوع کارت شارژ را مشخص کنید.", Toast.LENGTH_SHORT).show();
            }
        });

        // Both spinners share a listener that only re-evaluates whether the continue button may be
        // enabled.
        creditValueSpinner.setOnItemSelectedListener(new SpinnerChangeListener(creditValueSpinner));

        profileSpinner.setOnItemSelectedListener(new SpinnerChangeListener(profileSpinner));
        continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is validated again on click, because the button state only checks
                // that the text is not blank. On an invalid number a dialog is shown, its button
                // dismisses it, and the next screen is not started.
                if (!AppUtils.isMobileNumber(phoneEditText.getText().toString())) {
                    dialogHelper.showMessageWithListener(getResources().getString(R.string.inputInfo), getResources().getString(R.string.incorrectEnteredPhoneNumber), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogHelper.dismissDialog();
                        }
                    });
                    return;
                }
                Intent intent = new Intent(SimCardChargeActivity.this, BuyCardChargeActivity.class);
                intent.putExtra("ePhoneNumber", phoneEditText.getText().toString());
                // Looks up the amount by spinner position. For example, with operatorType 1 and
                // position 2 selected, chargeAmounts holds 20000, which is sent as "20000".
                intent.putExtra("eAmount", String.valueOf(chargeAmounts.get(creditValueSpinner.getSelectedItemPosition()).getAmount()));
                intent.putExtra("eOperatorType", String.valueOf(operatorType));
                // Looks up the profile id the same way; with operatorType 0 and position 1
                // selected, the id 3 is sent as "3".
                intent.putExtra("eprofileId", String.valueOf(profileOptions.get(profileSpinner.getSelectedItemPosition()).getId()));
                // Builds a readable summary line of the amount and the phone number for the next
                // screen to show.
                intent.putExtra("exteraInfo", getString(R.string.chargeAmount) + ": " + String.valueOf(chargeAmounts.get(creditValueSpinner.getSelectedItemPosition()).getAmount()) + "\n" + getString(R.string.the) + ": " + phoneEditText.getText().toString());

                startActivity(intent);
            }
        });

        mciRadio = findViewById(R.id.rdMci);
        mciRadio.setOnClickListener(this);
        rtlRadio = findViewById(R.id.rdRtl);
        rtlRadio.setOnClickListener(this);
        mtnRadio = findViewById(R.id.rdMtn);
        mtnRadio.setOnClickListener(this);

        // Applies operator detection to the prefilled number, since the watcher was not attached
        // when that text was set.
        detectOperator();

        ImageButton contactsBtn = findViewById(R.id.ivContacts);
        contactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact();
            }
        });
    }

    /**
     * Compares the first four characters against codes with a leading zero and the first three
     * characters against the same codes without it, so both "0935…" and "935…" give operatorType
     * 1.
     */
    private void detectOperator() {
        String first4 = phoneEditText.getText().toString().substring(0, 4);
        String first3 = phoneEditText.getText().toString().substring(0, 3);

        // The radios are re-enabled first so that, when no prefix matches, the user can still
        // choose an operator by hand. On a match they are disabled again at the end, which locks
        // the detected choice.
        mciRadio.setEnabled(true);
        rtlRadio.setEnabled(true);
        mtnRadio.setEnabled(true);

        boolean foundOperator = true;

        if (first4.equalsIgnoreCase("0910") || first3.equalsIgnoreCase("910") ||
                first4.equalsIgnoreCase("0919") || first3.equalsIgnoreCase("919") ||
                first4.equalsIgnoreCase("0990") || first3.equalsIgnoreCase("990") ||
                first4.equalsIgnoreCase("0991") || first3.equalsIgnoreCase("991") ||
                first4.equalsIgnoreCase("0911") || first3.equalsIgnoreCase("911") ||
                first4.equalsIgnoreCase("0912") || first3.equalsIgnoreCase("912") ||
                first4.equalsIgnoreCase("0913") || first3.equalsIgnoreCase("913") ||
                first4.equalsIgnoreCase("0914") || first3.equalsIgnoreCase("914") ||
                first4.equalsIgnoreCase("0915") || first3.equalsIgnoreCase("915") ||
                first4.equalsIgnoreCase("0916") || first3.equalsIgnoreCase("916") ||
                first4.equalsIgnoreCase("0917") || first3.equalsIgnoreCase("917") ||
                first4.equalsIgnoreCase("0918") || first3.equalsIgnoreCase("918")
        ) {
            // For example, "09121234567" has first4 "0912", so it selects operatorType 0 and
            // checks the matching radio button.
            operatorType = 0;
            mciRadio.setChecked(true);
        } else if (first4.equalsIgnoreCase("0901") || first3.equalsIgnoreCase("901") ||
                first4.equalsIgnoreCase("0902") || first3.equalsIgnoreCase("902") ||
                first4.equalsIgnoreCase("0903") || first3.equalsIgnoreCase("903") ||
                first4.equalsIgnoreCase("0905") || first3.equalsIgnoreCase("905") ||
                first4.equalsIgnoreCase("0930") || first3.equalsIgnoreCase("930") ||
                first4.equalsIgnoreCase("0933") || first3.equalsIgnoreCase("933") ||
                first4.equalsIgnoreCase("0935") || first3.equalsIgnoreCase("935") ||
                first4.equalsIgnoreCase("0936") || first3.equalsIgnoreCase("936") ||
                first4.equalsIgnoreCase("0937") || first3.equalsIgnoreCase("937") ||
                first4.equalsIgnoreCase("0938") || first3.equalsIgnoreCase("938") ||
                first4.equalsIgnoreCase("0939") || first3.equalsIgnoreCase("939")
        ) {
            operatorType = 1;
            mtnRadio.setChecked(true);
        } else if (first4.equalsIgnoreCase("0920") || first3.equalsIgnoreCase("920") ||
                first4.equalsIgnoreCase("0921") || first3.equalsIgnoreCase("921") ||
                first4.equalsIgnoreCase("0922") || first3.equalsIgnoreCase("922")
        ) {
            operatorType = 2;
            rtlRadio.setChecked(true);
        }
        else
            foundOperator = false;

        // An unknown prefix leaves operatorType, the lists and the radio state as they were, apart
        // from the radios now being enabled.
        if (foundOperator == false)
            return;

        // re-create amounts and profiles
        loadAmounts();
        loadProfiles();

        mciRadio.setEnabled(false);
        rtlRadio.setEnabled(false);
        mtnRadio.setEnabled(false);
    }

    /**
     * All four conditions must pass: the phone text is not blank, and the method, profile and
     * amount spinners are each past their placeholder at position 0.
     */
    private void updateContinueButton() {
        if (phoneEditText.getText().toString().trim().isEmpty() || creditTypeSpinner.getSelectedItemPosition() == 0
                || profileSpinner.getSelectedItemPosition() == 0 || creditValueSpinner.getSelectedItemPosition() == 0)
            continueButton.setEnabled(false);
        else
            continueButton.setEnabled(true);
    }

    /**
     * Opens a phone-number picker with request code 100; the result arrives in onActivityResult.
     * If starting the picker throws, for example because no app handles the intent, a short toast
     * is shown instead.
     */
    private void pickContact() {
        try {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(contactPickerIntent, 100);
        } catch (Exception e) {
            Log.i("SimCardChargeActivity", "pickContact exception: " + e.getMessage());
            Toast.makeText(this, "برنامه‌ای برای انتخاب مخاطب یافت نشد.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Holds only a prompt (id 0) and a direct method (id 2). Each entry is tagged with the
     * operatorType current at the time of the call.
     */
    private void loadCreditTypes() {
        chargeOptions.clear();

        ChargeOption c = new ChargeOption(operatorType, 0, "انتخاب روش شارژ");
        chargeOptions.add(c);

        c = new ChargeOption(operatorType, 2, " مستقیم ");
        chargeOptions.add(c);
    }


    /**
     * Rebuilds the list and replaces the adapter, so any amount chosen earlier is lost and the
     * spinner returns to the placeholder. Operator 0 gets three amounts, operator 1 gets three,
     * operator 2 gets five, and any other value gets only the placeholder.
     */
    private void loadAmounts() {
        chargeAmounts.clear();

        ChargeAmount c = new ChargeAmount(operatorType, 0, "انتخاب مبلغ شارژ");
        chargeAmounts.add(c);

        if (operatorType == 0) {
            c = new ChargeAmount(operatorType, 20000, "20,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 50000, "50,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 100000, "100,000 ریال");
            chargeAmounts.add(c);
        } else if (operatorType == 1) {
            c = new ChargeAmount(operatorType, 10000, "10,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 20000, "20,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 50000, "50,000 ریال");
            chargeAmounts.add(c);
        } else if (operatorType == 2) {
            c = new ChargeAmount(operatorType, 20000, "20,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 50000, "50,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 100000, "100,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 200000, "200,000 ریال");
            chargeAmounts.add(c);
            c = new ChargeAmount(operatorType, 500000, "500,000 ریال");
            chargeAmounts.add(c);
        }

        amountAdapter = new FilteredTextAdapter(this, chargeAmounts, operatorType);
        creditValueSpinner.setAdapter(amountAdapter);
    }


    /**
     * Profile ids depend on the operator: 0 gives 3, 4, 5, 6 and 8; 1 gives 20 and 19; 2 gives 41
     * and 42. Because the adapter is replaced, the profile selection resets to the placeholder.
     */
    private void loadProfiles() {
        profileOptions.clear();

        ChargeOption c = new ChargeOption(operatorType, 0, "انتخاب نوع شارژ");
        profileOptions.add(c);

        if (operatorType == 0) {
            c = new ChargeOption(operatorType, 3, "مستقیم");
            profileOptions.add(c);
            c = new ChargeOption(operatorType, 4, "دلخواه");
            profileOptions.add(c);
            c = new ChargeOption(operatorType, 5, "فوق العاده");
            profileOptions.add(c);
            c = new ChargeOption(operatorType, 6, "جوانان");
            profileOptions.add(c);
            c = new ChargeOption(operatorType, 8, "بانوان");
            profileOptions.add(c);
        } else if (operatorType == 1) {
            c = new ChargeOption(operatorType, 20, getResources().getString(R.string.normal));
            profileOptions.add(c);
            c = new ChargeOption(operatorType, 19, getResources().getString(R.string.amazing));
            profileOptions.add(c);
        } else if (operatorType == 2) {
            c = new ChargeOption(operatorType, 41, getResources().getString(R.string.normal));
            profileOptions.add(c);
            c = new ChargeOption(operatorType, 42, getResources().getString(R.string.shrewd));
            profileOptions.add(c);
        }

        profileAdapter = new FilteredItemAdapter(this, profileOptions, operatorType);
        profileSpinner.setAdapter(profileAdapter);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        try {
            Uri contactData = data.getData();
            String[] queryFields = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};

            Cursor c = getContentResolver().query(contactData, queryFields, null, null, null);
            String phoneNumber;
            try {
                c.moveToFirst();
                int column = c.getColumnIndex(queryFields[0]);
                phoneNumber = c.getString(column);
            } finally {
                // The cursor is closed in finally, so it is released even when reading the number
                // column fails.
                c.close();
            }
            Log.i("SimCardChargeActivity", "onActivityResult:  ok " + " " + phoneNumber);
            // Strips spaces and rewrites the country prefix to a leading zero; for example, "+98
            // 912 345 6789" becomes "+989123456789", then "9123456789", then "09123456789".
            phoneNumber = phoneNumber.trim().replace(" ", "");
            if (phoneNumber.startsWith("0098")) {
                phoneNumber = phoneNumber.substring(4, phoneNumber.length());
                phoneNumber = "0" + phoneNumber;
            } else if (phoneNumber.startsWith("+98")) {
                phoneNumber = phoneNumber.substring(3, phoneNumber.length());
                phoneNumber = "0" + phoneNumber;
            }

            // Setting the text fires the watcher, which runs operator detection on the picked
            // number.
            phoneEditText.setText(phoneNumber);
        } catch (Exception e) {
            Log.i("SimCardChargeActivity", "exception: " + e.getMessage());
        }
    }

    /**
     * The local operatorType hides the field until it is copied on the last step, and any view
     * that is not one of the three radios returns without changing anything.
     */
    @Override
    public void onClick(View view) {
        int operatorType = 0;

        switch (view.getId()) {
            case R.id.rdMci:
                operatorType = 0;
                break;
            case R.id.rdMtn:
                operatorType = 1;
                break;
            case R.id.rdRtl:
                operatorType = 2;
                break;
            default:
                return;

        }

        this.operatorType = operatorType;
        // A manual choice rebuilds both lists for the new operator, which resets the amount and
        // profile selections.
        loadAmounts();
        loadProfiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_card_charge);
        initialize();

        // to support backbutton
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.credit_card_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        switch (menuId) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Selection listener for the amount and profile spinners; every selection, including the
     * placeholder, re-computes the continue button state.
     */
    private class SpinnerChangeListener implements AdapterView.OnItemSelectedListener {
        private SpinnerChangeListener(View spinnerView) {
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            updateContinueButton();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
