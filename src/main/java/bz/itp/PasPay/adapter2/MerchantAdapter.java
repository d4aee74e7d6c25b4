/*
 * Lists merchants stored as TransactionRecord: the name comes from getAccountNo, the code from
 * getBankName, and a star that reflects isSuccessful. Tapping the star flips it at once and sends
 * a SetFavouriteAcceptors web-service call with the customer code, the merchant code and "1" or
 * "0". onFavouriteResult then saves the new state to the local database and to the record, or
 * restores the star if the server refuses or the reply cannot be read. Tapping the name, code or
 * card opens MerchantDetailActivity with that record. The adapter is the single click listener and
 * finds the row from each view's tag.
 */
package bz.itp.PasPay.adapter2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.activity.MerchantDetailActivity;
import bz.itp.PasPay.activity.Merchant_Activity;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay_ITP.R;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class MerchantAdapter extends RecyclerView.Adapter<MerchantAdapter.MerchantViewHolder> implements View.OnClickListener {


    Merchant_Activity activity;
    List<TransactionRecord> merchants;

    /**
     * Holds the task returned by the most recent favourite call; onFavouriteResult checks the
     * action of this last request rather than of the request being answered.
     */
    SoapTask requestHandle;


    public MerchantAdapter(List<TransactionRecord> dataSet, Merchant_Activity activity) {
        merchants = dataSet;
        this.activity = activity;

    }


    @Override
    public int getItemCount() {
        return merchants.size();
    }

    // Each favourite request carries its own row, star view, merchant code and wished state.
    private void onFavouriteResult(Object result, int position, View pendingView, String merchantCode, boolean favouriteTarget) {

        // A null result does nothing, so the star keeps the state set at click time while the
        // record keeps its old value.
        if (result != null) {
            try {
                SoapObject response = (SoapObject) result;
                String strResponse = response.getProperty("pubFunRequestResult").toString().trim();
                // Reply fields are separated by "•"; the field at index 1 carries the result flag
                // read below.
                String[] arrResponse = strResponse.split("•");

                // If the validator rejects the fields, the user is logged out and neither the
                // database, the record nor the star is touched.
                if (!ResponseValidator.isNot400Response(arrResponse)) {
                    ResponseValidator.logout(activity);
                    return;
                }

                if (requestHandle.getAction() == RequestType.SetFavouriteAcceptors) {
                    String resultAction = arrResponse[1];
                    // On "1" the database is updated first, then the in-memory record, so later
                    // binds draw the star in its new state.
                    if (resultAction.equalsIgnoreCase("1")) {
                        new PasPayDatabaseHelper(activity).updateAcceptor(merchantCode, favouriteTarget);
                        merchants.get(position).setSuccessful(favouriteTarget);
                    } else {

                        // server rejected the change, put the star back as it was
                        if (favouriteTarget)
                            pendingView.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_border_blue_24dp));
                        else
                            pendingView.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_blue_24dp));

                    }
                }

            } catch (Exception ex) {
                // Any failure here, such as a reply that is not a SoapObject, a missing property
                // or fewer than two fields, restores the star to its pre-click look.
                ex.printStackTrace();
                if (favouriteTarget)
                    pendingView.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_border_blue_24dp));
                else
                    pendingView.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_blue_24dp));
            }
        }

    }

    @Override
    public void onClick(View view) {
        // The tag is the position set in onBindViewHolder for each clickable view.
        final int position = Integer.parseInt(view.getTag().toString());
        if (view.getId() == R.id.favarite_merchant) {
            ServiceCaller gateway = new ServiceCaller(activity);
            String accountManager = activity.prefs.getString("cstmrCode", "0");

            final String merchantCode = merchants.get(position).getBankName();
            // The target is the opposite of the current state; for example, a record that is not a
            // favourite gets target true, a filled star and "1" in the request.
            final boolean favouriteTarget = !merchants.get(position).isSuccessful();
            // The callback captures the position, the tapped view, the code and the target at
            // click time, so the reply is applied to the row that was tapped.
            SoapCallback callback = new SoapCallback() {
                @Override
                public void onResult(Object result) {
                    onFavouriteResult(result, position, view, merchantCode, favouriteTarget);
                }
            };

            // The star changes before the reply arrives; onFavouriteResult confirms the change or
            // reverts it.
            if (favouriteTarget) {
                view.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_blue_24dp));
                requestHandle = gateway.callWebService(callback, RequestType.SetFavouriteAcceptors, false, "user", "pass", accountManager, merchantCode, "1");
            } else {
                view.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_border_blue_24dp));
                requestHandle = gateway.callWebService(callback, RequestType.SetFavouriteAcceptors, false, "user", "pass", accountManager, merchantCode, "0");
            }

        } else {

            // Reached for the name, the code label and the card, all of which carry the same
            // position tag.
            Intent intent = new Intent(activity, MerchantDetailActivity.class);
            intent.putExtra("merchantObject", merchants.get(position));
            activity.startActivity(intent);


        }
    }


    @Override
    public void onBindViewHolder(MerchantViewHolder holder, int position) {
        TransactionRecord merchant = merchants.get(position);

        holder.merchantName.setText(merchant.getAccountNo().trim());
        holder.merchantCodeLabel.setText(merchant.getBankName().trim());


        // The star is redrawn from the record on every bind, so a recycled holder never shows
        // another row's state.
        if (merchant.isSuccessful())
            holder.favouriteIcon.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_blue_24dp));
        else
            holder.favouriteIcon.setBackground(activity.getResources().getDrawable(R.drawable.ic_star_border_blue_24dp));

        holder.merchantName.setOnClickListener(this);
        holder.merchantCodeLabel.setOnClickListener(this);
        holder.favouriteIcon.setOnClickListener(this);
        holder.card.setOnClickListener(this);

        holder.merchantName.setTag(position);
        holder.merchantCodeLabel.setTag(position);
        holder.card.setTag(position);
        holder.favouriteIcon.setTag(position);
    }


    @Override
    public MerchantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_items_merchant, parent, false);
        MerchantViewHolder viewHolder = new MerchantViewHolder(v);
        return viewHolder;
    }

    /**
     * Caches the name, code label, star and card views of one merchant row.
     */
    public class MerchantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyTextView merchantName, merchantCodeLabel;
        ImageView favouriteIcon;
        CardView card;

        public MerchantViewHolder(View base) {
            super(base);

            merchantName = base.findViewById(R.id.merchantName);
            merchantCodeLabel = base.findViewById(R.id.merchantCode);
            favouriteIcon = base.findViewById(R.id.favarite_merchant);
            card = base.findViewById(R.id.card_merchant);
        }

        @Override
        public void onClick(View view) {

        }
    }


}
