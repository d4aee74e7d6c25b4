/*
 * Drives a three-step screen that builds a factor, keeps its goods in memory and registers it with
 * a web service. Step 1 takes the factor code and title, step 2 adds goods rows to the goods list
 * and the running subtotal, and step 3 shows discount, tax, cost and the final amount; the next
 * press on step 3 sends the RegFactor request. The back and next handlers share currentStep and
 * pendingSubmit and must each be followed by updateStepDots. Responses arrive through onResult
 * (SOAP) or onResponse (plain text), and both parse the same "•", "$" and "#" delimited layout.
 */
package bz.itp.PasPay.ui.main.submenu.factor;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.adapter.spinner.TextItemAdapter;
import bz.itp.PasPay.adapter2.FactorRowAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.AnimationUtils;
import bz.itp.PasPay.classes.ContactItem;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.FactorItem;
import bz.itp.PasPay.classes.ItemClickTouchListener;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * کلاس صفحه کد فاکتور
 */
public class FactorActivity extends BaseActivity implements SoapCallback, ResponseListener {
    RecyclerView recyclerView;
    FactorRowAdapter adapter;
    /**
     * Goods rows in display and send order; rows are only ever appended, and each append also adds
     * the row's total to subtotal, so the two stay in step.
     */
    List<FactorItem> goods = new ArrayList<>();
    TextView buyerText, amountText, finalAmountText, nextText;
    EditText goodCountEdit, feeEdit, discountEdit, taxEdit, costEdit, factorCodeEdit,
            factorTitleEdit, memoEdit;
    LinearLayout contentLayout, goodLayout, infoLayout, amountLayout,
            backButtonLayout, nextButtonLayout;
    Spinner unitSpinner;
    /**
     * Index 0 is the placeholder "select your unit" entry added in initialize; server units are
     * appended after it, so spinner positions match indices here and position 0 means no unit
     * chosen.
     */
    List<ContactItem> units = new ArrayList<>();
    ImageView step1Icon, step2Icon, step3Icon;
    /**
     * Re-entrance guard: the watcher calls setText on its own field, which fires onTextChanged
     * again; while this flag is set, that nested call does nothing.
     */
    boolean textWatcherBusy = false;
    /**
     * factorId keeps "0" unless the factorId intent extra is present, and is sent as-is with
     * RegFactor; selectedUnitId is also sent as-is.
     */
    String buyerName = "-", selectedUnitId = "0", factorId = "0";
    /**
     * subtotal is the sum of goods totals; finalAmount is subtotal plus cost plus tax minus
     * discount, recomputed only by updateFinalAmount.
     */
    long subtotal = 0, finalAmount = 0;
    /**
     * Current wizard step, kept within 1 to 3 by the step methods; updateStepDots indexes an array
     * with it.
     */
    int currentStep = 1;
    /**
     * Set when step 3 is shown, so that the next press of the next button submits instead of
     * advancing; goToPreviousStep clears it.
     */
    boolean pendingSubmit = false;
    /**
     * Set only by the positive button of the exit dialog, so the second, re-entrant onBackPressed
     * call reaches the default back behaviour.
     */
    boolean exitConfirmed = false;


    /**
     * آبجکت شنونده تغییر متن
     */
    private class AmountTextWatcher implements TextWatcher {
        private View view;

