/*
 * Displays one invoice ("factor") and lets the viewer confirm, reject, delete, pay, save or share
 * it. On creation, a "factorId" extra triggers a GetDetailFactor request. Its reply can arrive
 * through onResult, as a SOAP object, or through onResponse, as a string. Either way the reply is
 * split into records, rendered as a right-to-left HTML page in the WebView and stamped with a
 * digest from signWithStoredKey. Once the page finishes loading, the button panel and menu are
 * adjusted from the record's account number and status. Parsing fills amount, status and
 * requestSuffix, which the payment and RegFactor requests read later, so those actions depend on a
 * detail reply having been handled first.
 */
package bz.itp.PasPay.ui.main.submenu.factor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.FactorItem;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * Serves as the SOAP callback (onResult), the string response listener (onResponse) and the click
 * listener for the three action buttons. Both result callbacks parse the same reply formats in
 * parallel copies, so a change to the field layout has to be made in both.
 */
public class FactorDetailActivity extends BaseActivity implements SoapCallback,View.OnClickListener, ResponseListener {

    /**
     * Request state shared across callbacks: amount is the raw total string sent with requests,
     * total is its separator-formatted copy, status is "0" or "1" as used below, and
     * action/confirmed are set just before a RegFactor call and read again when its reply arrives.
     */
    String amount, total, description, factorId, action, confirmed, requestSuffix, status;
    Dialog dialog;
    /**
     * Assigned in onCreateOptionsMenu; onPageFinished removes items from it, so it relies on the
     * options menu having been created before the page finishes loading.
     */
    Menu menu;
    WebView webView;
    /**
     * htmlHead and signatureHtml are built once in initialize and wrapped around bodyHtml each
     * time a detail reply is rendered.
     */
    String htmlHead, bodyHtml, signatureHtml;
    Button confirmButton, notConfirmButton, paymentButton;
    LinearLayout actionLayout;
    /**
     * Cleared when the reject dialog is cancelled or closed with its image button; it is not set
     * to true anywhere in this class.
     */
    boolean dialogShowing;

    /**
     * Must run after setContentView, because every view lookup here depends on the inflated
     * layout; it also assigns the callers and dialog helper used by every later request and
     * message.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Defaults used before any detail reply arrives: status "0" is the unconfirmed state
        // checked in onPageFinished, and the empty description is sent by submitRegistration on a
        // plain confirm.
        status = "0"; description = "";
        // The inherited caller and helper fields are assigned here because later methods use them
        // without null checks.
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);
        serviceHelper = new DialogHelper(this);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.factor);

        TextView tv_title = this.findViewById(R.id.tvTitle);
        actionLayout = this.findViewById(R.id.lytAction);

        // All three action buttons route to this activity's onClick, which switches on the view
        // id.
        confirmButton = this.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);
        notConfirmButton = this.findViewById(R.id.btnNotConfirm);
        notConfirmButton.setOnClickListener(this);

        paymentButton = this.findViewById(R.id.btnPayment);
        paymentButton.setOnClickListener(this);


        htmlHead = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<style>\n" +
                "@font-face {\n" +
                "    font-family: vazir_fd;\n" +
                "    src: url(\"file:///android_asset/font/vazir_fd.ttf\")\n" +
                "}\n" +
                "body {\n  \n font-family: vazir_fd;   border: 0px solid black;direction: rtl; height:300px;  \n" +
                "}\n" +
                "\n" +
                "h2,h3,h4,h6 {\n" +
                "  text-align: center;\n" +
                "}\n" +
                "\n" +
                ".roundBorder{\n" +
                "  border: 2px solid black;\n" +
                "  padding-right:10px;\n" +
                "  border-radius: 15px;\n" +
                "  margin:2px; clear:both;\n" +
                "}\n" +
                "table{\n" +
                "  border: 0px solid black;\n" +
                "   border-collapse: collapse;\n" +
                "   width:100%;\n" +
                "}\n" +
                "td,th{\n" +
                "  border: 1px solid black;\n" +
                "  text-align: center;\n" +
                "   border-collapse: collapse;\n" +
                "}\n" +
                ".withoutBorder{\n" +
                "border:0px;\n" +
                "text-align:left;\n" +
                "}\n" +
                ".alignleft {\n" +
                "\tfloat: left;\n" +
                "}\n" +
                ".alignright {\n" +
                "\tfloat: right;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body >\n\n";

        // Footer with two captions floated to opposite sides; each render appends the signature
        // digest to this field before it is joined into the page.
        signatureHtml = "<div>\n" +
                "<p class=\"alignright\">\n" +
                "امضا و مهر فروشنده\n" +
                "</p>\n" +
                "<p class=\"alignleft\">\n" +
                "امضا و مهر خریدار\n" +
                "</p>\n" +
                "</div>\n";

    }

    /**
     * Sends a RegFactor request for the current invoice. Callers must have set action and
     * confirmed first, and amount must already come from a detail reply; the fixed "0" arguments
     * fill the positions this call leaves unused. The reply comes back through onResult or
     * onResponse with RequestType.RegFactor.
     */
    final void submitRegistration() {
            webServiceCaller.callWebService(FactorDetailActivity.this, RequestType.RegFactor, true, getWsUp7(), getWsPp7(), factorId, "0", "0", "0", "0", "0", "0", "0", "0",  String.valueOf(amount), "0", description, getCreditNo(), confirmed, action);
    }

