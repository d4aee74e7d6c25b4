/*
 * Shows a customer's points in a list fetched from the web service. onCreate sets up the toolbar,
 * callers and RecyclerView, then sends a GetPointDetails request. The reply is handled by onResult
 * when it comes as a SOAP object and by onResponse when it comes as a string. Both split it the
 * same way and log the user out on a rejected reply. Otherwise they turn each data row into a
 * Point or show the error text, then rebuild the adapter and hide the progress bar.
 */
package bz.itp.PasPay;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.adapter2.PointAdapter;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ItemClickTouchListener;
import bz.itp.PasPay.classes.Point;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class PointActivity extends BaseActivity implements SoapCallback, ResponseListener {

    ProgressBar progressBar;
    RecyclerView recyclerView;
    PointAdapter adapter;
    /**
     * Rows from every parsed reply are appended here, and each new adapter is handed this same
     * list; nothing here clears it.
     */
    private List<Point> points = new ArrayList<>();

    private void initialize() {
        // Use the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the home button, handled in onOptionsItemSelected
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The callers and dialog helper are assigned to fields not declared in this class, and the
        // request and reply handlers use them later.
        serviceCaller = new ServiceCaller(this);
        webServiceCaller = new WebServiceCaller(this);

        serviceHelper = new DialogHelper(this);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.point);

        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(appContext, new
                ItemClickTouchListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View v, int position) {
                    }

                }));
    }


    /**
     * A new adapter is built on each call over the same points list and replaces whatever was
     * attached before.
     */
    private void setupAdapter() {
            adapter = new PointAdapter(points, this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
    }


    /**
     * The request goes out through webServiceCaller with this activity as the first argument.
     * getWsUp7, getWsPp7 and getCustomerCode supply the remaining parameters.
     */
    private void getPointDetails() {
        webServiceCaller.callWebService(this, RequestType.GetPointDetails, false, getWsUp7(), getWsPp7(), getCustomerCode());
    }

    @Override
    public void onResult(Object result) {
        try {
            if (result != null) {
                String pointDetails;
                SoapObject resultString = (SoapObject) result;
                pointDetails = resultString.getProperty("pubFunRequestResult").toString().trim();
                String[] datas = pointDetails.split("\u2022");

                // When isNot400Response returns false the user is logged out and the method
                // returns at once, leaving the list and progress bar untouched.
                if (!ResponseValidator.isNot400Response(datas)) {
                    ResponseValidator.logout(PointActivity.this);
                    return;
                }


                // Only the GetPointDetails action is handled here; for any other action the reply
                // is ignored and the progress bar stays visible.
                if (apiService.getAction() == RequestType.GetPointDetails) {
                    // Three or more sections mean data. Fewer mean the last section is an error
                    // message: for sections [a, b] the dialog shows b.
                    if (datas.length > 2) {
                        if (datas[0].contains("#")) {
                            // The first section is split on "$", and the loop starts at 2 so the
                            // first two pieces are skipped: "h1$h2$r1$r2" yields points from r1
                            // and r2. Each row must have at least 11 "#" fields with an integer
                            // first field. Fields 0, 1, 3, 4, 6, 7 and 10 fill the Point. A short
                            // or non-numeric row throws into the catch, and rows already added
                            // stay in the list.
                            String[] data = datas[0].trim().split("\\$");
                            if (data.length > 0) {
                                for (int i = 2; i < data.length; i++) {
                                    String row = data[i];
                                    String[] points_info = row.split("#");

                                    Point point = new Point(Integer.valueOf(points_info[0]),points_info[1],
                                            points_info[3],points_info[4],points_info[6],points_info[7],points_info[10]);
                                    points.add(point);
                                }
                            }
                        }
                    } else {
                        String errorMessage = datas[datas.length - 1];
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), errorMessage, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }

                    // Runs after both the data branch and the error branch, so the bar is hidden
                    // either way.
                    setupAdapter();
                    progressBar.setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            // Any cast or parse failure above ends here as a system error dialog, and the progress
            // bar stays visible.
            e.printStackTrace();
            serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
        }

    }


    @Override
    public void onResponse(String result, RequestType requestType) {
        try {

            if (result != null) {
                String[] datas = result.trim().split("\u2022");

                if (!ResponseValidator.isNot400Response(datas)) {
                    ResponseValidator.logout(this);
                    return;
                }

                if (requestType == RequestType.GetPointDetails) {
                    if (datas.length > 2) {
                        if (datas[0].contains("#")) {
                            String[] data = datas[0].trim().split("\\$");
                            if (data.length > 0) {
                                for (int i = 2; i < data.length; i++) {
                                    String row = data[i];
                                    String[] points_info = row.split("#");

                                    Point point = new Point(Integer.valueOf(points_info[0]),points_info[1],
                                            points_info[3],points_info[4],points_info[6],points_info[7],points_info[10]);
                                    points.add(point);
                                }
                            }
                        }
                    } else {
                        String errorMessage = datas[datas.length - 1];
                        serviceHelper.showMessageWithListener(getResources().getString(R.string.error), errorMessage, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serviceHelper.dismissDialog();
                            }
                        });
                    }

                    setupAdapter();
                    progressBar.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            serviceHelper.showMessage("onPostResult", getString(R.string.systemError));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initialize looks up views. The request is sent only after
        // the list and progress bar exist, so the reply handlers can use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        initialize();
        getPointDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's home arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