        private AmountTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        /**
         * Text longer than three characters has its commas stripped and is passed through
         * AppUtils.addThousandSeparators; shorter text is written back unchanged. For example,
         * typing a fifth digit into "1,000" gives "1,0000", which is stripped to "10000" before
         * regrouping. The cursor is then moved to the end, because setText would otherwise leave
         * it at the start.
         */
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Empty text is skipped, and the busy check makes the call caused by setText below a
            // no-op.
            if (!charSequence.toString().isEmpty() && !textWatcherBusy) {
                textWatcherBusy = true;
                String text = charSequence.toString();
                if (charSequence.toString().length() > 3) {
                    text = AppUtils.addThousandSeparators(charSequence.toString().replaceAll(",", ""));
                }
                switch (view.getId()) {
                    case R.id.etCost:
                        costEdit.setText(text);
                        costEdit.setSelection(costEdit.length());
                        updateFinalAmount();
                        break;
                    case R.id.etDiscount:
                        discountEdit.setText(text);
                        discountEdit.setSelection(discountEdit.length());
                        updateFinalAmount();
                        break;
                    case R.id.etFee:
                        feeEdit.setText(text);
                        feeEdit.setSelection(feeEdit.length());
                        break;
                    case R.id.etGoodCount:
                        goodCountEdit.setText(text);
                        goodCountEdit.setSelection(goodCountEdit.length());
                        break;
                    case R.id.etTax:
                        taxEdit.setText(text);
                        taxEdit.setSelection(taxEdit.length());
                        updateFinalAmount();
                        break;
                }
                // Cleared only after the setText calls return, so the nested callbacks they
                // trigger still see it set.
                textWatcherBusy = false;
            }
        }
    }


    /**
     * مقداردهی اولیه کلاس
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        databaseHelper = new PasPayDatabaseHelper(FactorActivity.this);
        // Fills customerDetails, whose full name is shown as the seller and used as the default
        // factor title below.
        databaseHelper.loadUser(customerDetails);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.createFactor);
        buyerText = findViewById(R.id.tvBuyer);
        buyerText.setText(getString(R.string.buyer) + buyerName);
        ((TextView) findViewById(R.id.tvSeller)).setText(getString(R.string.seller) + customerDetails.getFullName());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(appContext, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        }));
        // Needs recyclerView found just above; shows the goods list, which is empty at this point.
        refreshGoodsList();
        final TextInputLayout lytGoodName = findViewById(R.id.lytGoodName);
        final TextInputLayout lytCount = findViewById(R.id.lytCount);
        final TextInputLayout lytFee = findViewById(R.id.lytFee);
        final EditText goodNameEdit = findViewById(R.id.etGoodName);
        goodCountEdit = findViewById(R.id.etGoodCount);
        feeEdit = findViewById(R.id.etFee);
        // Watchers are attached to the fee, discount, tax and cost fields, each bound to its own
        // field.
        feeEdit.addTextChangedListener(new AmountTextWatcher(feeEdit));
        discountEdit = findViewById(R.id.etDiscount);
        discountEdit.addTextChangedListener(new AmountTextWatcher(discountEdit));
        taxEdit = findViewById(R.id.etTax);
        taxEdit.addTextChangedListener(new AmountTextWatcher(taxEdit));
        costEdit = findViewById(R.id.etCost);
        costEdit.addTextChangedListener(new AmountTextWatcher(costEdit));
        final View contentView = this.getWindow().
                getDecorView().findViewById(android.R.id.content);
        amountText = findViewById(R.id.tvAmount);
        finalAmountText = findViewById(R.id.tvFinalAmount);
        // Added before any server response so that the placeholder always stays at index 0.
        units.add(new ContactItem("0", getString(R.string.selectYourUnit)));
        unitSpinner = findViewById(R.id.spUnit);
        factorCodeEdit = findViewById(R.id.etFactorCode);
        factorTitleEdit = findViewById(R.id.etFactorTitle);
        memoEdit = findViewById(R.id.etMemo);
        factorTitleEdit.setText(customerDetails.getFullName());
        goodLayout = findViewById(R.id.cvGood);
        infoLayout = findViewById(R.id.cvInfo);
        amountLayout = findViewById(R.id.cvAmount);
        contentLayout = findViewById(R.id.lytContent);
        step1Icon = findViewById(R.id.ivStep1);
        step2Icon = findViewById(R.id.ivStep2);
        step3Icon = findViewById(R.id.ivStep3);
        nextText = findViewById(R.id.tvNext);
        backButtonLayout = findViewById(R.id.lyt_back);
        // Moves back one step and redraws the progress dots from the updated currentStep.
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousStep(currentStep);
                updateStepDots(currentStep);
            }
        });
        nextButtonLayout = findViewById(R.id.lyt_next);
        // Moves forward or submits; goToNextStep may roll currentStep back on failed validation,
        // and the dots are drawn from whatever value remains.
        nextButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextStep(currentStep);
                updateStepDots(currentStep);
            }
        });
        updateStepDots(currentStep);
        // Checks run in a fixed order (name, unit, count, fee), and the first failure shows its
        // error and stops, so no row is added.
        findViewById(R.id.fabAddGood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!goodNameEdit.getText().toString().isEmpty()) {
                    // Position 0 is the placeholder unit, so it counts as no selection.
                    if (unitSpinner != null && unitSpinner.getCount() > 0 && unitSpinner.getSelectedItemPosition() != 0) {
                        if (!goodCountEdit.getText().toString().isEmpty()) {
                            if (!feeEdit.getText().toString().isEmpty()) {
                                // Count and fee are parsed after removing commas; Integer.valueOf
                                // throws NumberFormatException for non-numeric text or values
                                // outside int range, and nothing in this handler catches it.
                                FactorItem goodItem = new FactorItem("1",
                                        goodNameEdit.getText().toString(),
                                        units.get(unitSpinner.getSelectedItemPosition()).getUnitId(),
                                        units.get(unitSpinner.getSelectedItemPosition()).getUnitName(),
                                        Integer.valueOf(goodCountEdit.getText().toString().replace(",", "")),
                                        Integer.valueOf(feeEdit.getText().toString().trim().replace(",", "")));
                                goods.add(goodItem);
                                refreshGoodsList();
                                Snackbar snackbar = Snackbar.make(contentView, R.string.goodAdded, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();
                                // The subtotal grows by the new row's getTotal, and the final
                                // amount is refreshed so that it reflects the new subtotal right
                                // away.
                                subtotal = subtotal + goodItem.getTotal();
                                amountText.setText(getString(R.string.amount2) + " " + AppUtils.addThousandSeparators(String.valueOf(subtotal)));
                                updateFinalAmount();
                                // Resets the inputs for the next row; setting "1,000" fires the
                                // fee watcher, which strips and regroups it.
                                goodNameEdit.setText("");
                                goodCountEdit.setText("1");
                                feeEdit.setText("1,000");
                            } else {
                                lytFee.setError(getString(R.string.inputAmount));
                            }
                        } else {
                            lytCount.setError(getString(R.string.inputCount));
                        }
                    } else {
                        Snackbar snackbar = Snackbar.make(contentView, R.string.selectYourUnit, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        snackbar.show();
                    }
                } else {
                    lytGoodName.setError(getString(R.string.fillGoodName));
                }
            }
        });
    }


    /**
     * رفتن به مرحله قبلی
     *
     * @param step مرحله کنونی
     */
    private void goToPreviousStep(int step) {
        pendingSubmit = false;
        if (step > 1) {
            currentStep = step - 1;
            AnimationUtils.fadeIn(contentLayout);
        }
        switch (currentStep) {
            case 1:
                goodLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                amountLayout.setVisibility(View.GONE);
                // Back is disabled on step 1; goToNextStep enables it again on every call.
                backButtonLayout.setEnabled(false);
                break;
            case 2:
                goodLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);
                amountLayout.setVisibility(View.GONE);
                nextText.setText(R.string.next);
                break;
            case 3:
                goodLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                amountLayout.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * تعیین گام فعلی
     *
     * @param step شماره گام کنونی
     */
    private void updateStepDots(int step) {
        int aktivstep = step - 1;
        int numberOfSteps = 3;
        LinearLayout layoutDots = findViewById(R.id.layoutDots);
        ImageView[] dots = new ImageView[numberOfSteps];
        layoutDots.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(FactorActivity.this);
            // The sizes and margins are raw pixel values, so dot size varies with screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            params.setMargins(10, 10, 10, 10);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle);
            dots[i].setColorFilter(getResources().getColor(R.color.grey_20), PorterDuff.Mode.SRC_IN);
            layoutDots.addView(dots[i]);
        }
        dots[aktivstep].setImageResource(R.drawable.shape_circle);
        dots[aktivstep].setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        if (aktivstep == 0) {
            step1Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness_1_white_24dp));
            step2Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_panorama_fish_eye_white_24dp));
            step3Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_panorama_fish_eye_white_24dp));
        } else if (aktivstep == 1) {
            step2Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness_1_white_24dp));
            step3Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_panorama_fish_eye_white_24dp));
        } else if (aktivstep == 2) {
            step3Icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness_1_white_24dp));
        }
    }


    /**
     * بروزرسانی مجموع کل مبلغ
     */
    private void updateFinalAmount() {
        finalAmount = subtotal + AppUtils.parseLongSafe(costEdit.getText().toString()) +
                AppUtils.parseLongSafe(taxEdit.getText().toString()) - AppUtils.parseLongSafe(discountEdit.getText().toString());
        finalAmountText.setText(getString(R.string.finalAmount) + " " + AppUtils.addThousandSeparators(String.valueOf(finalAmount)));
    }


    /**
     * بسته بندی اقلام کالا
     *
     * @return کالاهای بسته بندی شده
     */
    private String serializeGoods() {
        String goodList = "";
        for (FactorItem item : goods) {
            // Commas and "#" in the name become spaces so that they cannot split the row or the
            // list.
            goodList = goodList + item.getName().replace(",", " ").replace("#", " ") + "," + item.getUnitId() + "," + item.getCount() +
                    "," + item.getUnitName() + "," + item.getTotal();
            goodList = goodList + "#";
        }
        return goodList;
    }


    /**
     * عبور به گام بعدی
     *
     * @param step گام کنونی
     */
    private void goToNextStep(int step) {
        if (step < 3) {
            currentStep = step + 1;
            AnimationUtils.fadeIn(contentLayout);
        }
        backButtonLayout.setEnabled(true);
        // Runs before the switch, so on the register press currentStep stays 3, case 3 runs again
        // and pendingSubmit stays true, which allows another attempt if the request fails.
        if (pendingSubmit) submitFactor();
        switch (currentStep) {
            case 1:
                goodLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (factorCodeEdit.getText().toString().isEmpty()) {
                    ((TextInputLayout) findViewById(R.id.lytFactorCode))
                            .setError(getString(R.string.enterFactorCode));
                    // Returns to step 1 after the step was already raised above; the click handler
                    // then draws the dots from this value.
                    currentStep--;
                    return;
                }
                if (factorTitleEdit.getText().toString().isEmpty()) {
                    factorTitleEdit.setError(getString(R.string.enterFactorTitle));
                    currentStep--;
                    return;
                }
                goodLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);
                break;
            case 3:
                if (goods.size() == 0) {
                    serviceHelper.showMessageWithListener(getString(R.string.message),
                            getString(R.string.goodNotDefined),
                            null);
                    currentStep--;
                    return;
                }
                goodLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                amountLayout.setVisibility(View.VISIBLE);
                nextText.setText(R.string.register);
                // Arms submission for the next press of the next button.
                pendingSubmit = true;
                // Returns here so that the amount card shown above is not hidden by the last line.
                return;
            default:
                return;
        }
        // Reached only from cases 1 and 2, which both hide the amount card.
        amountLayout.setVisibility(View.GONE);
    }


    /**
     * ثبت مشخصات فاکتور
     */
    private void submitFactor() {
        if (!discountEdit.getText().toString().isEmpty()) {
            if (!taxEdit.getText().toString().isEmpty()) {
                if (!costEdit.getText().toString().isEmpty()) {
                    webServiceCaller.callWebService(FactorActivity.this, RequestType.RegFactor, true, getWsUp7(),
                            getWsPp7(), factorId, factorCodeEdit.getText().toString(),
                            factorTitleEdit.getText().toString(), getCustomerId(), selectedUnitId,
                            String.valueOf(AppUtils.parseLongSafe(discountEdit.getText().toString())),
                            String.valueOf(AppUtils.parseLongSafe(taxEdit.getText().toString())),
                            String.valueOf(AppUtils.parseLongSafe(costEdit.getText().toString())),
                            String.valueOf(subtotal), String.valueOf(finalAmount), "0",
                            serializeGoods(), getCreditNo(), "1", "1");
                } else {
                    costEdit.setError(getString(R.string.enterCost));
                }
            } else {
                taxEdit.setError(getString(R.string.enterTax));
            }
        } else {
            discountEdit.setError(getString(R.string.enterDiscount));
        }
    }


    /**
     * بروزرسانی لیست کالاهای فاکتور
     */
    private void refreshGoodsList() {
        adapter = new FactorRowAdapter(this, goods);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * گرفتن نتیجه درخواست از متد اول
     *
     * @param sender شی نتیجه درخواست
     */
    @Override
    public void onResult(Object sender) {
        if (sender != null) {
            try {
                SoapObject result = (SoapObject) sender;
                String resultString = result.getProperty("pubFunRequestResult").toString().trim();
                String data[] = resultString.split("•");
                if (!ResponseValidator.isNot400Response(data)) {
                    ResponseValidator.logout(FactorActivity.this);
                    return;
                }
                if (apiService.getAction() == RequestType.RegFactor) {
                    // A first field of "1" means success; otherwise the last field holds the
                    // message shown to the user.
                    if (data[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                getString(R.string.successAction),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), data[data.length - 1], new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                } else if (apiService.getAction() == RequestType.GetUnits) {
                    // The first two "$" segments are skipped; each later one is split on "#" into
                    // the three ContactItem fields. Units are appended after the placeholder and
                    // are not replaced, so each response adds more entries.
                    String items[] = data[0].trim().split("\\$");
                    if (items.length > 0) {
                        String props[] = null;
                        for (int i = 2; i < items.length; i++) {
                            props = items[i].split("#");
                            ContactItem accountItem = new ContactItem(props[0], props[1], props[2]);
                            units.add(accountItem);
                        }
                        TextItemAdapter adapter = new TextItemAdapter(FactorActivity.this, units);
                        unitSpinner.setAdapter(adapter);
                    }
                } else if (apiService.getAction() == RequestType.GetDetailFactor) {
                    // Parses only when there are more than two fields and data[0] contains "#".
                    // Rows start at segment 2; fields 25, 27, 26 and 28 become name, unit name,
                    // count and fee, in the same argument order the add-good handler uses.
                    if (data.length > 2 && data[0].contains("#")) {
                        String items[] = data[0].trim().split("\\$");
                        if (items.length > 0) {
                            String props[] = null;
                            for (int i = 2; i < items.length; i++) {
                                props = items[i].split("#");
                                FactorItem goodItem = new FactorItem("", props[25], "", props[27], Integer.valueOf(props[26]), Integer.valueOf(props[28]));
                                goods.add(goodItem);
                                subtotal = subtotal + goodItem.getTotal();
                            }
                            refreshGoodsList();
                            // props is still null when there are fewer than three segments;
                            // otherwise the header fields are read from the last row parsed.
                            if (props != null) {
                                factorTitleEdit.setText(props[3]);
                                factorCodeEdit.setText(props[2]);
                                memoEdit.setText(props[10]);
                                buyerText.setText(props[9]);
                                discountEdit.setText(AppUtils.addThousandSeparators(props[12]));
                                taxEdit.setText(AppUtils.addThousandSeparators(props[13]));
                                costEdit.setText(AppUtils.addThousandSeparators(props[14]));
                                // Unlike the add-good handler, this writes the subtotal without
                                // thousand separators.
                                amountText.setText(getString(R.string.amount2) + " " + String.valueOf(subtotal));
                                updateFinalAmount();
                            }
                        }
                    }
                    // Units are requested after detail whether or not parsing succeeded, so units
                    // load after the factor's goods.
                    webServiceCaller.callWebService(FactorActivity.this, RequestType.GetUnits, false, getWsUp7(),
                            getWsPp7());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", ex.getMessage());
            }
        }
    }


    /**
     * گرفتن نتیجه درخواست از متد دوم
     *
     * @param result        نتیجه درخواست
     * @param lastRequestor نوع وظیفه
     */
    @Override
    public void onResponse(String result, RequestType lastRequestor) {
        if (result != null) {
            try {
                String data[] = result.trim().split("•");
                if (!ResponseValidator.isNot400Response(data)) {
                    ResponseValidator.logout(FactorActivity.this);
                    return;
                }
                if (lastRequestor == RequestType.RegFactor) {
                    if (data[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),
                                getString(R.string.successAction),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                    } else {
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), data[data.length - 1], new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }
                } else if (lastRequestor == RequestType.GetUnits) {
                    String items[] = data[0].trim().split("\\$");
                    if (items.length > 0) {
                        String props[] = null;
                        for (int i = 2; i < items.length; i++) {
                            props = items[i].split("#");
                            ContactItem accountItem = new ContactItem(
                                    props[0], props[1], props[2]);
                            units.add(accountItem);
                        }
                        TextItemAdapter adapter = new TextItemAdapter(FactorActivity.this, units);
                        unitSpinner.setAdapter(adapter);
                    }
                } else if (lastRequestor == RequestType.GetDetailFactor) {
                    if (data.length > 2 && data[0].contains("#")) {
                        String items[] = data[0].trim().split("\\$");
                        if (items.length > 0) {
                            String props[] = null;
                            for (int i = 2; i < items.length; i++) {
                                props = items[i].split("#");
                                FactorItem goodItem = new FactorItem("", props[25], "",
                                        props[27], Integer.valueOf(props[26]), Integer.valueOf(props[28]));
                                goods.add(goodItem);
                                subtotal = subtotal + goodItem.getTotal();
                            }
                            refreshGoodsList();
                            if (props != null) {
                                factorTitleEdit.setText(props[3]);
                                factorCodeEdit.setText(props[2]);
                                memoEdit.setText(props[10]);
                                buyerText.setText(props[9]);
                                discountEdit.setText(AppUtils.addThousandSeparators(props[12]));
                                taxEdit.setText(AppUtils.addThousandSeparators(props[13]));
                                costEdit.setText(AppUtils.addThousandSeparators(props[14]));
                                amountText.setText(getString(R.string.amount2) + " " + String.valueOf(subtotal));
                                updateFinalAmount();
                            }
                        }
                    }
                    webServiceCaller.callWebService(FactorActivity.this, RequestType.GetUnits, false, getWsUp7(),
                            getWsPp7());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", ex.getMessage());
            }
        }
    }


    /**
     * توسعه متد رویداد دکمه بازگشت
     */
    @Override
    public void onBackPressed() {
        if (!exitConfirmed)
            serviceHelper.showTwoButtonMessage(getString(R.string.message),
                    getString(R.string.areYouSureExit),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exitConfirmed = true;
                            serviceHelper.dismissDialog();
                            onBackPressed();
                        }
                    },
                    null);
        else
            super.onBackPressed();
    }


    /**
     * رویداد انتخاب آیتم منو
     *
     * @param item آیتم
     * @return بازگشت نتیجه
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the same exit confirmation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * زمان ساخت کلاس
     *
     * @param savedInstanceState وضعیت ذخیره شده
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor);
        initialize();
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("factorId")) {
                factorId = getIntent().getStringExtra("factorId");
                webServiceCaller.callWebService(FactorActivity.this, RequestType.GetDetailFactor, false, getWsUp7(),
                        getWsPp7(), factorId);
            }
        } else {
            webServiceCaller.callWebService(FactorActivity.this, RequestType.GetUnits, false, getWsUp7(),
                    getWsPp7());
        }
    }
}
