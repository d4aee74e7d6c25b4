/*
 * Shows Sheba records in a RecyclerView using the list_item_sheba layout. Each row's holder caches
 * six views. Binding fills five text fields from the record at that position and toggles the
 * disable icon from its status.
 */
package bz.itp.PasPay.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.activity.AcceptorDetailActivity;
import bz.itp.PasPay.classes.customObject.Sheba;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class ShebaAdapter extends RecyclerView.Adapter<ShebaAdapter.ShebaViewHolder> {

    List<Sheba> items;

    public ShebaAdapter(List<Sheba> shebas, AcceptorDetailActivity act) {
        this.items = shebas;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ShebaViewHolder vh, final int i) {

        Sheba item = items.get(i);
        vh.acceptorCodeView.setText(item.getAcceptorCode());
        vh.terminalView.setText(item.getTerminal());
        vh.shebaView.setText(item.getSheba());
        vh.bankView.setText(item.getBank());
        vh.dateView.setText(item.getDate());

        // Visible only for a status equal to "0", ignoring case, so "0" shows the icon while "1"
        // or "00" hide it; the status must not be null.
        boolean enableStatus = item.getStatus().equalsIgnoreCase("0");
        vh.disableIcon.setVisibility(enableStatus ? View.VISIBLE : View.GONE);

    }

    @Override
    public ShebaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching, so RecyclerView can add the row itself when it places it.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_item_sheba, viewGroup, false);

        return new ShebaViewHolder(itemView);
    }

    public class ShebaViewHolder extends RecyclerView.ViewHolder {

        TextView acceptorCodeView;
        TextView terminalView;
        TextView shebaView;
        TextView bankView;
        TextView dateView;
        ImageView disableIcon;

        public ShebaViewHolder(View v) {
            super(v);

            // Looked up once per holder, so rebinding a recycled row needs no further view
            // searches.
            acceptorCodeView = v.findViewById(R.id.tvAcceptorCode);
            terminalView = v.findViewById(R.id.tvTerminal);
            shebaView = v.findViewById(R.id.tvSheba);
            bankView = v.findViewById(R.id.tvBank);
            dateView = v.findViewById(R.id.tvDate);
            disableIcon = v.findViewById(R.id.ivDisable);
        }
    }

}
