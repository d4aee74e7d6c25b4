/*
 * Renders a list of conversations from TransactionRequest rows. The bank code is shown as the
 * name, the reference number as the message text, the amount as an unread-count badge, and the pin
 * as a payment-state icon. The avatar is loaded through the activity's loadProfileImage using the
 * session id. Rows play their entrance animation once, the first time a higher position is bound,
 * using animationMode.
 */
package bz.itp.PasPay.adapter2;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.BubbleTextView;
import bz.itp.PasPay.classes.TransactionRequest;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay_ITP.R;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {


    BaseActivity activity;
    List<TransactionRequest> messages;
    private int lastAnimatedPosition = -1;
    private int animationMode = 0;
    private boolean animate = true;

    public MessageAdapter(List<TransactionRequest> messages, BaseActivity activity) {

        this.messages = messages;
        this.activity = activity;

    }

    /**
     * For example, after row 3 has animated, rebinding rows 0 to 3 skips the animation and row 4
     * animates next; -1 is passed instead of the position when animate is false.
     */
    private void showItemAnimation(View view, int position) {
        if (position > lastAnimatedPosition) {
            ViewAnimations.animateEntrance(view, animate ? position : -1, animationMode);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        TransactionRequest request = messages.get(position);

        holder.fullName.setText(request.getBankCode());
        holder.message.setText(request.getRefNumber());

        // The badge shows only for a non-null, non-empty amount that parses to a number above
        // zero, so "0" hides it; text that is not an integer makes Integer.valueOf throw.
        if (request.getAmount() != null && !request.getAmount().isEmpty() && Integer.valueOf(request.getAmount()) > 0) {
            holder.unreadBubble.setText(request.getAmount());
            holder.unreadBubble.setVisibility(View.VISIBLE);
        } else {
            holder.unreadBubble.setVisibility(View.GONE);
        }

        // A pin of "1" gets a green avatar border and a green check. Any other non-null pin falls
        // to the next branch and shows the cancel icon, and a null pin hides the payment state.
        if (request.getPin() != null && request.getPin().equalsIgnoreCase("1")) {
            holder.avatar.setBorderColor(activity.getResources().getColor(R.color.green_200));
            holder.paymentState.setVisibility(View.VISIBLE);
            holder.paymentState.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_check_circle_green_800_18dp), null, null, null);
        } else if ((request.getPin() != null && request.getPin().equalsIgnoreCase("1")) || (request.getPin() != null)) {
            holder.paymentState.setVisibility(View.VISIBLE);
            holder.paymentState.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_cancel_black_18dp), null, null, null);

        } else {
            holder.paymentState.setVisibility(View.GONE);
        }
        // The avatar is requested again on every bind, keyed by the row's session id.
        activity.loadProfileImage(holder.avatar, request.getSessionId(), true);
        showItemAnimation(holder.itemView, position);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_messages, parent, false);
        MessageViewHolder viewHolder = new MessageViewHolder(v);
        return viewHolder;
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView fullName, message, paymentState;
        BubbleTextView unreadBubble;

        CircularImageView avatar;

        /**
         * Looks up the row views once per inflated layout and loads the bold font from the
         * activity's assets for the unread badge of each new holder.
         */
        public MessageViewHolder(View base) {
            super(base);

            fullName = base.findViewById(R.id.tvFullName);
            unreadBubble = base.findViewById(R.id.chpUnread);
            unreadBubble.setTypeface(Typeface.createFromAsset(activity.getAssets(), "font/vazir_bold_fd.ttf"));
            message = base.findViewById(R.id.tvMessage);
            avatar = base.findViewById(R.id.ivIcon);
            paymentState = base.findViewById(R.id.tvPaymentState);
        }


    }


}
