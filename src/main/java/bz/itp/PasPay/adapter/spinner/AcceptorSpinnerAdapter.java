/*
 * Fills a spinner with acceptor accounts taken from transaction records, showing bank name,
 * account number and a coloured status on each row. When there is more than one record, getCount
 * and getView both reserve position 0 for a greyed prompt row and shift every record down by one.
 * With exactly one record there is no prompt, and positions map straight onto the list.
 */
package bz.itp.PasPay.adapter.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class AcceptorSpinnerAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<TransactionRecord> items;

    public AcceptorSpinnerAdapter(Context context, List<TransactionRecord> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // With more than one record the count adds one for the prompt row, so three records give
        // four positions. A single record gives one position and no prompt.
        if (items.size() > 1) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (items.size() > 1) {
            // Position 0 is the prompt only in the multi-record case. Other positions read record
            // i - 1, so position 1 shows the first record.
            if (i == 0) {
                view = inflater.inflate(R.layout.simple_item_row, null);
                MyTextView tname = view.findViewById(R.id.tvText);
                tname.setText("انتخاب پذیرنده");
                // The prompt row uses the hint colour so it reads as a placeholder rather than a
                // real acceptor.
                tname.setTextColor(context.getResources().getColor(R.color.textColorHint));
            } else {
                view = inflater.inflate(R.layout.acceptor_spinner_list_item, null);
                MyTextView code = view.findViewById(R.id.tvCode);
                MyTextView status = view.findViewById(R.id.tvStatus);

                code.setText(items.get(i - 1).getBankName() + " _  " + items.get(i - 1).getAccountNo());
                status.setText(items.get(i - 1).getStatusText());
                // The status colour depends on the first '#'-separated field of the status code:
                // "1" (case ignored) picks the active colour, and any other value picks the
                // inactive one.
                status.setTextColor((items.get(i - 1).getStatusCode().split("#")[0].equalsIgnoreCase("1")) ?
                        context.getResources().getColor(R.color.ActiveState) : context.getResources().getColor(R.color.DeActiveState));
            }

        } else {
            if (items.size() == 1) {
                view = inflater.inflate(R.layout.acceptor_spinner_list_item, null);
                TextView code = view.findViewById(R.id.tvCode);
                TextView status = view.findViewById(R.id.tvStatus);

                code.setText(items.get(i).getBankName() + " _  " + items.get(i).getAccountNo());
                status.setText(items.get(i).getStatusText());
                status.setTextColor((items.get(i).getStatusCode().split("#")[0].equalsIgnoreCase("1")) ?
                        context.getResources().getColor(R.color.ActiveState) : context.getResources().getColor(R.color.DeActiveState));
                // Even positions get the darker blue. In this single-record branch i is always 0,
                // so the code text is dark blue.
                code.setTextColor((i % 2 == 0) ? context.getResources().getColor(R.color.text_blue_dark) : context.getResources().getColor(R.color.text_blue));
            }
        }
        return view;
    }
}
