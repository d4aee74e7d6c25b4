/*
 * Shows a list of TransactionRecord items in a RecyclerView, one list_item_acceptor row each.
 * onCreateViewHolder inflates the row, and the holder looks up its views once. onBindViewHolder
 * then copies five fields of the record at that position into the text views and sets the disable
 * icon.
 */
package bz.itp.PasPay.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.AcceptorDetailActivity;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class AcceptorAdapter extends RecyclerView.Adapter<AcceptorAdapter.AcceptorViewHolder> {
    /**
     * Held by reference, so changes to the caller's list appear only after the adapter is notified
     * of them.
     */
    List<TransactionRecord> items;

    public AcceptorAdapter(List<TransactionRecord> terminals, AcceptorDetailActivity act) {

        this.items = terminals;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final AcceptorViewHolder vh, final int i) {

        TransactionRecord item = items.get(i);

        vh.codeView.setText(item.getBankName());
        vh.titleView.setText(item.getAccountNo());
        vh.guildCodeView.setText(item.getCardNo());
        vh.guildNameView.setText(item.getMerchantName());
        vh.addressView.setText(item.getTerminal());
        // The icon is visible only when the status code equals "0", ignoring case; any other value
        // hides it, and a null status code throws here.
        boolean enableStatus = item.getStatusCode().equalsIgnoreCase("0");

        vh.disableIcon.setVisibility(enableStatus ? View.VISIBLE : View.GONE);

    }

    @Override
    public AcceptorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // that the row's layout params are resolved against it.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_item_acceptor, viewGroup, false);

        return new AcceptorViewHolder(itemView);
    }

    public class AcceptorViewHolder extends RecyclerView.ViewHolder {
        TextView codeView;
        TextView titleView;
        TextView guildCodeView;
        TextView guildNameView;
        TextView addressView;
        ImageView disableIcon;

        public AcceptorViewHolder(View v) {
            super(v);

            codeView = v.findViewById(R.id.tvCode);
            titleView = v.findViewById(R.id.tvTitle);
            guildCodeView = v.findViewById(R.id.tvGuildCode);
            guildNameView = v.findViewById(R.id.tvGuildName);
            addressView = v.findViewById(R.id.tvAddress);
            disableIcon = v.findViewById(R.id.ivDisable);
        }
    }

}
