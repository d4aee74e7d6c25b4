/*
 * Lets a customer register a Sheba number together with a bank, a card number and an account
 * number, and lists the Sheba entries already on record. On start it fills the bank spinner from
 * the local database, or first asks the web service for banks and caches them. Either way it then
 * requests the customer's saved Sheba entries. All replies arrive in onResult, which picks how to
 * parse each one from the action of the latest request held in apiService, so every new call
 * changes which reply is expected. Text watchers move focus across the split input boxes and
 * enable the submit button only when every box has its full length.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.adapter.spinner.TypeListAdapter;
import bz.itp.PasPay.adapter2.ShabaAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.AnimationUtils;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ScrollHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.customObject.Bank;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements SoapCallback so replies to the web-service calls started here come back through
 * onResult.
 */
public class ShabaActivity extends BaseActivity implements SoapCallback {

    // UI Components
    EditText accountNumberInput, cardPart1, cardPart2, cardPart3, cardPart4;
    EditText shabaPart1, shabaPart2, shabaPart3, shabaPart4, shabaPart5;
    Spinner bankSpinner;
    Button submitButton;
    ProgressBar progressBar;

    // بخش قابل گسترش
    View expandView;
    NestedScrollView scrollView;

    // Data
    List<Bank> bankList = new ArrayList<>();

