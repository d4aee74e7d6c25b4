/*
 * Shows bank names in single-line type rows. getItem returns the bank name string, and a
 * right-alignment flag chooses between two row layouts.
 */
package bz.itp.PasPay.adapter.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bz.itp.PasPay.classes.customObject.Bank;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class TypeListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Bank> items;
    /**
     * Starts false, and nothing in this class sets it, so rows use the default layout.
     */
    private boolean rightAligned = false;

    public TypeListAdapter(Context context, List<Bank> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i).getName();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated per call. The rightAligned flag picks type_item_row_right over
        // type_item_row.
        view = (!rightAligned) ? inflater.inflate(R.layout.type_item_row, null) : inflater.inflate(R.layout.type_item_row_right, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);

        tvTitle.setText(items.get(i).getName());
        return view;
    }
}
