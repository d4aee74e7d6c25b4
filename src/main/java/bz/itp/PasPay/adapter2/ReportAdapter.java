/*
 * Shows a mixed list of ServerResponse records as header rows and result rows, choosing the row
 * type from each record's offline flag. Header rows show the record's token as a date label.
 * Result rows show the reference number, amount, details, time and an icon, and pass taps to an
 * optional ItemClickListener. The icon is either a bank image that Picasso fetches from a stored
 * base path or a bundled drawable picked by the record's extra-info code.
 */
package bz.itp.PasPay.adapter2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.BaseApplication;
import bz.itp.PasPay.classes.MyTextView;
import bz.itp.PasPay.classes.responses.ServerResponse;
import bz.itp.PasPay.utils.OfflineDataStore;
import bz.itp.PasPay_ITP.R;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list, so the rows read the caller's list.
     */
    private List<ServerResponse> items = new ArrayList<>();
    /**
     * Optional; taps on result rows are ignored while it is null.
     */
    private ItemClickListener itemClickListener;
    /**
     * Turned off at the first scroll state change.
     */
    private boolean animationsEnabled;

    public ReportAdapter(Context context, List<ServerResponse> items) {
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Maps an extra-info code to a bundled icon, and for "726" reads one character of the message
     * to choose among the bill icons. An unmatched code or character, or any exception such as a
     * null code or a message that is too short or has no "-", falls back to the avatar.
     */
    private Drawable getIconDrawable(String extraInfo, String message) {

        try {

            if (extraInfo.equalsIgnoreCase("1"))
                return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.bwallet);

            if (extraInfo.equalsIgnoreCase("724"))
                return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.simcard);

            if (extraInfo.equalsIgnoreCase("725"))
                return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.card_to_card);

            if (extraInfo.equalsIgnoreCase("726")) {
                // the 12th character of the second part of the message selects the bill icon
                String billType = message.split("-")[1].trim().substring(11, 12);

                if (billType.equalsIgnoreCase("1"))
                    return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.ic_bill_ab_00);

                if (billType.equalsIgnoreCase("2"))
                    return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.ic_bill_tavanir_00);

                if (billType.equalsIgnoreCase("3"))
                    return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.ic_bill_gaz_00);

                if (billType.equalsIgnoreCase("4"))
                    return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.ic_bill_tel_00);

                if (billType.equalsIgnoreCase("5"))
                    return BaseApplication.getAppContext().getResources().getDrawable(R.drawable.ic_haval);

                if (billType.equalsIgnoreCase("6"))
                    return BaseApplication.getAppContext().getResources().getDrawable(R.mipmap.ic_bill_shahrdari_00);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return BaseApplication.getAppContext().getResources().getDrawable(R.drawable.ic_flat_avatar);
    }

    private void loadImage(CircularImageView imageView, String code) {
        try {
            // The URL is the base path + code + "/" + code + "_p.jpg", e.g. code "17" gives the
            // base path followed by "17/17_p.jpg".
            String path = OfflineDataStore.getString2("downloadImagePath") + code + "/" + code + "_p.jpg";

            RequestCreator builder = Picasso.get()
                    .load(path);
            // The avatar shows while the image loads and also when it fails; the image is resized
            // to 80×80 before it is placed in the view.
            builder.placeholder(R.drawable.ic_flat_avatar);
            builder.error(R.drawable.ic_flat_avatar);
            builder.resize(80, 80);
            builder.into(imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 1 = result row, 0 = header row
    @Override
    public int getItemViewType(int position) {
        // Records that are not flagged offline become result rows; offline records serve as date
        // headers.
        return !items.get(position).isOffline() ? 1 : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Any scroll state change turns animations off; one listener is added each time the
        // adapter is attached to a RecyclerView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                animationsEnabled = false;

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Log.e("onBindViewHolder", "onBindViewHolder : " + position);
        final ServerResponse response = items.get(position);

        // The holder type follows getItemViewType, so the cast in the else branch holds while both
        // use the same offline test.
        if (holder instanceof ResultViewHolder) {
            final ResultViewHolder resultHolder = (ResultViewHolder) holder;
            resultHolder.trnNumberText.setText(response.getReferenceNumber());
            resultHolder.amountText.setText(response.getFormattedAmount());

            // Extra info "2" marks a bank-linked record: the account number is appended to the
            // details, and the bank name is used as the image code.
            if (response.getExtraInfo().equalsIgnoreCase("2")) {
                resultHolder.trnTypeText.setText(response.getDetails() + " - " + response.getAccountNumber());

                loadImage(resultHolder.iconView, response.getBankName());
            } else {
                resultHolder.trnTypeText.setText(response.getDetails());
                resultHolder.iconView.setImageDrawable(getIconDrawable(response.getExtraInfo(), response.getMessage()));
            }

            resultHolder.timeText.setText(response.formatDateTime(2));

            // Captures the position from this bind and looks the record up in the list again when
            // the row is clicked.
            resultHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(resultHolder, items.get(position), position);
                }
            });
        } else {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // Header rows use the record's token field as their date text.
            headerHolder.dateText.setText(response.getToken());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // viewType 1 inflates a result row; any other value inflates a header row.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_report_result, parent, false);
            vh = new ResultViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_report_header, parent, false);
            vh = new HeaderViewHolder(v);
        }

        return vh;
    }

    public interface ItemClickListener {
        void onItemClick(ResultViewHolder holder, ServerResponse obj, int pos);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;

        public HeaderViewHolder(View v) {
            super(v);
            dateText = v.findViewById(R.id.tvHeaderDate);
        }
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {
        public MyTextView trnNumberText, trnTypeText, amountText, timeText;
        public CircularImageView iconView;
        public View parentLayout;

        public ResultViewHolder(View v) {
            super(v);
            trnNumberText = v.findViewById(R.id.tvTrnNumber);
            amountText = v.findViewById(R.id.tvAmount);
            timeText = v.findViewById(R.id.tvTime);
            trnTypeText = v.findViewById(R.id.tvTrnType);
            iconView = v.findViewById(R.id.ivIcon);
            parentLayout = v.findViewById(R.id.lyt_parent);
        }
    }
}