    @Override
    public void onResult(Object resultObject) {
        // A null reply is ignored, leaving the progress bar and any earlier list as they were.
        if (resultObject == null) return;

        try {
            SoapObject soapResponse = (SoapObject) resultObject;
            String rawResult = soapResponse.getProperty("pubFunRequestResult").toString().trim();
            // Replies are fields separated by the bullet character; parts[0] holds the payload or
            // status, and for SetShaba failures parts[1] holds the error text.
            String[] parts = rawResult.split("•");

            // بررسی اعتبار پاسخ و نمایش خطا در صورت نیاز
            if (!ResponseValidator.isNot400Response(parts)) {
                // A reply the validator rejects ends the session instead of being parsed.
                ResponseValidator.logout(this);
                return;
            }

            // RequestType: دریافت بانک‌ها
            if (apiService.getAction() == RequestType.GetBanks) {
                if (parts.length > 1) {
                    if (bankList.size() > 0) {
                        bankList.clear(); // پاک‌سازی قبلی
                    }
                    // اولین گزینه پیش‌فرض
                    Bank defaultBank = new Bank();
                    defaultBank.setName(getString(R.string.bank));
                    // Index 0 is a placeholder named from R.string.bank, so spinner position 0
                    // means no bank is picked; submitShaba relies on this.
                    bankList.add(defaultBank);

                    // پردازش لیست بانک‌ها
                    String[] bankEntries = parts[0].split("\\$");
                    // Entries are separated by '$' and the first two are skipped; each later entry
                    // is read as code#name, so an entry "12#Name" gives code 12 and name Name,
                    // while an entry without '#' throws and lands in the catch below.
                    for (int i = 2; i < bankEntries.length; i++) {
                        String[] details = bankEntries[i].split("#");
                        Bank bank = new Bank();
                        bank.setCode(details[0]);
                        bank.setName(details[1]);
                        bankList.add(bank);
                    }

                    // ذخیره و نمایش در UI
                    databaseHelper.replaceBanks(bankList);
                    showBanks(bankList);
                    // Requesting Sheba entries here chains the two calls so the list loads after
                    // the banks, matching the cached path in initialize.
                    loadShaba();
                }

                // RequestType: ثبت شبا
            } else if (apiService.getAction() == RequestType.SetShaba) {
                // Status "1" means success and shows the text from resources; any other status
                // shows the server's text from parts[1].
                String messageText = parts[0].equalsIgnoreCase("1") ? getResources().getString(R.string.successAction) : parts[1];
                serviceHelper.showMessageWithListener(getResources().getString(R.string.message), messageText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // در صورت موفقیت، اکتیویتی را ببند و برگرد
                        if (parts[0].equalsIgnoreCase("1")) {
                            // Only a successful save closes the screen; on failure the dialog just
                            // closes so the user can correct the fields.
                            finish();
                        }
                        serviceHelper.dialog.dismiss();
                    }
                });

                // RequestType: بارگذاری شباهای ثبت شده
            } else if (apiService.getAction() == RequestType.GetShaba) {
                if (parts.length > 1) {
                    // A payload without '#' carries no entries and leaves the list untouched.
                    if (parts[0].contains("#")) {
                        String[] accounts = parts[0].trim().split("\\$");
                        if (accounts.length > 0) {
                            List<Sheba> ShebaNumbers = new ArrayList<>();
                            for (int i = 2; i < accounts.length; i++) {
                                String[] data = accounts[i].split("#");
                                // ذخیره شبای موجود در SharedPreferences
                                prefsEditor.putString("haveShaba", data[0]).apply();

                                // Sheba takes fields 5, 0, 4, 3 and 6 in that order, so each entry
                                // needs at least seven '#'-separated fields or the parse throws.
                                Sheba accountInfo = new Sheba(data[5], data[0], data[4], data[3], data[6]);
                                ShebaNumbers.add(accountInfo);
                            }
                            // نمایش در RecyclerView
                            RecyclerView listReport = findViewById(R.id.recyclerView);
                            listReport.setLayoutManager(new LinearLayoutManager(this));
                            RecyclerView.Adapter<ShabaAdapter.ShabaViewHolder> adapter = new ShabaAdapter(ShebaNumbers, this);
                            listReport.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // The progress bar is hidden for every parsed GetShaba reply, even one with no
                // entries; a parse error skips this line.
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse errors are shown in a dialog with the exception message instead of crashing
            // the activity.
            serviceHelper.showMessage("onPostResult", e.getMessage());
        }
    }

    // مقداردهی اولیه UI
    private void initialize() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These helpers must exist before the bank check and the click handlers below, which all
        // use them.
        serviceCaller = new ServiceCaller(this);
        databaseHelper = new PasPayDatabaseHelper(this);
        serviceHelper = new DialogHelper(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.bankInfo);

        progressBar = findViewById(R.id.progressBar);

        // دکمه ثبت
        submitButton = findViewById(R.id.btnOk);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitShaba();
            }
        });

        // کادرهای شماره کارت
        cardPart1 = findViewById(R.id.et1);
        cardPart1.addTextChangedListener(new AutoAdvanceWatcher(cardPart1));
        cardPart2 = findViewById(R.id.et2);
        cardPart2.addTextChangedListener(new AutoAdvanceWatcher(cardPart2));
        cardPart3 = findViewById(R.id.et3);
        cardPart3.addTextChangedListener(new AutoAdvanceWatcher(cardPart3));
        cardPart4 = findViewById(R.id.et4);
        cardPart4.addTextChangedListener(new AutoAdvanceWatcher(cardPart4));

        // کادرهای شماره شبا
        shabaPart1 = findViewById(R.id.etShaba1);
        shabaPart1.addTextChangedListener(new AutoAdvanceWatcher(shabaPart1));
        shabaPart2 = findViewById(R.id.etShaba2);
        shabaPart2.addTextChangedListener(new AutoAdvanceWatcher(shabaPart2));
        shabaPart3 = findViewById(R.id.etShaba3);
        shabaPart3.addTextChangedListener(new AutoAdvanceWatcher(shabaPart3));
        shabaPart4 = findViewById(R.id.etShaba4);
        shabaPart4.addTextChangedListener(new AutoAdvanceWatcher(shabaPart4));
        shabaPart5 = findViewById(R.id.etShaba5);
        shabaPart5.addTextChangedListener(new AutoAdvanceWatcher(shabaPart5));

        // کادر شماره حساب
        accountNumberInput = findViewById(R.id.etAccountNumber);
        accountNumberInput.addTextChangedListener(new AutoAdvanceWatcher(accountNumberInput));

        // لیست بانک‌ها
        bankSpinner = findViewById(R.id.spBank);
        // An empty local bank table triggers a GetBanks call whose reply fills the spinner and
        // then loads the Sheba entries; otherwise the cached banks are shown and the Sheba entries
        // are requested at once.
        if (databaseHelper.getBanks().size() == 0) {
            apiService = serviceCaller.callWebService(this, RequestType.GetBanks, false, getWsUp7(), getWsPp7());
        } else {
            showBanks(databaseHelper.getBanks());
            loadShaba();
        }

        // مدیریتِ بخش قابل گسترش (expand)
        expandView = findViewById(R.id.lytExpand);
        // The extra section starts hidden; the toggle button opens it.
        expandView.setVisibility(View.GONE);
        scrollView = findViewById(R.id.nested_scroll_view);

        ImageButton toggleButton = findViewById(R.id.btnToggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolling waits for the expand animation's callback so that it runs only after
                // the section has finished expanding.
                if (toggleExpand(v)) {
                    // گسترش با انیمیشن
                    AnimationUtils.expandWithCallback(expandView, new AnimationUtils.AnimationCallback() {
                        @Override
                        public void onFinished() {
                            // انیمیشن کامل شد → اسکرول
                            ScrollHelper.scrollToBottom(scrollView, expandView);
                        }
                    });
                } else {
                    // جمع‌کردن با انیمیشن
                    AnimationUtils.collapse(expandView);
                }
            }
        });
    }

    // بررسی اعتبار شماره کارت
    private boolean isValidCardNumber(String cardNumber) {

        try {
            boolean isValid;
            // The 16th character is the check digit; a number shorter than 16 characters throws
            // here and is reported invalid.
            String checkDigit = cardNumber.substring(15, 16);
            int sum = 0;
            String checkResult = "";

            for (int i = 0; i <= cardNumber.length() - 2; i++) {
                int val;
                // Digits at even indices are doubled and their digit sum is added: 7 gives 14,
                // which adds 4 and then 1.
                if (i % 2 == 0) {
                    val = Integer.parseInt(cardNumber.substring(i, i + 1)) * 2;
                    sum += (val % 10);
                    val /= 10;
                } else {
                    val = Integer.parseInt(cardNumber.substring(i, i + 1));
                }
                sum += val;
                // This is recomputed on each pass, and only the value after the last digit counts;
                // a sum of 62 gives check digit 8.
                checkResult = String.valueOf((10 - (sum % 10)) % 10);
            }

            isValid = checkDigit.equalsIgnoreCase(checkResult);
            if (!isValid) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any non-digit character makes parseInt throw, which counts as an invalid card.
            return false;
        }
        return true;
    }

    // ثبت شبای وارد شده
    private void submitShaba() {
        // Nothing is sent, and no message is shown, when the placeholder bank is still selected or
        // the card number fails isValidCardNumber.
        String ShebaNumber = shabaPart1.getText().toString() + shabaPart2.getText().toString() + shabaPart3.getText().toString() + shabaPart4.getText().toString() + shabaPart5.getText().toString();
        // When the submit button is enabled the five boxes hold 6+4+4+4+6 = 24 characters, so with
        // the prefix the number sent is 26 characters long.
        ShebaNumber = "IR" + ShebaNumber;

        // بررسی انتخاب بانک
        if (bankSpinner.getSelectedItemPosition() != 0) {
            // جمع‌آوری شماره کارت
            String cardNumber = cardPart1.getText().toString() + cardPart2.getText().toString() + cardPart3.getText().toString() + cardPart4.getText().toString();

            // اعتبارسنجی شماره کارت
            if (isValidCardNumber(cardNumber)) {
                // The spinner position indexes bankList directly because showBanks sets both from
                // the same list.
                String bankCode = bankList.get(bankSpinner.getSelectedItemPosition()).getCode();
                // Fields are '#'-separated in a fixed order and the record ends with '$'; each
                // value the user typed goes through normalizePersianText first.
                String inputData = "0#0#0#" + AppUtils.normalizePersianText(ShebaNumber) + "#100#0#1##" + bankCode + "#" + AppUtils.normalizePersianText(accountNumberInput.getText().toString().trim()) + "#" + AppUtils.normalizePersianText(cardNumber) + "#" + getCustomerCode() + "$";

                // فراخوانی وب‌سرویس SetShaba
                apiService = serviceCaller.callWebService(this, RequestType.SetShaba, true, "IntUsr", "IntPass", inputData);
            }
        }
    }

    // بارگذاری لیست شباهای قبلی
    private void loadShaba() {
        // Requests the saved Sheba entries for the current customer code; the reply is handled by
        // the GetShaba branch of onResult.
        apiService = serviceCaller.callWebService(this, RequestType.GetShaba, false, "IntUsr", "IntPass", getCustomerCode());
    }

    // نمایش بانک‌ها در Spinner
    private void showBanks(List<Bank> bankList) {
        TypeListAdapter adapter = new TypeListAdapter(this, bankList);
        bankSpinner.setAdapter(adapter);
        // Pointing the field at the same list as the adapter keeps spinner positions and bankList
        // indices aligned.
        this.bankList = bankList;
    }

    // تغییر وضعیت دکمه toggle و rotate آن
    public boolean toggleExpand(View image) {
        // Any rotation other than exactly 0, including a value caught mid-animation, counts as
        // expanded, so the next click collapses.
        float rotation = image.getRotation();

        ViewPropertyAnimator animator = image.animate().setDuration(200);

        if (rotation == 0f) {
            animator.rotation(180f);
            // True tells the caller to expand; false tells it to collapse.
            return true;
        } else {
            animator.rotation(0f);
            return false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shaba);
        // initialize needs the layout set first, since it looks up every view by id.
        initialize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // واچر برای انتقال خودکار فوکوس بین EditText ها
    private class AutoAdvanceWatcher implements TextWatcher {

        /**
         * The box this watcher is attached to; its id decides which box gets focus next.
         */
        private final View focusedView;

        private AutoAdvanceWatcher(View view) {
            focusedView = view;
        }

        /**
         * Runs after every edit in any watched box and re-checks all ten boxes, enabling submit
         * only when each split box holds exactly its full length and the account number is not
         * empty.
         */
        @Override
        public void afterTextChanged(Editable s) {

            // فعال شدن دکمه ثبت در صورت پر بودن تمام فیلدها
            submitButton.setEnabled(shabaPart1.getText().length() == 6 && shabaPart2.getText().length() == 4 && shabaPart3.getText().length() == 4 && shabaPart4.getText().length() == 4 && shabaPart5.getText().length() == 6 &&
                    cardPart1.getText().length() == 4 && cardPart2.getText().length() == 4 && cardPart3.getText().length() == 4 && cardPart4.getText().length() == 4 &&
                    !accountNumberInput.getText().toString().isEmpty());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // انتقال خودکار فوکوس به فیلد بعدی در صورت پر شدن یکی
            if (s.toString().trim().length() == 4) {
                // A trimmed length of 4 moves focus through the card boxes into the first Sheba
                // box and through Sheba boxes 2 to 4; Sheba box 1 needs 6 characters, and Sheba
                // box 5 and the account number never pass focus on.
                switch (focusedView.getId()) {
                    case R.id.et1:
                        cardPart2.requestFocus();
                        break;
                    case R.id.et2:
                        cardPart3.requestFocus();
                        break;
                    case R.id.et3:
                        cardPart4.requestFocus();
                        break;
                    case R.id.et4:
                        shabaPart1.requestFocus();
                        break;
                    case R.id.etShaba2:
                        shabaPart3.requestFocus();
                        break;
                    case R.id.etShaba3:
                        shabaPart4.requestFocus();
                        break;
                    case R.id.etShaba4:
                        shabaPart5.requestFocus();
                        break;
                }
            } else if (s.toString().trim().length() == 6) {
                if (focusedView.getId() == R.id.etShaba1) {
                    shabaPart2.requestFocus();
                }
            }
        }
    }
}
