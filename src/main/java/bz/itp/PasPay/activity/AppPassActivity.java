/*
 * Sets, changes or removes a local app password. The password is kept only as an HMAC-SHA256
 * Base64 value in preferences under "laa", keyed with the "prm_xps_dsk" preference. initialize
 * reads the stored value to decide whether a password exists; if one does, the old-password field
 * and remove button are shown and the old password becomes required. Text watchers on all three
 * fields keep the confirm button enabled only while the required fields are filled. The confirm
 * handler validates the lengths and the repeat, checks the old password against the stored hash,
 * then saves the new hash and finishes.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.classes.MyButton;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.textfield.TextInputLayout;

public class AppPassActivity extends BaseActivity implements View.OnClickListener {
    EditText etOldPass, etNewPass, etRepeatNewPass;
    Button btnOk;

    String storedPassword;
    /**
     * True when a stored hash exists; an empty value and "0" both mean no password is set.
     */
    private boolean hasAppPass = false;

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serviceHelper = new DialogHelper(this);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.setAppPass);

        etOldPass = findViewById(R.id.etInputText_old_pass);
        etOldPass.addTextChangedListener(createInputWatcher());

        etNewPass = findViewById(R.id.etInputText_new_pass);
        etNewPass.addTextChangedListener(createInputWatcher());

        etRepeatNewPass = findViewById(R.id.etInputText_repeat_new_pass);
        etRepeatNewPass.addTextChangedListener(createInputWatcher());

        btnOk = findViewById(R.id.btn_ok);

        Button btnRemove = findViewById(R.id.btnRemovePass);
        btnRemove.setOnClickListener(this);

        storedPassword = prefs.getString("laa", "");
        // Both "" and "0" count as no password, matching the checks in verifyOldPassword.
        if (!storedPassword.isEmpty() && !storedPassword.equalsIgnoreCase("0")) {
            hasAppPass = true;

            etOldPass.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);
        } else
            hasAppPass = false;

        btnOk.setOnClickListener(this);
    }

    private void updateConfirmEnabled() {
        // Confirm stays disabled while the new or repeated password is empty, or while the old one
        // is empty and a password is already set.
        if (etNewPass.getText().toString().isEmpty() || etRepeatNewPass.getText().toString().isEmpty() || (hasAppPass && etOldPass.getText().toString().isEmpty()))
            btnOk.setEnabled(false);
        else
            btnOk.setEnabled(true);
    }

    /**
     * Returns true only when the hash of the given text matches the stored value, compared
     * ignoring case. A missing stored value, a mismatch or a hashing exception all return false.
     */
    private boolean verifyOldPassword(String password) {
        boolean result = true;

        try {
            String dsk = prefs.getString("prm_xps_dsk", "");

            // The padded password is repeated twice before hashing, and saveAppPassword builds
            // exactly the same input; both must stay identical or stored hashes will never match.
            String hashCode = RequestEncoder.hmacSha256Base64(
                    AppUtils.padLeft(password, 8, '0') + AppUtils.padLeft(password, 8, '0'), dsk);

            String storedPass = prefs.getString("laa", "");
            if (storedPass.isEmpty() || storedPass.equalsIgnoreCase("0"))
                throw new Exception("Cant find old pass");

            if (!hashCode.equalsIgnoreCase(storedPass))
                throw new Exception("Password not match.");
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    private boolean saveAppPassword(String password) {
        boolean update = true;

        try {
            String dsk = prefs.getString("prm_xps_dsk", "");

            String hashCode = RequestEncoder.hmacSha256Base64(
                    AppUtils.padLeft(password, 8, '0') + AppUtils.padLeft(password, 8, '0'), dsk);

            // apply writes asynchronously, so success is reported once hashing succeeds, not when
            // the write reaches storage.
            prefsEditor.putString("laa", hashCode).apply();
        } catch (Exception ex) {
            update = false;
            ex.printStackTrace();
        }

        return update;
    }

    /**
     * A new watcher is created for each field, and each one only reruns updateConfirmEnabled after
     * its text changes.
     */
    public TextWatcher createInputWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateConfirmEnabled();
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btnRemovePass) {
            // Removal asks for confirmation first. The positive button checks the old-password
            // field: on a match it clears the stored hash to "" and closes the screen, otherwise
            // it shows an error on the old-password layout. The dialog is dismissed in both cases.
            serviceHelper.showTwoButtonMessage(getResources().getString(R.string.warning),
                    getResources().getString(R.string.removeAppPass), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean result = verifyOldPassword(etOldPass.getText().toString().trim());
                            if (result) {
                                prefsEditor.putString("laa", "").apply();
                                finish();
                            } else {
                                TextInputLayout tlytOldPass = findViewById(R.id.tlytOldPass);
                                tlytOldPass.setError(getString(R.string.incorrectOldPass));
                            }

                            serviceHelper.dismissDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            serviceHelper.dismissDialog();
                        }
                    });
        } else if (id == R.id.btn_ok) {
            // Checks run in order and stop at the first failure, each setting an error on its own
            // input layout: old length, new length, repeat match, old password against the stored
            // hash, then saving. Lengths are measured after trimming and must be 4 to 8, so "123"
            // and "123456789" are both rejected.
            if (hasAppPass && (etOldPass.getText().toString().trim().length() > 8 || etOldPass.getText().toString().trim().length() < 4)) {
                TextInputLayout tlytOldPass = findViewById(R.id.tlytOldPass);
                tlytOldPass.setError(getString(R.string.countOfPassChars));
                return;
            }

            if (etNewPass.getText().toString().trim().length() > 8 || etNewPass.getText().toString().trim().length() < 4) {
                TextInputLayout tlytNewPass = findViewById(R.id.tlytNewPass);
                tlytNewPass.setError(getString(R.string.countOfPassChars));
                return;
            }

            // The repeat is compared trimmed and case-sensitively, so "abcd" and "ABCD" do not
            // count as equal.
            if (!etNewPass.getText().toString().trim().equals(etRepeatNewPass.getText().toString().trim())) {
                TextInputLayout tlytConfirmNewPass = findViewById(R.id.tlytConfirmNewPass);
                tlytConfirmNewPass.setError(getString(R.string.incorrectConfirmPass));
                return;
            }

            if (hasAppPass) {
                boolean result = verifyOldPassword(etOldPass.getText().toString().trim());
                if (!result) {
                    TextInputLayout tlytOldPass = findViewById(R.id.tlytOldPass);
                    tlytOldPass.setError(getString(R.string.incorrectOldPass));
                    return;
                }
            }

            // The trimmed new password is hashed and stored, and finish runs only after that
            // succeeds.
            if (!saveAppPassword(etNewPass.getText().toString().trim())) {
                serviceHelper.showMessageWithListener(getResources().getString(R.string.error),
                        getResources().getString(R.string.errorInSavePassword), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serviceHelper.dismissDialog();
                            }
                        });

                return;
            }

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_pass);

        initialize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is consumed here and returns true without calling the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
