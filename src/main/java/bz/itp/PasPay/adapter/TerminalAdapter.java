/*
 * Shows Terminal records in a RecyclerView with the list_item_terminal layout and plays an
 * entrance animation on rows the first time they appear further down the list. Binding fills four
 * text views and toggles the disable icon from the status. It then hands the row to animateItem,
 * which uses selectedPosition to remember how far down animation has gone.
 */
package bz.itp.PasPay.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.AcceptorDetailActivity;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay.classes.customObject.Terminal;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class TerminalAdapter extends RecyclerView.Adapter<TerminalAdapter.TerminalViewHolder> {

    List<Terminal> items;

    /**
     * Highest position animated so far; -1 means none yet, so position 0 qualifies on the first
     * bind.
     */
    private int selectedPosition = -1;
    private boolean animateEnabled = true;

    public TerminalAdapter(List<Terminal> terminals, AcceptorDetailActivity act) {

        this.items = terminals;
    }

    private void animateItem(View itemView, int i) {

        // Only positions beyond the last animated one animate, so after reaching row 5, scrolling
        // back up to rows 0..5 binds them without animation.
        if (i > selectedPosition) {

            ViewAnimations.animateEntrance(itemView, animateEnabled ? i : -1, 0);
            selectedPosition = i;

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final TerminalViewHolder vh, final int i) {

        Terminal item = items.get(i);

        vh.codeView.setText(item.getCode());
        vh.titleView.setText(item.getTitle());
        vh.typeView.setText(item.getType());
        vh.dateView.setText(item.getDate());

        // Uses contains, not equality: "0", "10" and "01" all show the icon, while "1" hides it.
        boolean enableStatus = item.getStatus().contains("0");
        vh.disableIcon.setVisibility(enableStatus ? View.VISIBLE : View.GONE);

        animateItem(vh.itemView, i);

    }

    @Override
    public TerminalViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_item_terminal, viewGroup, false);

        return new TerminalViewHolder(itemView);
    }

    public class TerminalViewHolder extends RecyclerView.ViewHolder {

        TextView codeView;
        TextView titleView;
        TextView typeView;
        TextView dateView;
        ImageView disableIcon;

        public TerminalViewHolder(View v) {
            super(v);

            codeView = v.findViewById(R.id.tvCode);

            titleView = v.findViewById(R.id.tvTitle);
            typeView = v.findViewById(R.id.tvType);
            dateView = v.findViewById(R.id.tvDate);
            disableIcon = v.findViewById(R.id.ivDisable);
        }
    }

}
