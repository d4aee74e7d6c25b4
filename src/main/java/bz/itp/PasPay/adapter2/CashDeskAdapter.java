/*
 * Lists ServiceResult entries as cash-desk rows: the message as title, the amount as member count,
 * and the date value formatted with thousand separators as the amount text. The adapter itself is
 * the click listener for the clickable views of every row. Each of those views carries its row
 * position as a tag, which onClick reads to choose the ServiceResult sent as the "cashDesk" extra.
 * The new-product button opens LotteryActivity and appears only on rows whose reference matches
 * the activity's customer id; the other tapped views open PrdListActivity. Rows play their
 * entrance animation once, the first time a higher position is bound.
 */
package bz.itp.PasPay.adapter2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.CashDesksActivity;
import bz.itp.PasPay.activity.LotteryActivity;
import bz.itp.PasPay.activity.PrdListActivity;
import bz.itp.PasPay.classes.ServiceResult;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class CashDeskAdapter extends RecyclerView.Adapter<CashDeskAdapter.CashDeskViewHolder> implements View.OnClickListener {


    CashDesksActivity activity;
    List<ServiceResult> cashDesks;
    int selectedPosition = -1;// no selection at first
    /**
     * Highest position that has already animated; rows at or below it skip the animation when
     * scrolled back into view.
     */
    private int lastAnimatedPosition = -1;
    private boolean animate = true;

    public CashDeskAdapter(List<ServiceResult> cashDesks, CashDesksActivity activity) {

        this.cashDesks = cashDesks;
        this.activity = activity;

    }

    /**
     * For example, after rows 0 to 4 are first bound, lastAnimatedPosition is 4, so rebinding row
     * 2 does nothing, while row 5 animates and raises it to 5. The position is passed to
     * animateEntrance while animate is true, otherwise -1.
     */
    private void showItemAnimation(View view, int position) {
        if (position > lastAnimatedPosition) {
            ViewAnimations.animateEntrance(view, animate ? position : -1, 0);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return cashDesks.size();
    }


    @Override
    public void onClick(View view) {

        Intent intent;
        // Only the new-product button leads to LotteryActivity; the title, member count, amount
        // and base layout all lead to PrdListActivity.
        if (view.getId() == R.id.btnNewPrd) {
            intent = new Intent(activity, LotteryActivity.class);
        } else {
            intent = new Intent(activity, PrdListActivity.class);

        }

        // The tag is the Integer position set during binding; toString and Integer.valueOf turn it
        // back into a list index.
        intent.putExtra("cashDesk", cashDesks.get(Integer.valueOf(view.getTag().toString())));
        activity.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(CashDeskViewHolder holder, int position) {

        ServiceResult cashDesk = cashDesks.get(position);

        holder.title.setText(cashDesk.getMessage());
        holder.memberCount.setText(cashDesk.getAmount());
        holder.amount.setText(AppUtils.addThousandSeparators(cashDesk.getDate()));

        // The reference is compared with the customer id ignoring case; on any other row the
        // button is removed from the layout.
        if (!cashDesk.getReference().equalsIgnoreCase(activity.getCustomerId()))
            holder.newProductButton.setVisibility(View.GONE);
        else
            holder.newProductButton.setVisibility(View.VISIBLE);

        // One listener instance serves every row. Because each tag is reset on every bind, a
        // recycled view always points at its current row.
        holder.newProductButton.setOnClickListener(this);
        holder.newProductButton.setTag(position);
        holder.memberCount.setOnClickListener(this);
        holder.memberCount.setTag(position);
        holder.title.setOnClickListener(this);
        holder.title.setTag(position);
        holder.amount.setOnClickListener(this);
        holder.amount.setTag(position);
        holder.baseLayout.setOnClickListener(this);
        holder.baseLayout.setTag(position);

        // The radio mirrors selectedPosition, and the result is written into the row's remark as
        // "true" or "false".
        holder.radioSelect.setChecked(position == selectedPosition);
        cashDesk.setRemark(String.valueOf(holder.radioSelect.isChecked()));

        showItemAnimation(holder.itemView, position);
    }


    @Override
    public CashDeskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cash_desks, parent, false);
        CashDeskViewHolder viewHolder = new CashDeskViewHolder(v);
        return viewHolder;
    }

    /**
     * Caches the row's radio, three text views, new-product button and base layout so each bind
     * only sets values and listeners.
     */
    public class CashDeskViewHolder extends RecyclerView.ViewHolder {

        TextView title, memberCount, amount;
        RadioButton radioSelect;
        Button newProductButton;
        View baseLayout;

        public CashDeskViewHolder(View base) {
            super(base);

            radioSelect = base.findViewById(R.id.rdbSelect);
            title = base.findViewById(R.id.tvTitle);
            memberCount = base.findViewById(R.id.tvMemberCount);
            amount = base.findViewById(R.id.tvAmount);
            newProductButton = base.findViewById(R.id.btnNewPrd);
            baseLayout = base.findViewById(R.id.baseLyt);
        }


    }


}
