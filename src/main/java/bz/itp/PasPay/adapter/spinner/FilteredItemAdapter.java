/*
 * Lists the labels of charge options whose group id equals the filter type given at construction,
 * in source order. The filtered list is built once in the constructor, so later changes to the
 * passed list do not show up, and the first displayed row is drawn grey.
 */
package bz.itp.PasPay.adapter.spinner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bz.itp.PasPay.classes.ChargeOption;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

public class FilteredItemAdapter extends BaseAdapter {
    List<ChargeOption> sourceItems = new ArrayList<>();
    List<ChargeOption> filteredItems = new ArrayList<>();
    LayoutInflater inflater;

    int filterType;

    public FilteredItemAdapter(Context context, List<ChargeOption> items, int filterType) {
        sourceItems = items;
        this.filterType = filterType;
        inflater = LayoutInflater.from(context);
        filterItems();
    }

    /**
     * Keeps only options whose group id matches filterType exactly. If none match, getCount
     * returns 0 and the spinner is empty.
     */
    private void filterItems() {
        for (int i = 0; i < sourceItems.size(); i++) {
            ChargeOption item = sourceItems.get(i);
            if (item.getGroupId() == filterType) {
                filteredItems.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return filteredItems.size();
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
        // A new row is inflated on every call, and the recycled view passed in is replaced.
        view = inflater.inflate(R.layout.simple_item_row, null);
        TextView tname = view.findViewById(R.id.tvText);
        tname.setText(filteredItems.get(i).getLabel());
        // Position 0 of the filtered list, not of the source list, is the one greyed.
        if (i == 0) {
            tname.setTextColor(Color.GRAY);
        }
        return view;
    }
}
