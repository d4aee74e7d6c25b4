/*
 * Feeds a spinner-style list of terminals in which position 0 is a fixed prompt row and each later
 * position shows one terminal. getCount adds one for that prompt, and getView subtracts one from
 * the position to index the terminal list.
 */
package bz.itp.PasPay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class TerminalAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Terminal> terminals;

    public TerminalAdapter(Context context,List<Terminal> _terminals) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.terminals = _terminals;
    }

    @Override
    public int getCount() {
        // One more than the list size to make room for the prompt row; an empty list still shows
        // the prompt.
        return terminals.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // No item object or id is provided, so callers map a position to terminals.get(position -
        // 1) themselves.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)  {
        // convertView is not reused; each call inflates a fresh row.
        View row;
        if (i == 0) {
            row = inflater.inflate(R.layout.simple_item_row, null);
            TextView tvText = row.findViewById(R.id.tvText);
            tvText.setText(R.string.selectTerminal);
            tvText.setTextColor(context.getResources().getColor(R.color.textColorSecondary));

        } else {
            row = inflater.inflate(R.layout.acceptor_spinner_list_item, null);

            TextView tvCode = row.findViewById(R.id.tvCode);
            TextView tvStatus = row.findViewById(R.id.tvStatus);

            tvCode.setText(terminals.get(i - 1).getAcceptorCode() + "_" + terminals.get(i - 1).getTerminalCode());
            // Status needs the form "flag#label". The label after "#" is shown, and a flag equal
            // to "1" picks the active color, any other flag the inactive one: "1#On" shows "On" in
            // the active color.
            tvStatus.setText(terminals.get(i - 1).getStatus().split("#")[1]);

            if (terminals.get(i - 1).getStatus().split("#")[0].equalsIgnoreCase("1")) {
                tvStatus.setTextColor(context.getResources().getColor(R.color.ActiveState));
            } else {
             tvStatus.setTextColor(context.getResources().getColor(R.color.DeActiveState));
            }

        }

        return row;
    }
}