    /**
     * Renders the given view to a JPEG named by the current time, for example
     * 2024-03-05_02-15-30.jpg, inside an app subfolder of the public Pictures directory. When
     * needUrl is true it only reports the saved path in a Snackbar; when false it opens a share
     * chooser for the file instead.
     */
    private void exportScreenshot(View view, boolean needUrl) {
        try {
            Date now = new Date();
            CharSequence fileDate = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);
            // file1 is the target folder and file2 the image inside it; both come from the same
            // public Pictures base, so file2 is always a child of file1.
            File file1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay");
            File file2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/PasPay/" + fileDate +".jpg");
            Bitmap bitmap = serviceHelper.captureView(view);
            // The folder is created on first use, because FileOutputStream fails when the parent
            // directory is missing.
            if (!file1.exists()) file1.mkdirs();
            // Opened with append=false, so a file with the same second-resolution name is
            // overwritten rather than extended.
            FileOutputStream outputStream = new FileOutputStream(file2, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            if (needUrl) {
                Snackbar snackbar = Snackbar.make(view, "در مسیر sdcard/pictures/PasPay ذخیره شد.", Snackbar.LENGTH_LONG).setAction("Action", null);
                snackbar.show();
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                // The share intent carries a content URI from FileProvider under the authority
                // packageName + ".provider", which the manifest must declare to cover this folder;
                // a mismatch throws and falls to the catch below.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file2));
                startActivity(Intent.createChooser(intent, "Share Image"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            serviceHelper.showMessage("createImage", getString(R.string.systemError));
        }
    }

    /**
     * Opens a cancellable, untitled dialog with a description field for rejecting the invoice; its
     * continue button is handled by ConfirmClickListener, which receives this activity and the
     * EditText.
     */
    private void showDescriptionDialog() {
        try {
            dialog = new Dialog(FactorDetailActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.get_description_layout);
            // The transparent window background lets the layout's own shape show; the animation
            // style is applied through the window attributes.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            // Back-press or outside-touch cancellation resets dialogShowing, just as the image
            // button below does.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dialogShowing = false;
                }
            });

            MyTextView tv_des_title = ((MyTextView) dialog.findViewById(R.id.tvTitle));
            tv_des_title.setText(R.string.notConfirmFactor);
            final EditText et_description = dialog.findViewById(R.id.etDescription);
            Button btn_ok = dialog.findViewById(R.id.btnContinue);
            btn_ok.setOnClickListener(new ConfirmClickListener(this, et_description));
            ImageButton imageButton = dialog.findViewById(R.id.btnOk);
            // The image button only closes the dialog; it sends no request.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            Log.d(BaseActivity.LOG_PREFIX, "error in showDialogMethod_MainActivity => " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Builds a payment request from stored preferences and the parsed invoice, encrypts it and
     * opens the payment page. It needs a prior detail reply, because amount, requestSuffix and
     * factorId come from there. A non-numeric factorId makes Long.parseLong throw, which ends in
     * the system error message.
     */
    private void requestPayment() {
        try {
            String card_acceptor_code, callBack_url, orderIdRand, merchantCode, terminalCode;
            // Missing preference keys fall back to empty strings, which are joined into the
            // request as empty fields.
            card_acceptor_code = prefs.getString("prm_by_cd", "");
            callBack_url = prefs.getString("prm_ret_pg", "");
            // Order id = "napp0" + version with dots removed + requestSuffix + "801" + factorId
            // zero-padded to 20 digits. For example, version "2.1.3", suffix "7" and factorId
            // "123" give napp02137801 followed by 00000000000000000123.
            orderIdRand = "napp0" + getResources().getString(R.string.versionNumber).replace(".", "") + requestSuffix + "801" + String.format("%020d", Long.parseLong(factorId));
            merchantCode = prefs.getString("payFactorMerchant", "");
            terminalCode = prefs.getString("payFactorTerminal", "");
            // A comma-joined string of 17 positional fields: credentials, acceptor code, merchant,
            // terminal, raw amount, the current Jalali date, callback URL and order id, with the
            // fixed "0" positions unused. Any value containing a comma would shift every later
            // field.
            String enc_str = getWsUp7() + "," + getWsPp7() + "," + card_acceptor_code + "," + merchantCode + "," + terminalCode + "," + amount + ",0," + AppUtils.getCurrentJalaliDate() + ",0," + callBack_url + ",0,0,0,0," + orderIdRand + ",0,0";
            // The encrypted text is trimmed before being handed to the payment page.
            String encString = RequestEncoder.encryptAes(enc_str, appContext).trim();
            serviceHelper.openPaymentPage(encString);
        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessage("validAcceptor", getString(R.string.systemError));
        }
    }

    /**
     * SOAP-path handler for both request types. It reads the reply from the property
     * pubFunRequestResult and picks the branch from apiService.getAction(). A null result is
     * ignored, and any exception, including a failed cast or an index out of range, ends in the
     * generic system error message.
     */
    @Override
    public void onResult(Object resultMessage) {
        if (resultMessage != null) {
            try {
                SoapObject rs = (SoapObject) resultMessage;
                String result = rs.getProperty("pubFunRequestResult").toString();
                result = result.trim();
                // Top-level reply fields are separated by the bullet character; for a detail
                // reply, the first field carries the whole record set.
                String[] arrayString = result.split("•");

                // A reply that ResponseValidator classifies as a 400-type response logs the user
                // out and stops all further handling.
                if (!ResponseValidator.isNot400Response(arrayString)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (apiService.getAction() == RequestType.GetDetailFactor) {
                    // A detail reply is rendered only when it has more than two top-level fields
                    // and its first field contains '#'; otherwise nothing happens and the page
                    // stays empty.
                    if (arrayString.length > 2 && arrayString[0].contains("#")) {
                        // first entry holds '$'-separated records, each '#'-separated
                        String[] req_detail_array = arrayString[0].trim().split("\\$");
                        if (req_detail_array.length > 0) {
                            String[] header_request = null;
                            String requestHtml = "";
                            String requestNumber = "";
                            String buyerName = "";
                            String buyerMobile = "";
                            String buyerAddress = "";
                            String sellerName = "";
                            String sellerMobile = "";
                            String sellerAddress = "";
                            String discountAmount = "";
                            String taxAmount = "";
                            String shippingAmount = "";
                            String miscAmount = "";
                            String payAmount = "";
                            String deptAmount = "";
                            String registerDate = "";
                            String title = "", subTitle = "";
                            String accountNumber = "";
                            int row = 1;
                            boolean validRow = false;

                            // Records 0 and 1 are skipped, so item rows start at index 2. The loop
                            // stops at the first record whose description (field 25) and total
                            // (field 28) are both blank, and header_request then still holds that
                            // terminating record. With three records, for example, only index 2 is
                            // examined.
                            for (int i = 2; i < req_detail_array.length; i++) {
                                // Putting a space between adjacent separators keeps an otherwise
                                // empty field; this matters most at the end of a record, because
                                // String.split drops trailing empty strings and later indexes such
                                // as 30 or 31 would otherwise go out of range.
                                String sPRequestType = req_detail_array[i].replace("##", "# #");
                                header_request = sPRequestType.split("#");
                                // Every record examined must have at least 29 fields, or this line
                                // throws and the whole render falls to the catch.
                                if(header_request[25].trim().isEmpty() && header_request[28].trim().isEmpty())
                                    break;
                                // Quantity (field 26) and total (field 28) are parsed with
                                // Integer.valueOf, so a blank or non-integer value here throws
                                // NumberFormatException and aborts rendering.
                                FactorItem factor = new FactorItem("", header_request[25], "", header_request[27], Integer.valueOf(header_request[26]), Integer.valueOf(header_request[28]));
                                // Item text is HTML-escaped; the unit and total prices pass
                                // through addThousandSeparators.
                                requestHtml += "  <tr>\n" +
                                        "    <td>" + row + "</td>\n" +
                                        "    <td>" + TextUtils.htmlEncode(factor.getDescription()) + "</td>\n" +
                                        "    <td>" + factor.getQuantity() + "</td>\n" +
                                        "    <td>" + TextUtils.htmlEncode(factor.getUnit()) + "</td>\n" +
                                        "    <td>" + AppUtils.addThousandSeparators(String.valueOf(factor.getUnitPrice())) + "</td>\n" +
                                        "    <td>" + AppUtils.addThousandSeparators(String.valueOf(factor.getTotalPrice())) + "</td>\n" +
                                        "  </tr>\n";

                                row++;
                                // validRow becomes true only after at least one item row has been
                                // added, and it later chooses between the item table and the short
                                // totals view.
                                validRow = true;
                            }

                            // Header fields are read from the last record split, which is either
                            // the terminating record or the last item record. If fewer than three
                            // records arrived, header_request stays null and every header value
                            // keeps its empty default.
                            if (header_request != null) {
                                accountNumber = header_request[4];
                                subTitle = header_request[3];
                                requestNumber = header_request[2];
                                registerDate = header_request[23];
                                buyerName = header_request[5];
                                buyerMobile = header_request[6];
                                buyerAddress = header_request[7];

                                sellerName = header_request[9];
                                sellerMobile = header_request[10];
                                sellerAddress = header_request[11];
                                discountAmount = AppUtils.addThousandSeparators(header_request[12]);
                                taxAmount = AppUtils.addThousandSeparators(header_request[13]);
                                shippingAmount = AppUtils.addThousandSeparators(header_request[14]);
                                miscAmount = AppUtils.addThousandSeparators(header_request[15]);
                                payAmount = AppUtils.addThousandSeparators(header_request[17]);
                                deptAmount = AppUtils.addThousandSeparators(header_request[16]);
                                total = AppUtils.addThousandSeparators(header_request[18]);
                                // amount keeps the raw field 18 for requests and signing, while
                                // total is the formatted copy of the same field used only for
                                // display.
                                amount = header_request[18];
                                // status from field 19 drives the button states in onPageFinished
                                // and can later be changed to "1" after a successful confirm.
                                status = header_request[19];
                                title = header_request[30];
                                // requestSuffix, which requestPayment uses, is updated only when
                                // the record has more than 31 fields; otherwise it keeps its
                                // previous value.
                                if (header_request.length > 31) {
                                    requestSuffix = header_request[31];
                                }
                            }
                            // The digest covers the invoice number, registration date and raw
                            // amount concatenated with no separator, and it is printed in the page
                            // footer.
                            String signStr = requestNumber + registerDate + amount;
                            String digest = RequestEncoder.signWithStoredKey(this, signStr);
                            String factorNumberTitle = "";
                            // With item rows the header label reads as an invoice number; without
                            // any, a different label is used for the same requestNumber value.
                            if (validRow)
                                factorNumberTitle = "شماره فاکتور: ";
                            else
                                factorNumberTitle = "شماره ارسال: ";
                            // Header values are inserted without HTML escaping in this SOAP-path
                            // copy, so markup characters in them are interpreted by the WebView.
                            bodyHtml = "<h2 style='color:#f50057;'>" + title + "</h3>\n" +
                                    "<h3>" + subTitle + "</h3>\n" +
                                    "<div >\n" +
                                    "  <p class=\"alignright\">" +factorNumberTitle + requestNumber +
                                    "<p>\n  <p class=\"alignleft\">تاریخ: " + registerDate +
                                    "</p>\n" +
                                    "</div>\n" +
                                    "\n" +
                                    "<div class=\"roundBorder\" >\n" +
                                    "<h4>" + buyerName +
                                    "</h4>\n" +
                                    "<p> تلفن: " +buyerMobile+
                                    "<p>\n  <p>نشانی: " +buyerAddress+
                                    "</p>\n" +
                                    "</div>\n" +
                                    "<div class=\"roundBorder\" >\n" +
                                    "<h4>" + sellerName +
                                    "</h4>\n" +
                                    "<p> تلفن: " +sellerMobile+
                                    "<p>\n  <p>نشانی: " +sellerAddress+
                                    "</p>\n" +
                                    "</div>\n";
                            // The table holds one row per item, then summary rows for fields 15,
                            // 14, 13, 12, 17 and 16 in that order; without items, only the total
                            // and the remaining balance are shown.
                            if (validRow) {
                                bodyHtml += "<table>\n" +
                                        "  <tr>\n" +
                                        "    <th>ردیف</th>\n" +
                                        "    <th>شرح کالا/خدمات</th>\n" +
                                        "     <th>تعداد/مقدار</th>\n" +
                                        "    <th>واحد</th>\n" +
                                        "     <th>بهای واحد</th>\n" +
                                        "    <th>مبلغ نهایی</th>\n" +
                                        "  </tr>\n" +
                                        requestHtml +
                                        "  <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">جمع کل: </td>\n" +
                                        "    <td colspan=\"2\">" + miscAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "    <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">هزینه حمل و نقل: </td>\n" +
                                        "    <td colspan=\"2\">" + shippingAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "    <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">مالیات بر ارزش افزوده: </td>\n" +
                                        "    <td colspan=\"2\">" + taxAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "    <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">تخفیف: </td>\n" +
                                        "    <td colspan=\"2\">" + discountAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "  <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">مبلغ دریافتی:</td>\n" +
                                        "    <td colspan=\"2\">" + payAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "  <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">مانده فاکتور (ریال): </td>\n" +
                                        "    <td colspan=\"2\">" + deptAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "  \n" +
                                        "</table>\n";
                            } else {
                                bodyHtml += "<h4>جمع کل: " + total + "</h4>\n" +
                                        "<h4>مانده فاکتور (ریال): " + deptAmount + "</h4>\n";
                            }
                            // The digest is appended to the shared signatureHtml field, so each
                            // render adds to whatever earlier renders left there.
                            signatureHtml += "<h6>" + digest + "</h6>\n";
                            bodyHtml = htmlHead + bodyHtml + signatureHtml;
                            bodyHtml += "</body>\n" +
                                    "</html>";
                            webView = findViewById(R.id.webView);
                            // The asset base URL lets the @font-face url in htmlHead load; the
                            // final empty argument is the history URL.
                            webView.loadDataWithBaseURL("file:///android_asset/", bodyHtml, "text/html; charset=utf-8", "utf-8", "");
                            // Copied into final locals so the anonymous WebViewClient can read
                            // them after this method returns.
                            final String userID = accountNumber;
                            final boolean editable = validRow;
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(final WebView view, final String url) {
                                    // When the record's account (field 4) differs from the current
                                    // customer, the action panel is shown: status "0" leaves all
                                    // buttons enabled, and status "1" disables confirm and reject
                                    // but enables payment. A separate check then hides confirm and
                                    // reject and enables payment when there were no item rows.
                                    // After that the edit and remove menu items are dropped.
                                    if (!userID.equalsIgnoreCase(getCustomerId())) {
                                        if (status.equalsIgnoreCase("0")) {
                                            actionLayout.setVisibility(View.VISIBLE);
                                        }else if (status.equalsIgnoreCase("1")) {
                                            actionLayout.setVisibility(View.VISIBLE);
                                            confirmButton.setEnabled(false);
                                            notConfirmButton.setEnabled(false);
                                            paymentButton.setEnabled(true);
                                        }if (!editable) {
                                            actionLayout.setVisibility(View.VISIBLE);
                                            confirmButton.setVisibility(View.GONE);
                                            notConfirmButton.setVisibility(View.GONE);
                                            paymentButton.setEnabled(true);
                                        }
                                    } else
                                    {
                                        // For the account's own invoice in status "0" the method
                                        // returns early, so edit and remove stay available; in any
                                        // other status they are removed below.
                                        if(status.equalsIgnoreCase("0"))
                                            return;
                                    }
                                    menu.removeItem(R.id.remove);
                                    menu.removeItem(R.id.edit);
                                }
                            });
                            // A colour value of 0 has alpha 0, which makes the WebView background
                            // fully transparent.
                            webView.setBackgroundColor(0x0000000);
                        }
                    }
                } else if (apiService.getAction() == RequestType.RegFactor) {
                    // A RegFactor reply starting with "1" counts as success; anything else shows
                    // the reply's last field as the error text.
                    if (arrayString[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),getString(R.string.successAction), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The follow-up runs only when the user dismisses the success
                                // message: a confirm (action "2", confirmed "1") moves the screen
                                // to status "1" with only payment enabled, and a delete (action
                                // "4") closes the activity.
                                if (action.equalsIgnoreCase("2") && confirmed.equalsIgnoreCase("1")) {
                                    status = "1";
                                    paymentButton.setEnabled(true);
                                    confirmButton.setEnabled(false);
                                    notConfirmButton.setEnabled(false);
                                } else if (action.equalsIgnoreCase("4")) {
                                    finish();
                                }
                                serviceHelper.dismissDialog();
                            }
                        });
                    } else
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),arrayString[arrayString.length - 1], new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                }
            } catch (Exception ex) {
                // Parsing or rendering failures of either request type are reported through the
                // same generic message.
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }

    /**
     * String-path handler with the same parsing, rendering and RegFactor handling as onResult,
     * except that the request type comes as a parameter and the reply arrives already as plain
     * text; any exception ends in the generic system error message.
     */
    @Override
    public void onResponse(String result, RequestType request) {
        if (result != null) {
            try {
                result = result.trim();
                // Same bullet-separated layout as on the SOAP path.
                String[] arrayString = result.split("•");

                // A 400-type reply logs the user out before anything else is parsed.
                if (!ResponseValidator.isNot400Response(arrayString)) {
                    ResponseValidator.logout(this);
                    return;
                }
                if (request == RequestType.GetDetailFactor) {
                    // Same guard as in onResult: more than two top-level fields and a '#' in the
                    // first.
                    if (arrayString.length > 2 && arrayString[0].contains("#")) {
                        // first entry holds '$'-separated records, each '#'-separated
                        String[] req_detail_array = arrayString[0].trim().split("\\$");
                        if (req_detail_array.length > 0) {
                            String[] header_request = null;
                            String requestHtml = "";
                            String requestNumber = "";
                            String buyerName = "";
                            String buyerMobile = "";
                            String buyerAddress = "";
                            String sellerName = "";
                            String sellerMobile = "";
                            String sellerAddress = "";
                            String discountAmount = "";
                            String taxAmount = "";
                            String shippingAmount = "";
                            String miscAmount = "";
                            String payAmount = "";
                            String deptAmount = "";
                            String registerDate = "";
                            String title = "", subTitle = "";
                            String accountNumber = "";
                            int row = 1;
                            boolean validRow = false;

                            // Item rows start at record 2 and stop at the first record whose
                            // fields 25 and 28 are both blank; each record needs at least 29
                            // fields.
                            for (int i = 2; i < req_detail_array.length; i++) {
                                String sPRequestType = req_detail_array[i].replace("##", "# #");
                                header_request = sPRequestType.split("#");
                                if(header_request[25].trim().isEmpty() && header_request[28].trim().isEmpty())
                                    break;
                                // Fields 26 and 28 must be integers or the whole render aborts
                                // into the catch.
                                FactorItem factor = new FactorItem("", header_request[25], "", header_request[27], Integer.valueOf(header_request[26]), Integer.valueOf(header_request[28]));
                                requestHtml += "  <tr>\n" +
                                        "    <td>" + row + "</td>\n" +
                                        "    <td>" + TextUtils.htmlEncode(factor.getDescription()) + "</td>\n" +
                                        "    <td>" + factor.getQuantity() + "</td>\n" +
                                        "    <td>" + TextUtils.htmlEncode(factor.getUnit()) + "</td>\n" +
                                        "    <td>" + AppUtils.addThousandSeparators(String.valueOf(factor.getUnitPrice())) + "</td>\n" +
                                        "    <td>" + AppUtils.addThousandSeparators(String.valueOf(factor.getTotalPrice())) + "</td>\n" +
                                        "  </tr>\n";

                                row++;
                                validRow = true;
                            }

                            // Header values come from the last split record and stay empty when no
                            // record was examined.
                            if (header_request != null) {
                                accountNumber = header_request[4];
                                subTitle = header_request[3];
                                requestNumber = header_request[2];
                                registerDate = header_request[23];
                                buyerName = header_request[5];
                                buyerMobile = header_request[6];
                                buyerAddress = header_request[7];

                                sellerName = header_request[9];
                                sellerMobile = header_request[10];
                                sellerAddress = header_request[11];
                                discountAmount = AppUtils.addThousandSeparators(header_request[12]);
                                taxAmount = AppUtils.addThousandSeparators(header_request[13]);
                                shippingAmount = AppUtils.addThousandSeparators(header_request[14]);
                                miscAmount = AppUtils.addThousandSeparators(header_request[15]);
                                payAmount = AppUtils.addThousandSeparators(header_request[17]);
                                deptAmount = AppUtils.addThousandSeparators(header_request[16]);
                                total = AppUtils.addThousandSeparators(header_request[18]);
                                amount = header_request[18];
                                status = header_request[19];
                                title = header_request[30];
                                if (header_request.length > 31) {
                                    requestSuffix = header_request[31];
                                }
                            }
                            // Signed text is invoice number + date + raw amount, with no
                            // separator.
                            String signStr = requestNumber + registerDate + amount;
                            String digest = RequestEncoder.signWithStoredKey(this, signStr);
                            String factorNumberTitle = "";
                            if (validRow)
                                factorNumberTitle = "شماره فاکتور: ";
                            else
                                factorNumberTitle = "شماره ارسال: ";
                            // In this copy every header value is passed through
                            // TextUtils.htmlEncode, so characters such as '<' or '&' show as text
                            // on the page.
                            bodyHtml = "<h2 style='color:#f50057;'>" + TextUtils.htmlEncode(title) + "</h3>\n" +
                                    "<h3>" + TextUtils.htmlEncode(subTitle) + "</h3>\n" +
                                    "<div >\n" +
                                    "  <p class=\"alignright\">" +factorNumberTitle + TextUtils.htmlEncode(requestNumber) +
                                    "<p>\n  <p class=\"alignleft\">تاریخ: " + TextUtils.htmlEncode(registerDate) +
                                    "</p>\n" +
                                    "</div>\n" +
                                    "\n" +
                                    "<div class=\"roundBorder\" >\n" +
                                    "<h4>" + TextUtils.htmlEncode(buyerName) +
                                    "</h4>\n" +
                                    "<p> تلفن: " +TextUtils.htmlEncode(buyerMobile)+
                                    "<p>\n  <p>نشانی: " +TextUtils.htmlEncode(buyerAddress)+
                                    "</p>\n" +
                                    "</div>\n" +
                                    "<div class=\"roundBorder\" >\n" +
                                    "<h4>" + TextUtils.htmlEncode(sellerName) +
                                    "</h4>\n" +
                                    "<p> تلفن: " +TextUtils.htmlEncode(sellerMobile)+
                                    "<p>\n  <p>نشانی: " +TextUtils.htmlEncode(sellerAddress)+
                                    "</p>\n" +
                                    "</div>\n";
                            if (validRow) {
                                bodyHtml += "<table>\n" +
                                        "  <tr>\n" +
                                        "    <th>ردیف</th>\n" +
                                        "    <th>شرح کالا/خدمات</th>\n" +
                                        "     <th>تعداد/مقدار</th>\n" +
                                        "    <th>واحد</th>\n" +
                                        "     <th>بهای واحد</th>\n" +
                                        "    <th>مبلغ نهایی</th>\n" +
                                        "  </tr>\n" +
                                        requestHtml +
                                        "  <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">جمع کل: </td>\n" +
                                        "    <td colspan=\"2\">" + miscAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "    <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">هزینه حمل و نقل: </td>\n" +
                                        "    <td colspan=\"2\">" + shippingAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "    <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">مالیات بر ارزش افزوده: </td>\n" +
                                        "    <td colspan=\"2\">" + taxAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "    <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">تخفیف: </td>\n" +
                                        "    <td colspan=\"2\">" + discountAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "  <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">مبلغ دریافتی:</td>\n" +
                                        "    <td colspan=\"2\">" + payAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "  <tr>\n" +
                                        "    <td class=\"withoutBorder\" colspan=\"4\">مانده فاکتور (ریال): </td>\n" +
                                        "    <td colspan=\"2\">" + deptAmount + "</td>\n" +
                                        "  </tr>\n" +
                                        "  \n" +
                                        "</table>\n";
                            } else {
                                bodyHtml += "<h4>جمع کل: " + total + "</h4>\n" +
                                        "<h4>مانده فاکتور (ریال): " + deptAmount + "</h4>\n";
                            }
                            // Each render appends another digest line to the shared footer field.
                            signatureHtml += "<h6>" + digest + "</h6>\n";
                            bodyHtml = htmlHead + bodyHtml + signatureHtml;
                            bodyHtml += "</body>\n" +
                                    "</html>";
                            webView = findViewById(R.id.webView);
                            // The asset base URL is what allows the bundled font to resolve.
                            webView.loadDataWithBaseURL("file:///android_asset/", bodyHtml, "text/html; charset=utf-8", "utf-8", "");
                            final String userID = accountNumber;
                            final boolean editable = validRow;
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(final WebView view, final String url) {
                                    // Same rules as the SOAP path: for someone else's invoice the
                                    // panel and buttons follow status and whether item rows exist;
                                    // the account's own unconfirmed invoice keeps its edit and
                                    // remove menu items.
                                    if (!userID.equalsIgnoreCase(getCustomerId())) {
                                        if (status.equalsIgnoreCase("0")) {
                                            actionLayout.setVisibility(View.VISIBLE);
                                        }else if (status.equalsIgnoreCase("1")) {
                                            actionLayout.setVisibility(View.VISIBLE);
                                            confirmButton.setEnabled(false);
                                            notConfirmButton.setEnabled(false);
                                            paymentButton.setEnabled(true);
                                        }if (!editable) {
                                            actionLayout.setVisibility(View.VISIBLE);
                                            confirmButton.setVisibility(View.GONE);
                                            notConfirmButton.setVisibility(View.GONE);
                                            paymentButton.setEnabled(true);
                                        }
                                    } else
                                    {
                                        if(status.equalsIgnoreCase("0"))
                                            return;
                                    }
                                    menu.removeItem(R.id.remove);
                                    menu.removeItem(R.id.edit);
                                }
                            });
                            // Zero colour means fully transparent, so the layout background shows
                            // through.
                            webView.setBackgroundColor(0x0000000);
                        }
                    }
                }else if (request == RequestType.RegFactor) {
                    // A "1" in the first field is success; otherwise the last field is shown as
                    // the error.
                    if (arrayString[0].equalsIgnoreCase("1")) {
                        serviceHelper.showMessageWithListener(getString(R.string.message),getString(R.string.successAction), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A confirm moves the screen to status "1" with only payment
                                // enabled; a delete closes the activity. Both happen when the
                                // message is dismissed.
                                if (action.equalsIgnoreCase("2") && confirmed.equalsIgnoreCase("1")) {
                                    status = "1";
                                    paymentButton.setEnabled(true);
                                    confirmButton.setEnabled(false);
                                    notConfirmButton.setEnabled(false);
                                } else if (action.equalsIgnoreCase("4")) {
                                    finish();
                                }
                                serviceHelper.dismissDialog();
                            }
                        });
                    } else
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error),arrayString[arrayString.length - 1], new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                }
            } catch (Exception ex) {
                // Failures while parsing or rendering end in the generic system error message.
                ex.printStackTrace();
                serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
            }
        }
    }

    /**
     * Dispatches the three action buttons: confirm asks first and then registers, reject opens the
     * description dialog, and payment starts the encrypted payment request straight away.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                serviceHelper.showTwoButtonMessage(getString(R.string.message),getString(R.string.areYouSureFactorConfirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // action and confirmed are set before submitRegistration reads them and
                        // are checked again when the RegFactor reply arrives.
                        action = "2";
                        confirmed = "1";
                        submitRegistration();
                        // The confirmation dialog is dismissed right after the request is sent,
                        // without waiting for the reply.
                        serviceHelper.dismissDialog();
                    }
                }, null);
                break;
            case R.id.btnNotConfirm:
                // Rejection goes through the description dialog; no request is sent from here.
                showDescriptionDialog();
                break;
            case R.id.btnPayment:
                // No confirmation is asked before payment; the request is built and opened at
                // once.
                requestPayment();
                break;
        }
    }

    /**
     * Sets the layout, initializes the views and fetches the invoice detail, but only when the
     * intent carries a "factorId" extra; without it the screen stays empty and factorId stays
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initialize, because initialize looks up views in this
        // layout.
        setContentView(R.layout.activity_factor_detail);
        initialize();
        if (getIntent().getExtras() != null && getIntent().hasExtra("factorId")) {
            factorId = getIntent().getStringExtra("factorId");
            // The detail reply arrives asynchronously through onResponse or onResult, where the
            // page is built.
            webServiceCaller.callWebService(this,RequestType.GetDetailFactor, false, getWsUp7(), getWsPp7(), factorId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu_factor) {
        getMenuInflater().inflate(R.menu.factor_detail_menu, menu_factor);
        // The menu reference is kept so onPageFinished can later remove the edit and remove items.
        this.menu = menu_factor;
        return true;
    }

    /**
     * Handles the menu: edit, remove, share, save and the toolbar home button. For every item,
     * including the handled ones, it returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                // Edit opens FactorActivity with the same factorId.
                Intent i = new Intent(FactorDetailActivity.this, FactorActivity.class);
                i.putExtra("factorId", factorId);
                startActivity(i);
                break;
            case R.id.remove:
                // Remove asks for confirmation first; only the positive button sends the delete
                // request.
                serviceHelper.showTwoButtonMessage(getString(R.string.OK),getString(R.string.areYouSureForDelete),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // action "4" is kept so that the RegFactor reply handler closes this
                        // activity on success.
                        action = "4";
                        serviceHelper.dismissDialog();
                        // A delete request sends "0" in place of every amount and description
                        // position and "1" as the confirmed argument, along with action "4".
                        webServiceCaller.callWebService(FactorDetailActivity.this, RequestType.RegFactor, true, getWsUp7(), getWsPp7(), factorId, "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", getCreditNo(), "1", action);
                    }
                }, null);
                break;

            case R.id.share:
                // Share writes the image and opens a share chooser; webView is null until a detail
                // reply has been rendered.
                exportScreenshot(webView, false);
                break;
            case R.id.screen:
                // Save writes the same image and only shows a Snackbar with the folder path.
                exportScreenshot(webView, true);
                break;

            case android.R.id.home:
                // The toolbar up arrow acts like the back button.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
