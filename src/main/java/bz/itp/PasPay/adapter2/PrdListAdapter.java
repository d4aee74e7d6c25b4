/*
 * Binds Period entries to rows that show the turn, the date range and the member count.
 */
package bz.itp.PasPay.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.PrdListActivity;
import bz.itp.PasPay.classes.Period;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class PrdListAdapter extends RecyclerView.Adapter<PrdListAdapter.PrdViewHolder> {
    List<Period> items;

    public PrdListAdapter(List<Period> items, PrdListActivity activity) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(PrdViewHolder holder, int position) {
        Period item = items.get(position);

        holder.turnText.setText(item.getTurn());
        // The two dates are joined with a spaced dash, e.g. a from-date A and a to-date B show as
        // "A - B".
        holder.dateText.setText(item.getFromDate() + " - " + item.getToDate());
        // The member count gets thousand separators before display.
        holder.memberCountText.setText(AppUtils.addThousandSeparators(item.getMemberCount()));
    }

    @Override
    public PrdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.prd_list_item, parent, false);

        return new PrdViewHolder(view);
    }

    public class PrdViewHolder extends RecyclerView.ViewHolder {
        TextView memberCountText, turnText, dateText;

        /**
         * Looks up the three text views once per holder, so later binds only set text.
         */
        public PrdViewHolder(View itemView) {
            super(itemView);

            turnText = itemView.findViewById(R.id.tvTurn);
            dateText = itemView.findViewById(R.id.tvDate);
            memberCountText = itemView.findViewById(R.id.tvMemberCount);
            Button btn = itemView.findViewById(R.id.btnPayment);
        }
    }
}
