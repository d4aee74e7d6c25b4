/*
 * Binds a list of Factor items to swipeable RecyclerView rows; a tap on a row opens
 * FactorDetailActivity, and the swipe-revealed delete area sends a delete request through
 * ServiceCaller. The mode string set at construction decides the row layout: mode "0" shows the
 * delete area and a single-choice radio button, while any other mode hides both and draws accept
 * and pay state icons instead. A delete records the row index in removePosition and the running
 * task in request, and onResult reads both to check the action and drop that row when the reply's
 * first field is "1". The selected row is held in selectedPosition, and each radio click passes it
 * to the sending activity.
 */
package bz.itp.PasPay.adapter2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.SoapTask;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.Factor;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.ViewAnimations;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.ui.main.submenu.factor.FactorDetailActivity;
import bz.itp.PasPay.ui.main.submenu.factor.FactorListActivity;
import bz.itp.PasPay.ui.main.submenu.factor.SendFactorListActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Each constructor sets only one of activity and sendActivity, so the other stays null; code that
 * needs a screen uses whichever one is non-null.
 */
public class FactorAdapter extends RecyclerView.Adapter<FactorAdapter.FactorViewHolder> implements SoapCallback {
    List<Factor> factors;
    FactorListActivity activity;
    SendFactorListActivity sendActivity;
    ServiceCaller requestSender;
    DialogHelper dialogHelper;
    SoapTask request;
    /**
     * -1 means no row is selected, so no radio is checked until the user taps one.
     */
    int selectedPosition = -1;
    /**
     * The session values are read once at construction and sent with every delete request; mode
     * "0" selects the radio/delete layout.
     */
    String mode, okText, deleteConfirmText, sessionToken, deviceId, requestKey;
    /**
     * Keeps each row's open or closed swipe state under its factor id, so a recycled view does not
     * show another row's swipe state.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    /**
     * Index of the row whose delete was confirmed last; onResult removes this index when the
     * server accepts the delete.
     */
    int removePosition = 0;
    /**
     * Highest position already animated; rows at or below it are bound again without replaying the
     * entrance animation.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsEnabled = true;


    public FactorAdapter(List<Factor> Factors, FactorListActivity activity, String pMode) {
        this.factors = Factors;
        this.activity = activity;
        // Opening one row's swipe closes any other row that is open.
        viewBinderHelper.setOpenOnlyOne(true);
        requestSender = new ServiceCaller(activity);
        dialogHelper = new DialogHelper(activity);
        mode = pMode;
        okText = activity.getString(R.string.OK);
        deleteConfirmText = activity.getString(R.string.areYouSureForDelete);
        sessionToken = activity.getWsUp7();
        deviceId = activity.getWsPp7();
        requestKey = activity.getCreditNo();
    }

    /**
     * Used from the sending screen and fixes mode to "0", so rows show the radio button and the
     * delete area.
     */
    public FactorAdapter(List<Factor> Factors, SendFactorListActivity activity) {
        this.factors = Factors;
        this.sendActivity = activity;
        viewBinderHelper.setOpenOnlyOne(true);
        requestSender = new ServiceCaller(activity);
        dialogHelper = new DialogHelper(activity);
        mode = "0";
        okText = activity.getString(R.string.OK);
        deleteConfirmText = activity.getString(R.string.areYouSureForDelete);
        sessionToken = activity.getWsUp7();
        deviceId = activity.getWsPp7();
        requestKey = activity.getCreditNo();
    }

