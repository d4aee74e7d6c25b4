/*
 * Displays either a plain array of labels or the names of contact items in a simple text row,
 * depending on which constructor ran. A non-null labels array takes precedence in both getCount
 * and getView; otherwise the items list is used. The first row is drawn grey.
 */
package bz.itp.PasPay.adapter.spinner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.ContactItem;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class TextItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ContactItem> items;
    private String[] labels;

    /**
     * Sets only the contact list, leaving labels null, so names come from the items.
     */
    public TextItemAdapter(Context context, List<ContactItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Sets only labels, leaving items null, so every lookup goes through the array.
     */
    public TextItemAdapter(Context context, String[] labels) {
        inflater = LayoutInflater.from(context);
        this.labels = labels;
    }

    @Override
    public int getCount() {
        return (labels != null) ? labels.length : items.size();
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
        view = inflater.inflate(R.layout.simple_item_row, null);
        MyTextView tname = view.findViewById(R.id.tvText);
        // Uses the same labels-first test as getCount, so counts and row contents always come from
        // the same source.
        tname.setText((labels != null) ? labels[i] : items.get(i).getName());
        if (i == 0) {
            tname.setTextColor(Color.GRAY);
        }
        return view;
    }
}
