/*
 * Shows the SizPay transaction report with a filter button. The report of the logged-in SizPay
 * user (SizPayCostumerCode) is requested when the view is built and again when a filter is
 * applied; its rows fill the list. The button opens one shared
 * TransactionFilterSheet under the tag "filter" and registers this fragment as the sheet's
 * listener. When the sheet's submit calls back into applyFilter, the button switches to the
 * primary-colour background with a white filter icon to mark the filter as applied, and then dismiss is
 * called on the sheet.
 */
package bz.itp.PasPay.ui.main.submenu.sizpaymanage.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import bz.itp.PasPay.classes.BaseFragment;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

public class TransactionReportFragment extends BaseFragment implements TransactionFilterSheet.FilterListener, ResponseListener {
    /**
     * Created once with the fragment, so every tap reuses the same sheet instance and its
     * listener.
     */
    TransactionFilterSheet filterSheet = new TransactionFilterSheet();
    private View reportView;
    private ImageButton filterButton;
    private WebServiceCaller reportSender;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reportView = inflater.inflate(R.layout.fragment_sizpay_transaction_report, container, false);

        setupFilterButton();
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filterSheet.isAdded()) {
                    return;
                }
                filterSheet.show(getActivity().getSupportFragmentManager(), "filter");
                getActivity().getSupportFragmentManager().executePendingTransactions();
                filterSheet.listener = TransactionReportFragment.this;
            }
        });
        requestReport();
        return reportView;
    }

    private void setupFilterButton() {
        filterButton = reportView.findViewById(R.id.imgBtn_sizpayTrans_filter);
        dialogs = new DialogHelper(getContext());
        reportSender = new WebServiceCaller(getContext());
    }

    private void requestReport() {
        reportSender.callWebService(this, RequestType.SizPayTransactionReport, true,
                getWsUp7(), getWsPp7(), preferences.getString("SizPayCostumerCode", ""));
    }

    @Override
    public void applyFilter() {
        filterButton.setBackground(getResources().getDrawable(R.drawable.shape_background_primarycolor));
        filterButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_white));
        filterSheet.dismiss();
        requestReport();
    }

    // records (date#time#amount#card#rrn#terminal) from the third '$' piece of the first part, then status and message
    @Override
    public void onResponse(String response, RequestType requestType) {
        if (response != null) {
            try {
                String[] parts = response.trim().split("•");
                if (!ResponseValidator.isNot400Response(parts)) {
                    ResponseValidator.logout(getContext());
                    return;
                }
                if (parts[parts.length - 2].equalsIgnoreCase("1")) {
                    String[] records = parts[0].split("\\$");
                    List<String> rows = new ArrayList<>();
                    for (int i = 2; i < records.length; i++) {
                        String[] f = records[i].split("#");
                        rows.add(f[0] + " " + f[1] + "   " + AppUtils.addThousandSeparators(f[2]) + "   " + AppUtils.formatCardNumber(f[3]));
                    }
                    ((ListView) reportView.findViewById(R.id.lv_sizpayTrans_list)).setAdapter(
                            new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
                } else {
                    dialogs.showMessage(getString(R.string.error), parts[parts.length - 1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
