/*
 * Opens the SizPay section and, after a two-second delay, decides what fills the fragment
 * container. If the "sizPay_login_status" flag in the "OfflineData" preferences is set, the
 * transaction report fragment goes there at once. Otherwise the login-check layout slides down out
 * of view, and when that animation ends the login fragment is added and slid up into place.
 * bindViews must run first because it assigns prefs, which the delayed check reads; the flag
 * itself is written by SizPayLoginFragment after a successful login.
 */
package bz.itp.PasPay.ui.main.submenu.sizpaymanage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.FragmentTransaction;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.main.submenu.sizpaymanage.transactions.TransactionReportFragment;
import bz.itp.PasPay_ITP.R;

public class SizPayActivity extends BaseActivity {

    private ConstraintLayout loginCheckLayout, mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siz_pay_);

        bindViews();

        // Delay showing login or main fragment by 2 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoginOrFragment();
            }
        }, 2000);
    }

    private void slideLoginOut() {
        // Moves the view from its own position down by the main layout's height, so the slide
        // distance follows the size of that layout at the time of the call.
        Animation a = new TranslateAnimation(0f, 0f, 0f, mainLayout.getHeight());

        a.setDuration(1000);
        a.setFillAfter(true);
        loginCheckLayout.setVisibility(View.GONE);

        loginCheckLayout.startAnimation(a);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Mirror of the first animation: it starts one main-layout height below and ends
                // at the resting position, so the container appears to rise into place.
                Animation a = new TranslateAnimation(0f, 0f, mainLayout.getHeight(), 0f);
                a.setDuration(1000);
                a.setFillAfter(true);

                ConstraintLayout fragmentContainer = findViewById(R.id.cl_sizPayActivity_clfragment);

                // The container stays hidden while the login fragment is committed and is shown
                // again just before its slide-in starts.
                fragmentContainer.setVisibility(View.GONE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.cl_sizPayActivity_clfragment, new SizPayLoginFragment());
                transaction.commit();
                fragmentContainer.setVisibility(View.VISIBLE);
                fragmentContainer.startAnimation(a);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void showLoginOrFragment() {
        // Defaults to false, so a device with no stored login always takes the login path.
        if (prefs.getBoolean("sizPay_login_status", false)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.cl_sizPayActivity_clfragment, new TransactionReportFragment());
            transaction.commit();
        } else {
            slideLoginOut();
        }
    }

    private void bindViews() {
        loginCheckLayout = findViewById(R.id.cl_sizpayLogin_checkLogin);
        ConstraintLayout cl_login = findViewById(R.id.cl_sizpayLogin_Login);
        mainLayout = findViewById(R.id.cl_sizpayLogin_maincl);
        MyEditText passwd = findViewById(R.id.et_sizpayLogin_passwd);
        MyEditText userName = findViewById(R.id.et_sizpayLogin_userName);
        Button login = findViewById(R.id.btn_sizpayLogin_login);

        prefs = getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        webServiceCaller = new WebServiceCaller(this);
    }
}
