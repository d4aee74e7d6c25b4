/*
 * Renders a chat thread from a list of Chat messages. A message with sender type 0 uses the
 * outgoing bubble with its time, a delivery icon and a resend button; any other message uses the
 * incoming bubble with its time. Each dateTime string is split at spaces into a date part and a
 * time part. A date header appears above a message whenever its date part differs from the
 * previous message's date part. Rows play their entrance animation once, the first time a higher
 * position is bound.
 */
package bz.itp.PasPay.adapter2;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.BubbleTextView;
import bz.itp.PasPay.classes.Chat;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay.ui.messanger.ChatActivity;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {


    ChatActivity activity;
    List<Chat> messages;
    private int lastAnimatedPosition = -1;
    private boolean animate = true;

    public ChatAdapter(List<Chat> messages, ChatActivity activity) {

        this.messages = messages;
        this.activity = activity;

    }

    /**
     * Positions at or below lastAnimatedPosition were already animated and are skipped; a new
     * highest position animates and becomes the mark.
     */
    private void showItemAnimation(View view, int position) {
        if (position > lastAnimatedPosition) {
            ViewAnimations.animateEntrance(view, animate ? position : -1, 0);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        Chat message = messages.get(position);

        // dateTime must contain a space; without one, index 1 of the split does not exist and the
        // bind throws.
        final String YYYY_MM_DD = message.getDateTime().split(" ")[0];
        final String HH_MM_SS = message.getDateTime().split(" ")[1];

        // show the date header only when the day changes from the previous message
        String prevDate = "";
        if (position > 0)
            prevDate = messages.get(position - 1).getDateTime().split(" ")[0];

        // For row 0 the comparison is against an empty string, so a header is shown for any
        // non-empty date part; the comparison ignores case.
        if (!prevDate.equalsIgnoreCase(YYYY_MM_DD)) {
            holder.dateHeader.setText(YYYY_MM_DD);
            holder.dateHeader.setVisibility(View.VISIBLE);

        } else
            holder.dateHeader.setVisibility(View.GONE);


        // Each branch sets the visibility of both layouts because a holder can be reused for an
        // outgoing row and later an incoming one, or the other way round.
        if (message.getSenderType() == 0) {//ارسال کننده

            holder.myBubble.setText(message.getText());
            holder.myDate.setText(HH_MM_SS);
            holder.meLayout.setVisibility(View.VISIBLE);
            holder.youLayout.setVisibility(View.GONE);


            // Exactly one of the resend button and the status icon is visible: the resend button
            // for a failed message, the status icon otherwise.
            if (message.isFailed()) {
                holder.resendButton.setVisibility(View.VISIBLE);
                holder.situationIcon.setVisibility(View.GONE);
            } else {
                holder.resendButton.setVisibility(View.GONE);
                holder.situationIcon.setVisibility(View.VISIBLE);
            }

            // The tag is reset on every bind, so a recycled resend button carries the position of
            // the message it now shows.
            holder.resendButton.setTag(position);

            // A seen message gets the double-check icon; any other delivered message gets the
            // single check.
            if (message.isSeen())
                holder.situationIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_done_all_blue_24dp));

            else
                holder.situationIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_check_blue_24dp));

        } else {
            holder.yourBubble.setText(message.getText());
            holder.yourDate.setText(HH_MM_SS);
            holder.meLayout.setVisibility(View.GONE);
            holder.youLayout.setVisibility(View.VISIBLE);

        }


        showItemAnimation(holder.itemView, position);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_items_chat, parent, false);
        ChatViewHolder viewHolder = new ChatViewHolder(v);
        return viewHolder;
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {


        TextView myDate, yourDate, dateHeader;
        RelativeLayout meLayout, youLayout;
        BubbleTextView myBubble, yourBubble;
        ImageButton resendButton;
        ImageView situationIcon;


        /**
         * The holder reads assets from the adapter's activity, so the constructor must have set it
         * before any holder is created; the font is loaded again for each new holder.
         */
        public ChatViewHolder(View base) {
            super(base);

            myBubble = base.findViewById(R.id.bbTvMsg);
            myBubble.setTypeface(Typeface.createFromAsset(activity.getAssets(), "font/vazir_fd.ttf"));
            myDate = base.findViewById(R.id.tvDate);
            meLayout = base.findViewById(R.id.meText);

            yourBubble = base.findViewById(R.id.bbTvyMsg);
            yourBubble.setTypeface(Typeface.createFromAsset(activity.getAssets(), "font/vazir_fd.ttf"));
            yourDate = base.findViewById(R.id.tvyDate);
            youLayout = base.findViewById(R.id.youText);

            dateHeader = base.findViewById(R.id.tvDateHeader);


            resendButton = base.findViewById(R.id.ibResend);
            situationIcon = base.findViewById(R.id.ivSituationMsg);
        }


    }


}
