/*
 * Binds a list of Sheba accounts to recycler rows showing bank name, Sheba number and card number.
 * In normal mode the account number is also shown. In select mode rows use a layout with a radio
 * button: the adapter tracks one selectedPosition, reports taps to the hosting
 * AccountsListActivity and rebinds every row so only the chosen one stays checked. selectMode is
 * fixed at construction and decides both the inflated layout and the bind path.
 */
package bz.itp.PasPay.adapter2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.AccountsListActivity;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class ShabaAdapter extends RecyclerView.Adapter<ShabaAdapter.ShabaViewHolder> {

    List<Sheba> accounts;
    Activity activity;

    public ShabaAdapter(List<Sheba> accounts, Activity activity) {
        this.accounts = accounts;
        this.activity = activity;
    }

    /**
     * False unless the three-argument constructor passes true.
     */
    boolean selectMode = false;

    public ShabaAdapter(List<Sheba> accounts, Activity activity, boolean selectMode) {
        this.accounts = accounts;
        this.activity = activity;
        this.selectMode = selectMode;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(ShabaAdapter.ShabaViewHolder holder, final int position) {
        final Sheba sheba = accounts.get(position);
        holder.bankName.setText(sheba.getBankName());
        holder.shaba.setText(sheba.getShaba());
        holder.cardNumber.setText(sheba.getCardNumber());

        if (!selectMode) {
            holder.accountNumber.setText(sheba.getAccountNumber());
        } else {
            // The click handler captures this row's item and position at bind time.
            holder.radioSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Marks the tapped item selected, records its position and passes that
                    // position as a string to the activity. In select mode the activity must be an
                    // AccountsListActivity, or the cast throws ClassCastException.
                    sheba.setSelected("true");
                    selectedPosition = position;
                    ((AccountsListActivity) activity).selectItem(String.valueOf(selectedPosition));
                    // Rebinding every row makes the previously checked radio clear, because only
                    // the row matching selectedPosition is set checked below.
                    notifyDataSetChanged();
                }
            });
            // For example, after tapping row 2, rows 0 and 1 rebind unchecked and row 2 rebinds
            // checked.
            if (position == selectedPosition) {
                holder.radioSelect.setChecked(true);
            } else {
                holder.radioSelect.setChecked(false);
            }

            // Writes the displayed state back into the item as the string "true" or "false", so
            // each bound item off the selected position ends up "false".
            sheba.setSelected(String.valueOf(holder.radioSelect.isChecked()));
        }
    }

    @Override
    public ShabaAdapter.ShabaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (selectMode) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_select_shaba, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_shaba, parent, false);

        }

        return new ShabaViewHolder(itemView);
    }

    /**
     * Starts at 0, so the first row shows as checked before any tap.
     */
    int selectedPosition = 0;

    /**
     * Holds the row's views, looked up once when the holder is created. Which of them exist
     * depends on which layout was inflated.
     */
    public class ShabaViewHolder extends RecyclerView.ViewHolder {

        TextView bankName, accountNumber, cardNumber, shaba;
        RadioButton radioSelect;

        public ShabaViewHolder(View itemView) {
            super(itemView);
            bankName = itemView.findViewById(R.id.tvBankName);
            accountNumber = itemView.findViewById(R.id.tvAccountNumber);
            cardNumber = itemView.findViewById(R.id.tvCardNumber);
            shaba = itemView.findViewById(R.id.tvShaba);
            radioSelect = itemView.findViewById(R.id.rdbSelect);
        }
    }
}
