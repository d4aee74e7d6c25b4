/*
 * Shows the SizPay transaction report with a filter button. The button opens one shared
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
import android.widget.ImageButton;

import bz.itp.PasPay.classes.BaseFragment;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay_ITP.R;

public class TransactionReportFragment extends BaseFragment implements TransactionFilterSheet.FilterListener {
    /**
     * Created once with the fragment, so every tap reuses the same sheet instance and its
     * listener.
     */
    TransactionFilterSheet filterSheet = new TransactionFilterSheet();
    private View reportView;
    private ImageButton filterButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reportView = inflater.inflate(R.layout.fragment_sizpay_transaction_report, container, false);

        setupFilterButton();
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterSheet.show(getActivity().getSupportFragmentManager(), "filter");
                filterSheet.listener = TransactionReportFragment.this;
            }
        });
        return reportView;
    }

    private void setupFilterButton() {
        filterButton = reportView.findViewById(R.id.imgBtn_sizpayTrans_filter);
        new WebServiceCaller(getContext());
    }

    @Override
    public void applyFilter() {
        filterButton.setBackground(getResources().getDrawable(R.drawable.shape_background_primarycolor));
        filterButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_white));
        filterSheet.dismiss();
    }
}
