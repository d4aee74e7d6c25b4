/*
 * Shows and edits the signed-in customer's profile. The form is first filled from the local
 * database and preferences, then refreshed from the web service. A GetCustomerInfo reply fills the
 * form and loads regions, from the database cache or from GetRegion. Selecting a region loads its
 * cities, from the cache or from GetCity, and setting the cities fetches the profile picture.
 * Saving sends all form fields in one EditCustomerInfo call after a confirm dialog. Changing the
 * picture goes through permission, pick, square crop and compression, and deletes any server
 * picture before the upload; replies arrive through onResult or onResponse, which split the text
 * on • and branch on the request type.
 */
package bz.itp.PasPay.ui.profile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.adapter.spinner.SimpleTextAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.customObject.SpinnerItem;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.textfield.TextInputLayout;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.soundcloud.android.crop.Crop;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements both reply callbacks, so the same parsing runs whether a reply arrives as a
 * SoapObject through onResult or as text through onResponse. It also acts as the click listener
 * for the customer picture and as an item listener for the choice spinners.
 */
public class ProfileActivity extends BaseActivity implements SoapCallback, ResponseListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Labels for the gender and marriage spinners, loaded from string arrays in initialize. The
     * selected position is what the save request sends, so the array order fixes the values the
     * server receives.
     */
    private String[] genderOptions = null;
    private String[] marriageOptions = null;
    /**
     * Fifth •-separated field of the last GetCustomerPic reply. When it splits on $ into exactly
     * three parts, the text before the first # of the third part becomes picId.
     */
    private String picData = "";
    /**
     * Server id of the current picture, also stored in preference pF0. deleteProfilePic reads it
     * from that preference, while saveProfileData and uploadProfilePic reset it to 0 before their
     * calls.
     */
    private String picId = "";
    /**
     * Becomes true once a GetCustomerPic reply is handled, meaning a picture exists on the server,
     * so updateProfilePic deletes it before uploading a new one.
     */
    private boolean gProPic = false;
    /**
     * Set when a cropped image has been compressed and waits for upload, and cleared after
     * SetCustomerPic succeeds. While it is true, a successful EditCustomerInfo shows no closing
     * dialog.
     */
    private boolean gNewPic = false;

    /**
     * Spinner rows for regions and cities. Lists built from server replies begin with a hint row
     * that has only a name, so real entries start at position 1.
     */
    private List<SpinnerItem> regions = new ArrayList<>();
    private List<SpinnerItem> cities = new ArrayList<>();

    private SimpleTextAdapter regionAdapter;
    private SimpleTextAdapter cityAdapter;

    private Toolbar toolbar;

    /**
     * Last file passed to encodeImageBase64.
     */
    private File fileProfile;
    /**
     * Compressed image chosen by the user. uploadProfilePic reads it, so onImageUriPicked must set
     * it before any upload.
     */
    private File selectedImageFile;
    /**
     * Set by the region listener to the chosen region's name, or to an empty string when the hint
     * row is selected.
     */
    private String selectedRegionId;

    /**
     * Holds the region ID last passed to loadCities; a GetCity reply stores its cities under this
     * key with insertCities.
     */
    String selectedCity = "";
    private CircularImageView imgCustomer;
    private TextInputLayout inputLayoutFnm;
    private TextInputLayout inputLayoutLnm;
    private TextInputLayout inputLayoutBrithDate;
    private TextInputLayout inputLayoutNCode;

    private MyEditText etFnm;
    private MyEditText etLnm;
    private MyEditText etBirthDate;
    private MyEditText etNCode;
    private MyEditText etEmail;
    private MyTextView etSignUpDate;

    private ArrayAdapter<String> genderAdapter;
    private ArrayAdapter<String> marriageAdapter;

    private Spinner spGender;
    private Spinner spMarried;
    private Spinner spProvince;
    private Spinner spCity;

    /**
     * onResult branches on this task's action to decide how to parse a SoapObject reply.
     */
    private SoapTask mRequest;

    /**
     * Values that saveProfileData assembles for the EditCustomerInfo call; empty text fields
     * become an underscore.
     */
    private int genderPosition, marriagePosition;
    private String Fnm, Lnm, BirthDate, NCode, Email, regionNo, cityNo;

    /**
     * Sends DeleteCustomerPic for the picture id stored in pF0, which defaults to 0. Its success
     * reply leads both reply handlers to call uploadProfilePic, so the replacement picture goes
     * out only after the old one is removed.
     */
    private void deleteProfilePic() {

        try {
            picId = prefs.getString("pF0", "0");
            // A customer code of 0 stops the call, and the thrown message reaches showMessage in
            // the catch block.
            if (getCustomerCode().equalsIgnoreCase("0"))
                throw new Exception("Invalid customer code...");
            else if (picId.equalsIgnoreCase("0") && picId.equalsIgnoreCase(""))
                throw new Exception("Invalid pic id ...");

            webServiceCaller.callWebService(ProfileActivity.this,
                    RequestType.DeleteCustomerPic,
                    true,
                    getWsUp1(),
                    getWsPp1(),
                    picId,
                    getCustomerCode(),
                    "",
                    "",
                    "1",
                    "2");

        } catch (Exception ex) {

            ex.printStackTrace();
            serviceHelper.showMessage("mnuCheck_OnClick",ex.getMessage());

        }
    }
    /**
     * Requests GetCustomerInfo for the current customer. The reply refreshes customerDetails, the
     * preferences and the form, then starts the region and city chain.
     */
    private void fetchCustomerInfo() {

        try {
            if (getCustomerCode().equalsIgnoreCase("0"))
                throw new Exception("Invalid customer code...");

            webServiceCaller.callWebService(ProfileActivity.this,
                    RequestType.GetCustomerInfo,
                    false,
                    getWsUp1(),
                    getWsPp1(),
                    getCustomerCode());

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("getProfileData",ex.getMessage());

        }
    }
    /**
     * Requests GetCustomerPic for the customer. It is called when a city list is installed and
     * again after a successful upload, so the shown picture and picId follow the server.
     */
    private void fetchProfilePic() {

        try {

            if (getCustomerCode().equalsIgnoreCase("0"))
                throw new Exception("Invalid customer code...");

            webServiceCaller.callWebService(ProfileActivity.this,
                    RequestType.GetCustomerPic,
                    false,
                    getWsUp1(),
                    getWsPp1(),
                    "0",
                    getCustomerCode(),
                    "1",
                    "0");

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("getProfileData",ex.getMessage());

        }
    }
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Asks for confirmation before saving. Only the confirm button's listener closes the dialog
     * and calls saveProfileData; the other button gets no listener.
     */
    private void showSaveDialog() {
        try {
            serviceHelper.showTwoButtonMessage(getString(R.string.saveChanges),
                    getString(R.string.changesSaved),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            serviceHelper.dismissDialog();
                            saveProfileData();
                        }
                    }, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("mnuCheck_OnClick", ex.getMessage());
        }
    }

    /**
     * Turns the crop result into a real file. It first treats the URI path as a file path, which
     * works for the file URI the crop was written to, and otherwise reads the MediaStore DATA
     * column. The file is then compressed, passed through encodeImageBase64 (which records it in
     * fileProfile) and flagged as a pending picture. A failure is only printed, so gNewPic keeps
     * its earlier value.
     */
    private void onImageUriPicked(Uri uri){
        try {

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            selectedImageFile = new File(uri.getPath());

            if (!selectedImageFile.exists()) {

                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                // Only the first row is read; its DATA column holds the stored image's file path.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                selectedImageFile = new File(picturePath);
                // A path that still does not resolve aborts the pick before gNewPic is set.
                if (!selectedImageFile.exists()) {
                    throw new Exception("invalid 2 file path");
                }

            }
            /*-------------- compress image file ------------------*/
            selectedImageFile = new Compressor(this).compressToFile(selectedImageFile);
            encodeImageBase64(selectedImageFile);
            // Marks the picture for upload; updateProfilePic checks this flag right after.
            gNewPic = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns the server code of the region row at a spinner position. In lists built from a
     * GetRegion reply, the hint row at position 0 has no code set.
     */
    private String getRegionIdAt(int position) {

        return ((SpinnerItem) regions.get(position)).getCode();

    }
    /**
     * Moves focus to a field that failed validation. When focus is taken, it keeps the soft
     * keyboard visible for this window.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Installs a city list on the spinner and keeps it for saveProfileData. It then selects the
     * city whose database name matches the saved cityName preference. Because the picture fetch
     * happens here, the picture is requested only after a region's cities are loaded.
     */
    private void setCities(List<SpinnerItem> cities) {

        cityAdapter = new SimpleTextAdapter(this, cities);
        spCity.setAdapter(cityAdapter);

        this.cities = cities;

        selectCityByName(databaseHelper.getCityName(prefs.getString("cityName", "0")));

        fetchProfilePic();

    }

    /**
     * Copies customerDetails into the form. It runs from onCreate with the locally loaded user and
     * again after each GetCustomerInfo reply, so cached data appears first and server data
     * replaces it once it arrives.
     */
    private void populateFormData() {

        try {

            // Uses the stored sign-up date text when regSolarDate is set. Otherwise it parses the
            // cached sign-up time as a long and formats it as a Jalali date; a non-numeric value
            // throws and ends in the catch message.
            String signUpDate = prefs.getString("regSolarDate", "0").equalsIgnoreCase("0") ?
                    AppUtils.formatJalaliDate(Long.parseLong(customerDetails.getSignUpTime())) :
                    prefs.getString("regSolarDate", "0");

            String signUpDateHint = getString(R.string.etSignUpDateHint_profileActivity) + " " + signUpDate;

            etSignUpDate.setText(signUpDateHint);

            etFnm.setText(customerDetails.getFirstName());
            etLnm.setText(customerDetails.getLastName());
            etBirthDate.setText(customerDetails.getBirthDate());
            etNCode.setText(customerDetails.getNationalCode());
            etEmail.setText(customerDetails.getEmail());

            // An empty name matches the first row of each spinner, because every string contains
            // the empty string. Region and city therefore reset to position 0 until setRegions and
            // setCities select the saved names.
            selectRegionByName("");
            selectCityByName("");

            // An email that came back as the literal text anyType{} is shown as a fixed
            // placeholder label instead.
            if (customerDetails.getEmail().equalsIgnoreCase("anyType{}"))
                etEmail.setText("نامشخص");

            // Gender and marriage are kept as spinner positions, so they map straight to a
            // selection.
            spGender.setSelection(customerDetails.getGenderPosition());
            spMarried.setSelection(customerDetails.getMarriagePosition());

            loadProfileImage(imgCustomer, getCustomerCode(), true);

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("setFormData",ex.getMessage());

        }
    }
    /**
     * Builds the EditCustomerInfo request from the form. In the non-blank branches the validators
     * always pass and clear their errors, since they reject only blank text. An invalid email sets
     * an error on its layout and returns without sending. Region and city codes come from the rows
     * selected in their spinners.
     */
    private void saveProfileData() {

        // The email layout is looked up on each save, and its error is cleared first so a
        // corrected email no longer shows the old message.
        TextInputLayout inputLayoutEmail = findViewById(R.id.lytEmail);

        inputLayoutEmail.setError(null);

        try {

            // Each text field follows one pattern: blank text sends an underscore, and non-blank
            // text is validated and sent trimmed.
            if (etFnm.getText().toString().trim().isEmpty()) {
                Fnm = "_";
            } else {
                if (validateFirstName()) Fnm = etFnm.getText().toString().trim();
            }

            if (etLnm.getText().toString().trim().isEmpty()) {
                Lnm = "_";
            } else {
                if (validateLastName()) Lnm = etLnm.getText().toString().trim();
            }

            if (etBirthDate.getText().toString().trim().isEmpty()) {
                BirthDate = "_";
            } else {
                if (validateBirthDate()) BirthDate = etBirthDate.getText().toString().trim();
            }

            if (etNCode.getText().toString().trim().isEmpty()) {
                NCode = "_";
            } else {
                if (validateNationalCode()) NCode = etNCode.getText().toString().trim();
                NCode = AppUtils.toLatinDigits(NCode);
            }


            if (etEmail.getText().toString().trim().isEmpty()) {
                Email = "_";
            } else {
                if (!isValidEmail(etEmail.getText().toString().trim())) {
                    inputLayoutEmail.setError(getString(R.string.invalidEmail));
                    return;
                }
                Email = etEmail.getText().toString().trim();
            }

            // With loaded lists, the selected spinner position indexes directly into regions and
            // cities. With empty lists, the codes keep their earlier values.
            if (regions.size() > 0)
                regionNo = ((SpinnerItem) regions.get(spProvince.getSelectedItemPosition())).getCode();
            if (cities.size() > 0)
                cityNo = ((SpinnerItem) cities.get(spCity.getSelectedItemPosition())).getCode();
            if (regionNo == "") regionNo = "0";
            if (cityNo == "") cityNo = "0";

            // Both positions are read again from the spinners here, so the values stored by
            // onItemSelected are not what gets sent.
            genderPosition = spGender.getSelectedItemPosition();
            marriagePosition = spMarried.getSelectedItemPosition();
            picId = "0";

            if (getCustomerCode().equalsIgnoreCase("0"))
                throw new Exception("Invalid customer code...");

            // The server reads arguments by position: customer code and names, fixed literal
            // values in several slots, then national code, birth date, gender and marriage
            // positions, email, and the region and city codes.
            webServiceCaller.callWebService(ProfileActivity.this,
                    RequestType.EditCustomerInfo,
                    true,
                    getWsUp1(),
                    getWsPp1(),
                    getCustomerCode(),
                    Fnm,
                    Lnm,
                    "ENFNAME",
                    "ENLNAME",
                    NCode,
                    "",
                    BirthDate,
                    String.valueOf(genderPosition),
                    String.valueOf(marriagePosition),
                    "0",
                    "0",
                    "",
                    "",
                    getWsPp3(),
                    Email,
                    "0",
                    "0",
                    regionNo,
                    "",
                    cityNo,
                    "0");

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("setProfileData",ex.getMessage());

        }
    }
    /**
     * Sends the selected image as Base64 text with SetCustomerPic and picture id 0. It runs
     * directly from updateProfilePic or after a successful DeleteCustomerPic. On success the reply
     * handlers clear gNewPic and fetch the picture again.
     */
    private void uploadProfilePic() {
        try {
            picId = "0";

            if (getCustomerCode().equalsIgnoreCase("0"))
                throw new Exception("Invalid customer code...");

            Log.i("setProfilePic", "setProfilePic: " + encodeImageBase64(selectedImageFile));
            webServiceCaller.callWebService(ProfileActivity.this,
                    RequestType.SetCustomerPic,
                    true,
                    getWsUp1(),
                    getWsPp1(),
                    picId,
                    getCustomerCode(),
                    encodeImageBase64(selectedImageFile),
                    "",
                    "1",
                    "1");

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("mnuCheck_OnClick", ex.getMessage());

        }
    }
    /**
     * Creates the helpers, binds the views and wires the listeners. It must run after
     * setContentView and before anything uses databaseHelper or the spinners. The region and city
     * spinners get no adapter here; setRegions and setCities add them later.
     */
    private void initialize(){

        databaseHelper = new PasPayDatabaseHelper(this);
        genderOptions = getResources().getStringArray(R.array.gender);
        marriageOptions = getResources().getStringArray(R.array.married);

        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);

        toolbar = findViewById(R.id.toolbar);

        imgCustomer = findViewById(R.id.imgCustomer);
        imgCustomer.setOnClickListener(this);

        inputLayoutFnm = findViewById(R.id.input_layout_Fnm);
        inputLayoutLnm = findViewById(R.id.input_layout_Lnm);
        inputLayoutBrithDate = findViewById(R.id.input_layout_BirthDate);
        inputLayoutNCode = findViewById(R.id.input_layout_NCode);

        MyTextView tvDrawer_cstmer_Code = findViewById(R.id.tvDrawer_cstmer_Code);
        // The customer code and the stored creditNo value are shown after their labels as display
        // text.
        tvDrawer_cstmer_Code.setText(getString(R.string.signCode) + getCustomerCode());

        String creditNo = prefs.getString("creditNo", "");
        String profileCreditNo = getString(R.string.etCreditNo_profileActivity) + " " + creditNo;
        MyEditText etCreditNo = findViewById(R.id.et_CreditNo);
        etCreditNo.setText(profileCreditNo);

        etFnm = findViewById(R.id.etFnm);
        etLnm = findViewById(R.id.etLnm);
        etBirthDate = findViewById(R.id.etBirthDate);
        etBirthDate.setOnClickListener(this);

        etNCode = findViewById(R.id.etNCode);
        etEmail = findViewById(R.id.etEmail);
        etSignUpDate = findViewById(R.id.etSignUpDate);
        // The sign-up date is shown but cannot be edited.
        etSignUpDate.setEnabled(false);

        etFnm.addTextChangedListener(new ValidationWatcher(etFnm));
        etLnm.addTextChangedListener(new ValidationWatcher(etLnm));

        etBirthDate.setClickable(true);

        // The birth date field cannot take focus, so no keyboard opens and taps open the date
        // picker instead.
        etBirthDate.setFocusable(false);
        // A view holds one click listener, so this one replaces the activity listener set just
        // above.
        etBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String StrDate = etBirthDate.getText().toString().trim();

                // These defaults, 1360/01/01, are used when the field is empty.
                int defaultYear = 1360;
                int defaultMonth = 1;
                int defaultDay = 1;

                if (!StrDate.isEmpty()) {

                    try {

                        // Expects yyyy/MM/dd as the picker writes it, so 1365/07/21 reads as year
                        // 1365, month 7 and day 21. Malformed text throws; any parts parsed before
                        // the failure are kept and the rest stay at their defaults.
                        defaultYear = Integer.parseInt(StrDate.substring(0, 4));
                        defaultMonth = Integer.parseInt(StrDate.substring(5, 7));
                        defaultDay = Integer.parseInt(StrDate.substring(8, 10));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The picker takes zero-based months, so month 7 is passed as 6, and onDateSet
                // adds the one back.
                showDatePicker(defaultYear, defaultMonth - 1, defaultDay);
            }
        });


        etNCode.addTextChangedListener(new ValidationWatcher(etNCode));
        etEmail.addTextChangedListener(new ValidationWatcher(etEmail));

        spGender = findViewById(R.id.spGender);
        genderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, genderOptions);
        genderAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_00);
        spGender.setAdapter(genderAdapter);
        spGender.setOnItemSelectedListener(this);

        spMarried = findViewById(R.id.spTaahol);
        marriageAdapter = new ArrayAdapter<>(this, R.layout.list_item_gender_00, marriageOptions);
        marriageAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_00);
        spMarried.setAdapter(marriageAdapter);
        spMarried.setOnItemSelectedListener(this);

        spProvince = findViewById(R.id.spRegionName);
        spProvince.setOnItemSelectedListener(this);

        spCity = findViewById(R.id.spCityName);
        spCity.setOnItemSelectedListener(this);

        // Selecting a region loads that region's cities. Any row other than the hint also records
        // the region name, selects the region again by name and shows the city spinner.
        spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // This also runs for the hint row at position 0, asking for cities with that row's
                // code.
                loadCities(getRegionIdAt(arg2));

                selectedRegionId = "";

                int spinnerSelection = spProvince.getSelectedItemPosition();
                if (spinnerSelection != 0) {
                    selectedRegionId = ((SpinnerItem) regions.get(spinnerSelection)).getName();
                    selectRegionByName(selectedRegionId);
                    spCity.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        picId = "0";
    }
    /**
     * Installs a region list and keeps it for saveProfileData and getRegionIdAt. It then selects
     * the region whose database name matches the saved regionName preference. The resulting
     * selection reaches the region listener, which loads the cities.
     */
    private void setRegions(List<SpinnerItem> regions) {

        regionAdapter = new SimpleTextAdapter(this, regions);
        spProvince.setAdapter(regionAdapter);

        this.regions = regions;

        String provinceName = prefs.getString("regionName", "0");
        selectRegionByName(databaseHelper.getRegionName(provinceName));

    }
    /**
     * Fails only for blank or whitespace-only text: it shows the error and focuses the field.
     * Otherwise it turns the error display off. The last-name, birth-date and national-code checks
     * below apply the same rule to their fields.
     */
    private boolean validateFirstName() {

        if (etFnm.getText().toString().trim().isEmpty()) {
            inputLayoutFnm.setError(getString(R.string.etFnmErrorMsg_profileActivity));
            focusView(etFnm);
            return false;

        } else {
            inputLayoutFnm.setErrorEnabled(false);
        }

        return true;
    }
    private boolean validateLastName() {

        if (etLnm.getText().toString().trim().isEmpty()) {
            inputLayoutLnm.setError(getString(R.string.etLnmErrorMsg_profileActivity));
            focusView(etLnm);
            return false;

        } else {
            inputLayoutLnm.setErrorEnabled(false);
        }

        return true;
    }
    private boolean validateBirthDate() {
        if (etBirthDate.getText().toString().trim().isEmpty()) {
            inputLayoutBrithDate.setError(getString(R.string.etBirthDateErrorMsg_profileActivity));
            focusView(etBirthDate);
            return false;

        } else {
            inputLayoutBrithDate.setErrorEnabled(false);
        }

        return true;
    }
    private boolean validateNationalCode() {

        if (etNCode.getText().toString().trim().isEmpty()) {
            inputLayoutNCode.setError(getString(R.string.etNCodeErrorMsg_profileActivity));
            focusView(etNCode);
            return false;

        } else {
            inputLayoutNCode.setErrorEnabled(false);
        }

        return true;
    }
    /**
     * Opens the image picker once read-storage permission is granted. The pick result comes back
     * to onActivityResult with Crop.REQUEST_PICK. A denial does nothing.
     */
    private void requestStoragePermission() {

        String storagePermission = Manifest.permission.READ_EXTERNAL_STORAGE;

        Permissions.check(this, storagePermission, null,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        // Checks with the platform again before opening the picker, so the pick
                        // starts only while the permission is actually held.
                        if (ContextCompat.checkSelfPermission(ProfileActivity.this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        Crop.pickImage(ProfileActivity.this);
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    }
                });
    }

    // Uses cached cities of the region, otherwise requests them from the server
    private void loadCities(String regionID) {

        // Stored so the GetCity reply can save its cities under this region ID.
        selectedCity = regionID;

        // The region ID is the cache key. An empty cache sends GetCity with fixed user and
        // password arguments instead of the per-user getters, and the reply handler then calls
        // setCities.
        if (databaseHelper.getCities(regionID).size() == 0) {
            webServiceCaller.callWebService(ProfileActivity.this,
                    RequestType.GetCity,
                    false,
                    "IntUsr", "YOUR_WS_PASSWORD",
                    "0",
                    regionID);
        } else {
            setCities(databaseHelper.getCities(selectedCity));
        }

    }

    /**
     * Does nothing unless a new picture is pending. If the server already has a picture, it is
     * deleted first and the upload follows from the delete reply; otherwise the upload goes out at
     * once.
     */
    private void updateProfilePic(){
        try {

            if (gNewPic) {

                if (gProPic) {
                    deleteProfilePic();
                } else {
                    uploadProfilePic();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("changeProfilePic", ex.getMessage());

        }
    }
    /**
     * Opens the Jalali date picker at the given date. The chosen date is written back as
     * year/MM/dd with zero-padded month and day: year 1370, month index 2 and day 5 become
     * 1370/03/05, the layout the birth-date click handler parses.
     */
    private void showDatePicker(int defaultYear, int defaultMonth, int defaultDay) {

        DatePickerDialog datePickerDialogFrom = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePickerDialog view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Log.d(LOG_PREFIX, "from date is => year: " + year + " month: "
                                + Integer.parseInt((monthOfYear + 1) + "") + " day: "
                                + dayOfMonth);
                        etBirthDate.setText(year + "/" + AppUtils.padLeft(String.valueOf(monthOfYear + 1), 2, '0') + "/" + AppUtils.padLeft(String.valueOf(dayOfMonth), 2, '0'));
                    }

                }, defaultYear, defaultMonth, defaultDay);

        datePickerDialogFrom.show(getFragmentManager(), "fromDateDialog");

    }

    /**
     * Selects the first city row whose adapter item text contains the given name, so partial
     * matches count: the name A matches a row AB. With no match, the selection stays as it was.
     */
    public void selectCityByName(String selection) {
        for (int y = 0; y < spCity.getCount(); y++) {
            if (spCity.getAdapter().getItem(y).toString().contains(selection)) {
                spCity.setSelection(y);
                break;
            }
        }
    }
    /**
     * Decodes the file into a bitmap, compresses it again as JPEG at quality 100 and returns the
     * bytes as Base64 with the DEFAULT flag, which adds line breaks. A file that cannot be decoded
     * gives a null bitmap and throws, and the calling methods catch it.
     */
    public String encodeImageBase64(File file){

        fileProfile = file;
        Bitmap bm = BitmapFactory.decodeFile(file.getPath());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] b = baos.toByteArray();

        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

        return encodedImage;
    }

    /**
     * Runs the same first-partial-match search as selectCityByName, on the region spinner.
     */
    public void selectRegionByName(String selection) {
        for (int y = 0; y < spProvince.getCount(); y++) {
            if (spProvince.getAdapter().getItem(y).toString().contains(selection)) {
                spProvince.setSelection(y);
                break;
            }
        }
    }
    /**
     * Handles a SoapObject reply. It reads the pubFunRequestResult property, splits it on •, lets
     * the validator log the user out on a 400 reply, and then branches on mRequest's action. Each
     * branch parses and reacts the same way as in onResponse.
     */
    @Override
    public void onResult(Object resultObject) {

        if (resultObject != null) {

            try {

                SoapObject rs = (SoapObject) resultObject;
                String value = rs.getProperty("pubFunRequestResult").toString().trim();

                // Most replies carry a status flag in the next-to-last field and a message in the
                // last field.
                String[] strSplit = value.split("•");

                if (!ResponseValidator.isNot400Response(strSplit)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (mRequest.getAction() == RequestType.GetCustomerInfo) {

                    // Field positions used: 0 first name, 1 last name, 5 birth date, 8 national
                    // code, 9 sign-up date, 10 gender, 11 marriage, 15 email, 18 region name, 23
                    // city name. A reply of two or fewer fields shows its last field as an error.
                    if (strSplit.length > 2) {

                        String valueRegSolarDate = strSplit[9];

                        customerDetails.setFirstName(strSplit[0].trim());
                        customerDetails.setLastName(strSplit[1].trim());
                        customerDetails.setBirthDate(strSplit[5].trim());
                        customerDetails.setNationalCode(strSplit[8].trim());
                        customerDetails.setEmail(strSplit[15].trim());
                        customerDetails.setGender(strSplit[10].trim());
                        customerDetails.setMarriage(strSplit[11].trim());

                        databaseHelper.updateUser(customerDetails);

                        // setRegions and setCities later select by the region and city names saved
                        // here.
                        prefsEditor.putString("regSolarDate", valueRegSolarDate);
                        prefsEditor.putBoolean("gPro", true);
                        prefsEditor.putString("regionName", strSplit[18]);
                        prefsEditor.putString("cityName", strSplit[23]);
                        prefsEditor.apply();

                        // The form is refilled before regions load, and the region and city
                        // spinners are selected by name again afterwards.
                        populateFormData();

                        // check before fetching regions from server
                        if (databaseHelper.getRegions().size() == 0) {

                            webServiceCaller.callWebService(ProfileActivity.this,
                                    RequestType.GetRegion,
                                    false, "IntUsr", "YOUR_WS_PASSWORD"
                            );

                        } else {
                            setRegions(databaseHelper.getRegions());
                        }

                    } else {
                        // The last field carries the server's error text.
                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }

                } else if (mRequest.getAction() == RequestType.GetCustomerPic) {

                    if (strSplit.length > 2) {

                        // A fifth field such as a$b$42#x splits into three $ parts, and the text
                        // before # in the third part, 42, becomes picId. Any other shape keeps the
                        // previous picId.
                        picData = strSplit[4];
                        String[] strSplitPic = picData.split("\\$");
                        if(strSplitPic.length == 3){
                            String[] arrPic = strSplitPic[2].split("#");
                            picId = arrPic[0];
                        }

                        loadProfileImage(imgCustomer, getCustomerCode(), false);

                        // Marks that a server picture exists, so the next picture change deletes
                        // it first.
                        prefsEditor.putBoolean("gProPic", true);
                        prefsEditor.putString("pF0", picId).apply();
                        gProPic = true;
                    }
                } else if (mRequest.getAction() == RequestType.SetCustomerPic) {

                    // Success means the next-to-last field is 1. For example, x•1•done splits into
                    // three fields and passes; any other reply shows its last field as an error.
                    if (strSplit.length > 1 && strSplit[strSplit.length - 2].equalsIgnoreCase("1")) {

                        // Clearing the flag before the refresh lets a later save show its closing
                        // dialog.
                        gNewPic = false;
                        fetchProfilePic();

                    } else {

                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }

                } else if (mRequest.getAction() == RequestType.DeleteCustomerPic) {

                    if (strSplit.length > 1 && strSplit[strSplit.length - 2].equalsIgnoreCase("1")) {
                        // The old picture has been removed, so the pending one is uploaded now.
                        uploadProfilePic();
                    } else {
                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }
                } else if (mRequest.getAction() == RequestType.EditCustomerInfo) {

                    // Success needs more than two fields, with 1 in the next-to-last field.
                    if (strSplit.length > 2 && strSplit[strSplit.length - 2].equalsIgnoreCase("1")) {
                        prefsEditor.putBoolean("gPro", false);
                        prefsEditor.apply();

                        // Only the names are copied from the form back into the local user record.
                        customerDetails.setFirstName(etFnm.getText().toString());
                        customerDetails.setLastName(etLnm.getText().toString());
                        databaseHelper.updateUser(customerDetails);

                        // While a picture upload is still pending, the dialog is skipped and the
                        // activity stays open. Otherwise, confirming the dialog closes the
                        // activity.
                        if (!gNewPic)
                            serviceHelper.showMessageWithListener(getString(R.string.infoChange),
                                    getString(R.string.profileInfoChanged),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            serviceHelper.dismissDialog();
                                            finish();
                                        }
                                    });

                    } else {

                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }
                } else if (mRequest.getAction() == RequestType.GetRegion) {

                    // In a region reply, the first field splits on $, and the parts from index 2
                    // onward are code#name pairs. For example, p$q$12#A$13#B yields the hint row,
                    // then (12, A) and (13, B).
                    if (strSplit.length <= 1) return;

                    String[] strRegion = strSplit[0].split("\\$");

                    // The list is rebuilt in place, so the hint row comes first and real regions
                    // start at position 1.
                    if (regions.size() > 0) regions.clear();

                    SpinnerItem spinnerItem = new SpinnerItem();
                    String regionHint = getResources().getString(R.string.etRegionHint_profileActivity);

                    spinnerItem.setName(regionHint);
                    regions.add(spinnerItem);

                    for (int i = 2; i < strRegion.length; i++) {

                        spinnerItem = new SpinnerItem();

                        String[] region = strRegion[i].split("#");

                        spinnerItem.setCode(region[0]);
                        spinnerItem.setName(region[1]);

                        regions.add(spinnerItem);

                    }

                    // Saving to the database lets later GetCustomerInfo replies call setRegions
                    // from the cache instead of GetRegion.
                    databaseHelper.replaceRegions(regions);
                    setRegions(regions);

                } else if (mRequest.getAction() == RequestType.GetCity) {

                    if (strSplit.length <= 1) return;

                    // In a city reply, each part from index 2 onward splits on # into code at
                    // index 1 and name at index 2. For example, r#7#C gives code 7 and name C.
                    String[] strCity = strSplit[0].split("\\$");
                    String[] city;

                    if (cities.size() > 0) cities.clear();

                    SpinnerItem spinnerItem = new SpinnerItem();
                    String cityHint = getString(R.string.etCityHint_profileActivity);

                    spinnerItem.setName(cityHint);
                    cities.add(spinnerItem);

                    for (int i = 2; i < strCity.length; i++) {
                        spinnerItem = new SpinnerItem();

                        city = strCity[i].split("#");

                        spinnerItem.setCode(city[1]);
                        spinnerItem.setName(city[2]);

                        cities.add(spinnerItem);

                    }

                    // Stored under the region ID kept in selectedCity, which loadCities checks
                    // before calling the server.
                    databaseHelper.insertCities(cities, selectedCity);

                    setCities(cities);

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", ex.getMessage());

            }
        }
    }
    /**
     * Handles a reply that arrives as plain text, with the request type passed as a parameter.
     * Each branch parses and reacts the same way as in onResult.
     */
    @Override
    public void onResponse(String action, RequestType responseType) {

        if (action != null) {
            try {
                String[] strSplit = action.trim().split("•");

                // A 400 reply ends the session through the validator before any branch runs.
                if (!ResponseValidator.isNot400Response(strSplit)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (responseType == RequestType.GetCustomerInfo) {

                    // Uses the same field positions as the GetCustomerInfo branch of onResult.
                    if (strSplit.length > 2) {

                        String valueRegSolarDate = strSplit[9];

                        customerDetails.setFirstName(strSplit[0].trim());
                        customerDetails.setLastName(strSplit[1].trim());
                        customerDetails.setBirthDate(strSplit[5].trim());
                        customerDetails.setNationalCode(strSplit[8].trim());
                        customerDetails.setEmail(strSplit[15].trim());
                        customerDetails.setGender(strSplit[10].trim());
                        customerDetails.setMarriage(strSplit[11].trim());

                        databaseHelper.updateUser(customerDetails);

                        prefsEditor.putString("regSolarDate", valueRegSolarDate);
                        prefsEditor.putBoolean("gPro", true);
                        prefsEditor.putString("regionName", strSplit[18]);
                        prefsEditor.putString("cityName", strSplit[23]);
                        prefsEditor.apply();

                        populateFormData();

                        // check before fetching regions from server
                        if (databaseHelper.getRegions().size() == 0) {

                            webServiceCaller.callWebService(ProfileActivity.this,
                                    RequestType.GetRegion,
                                    false, "IntUsr", "YOUR_WS_PASSWORD"
                            );

                        } else {
                            setRegions(databaseHelper.getRegions());
                        }

                    } else {
                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }

                } else if (responseType == RequestType.GetCustomerPic) {

                    if (strSplit.length > 2) {

                        picData = strSplit[4];
                        String[] strSplitPic = picData.split("\\$");
                        if(strSplitPic.length == 3){
                            String[] arrPic = strSplitPic[2].split("#");
                            picId = arrPic[0];
                        }

                        loadProfileImage(imgCustomer, getCustomerCode(), false);

                        prefsEditor.putBoolean("gProPic", true);
                        prefsEditor.putString("pF0", picId).apply();
                        gProPic = true;
                    }
                } else if (responseType == RequestType.SetCustomerPic) {

                    // Success requires 1 in the next-to-last field; otherwise the last field is
                    // shown as the error.
                    if (strSplit.length > 1 && strSplit[strSplit.length - 2].equalsIgnoreCase("1")) {

                        gNewPic = false;
                        fetchProfilePic();

                    } else {

                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }

                } else if (responseType == RequestType.DeleteCustomerPic) {

                    if (strSplit.length > 1 && strSplit[strSplit.length - 2].equalsIgnoreCase("1")) {
                        uploadProfilePic();
                    } else {
                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }
                } else if (responseType == RequestType.EditCustomerInfo) {

                    if (strSplit.length > 2 && strSplit[strSplit.length - 2].equalsIgnoreCase("1")) {
                        prefsEditor.putBoolean("gPro", false);
                        prefsEditor.apply();

                        customerDetails.setFirstName(etFnm.getText().toString());
                        customerDetails.setLastName(etLnm.getText().toString());
                        databaseHelper.updateUser(customerDetails);

                        if (!gNewPic)
                            serviceHelper.showMessageWithListener(getString(R.string.infoChange),
                                    getString(R.string.profileInfoChanged),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            serviceHelper.dismissDialog();
                                            finish();
                                        }
                                    });

                    } else {

                        serviceHelper.showMessageWithListener(getString(R.string.error),
                                strSplit[strSplit.length - 1],
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        serviceHelper.dismissDialog();
                                    }
                                });

                    }
                } else if (responseType == RequestType.GetRegion) {

                    if (strSplit.length <= 1) return;

                    String[] strRegion = strSplit[0].split("\\$");

                    if (regions.size() > 0) regions.clear();

                    SpinnerItem spinnerItem = new SpinnerItem();
                    String regionHint = getResources().getString(R.string.etRegionHint_profileActivity);

                    spinnerItem.setName(regionHint);
                    regions.add(spinnerItem);

                    for (int i = 2; i < strRegion.length; i++) {

                        spinnerItem = new SpinnerItem();

                        String[] region = strRegion[i].split("#");

                        spinnerItem.setCode(region[0]);
                        spinnerItem.setName(region[1]);

                        regions.add(spinnerItem);

                    }

                    databaseHelper.replaceRegions(regions);
                    setRegions(regions);

                } else if (responseType == RequestType.GetCity) {

                    if (strSplit.length <= 1) return;

                    String[] strCity = strSplit[0].split("\\$");
                    String[] city;

                    if (cities.size() > 0) cities.clear();

                    SpinnerItem spinnerItem = new SpinnerItem();
                    String cityHint = getString(R.string.etCityHint_profileActivity);

                    spinnerItem.setName(cityHint);
                    cities.add(spinnerItem);

                    for (int i = 2; i < strCity.length; i++) {
                        spinnerItem = new SpinnerItem();

                        city = strCity[i].split("#");

                        spinnerItem.setCode(city[1]);
                        spinnerItem.setName(city[2]);

                        cities.add(spinnerItem);

                    }

                    databaseHelper.insertCities(cities, selectedCity);

                    setCities(cities);

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", ex.getMessage());

            }
        }
    }
    /**
     * Runs the two-step picture flow. The pick result is cropped square into a cache file named
     * cropped. The crop result is then turned into a compressed file and handed to
     * updateProfilePic. Any result other than OK shows a toast that tells a cancel apart from
     * other failures.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == Crop.REQUEST_PICK) {
                    // Writing the crop into the app cache yields a file URI, which
                    // onImageUriPicked can open directly by its path.
                    Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    Crop crop = Crop.of(result.getData(), destination);
                    crop.asSquare();
                    crop.start(ProfileActivity.this);
                } else if (requestCode == Crop.REQUEST_CROP) {
                    onImageUriPicked(Crop.getOutput(result));
                    // Runs after onImageUriPicked, so gNewPic shows whether the image was
                    // prepared.
                    updateProfilePic();
                }
            } else {
                Toast toast;
                if (resultCode == RESULT_CANCELED) {
                    toast = Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(getApplicationContext(), "Failed to pick Image", Toast.LENGTH_LONG);
                }
                toast.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("onActivityResult", ex.getMessage());

        }
    }
    /**
     * Only the customer picture is handled; a tap starts the permission and pick flow.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgCustomer) {

            requestStoragePermission();

        }
    }
    /**
     * The order matters. initialize creates databaseHelper before loadUser fills customerDetails.
     * populateFormData then shows the cached user at once, and fetchCustomerInfo starts the server
     * refresh chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        initialize();

        databaseHelper.loadUser(customerDetails);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        populateFormData();

        fetchCustomerInfo();
    }
    /**
     * Adds the profile menu, whose save item onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.profile_menu, menu);

        return true;
    }
    /**
     * Stores the chosen gender or marriage position by the id of the view passed in;
     * saveProfileData reads both positions from the spinners again before sending.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (view.getId()) {

            case R.id.spGender:
                genderPosition = position;
                break;

            case R.id.spTaahol:
                marriagePosition = position;
                break;

        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    /**
     * The save item only opens the confirmation dialog and then still falls through to the
     * superclass. The home button goes back and reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.mnuCheck) {

            showSaveDialog();

        } else if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A text watcher bound to one field; afterTextChanged uses that field's id to pick its check.
     */
    private class ValidationWatcher implements TextWatcher {

        /**
         * Each field's re-check runs only while its flag is false.
         */
        boolean checkFirstName = true;
        boolean checkLastName = true;
        boolean checkNationalCode = true;
        private View view;

        private ValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Called after each edit of the watched field.
         */
        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.etFnm:
                    if (!checkFirstName) validateFirstName();

                    break;
                case R.id.etLnm:
                    if (!checkLastName) validateLastName();

                    break;
                case R.id.etNCode:
                    if (!checkNationalCode) validateNationalCode();

                    break;
                case R.id.etEmail:
                    isValidEmail(etEmail.getText().toString().trim());

                    break;
            }

        }
    }
}
