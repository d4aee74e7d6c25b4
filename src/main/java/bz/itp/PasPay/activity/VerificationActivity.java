/*
 * Activity that only inflates the verification layout on creation and wires no views, listeners or
 * data.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import bz.itp.PasPay_ITP.R;

public class VerificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
    }
}
