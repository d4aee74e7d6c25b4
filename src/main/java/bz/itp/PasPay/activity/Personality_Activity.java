/*
 * Shows the privacy screen: it sets the toolbar and title, applies iranSansFont to six TextViewEx
 * views and passes each a string resource through setText with true. The typeface is set on every view
 * before its text is handed over, and the three sub-heading views are filled before the three main
 * text views. The toolbar's home button returns to the previous screen through onBackPressed.
 */
package bz.itp.PasPay.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.customObject.TextViewEx;
import bz.itp.PasPay_ITP.R;

public class Personality_Activity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personality);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.privacy);

        TextViewEx first=findViewById(R.id.textview_ex);
        TextViewEx second=findViewById(R.id.textview_ex2);
        TextViewEx last=findViewById(R.id.textview_ex3);

        // iranSansFont is not declared here, so it comes from BaseActivity and is shared by all
        // six views.
        first.setTypeface(iranSansFont);
        second.setTypeface(iranSansFont);
        last.setTypeface(iranSansFont);

        TextViewEx s1= findViewById(R.id.tvSub1);
        s1.setTypeface(iranSansFont);
        s1.setText(getString(R.string.personalitySub1),true);
        TextViewEx s2 = findViewById(R.id.tvSub2);
        s2.setTypeface(iranSansFont);
        s2.setText(getString(R.string.personalitySub2), true);
        TextViewEx s3 = findViewById(R.id.tvSub3);
        s3.setTypeface(iranSansFont);
        s3.setText(getString(R.string.personalitySub3), true);

        first.setText(getResources().getString(R.string.personality), true);
        second.setText(getResources().getString(R.string.personality2), true);
        last.setText(getResources().getString(R.string.personality3), true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
