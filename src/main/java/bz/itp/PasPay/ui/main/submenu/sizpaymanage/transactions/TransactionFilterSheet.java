/*
 * Bottom sheet holding the transaction filter form, shown with the AppBottomSheetDialogTheme
 * style. The host assigns the public listener, and pressing submit calls the listener's
 * applyFilter first in the click handler.
 */
package bz.itp.PasPay.ui.main.submenu.sizpaymanage.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import bz.itp.PasPay_ITP.R;

public class TransactionFilterSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    private View sheetView;
    private Button submitButton;
    public FilterListener listener;

    public interface FilterListener {
        void applyFilter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.AppBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sheetView = inflater.inflate(R.layout.fragment_sizpay_transaction_filter, container, false);

        submitButton = sheetView.findViewById(R.id.btn_sizpayTransFilter_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener starts as null. TransactionReportFragment assigns it every time it
                // opens the sheet, and a submit without it only closes the sheet here.
                if (listener != null) {
                    listener.applyFilter();
                }
                getActivity().getSupportFragmentManager().popBackStack("filter", 1);
            }
        });

        return sheetView;
    }
}
