/*
 * Shows the label of each spinner item in a simple text row. getItem returns the label string, so
 * selection handlers receive text rather than the item object, and the first row is drawn in the
 * dark text colour.
 */
package bz.itp.PasPay.adapter.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.customObject.SpinnerItem;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class SimpleTextAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<SpinnerItem> items;

    public SimpleTextAdapter(Context context, List<SpinnerItem> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the label of the item at the given position, not the item itself.
        return items.get(i).getLabel();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on each call without reusing the passed view.
        view = inflater.inflate(R.layout.simple_item_row, null);
        MyTextView tname = view.findViewById(R.id.tvText);
        tname.setText(items.get(i).getLabel());
        // Position 0 gets textColor_dark, and the other rows keep the layout's own colour.
        if (i == 0) {
            tname.setTextColor(context.getResources().getColor(R.color.textColor_dark));
        }
        return view;
    }
}
