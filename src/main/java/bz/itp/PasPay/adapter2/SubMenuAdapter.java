/*
 * Shows sub-menu entries as icon-and-text rows in a recycler view and forwards row taps to an
 * optional listener. Each bind tags the icon with the item's id and attaches a click handler to
 * the row's parent layout. The handler passes the holder, the item and its position to whichever
 * listener is set at tap time, so setOnSubMenuClickListener can be called before or after binding.
 */
package bz.itp.PasPay.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.SubMenuItem;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class SubMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SubMenuItem> items;
    private SubMenuAdapter.OnSubMenuClickListener listener;

    public SubMenuAdapter(List<SubMenuItem> items, Context context) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only creates SubMenuViewHolder rows, so this check passes for every
        // row it made.
        if (holder instanceof SubMenuViewHolder) {
            final SubMenuViewHolder h = (SubMenuViewHolder) holder;
            final SubMenuItem item = items.get(position);
            // Tagging the icon with the item id lets a listener read the id back from the holder
            // it receives.
            h.icon.setTag(item.getId());
            h.icon.setImageDrawable(item.getIcon());
            h.text.setText(item.getText());
            h.layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Taps do nothing until a listener is registered.
                    if (listener != null) {
                        // The item is looked up again at tap time, using the position captured
                        // when the row was bound.
                        listener.onSubMenuClick(h, items.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holder = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_sub_menu, parent, false);

        return new SubMenuViewHolder(holder);
    }

    public class SubMenuViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView icon;
        TextView text;
        View layoutParent;

        public SubMenuViewHolder(View view) {
            super(view);
            layoutParent = view.findViewById(R.id.layoutParent);
            icon = view.findViewById(R.id.ibItem);
            text = view.findViewById(R.id.tvText);
        }
    }

    /**
     * Callback receiving the tapped holder, its item and the position it was bound at.
     */
    public interface OnSubMenuClickListener {
        void onSubMenuClick(SubMenuViewHolder view, SubMenuItem vm, int position);
    }

    /**
     * Replaces any earlier listener. Rows already bound use the new one on their next tap, because
     * the handler reads the field when clicked.
     */
    public void setOnSubMenuClickListener(SubMenuAdapter.OnSubMenuClickListener listener) {
        this.listener = listener;
    }
}
