/*
 * Shows a Hafez poem fetched from a web service and lets the user save or share it as a JPEG.
 * Nothing is requested until the first text is tapped; that tap reveals the poem views and calls
 * the service with stored credentials. The reply arrives through either onResult (a SOAP object)
 * or onResponse (a string). Both parse the same delimited format and hand verse and text to
 * showPoem, which renders HTML into the WebView and keeps it in htmlContent. The share and save
 * menu items act only once htmlContent is non-empty, and they capture the WebView as an image.
 */
package bz.itp.PasPay.ui.hafez;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class HafezActivity extends BaseActivity implements SoapCallback, ResponseListener {
    WebView webView;
    /**
     * Holds the last HTML rendered. It stays empty until a poem arrives, and the menu handlers use
     * that to ignore share and save requests.
     */
    String htmlContent = "";

    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleBarView = findViewById(R.id.tvTitle);
        titleBarView.setText(R.string.hafez);
        // The helper fields used across this class are assigned here: serviceHelper for messages
        // and view capture, and webServiceCaller for the service call. So initialize must run before
        // any callback uses them.
        serviceHelper = new DialogHelper(this);
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        webView = findViewById(R.id.webView);
        TextView firstText = findViewById(R.id.firstText);
        firstText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                findViewById(R.id.lytPoem).setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                // Credentials come from preferences with empty defaults. The call passes this
                // activity as its listener, and the reply is parsed in onResult or onResponse.
                String userName = prefs.getString("prm_ws_up7", "");
                String password = prefs.getString("prm_ws_pp7", "");
                webServiceCaller.callWebService(HafezActivity.this,
                        RequestType.HafezHoroscope, true, userName, password);
            }
        });
    }

    /**
     * Writes a JPEG of view into Pictures/PasPay on public external storage, then either confirms
     * with a snackbar or offers the file to other apps. The file name is now formatted as
     * yyyy-MM-dd_hh-mm-ss plus .jpg. Any Throwable, including a failed capture or write, is reported under
     * createImage.
     */
    private void saveOrShareImage(View view, boolean saveFile) {
        try {
            Date now = new Date();
            String fileName = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now).toString();
            String path = Environment.DIRECTORY_PICTURES + "/PasPay";
            File mediaStorageDir = Environment.getExternalStoragePublicDirectory(path);
            final File imgFile = Environment.getExternalStoragePublicDirectory(path
                    + "/" + fileName + ".jpg");
            Bitmap bitmap = serviceHelper.captureView(view);
            // The directory is created only if missing. The mkdirs result isn't checked, so a
            // failure there surfaces later as the FileOutputStream exception.
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            FileOutputStream os = new FileOutputStream(imgFile, false);
            // 100 is the highest JPEG quality. The stream is flushed and closed before the file is
            // announced or shared.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
            if (saveFile) {
                Snackbar snackbar = Snackbar.make(view, "در مسیر sdcard/pictures/PasPay ذخیره شد.", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
            } else {
                // Shares the file through the app's FileProvider in a chooser titled Share Image.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", imgFile));
                startActivity(Intent.createChooser(share, "Share Image"));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            serviceHelper.showMessage("createImage", ex.getMessage());
        }
    }

    /**
     * Both strings are HTML-escaped with htmlEncode, so markup in the reply shows as text. The
     * fonts load from the app's asset folder, which works because that folder is passed as the
     * base URL. The verse uses IranNastaliq at 36px and the note uses vazir_fd, both centred, with
     * pre-line keeping the reply's line breaks.
     */
    private void showPoem(String poet, String text) {
        String summary = htmlContent = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "@font-face {\n" +
                "    font-family: vazir_fd;\n" +
                "    src: url(\"file:///android_asset/font/vazir_fd.ttf\");\n" +
                "}\n" +
                "@font-face {\n" +
                "    font-family: IranNastaliq;\n" +
                "    src: url(\"file:///android_asset/font/IranNastaliq.ttf\")\n" +
                "}\n" +
                "body {\n" +
                "  \n" +
                " font-family: vazir_fd;"
                +
                "   border: 0px solid black;" +
                "direction: rtl; height:300px;  \n" +
                "}\n" +
                ".alignleft {\n" +
                "\tfloat: left;\n" +
                "}\n" +
                ".poem {\n" +
                "  font-family: IranNastaliq;\n" +
                "  text-align: center;\n" +
                "  font-size: 36px;\n" +
                "  white-space: pre-line;\n" +
                "}\n" +
                ".text {\n" +
                "  font-family: vazir_fd;\n" +
                "  text-align: center;\n" +
                "  white-space: pre-line;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body >\n" +
                "\n" +
                "<div >\n" +
                "  <p class=\"poem\">" + TextUtils.htmlEncode(poet) + "</p>\n" +
                "  <p class=\"text\">" + TextUtils.htmlEncode(text) + "</p>\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>";

        webView.loadDataWithBaseURL("file:///android_asset/",
                summary,
                "text/html; charset=utf-8",
                "utf-8",
                "");

        // A transparent background lets the layout behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onResult(Object response) {
        if (response != null) {
            try {
                // The delimited string sits in the pubFunRequestResult property. A reply of any
                // other type throws ClassCastException, which is caught and only logged.
                SoapObject rt = (SoapObject) response;
                Object obj = rt.getProperty("pubFunRequestResult");
                String sObj = obj.toString();
                // Parse trace: a$b$verse#note•x splits on the bullet into [a$b$verse#note, x], the
                // first part splits on $ into [a, b, verse#note], and the third piece splits on #
                // into verse and note, which become poet and text. A third piece without # throws
                // ArrayIndexOutOfBoundsException, caught below.
                String[] res = sObj.trim().split("•");
                // When the validator flags the reply, logout is called and parsing stops.
                if (!ResponseValidator.isNot400Response(res)) {
                    ResponseValidator.logout(this);
                    return;
                }
                // This path reads the request type from apiService and also requires at least two
                // bullet-separated parts, a condition onResponse does not check.
                if (apiService.getAction() == RequestType.HafezHoroscope) {
                    if (res.length > 1) {
                        String[] elements = res[0].split("\\$");
                        if (elements.length > 2) {
                            String[] page = elements[2].split("#");
                            showPoem(page[0], page[1]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(String response, RequestType requestType) {
        // String counterpart of onResult with the same parsing; the request type arrives as a
        // parameter.
        if (response != null) {
            try {
                String[] res = response.trim().split("•");
                if (!ResponseValidator.isNot400Response(res)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (requestType == RequestType.HafezHoroscope) {
                    String[] elements = res[0].split("\\$");
                    if (elements.length > 2) {
                        String[] page = elements[2].split("#");
                        showPoem(page[0], page[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hafez);
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.itmShare:
                // Before a poem loads, share and save do nothing. Breaking here, as after a share
                // or save, falls through to super; only the home case returns true itself.
                if (htmlContent.isEmpty())
                    break;
                saveOrShareImage(webView, false);
                break;
            case R.id.itmScreen:
                if (htmlContent.isEmpty())
                    break;
                saveOrShareImage(webView, true);
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
