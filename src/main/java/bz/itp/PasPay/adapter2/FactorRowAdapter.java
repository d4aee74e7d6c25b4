/*
 * Shows invoice rows from a list of FactorItem: the good name, the count, the unit, the unit fee,
 * and a line total equal to count times fee. The fee and the total are both formatted with
 * thousand separators. Each bind reads the item at its position and fills the five cached text
 * views.
 */
package bz.itp.PasPay.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.FactorItem;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class FactorRowAdapter extends RecyclerView.Adapter<FactorRowAdapter.FactorViewHolder> {

    private List<FactorItem> items;


    public FactorRowAdapter(Context context, List<FactorItem> listItems) {
        items = listItems;

    }

    @Override
    public void onBindViewHolder(FactorViewHolder holder, int position) {
        holder.goodName.setText(items.get(position).getGoodName());
        holder.count.setText(String.valueOf(items.get(position).getCount()));
        holder.unit.setText(items.get(position).getUnit());
        holder.fee.setText(AppUtils.addThousandSeparators(String.valueOf(items.get(position).getFee())));
        // The total is computed on each bind and not stored; for example, a count of 3 and a fee
        // of 12500 give 37500, which is shown with separators.
        Long finalAmount = items.get(position).getCount() * items.get(position).getFee();
        holder.finalAmount.setText(AppUtils.addThousandSeparators(String.valueOf(finalAmount)));
    }

    @Override
    public FactorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.factor_row_layout, parent, false);
        return new FactorViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every row reports the same id, 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds the five text views looked up once per inflated row.
     */
    public class FactorViewHolder extends RecyclerView.ViewHolder {
        TextView goodName, count, unit, fee, finalAmount;

        public FactorViewHolder(View v) {
            super(v);
            goodName = v.findViewById(R.id.tvGoodName);
            count = v.findViewById(R.id.tvCount);
            unit = v.findViewById(R.id.tvUnit);
            fee = v.findViewById(R.id.tvFee);
            finalAmount = v.findViewById(R.id.tvFinalAmount);

        }
    }


}