    private void animateItem(View view, int position) {
        // Only positions beyond the highest one seen are animated; e.g. after rows 0 to 5 were
        // shown, binding row 3 again does nothing, while row 6 animates and becomes the new mark.
        if (position > lastAnimatedPosition) {
            // When animationsEnabled is false, -1 is passed in place of the position.
            ViewAnimations.animateEntrance(view, animationsEnabled ? position : -1, 0);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return factors.size();
    }

    @Override
    public void onResult(Object result) {
        // Any failure while reading the reply, such as a result of another type or a missing
        // property, ends in a dialog that shows the exception message.
        try {
            if (result != null) {
                SoapObject response = (SoapObject) result;
                String resultStr = response.getProperty("pubFunRequestResult").toString().trim();
                // The reply is one string whose fields are separated by "•"; the first field is
                // the status, and the last field is the text shown on failure.
                String[] strArray = resultStr.split("•");

                // A reply that ResponseValidator flags ends the session through logout, and
                // nothing more is handled.
                if (!ResponseValidator.isNot400Response(strArray)) {
                    ResponseValidator.logout(activity != null ? activity : sendActivity);
                    return;
                }

                // request is the task started by the delete confirmation; only RegFactor replies
                // are acted on, and other replies are ignored.
                if (request.getAction() == RequestType.RegFactor) {
                    if (strArray[0].equalsIgnoreCase("1")) {
                        // Removes the row recorded when delete was tapped, then rebinds the whole
                        // list so every row gets its new position.
                        factors.remove(removePosition);
                        notifyDataSetChanged();
                    } else {

                        // On any status other than "1", the last field of the reply becomes the
                        // error text; for a reply with one field, that is the status itself.
                        dialogHelper.showMessageWithListener((activity != null ? activity : sendActivity).getString(R.string.error), strArray[strArray.length - 1], new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogHelper.dismissDialog();
                            }
                        });
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();

            dialogHelper.showMessage("onPostResult", e.getMessage());
        }

    }

    @Override
    public void onBindViewHolder(final FactorViewHolder holder, final int position) {
        Factor item = factors.get(position);
        holder.titleText.setText(item.getTitle());
        holder.codeText.setText(item.getCode());
        holder.numberText.setText(item.getNumber());
        // The final amount is shown with thousand separators.
        holder.amountText.setText(AppUtils.addThousandSeparators(item.getFinalAmount()));
        holder.dateText.setText(item.getDate());

        // Reset first because holders are recycled; otherwise a row last bound to an item with
        // accept state 3 would keep the label.
        holder.notConfirmText.setVisibility(View.GONE);

        // Accept state 3 replaces both state texts with the not-confirmed label, in either mode.
        if (item.getAcceptState() == 3) {
            holder.payStateText.setVisibility(View.GONE);
            holder.acceptStateText.setVisibility(View.GONE);

            holder.notConfirmText.setVisibility(View.VISIBLE);
        } else {
            // State icons are drawn only outside mode "0", the only case in which the holder
            // leaves the state texts visible.
            if (!mode.equalsIgnoreCase("0")) {
                // The accept state picks the accept icon (0 cancel, 1 yellow check, 2 green
                // check); the pay icon is set to cancel here and may be replaced below.
                if (item.getAcceptState() == 0) {
                    holder.acceptStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_cancel_black_18dp), null, null, null);
                    holder.payStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_cancel_black_18dp), null, null, null);
                } else if (item.getAcceptState() == 1) {
                    holder.acceptStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_check_circle_yellow_700_18dp), null, null, null);
                    holder.payStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_cancel_black_18dp), null, null, null);
                } else if (item.getAcceptState() == 2) {
                    holder.acceptStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_check_circle_green_800_18dp), null, null, null);
                    holder.payStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_cancel_black_18dp), null, null, null);
                }

                // The pay state then overrides the pay icon with the same 0/1/2 scheme; e.g.
                // accept state 2 with pay state 1 gives a green accept icon and a yellow pay icon,
                // and a pay state outside 0 to 2 leaves the icon set above.
                if (item.getPayState() == 0)
                    holder.payStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_cancel_black_18dp), null, null, null);
                else if (item.getPayState() == 1)
                    holder.payStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_check_circle_yellow_700_18dp), null, null, null);
                else if (item.getPayState() == 2)
                    holder.payStateText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_check_circle_green_800_18dp), null, null, null);
            }
        }
        // Tapping the radio records this row as the only selection, passes its index to the
        // sending activity as a string, and rebinds every row.
        holder.selectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected("true");
                selectedPosition = position;
                sendActivity.setSelectedIndex(String.valueOf(selectedPosition));
                notifyDataSetChanged();
            }
        });
        // The checked state comes from selectedPosition on each bind; e.g. moving the selection
        // from row 0 to row 2 leaves row 0's selected flag "false" and row 2's "true" after the
        // rebind.
        holder.selectRadio.setChecked(position == selectedPosition);
        item.setSelected(String.valueOf(holder.selectRadio.isChecked()));

        // Binds the swipe state to the factor id and attaches this row's click listeners.
        if (factors != null && position >= 0 && position < factors.size()) {
            viewBinderHelper.bind(holder.swipeLayout, String.valueOf(item.getId()));
            holder.bindFactor(item);
        }
        animateItem(holder.itemView, position);
    }

    @Override
    public FactorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_factors, parent, false);

        return new FactorViewHolder(view);
    }

    /**
     * An inner, non-static class, because it reads the adapter's mode, dialogs and session values.
     */
    public class FactorViewHolder extends RecyclerView.ViewHolder {
        private SwipeRevealLayout swipeLayout;
        private View frontLayout;
        private View deleteLayout;
        TextView titleText, codeText, numberText, amountText, dateText, payStateText, acceptStateText, notConfirmText;
        RadioButton selectRadio;

        /**
         * The layout choices here read mode, which both adapter constructors set before any holder
         * is created.
         */
        public FactorViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            frontLayout = itemView.findViewById(R.id.front_layout);
            deleteLayout = itemView.findViewById(R.id.delete_layout);

            // Outside mode "0", rows cannot be deleted, so the delete area is hidden.
            if (!mode.equalsIgnoreCase("0"))
                deleteLayout.setVisibility(View.GONE);

            titleText = itemView.findViewById(R.id.tvTitle);
            codeText = itemView.findViewById(R.id.tvCode);
            numberText = itemView.findViewById(R.id.tvNumber);
            amountText = itemView.findViewById(R.id.tvFinalAmount);
            dateText = itemView.findViewById(R.id.tvDate);
            acceptStateText = itemView.findViewById(R.id.tvAcceptState);
            payStateText = itemView.findViewById(R.id.tvPayState);
            selectRadio = itemView.findViewById(R.id.rdbSelect);
            notConfirmText = itemView.findViewById(R.id.tvNotConfirm);

            // Mode "0" shows only the radio button; every other mode shows the state texts
            // instead.
            if (mode.equalsIgnoreCase("0")) {
                payStateText.setVisibility(View.GONE);
                acceptStateText.setVisibility(View.GONE);
            } else {
                selectRadio.setVisibility(View.GONE);
            }
        }

        /**
         * The listeners are created again on each bind, so they capture the item that this holder
         * shows now.
         */
        public void bindFactor(final Factor item) {
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is saved before the dialog opens; onResult later removes this
                    // index if the server accepts the delete.
                    removePosition = getAdapterPosition();
                    dialogHelper.showTwoButtonMessage(okText, deleteConfirmText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends a RegFactor call with the factor id, fixed positional
                            // arguments and the session values; the returned task is kept so
                            // onResult can check its action.
                            request = requestSender.callWebService(FactorAdapter.this, RequestType.RegFactor, true, sessionToken, deviceId, item.getId(), "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", requestKey, "1", "4");
                            dialogHelper.dismissDialog();
                        }
                    }, null);
                }
            });

            frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    // Opens the detail screen with the id of the factor at the holder's current
                    // position, started from whichever activity built this adapter.
                    if (activity != null) {
                        intent = new Intent(activity, FactorDetailActivity.class);
                        intent.putExtra("factorId", factors.get(getAdapterPosition()).getId());
                        activity.startActivity(intent);
                    } else {
                        intent = new Intent(sendActivity, FactorDetailActivity.class);
                        intent.putExtra("factorId", factors.get(getAdapterPosition()).getId());
                        sendActivity.startActivity(intent);
                    }
                }
            });
        }
    }
}
