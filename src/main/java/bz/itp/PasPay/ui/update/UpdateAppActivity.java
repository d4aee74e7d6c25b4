/*
 * Offers several ways to get a newer build of the app, each of which opens an ACTION_VIEW intent.
 * One button opens a download link stored in preferences, and another opens a fixed web page. Two
 * store buttons first check through isPackageInstalled whether the store app is present. If it is,
 * they send a deep link addressed to that app; if not, they fall back to the store's web page.
 * onCreate binds the views, attaches the listeners and shows the version text passed in the
 * launching intent, if there is one.
 */
package bz.itp.PasPay.ui.update;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay_ITP.R;

public class UpdateAppActivity extends BaseActivity {
    Button directUpdateButton,paspayUpdateButton,cafeUpdateButton,myketUpdateButton;
    TextView latestVersionText;

    /**
     * Must run before setClickListeners, which dereferences every button bound here.
     */
    private void initialize() {

        directUpdateButton = findViewById(R.id.button_update_directUpdate);
        cafeUpdateButton = findViewById(R.id.button_update_cafeUpdate);
        myketUpdateButton = findViewById(R.id.button_update_myketUpdate);
        paspayUpdateButton = findViewById(R.id.button_update_paspayUpdate);
        latestVersionText=findViewById(R.id.tvLatestVersion);

    }

    private void setClickListeners() {

        directUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The URL comes from the stored "apkUrl" preference, and a missing key gives an
                // empty string.
                String url = prefs.getString("apkUrl", "");

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                Log.i("UpdateAppActivity", "onClick: " + url);
            }
        });


        paspayUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://vendor-site.example/#Download";

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                Log.i("UpdateAppActivity", "onClick: " + url);
            }
        });
        myketUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PackageManager packageManager =appContext.getPackageManager();
                // The deep link and the web link both use this app's package name, so both point
                // at the store page for this app.
                String uri = "myket://details?id=" + appContext.getPackageName();

                String url = "https://myket.ir/app/" + appContext.getPackageName();

                if (
                    isPackageInstalled("" ,packageManager)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    intent.setPackage("");
                    Log.i("UpdateAppActivity", "onClick:  myket app open");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    Log.i("UpdateAppActivity", "onClick:    website open myket");
                    startActivity(intent);
                }


            }
        });
        cafeUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cafeUrl = "https://cafebazaar.ir/app/" + appContext.getPackageName();
                // The deep-link form is used only when the store app is installed, and setPackage
                // makes that app handle it rather than whatever other app claims the scheme.
                String cafeUri = "bazaar://details?id=" + appContext.getPackageName();
                PackageManager packageManager=appContext.getPackageManager();

                if (isPackageInstalled("com.farsitel.bazaar",packageManager)) {
                    Intent cafeIntent = new Intent(Intent.ACTION_VIEW);
                    cafeIntent.setData(Uri.parse(cafeUri));
                    cafeIntent.setPackage("com.farsitel.bazaar");
                    Log.i("UpdateAppActivity", "onClick: cafe app open ");
                    startActivity(cafeIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(cafeUrl));
                    Log.i("UpdateAppActivity", "onClick: Cafe WEb Open");
                    startActivity(intent);

                }


            }
        });
    }

    /**
     * Checks installation by asking for the package info: the lookup throws NameNotFoundException
     * for an absent package, which turns into false, and any successful lookup means true.
     */
    public boolean isPackageInstalled(String packageName,PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("UpdateAppActivity", "isPackageInstall: "+  e.getStackTrace());
            return false;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
        initialize();
        setClickListeners();

        Intent intent=getIntent();


        // Without the "latestVersion" extra, the text view keeps whatever the layout sets.
        if(intent.hasExtra("latestVersion")){
            latestVersionText.setText(intent.getStringExtra("latestVersion"));
        }


    }



}
