/*
 * Binds ContactItem entries to rows that show a full name and a profile image, handing the image
 * loading to the owning ReagentActivity and animating each row the first time its position is
 * reached.
 */
package bz.itp.PasPay.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.ContactItem;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay.ui.reagent.ReagentActivity;
import bz.itp.PasPay_ITP.R;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

public class ReagentAdapter extends RecyclerView.Adapter<ReagentAdapter.ReagentViewHolder> {
    List<ContactItem> reagents;
    /**
     * Kept because every bind asks it to load the row's image.
     */
    ReagentActivity activity;
    /**
     * Highest position animated so far; -1 lets row 0 animate.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsEnabled = true;

    public ReagentAdapter(List<ContactItem> reagents, ReagentActivity activity) {
        this.reagents = reagents;
        this.activity = activity;
    }

    private void animateItem(View view, int position) {
        // Only positions beyond the mark animate, and each one then becomes the new mark, so
        // scrolling back does not replay the animation.
        if (position > lastAnimatedPosition) {
            ViewAnimations.animateEntrance(view, animationsEnabled ? position : -1, 0);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return reagents.size();
    }

    @Override
    public void onBindViewHolder(ReagentViewHolder holder, int position) {
        ContactItem item = reagents.get(position);

        holder.fullNameText.setText(item.getFullName());

        // The image is requested on every bind with the contact's code, so a recycled holder loads
        // the new contact's image into the same view.
        activity.loadProfileImage(holder.iconView, item.getCode(), true);

        animateItem(holder.itemView, position);
    }

    @Override
    public ReagentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reagent_list_item, parent, false);

        return new ReagentViewHolder(view);
    }

    public class ReagentViewHolder extends RecyclerView.ViewHolder {
        TextView fullNameText;
        CircularImageView iconView;

        public ReagentViewHolder(View itemView) {
            super(itemView);

            TextView codeText = itemView.findViewById(R.id.tvCode);
            fullNameText = itemView.findViewById(R.id.tvFullName);
            iconView = itemView.findViewById(R.id.ivIcon);
        }
    }
}
