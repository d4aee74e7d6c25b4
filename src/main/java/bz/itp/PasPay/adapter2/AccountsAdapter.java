/*
 * Binds a list of AccountObject rows to RecyclerView items showing type, number, inventory,
 * blocked and removable amounts, each with a radio button for picking one account.
 * selectedPosition is the single piece of state shared by all rows. Clicking an enabled radio
 * stores that row's position, passes it as a string to the activity's selectItem, and rebinds
 * every row. Each bind then checks only the row whose position matches and writes "true" or
 * "false" back into that account's selected flag.
 */
package bz.itp.PasPay.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.AccountsListActivity;
import bz.itp.PasPay.classes.customObject.AccountObject;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountViewHolder> {


    List<AccountObject> accounts;
    AccountsListActivity activity;
    /**
     * Single index shared by all rows; onBindViewHolder compares each row's position against it,
     * so at most one radio is checked.
     */
    int selectedPosition = -1; // no selection at first

    public AccountsAdapter(List<AccountObject> dataSet, AccountsListActivity activity, List<Sheba> shebaList) {
        accounts = dataSet;
        this.activity = activity;

        activity.prefs.getString("haveShaba", "");

    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, final int position) {
        final AccountObject account = accounts.get(position);

        holder.accountType.setText(account.getAccountType());
        holder.accountNumber.setText(account.getAccountNumber());
        holder.inventory.setText(account.getInventory());
        holder.blockedInventory.setText(account.getBlockedInventory());
        holder.removableInventory.setText(account.getRemovableInventory());
        // an account with nothing removable can't be selected
        if (holder.removableInventory.getText().toString().equalsIgnoreCase("0")) {
            holder.radioSelect.setEnabled(false);
        } else {
            holder.radioSelect.setEnabled(true);

            // The listener captures this bind's position and account; rebinding a recycled holder
            // replaces it, so a click always refers to the row currently shown.
            holder.radioSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    account.setSelected("true");
                    selectedPosition = position;
                    activity.selectItem(String.valueOf(selectedPosition));
                    notifyDataSetChanged();
                }
            });
        }

        // The checked state comes only from selectedPosition and not from the button's earlier
        // state, so a recycled holder never keeps another row's check.
        holder.radioSelect.setChecked(position == selectedPosition);
        // Only rows that get rebound are updated here; after a new pick, the old selection becomes
        // "false" once its row is bound again.
        account.setSelected(String.valueOf(holder.radioSelect.isChecked()));
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account, parent, false);
        AccountViewHolder viewHolder = new AccountViewHolder(v);
        return viewHolder;
    }


    /**
     * Looks up the six row views by id once per inflated layout and keeps them for every later
     * bind.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder {


        TextView accountType, accountNumber, inventory, removableInventory, blockedInventory;
        RadioButton radioSelect;


        public AccountViewHolder(View base) {
            super(base);

            accountType = base.findViewById(R.id.tvAccountType);
            accountNumber = base.findViewById(R.id.tvAccoutNumber);
            inventory = base.findViewById(R.id.tvInventory);
            blockedInventory = base.findViewById(R.id.tvBlockedInventory);
            removableInventory = base.findViewById(R.id.tvRemovableInventory);
            radioSelect = base.findViewById(R.id.rdbSelect);
        }


    }


}
