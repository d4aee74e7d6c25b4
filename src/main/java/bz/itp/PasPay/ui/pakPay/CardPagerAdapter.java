/*
 * Builds the pages of a ViewPager of payment cards. Page 0 is a blank form for typing a card by
 * hand, pages 1 to n show the saved cards from the cards list, and the last page holds an add-card
 * button. Each form or saved-card page adds a CardDetails to pageCards. Every instantiateItem call
 * passes that list to the listener through updateCards, so the host can read the card that was
 * picked or typed. The delete and add buttons only report to the listener, and the adapter itself
 * never changes cards.
 */
package bz.itp.PasPay.ui.pakPay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import bz.itp.PasPay.classes.CardDetails;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAdapter extends PagerAdapter {

    /**
     * Host callbacks. deleteCard receives the pager position and the card's PAN, addCard receives
     * the position of the add page, and updateCards receives pageCards.
     */
    public interface OnCardActionListener {
        void deleteCard(int position, String cardNo);

        void addCard(int position);

        void updateCards(List<CardDetails> carInfo);
    }

    private List<CardDetails> cards;
    private LayoutInflater inflater;
    private Context context;
    private OnCardActionListener listener;
    /**
     * Set while a form page's card-number field is being rewritten. The setText call inside
     * onTextChanged fires the watcher again, and this flag makes that nested call skip
     * reformatting.
     */
    private boolean formatting = false;
    /**
     * Holds one CardDetails per created form or saved page, in creation order, not indexed by
     * pager position. Entries are appended and never removed, and destroyItem leaves the list
     * untouched.
     */
    List<CardDetails> pageCards = new ArrayList<>();

    /**
     * inflater is not set here. It is assigned at the start of each instantiateItem, and both page
     * builders depend on that.
     */
    public CardPagerAdapter(Context context, List<CardDetails> cards, OnCardActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.cards = cards;
    }

    private View createNewCardPage(final ViewGroup container, final int position) {
        try {
            View view = inflater.inflate(R.layout.recyclearview_model_enternewcard, container, false);
            SharedPreferences paymentData = context.getSharedPreferences("OfflineData", Context.MODE_PRIVATE);
            // The one saved number from the "OfflineData" preferences is wrapped in a one-element
            // array so the touch listener below can use it as the dropdown's data.
            final String[] savedCreditNo = {paymentData.getString("creditNo", "")};

            final Button clCardNumbBut = view.findViewById(R.id.button_EnterNewCartModel_clearCardNumber);
            final Button clCvv2 = view.findViewById(R.id.button_EnterNewCartModel_clearCvv2);

            final AutoCompleteTextView cardNumberView = view.findViewById(R.id.editText_EnterNewCartModel_cardNumber);
            final EditText cvv2View = view.findViewById(R.id.editText_EnterNewCartModel_cvv2);
            final EditText monthView = view.findViewById(R.id.editText_EnterNewCartModel_month);
            final EditText yearView = view.findViewById(R.id.editText_EnterNewCartModel_year);


            // The clear buttons start hidden and become visible only while their field has text.
            clCardNumbBut.setVisibility(View.INVISIBLE);
            clCvv2.setVisibility(View.INVISIBLE);


            cardNumberView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On each touch the suggestion dropdown is shown only while the field holds
                    // fewer than 19 characters. Returning false lets the touch go on to the view's
                    // normal handling.
                    if (cardNumberView.length() < 19) {
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.arrayadapter_model_textview, savedCreditNo);
                        cardNumberView.setAdapter(adapter);
                        cardNumberView.showDropDown();
                    }
                    return false;
                }
            });


            clCardNumbBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardNumberView.setText("");
                }
            });

            clCvv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cvv2View.setText("");
                }
            });

            // One CardDetails per form page, filled live by the watchers below and registered in
            // pageCards once the page is built.
            final CardDetails cardDetails = new CardDetails();
            List<CardDetails> cardInfo = new ArrayList<>();

            cardNumberView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Longer input is reformatted and its PAN is stored without dashes. Input of
                    // four characters or fewer is stored as typed. During the nested call from
                    // setText, formatting is true and neither branch stores anything.
                    if (!s.toString().isEmpty() && s.toString().length() > 4) {
                        if (!formatting) {
                            formatting = true;
                            String formatted = AppUtils.formatCardNumber(s.toString().replaceAll("-", ""));
                            Log.i("BuyPakCardsAdapter", "onTextChanged");
                            cardNumberView.setText(formatted);
                            cardNumberView.setSelection(cardNumberView.length());
                            cardDetails.setPan(formatted.replace("-", ""));
                            formatting = false;
                        }
                    } else if (!formatting) {
                        cardDetails.setPan(s.toString());
                    }

                    // Runs on every change, including the nested one, so the clear button follows
                    // the field's current length.
                    if (s.length() == 0) {
                        clCardNumbBut.setVisibility(View.INVISIBLE);
                    } else {
                        clCardNumbBut.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            cvv2View.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The CVV2 is stored trimmed on every change.
                    cardDetails.setCvv2(cvv2View.getText().toString().trim());

                    if (s.length() == 0) {
                        clCvv2.setVisibility(View.INVISIBLE);
                    } else {
                        clCvv2.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            monthView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Expiry is rebuilt from both fields whenever either changes, year first, e.g.
                    // year "04" and month "07" give "0407". The year watcher below does the same.
                    cardDetails.setExpiry(yearView.getText().toString().trim() + monthView.getText().toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            yearView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    cardDetails.setExpiry(yearView.getText().toString().trim() + monthView.getText().toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Reached only when building succeeded, so a failed page adds nothing.
            pageCards.add(cardDetails);
            Log.i("BuyPakCardsAdapter", "positionzeroUserManualInput: " + cards.size());
            return view;
        } catch (Exception e) {
            e.getStackTrace();
            Log.i("BuyPakCardsAdapter", "positionzeroUserManualInput: " + e.getStackTrace());
            return null;
        }
    }

    /**
     * Pager position p shows cards.get(p - 1) because position 0 is the manual-entry page, e.g.
     * position 2 shows the second saved card.
     */
    private View createSavedCardPage(ViewGroup container, final int position) {
        try {
            View view = inflater.inflate(R.layout.recyclearview_model_cards, container, false);
            ImageButton deleteCard = view.findViewById(R.id.imageButton_modelCards_deleteCard);
            TextView nameView = view.findViewById(R.id.textview_ModelCard_name);
            TextView cardNumberView = view.findViewById(R.id.textview_ModelCard_cardNumber);
            TextView cvv2View = view.findViewById(R.id.textview_ModelCard_cvv2);
            TextView exDataView = view.findViewById(R.id.textview_ModelCard_exDate);
            deleteCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager position, not the list index, is reported together with the card's
                    // PAN.
                    listener.deleteCard(position, cards.get(position - 1).getPan());
                }
            });

            // The name shown comes from the card's phone field, with a fixed placeholder when that
            // field is empty.
            nameView.setText(cards.get(position - 1).getPhone().length() != 0 ? cards.get(position - 1).getPhone() : "بدون نام");
            cardNumberView.setText(cards.get(position - 1).getMaskedPan());
            cvv2View.setText(cards.get(position - 1).getCvv2Mask());
            // Only masked values are displayed. The unmasked PAN, CVV2 and expiry are copied into
            // a new CardDetails for pageCards.
            exDataView.setText(cards.get(position - 1).getExpiryMonthMask() + "/" + cards.get(position - 1).getExpiryYearMask());

            CardDetails cardDetails = new CardDetails();
            cardDetails.setPan(cards.get(position - 1).getPan());
            cardDetails.setCvv2(cards.get(position - 1).getCvv2());
            cardDetails.setExpiry(cards.get(position - 1).getExpiry());
            pageCards.add(cardDetails);

            return view;
        } catch (Exception e) {
            // Any exception yields null without logging.
            return null;
        }
    }

    /**
     * Only the view is removed.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Two pages are added to the saved cards: the manual form and the add page. Both branches give
     * the same result, e.g. no cards give 2 pages and 3 cards give 5.
     */
    @Override
    public int getCount() {
        if (cards.size() == 0) {
            return 2;
        } else {
            return cards.size() + 2;
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Refreshed on every call because both page builders use inflater.
        inflater = LayoutInflater.from(context);

        View view = null;
        // With saved cards, position 0 is the form, 1 to cards.size() are saved cards, and
        // cards.size() + 1 is the add page.
        if (cards.size() > 0) {                                   //position 0  "if we have any saved cards, we will show them as pages"
            if (position == 0) {
                view = createNewCardPage(container, position);
            } else if (position - 1 < cards.size()) {
                view = createSavedCardPage(container, position);
            } else {
                view = inflater.inflate(R.layout.viewpager_model_nocard_add_it, container, false);
                Button addNewCard = view.findViewById(R.id.button_noCardModel_addCardButton);
                addNewCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.addCard(position);
                    }
                });
            }
            // Each page is tagged with its pager position.
            view.setTag(position);
            container.addView(view);
        } else {
            // With no cards, only positions 0 (form) and 1 (add page) exist, since getCount is 2.
            // The form page gets no tag in this branch.
            if (cards.size() == 0) {
                if (position == 0) {
                    view = createNewCardPage(container, position);
                    container.addView(view);
                } else if (position == 1) {
                    view = inflater.inflate(R.layout.viewpager_model_nocard_add_it, container, false);
                    Button addNewCard = view.findViewById(R.id.button_noCardModel_addCardButton);
                    addNewCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.addCard(position);
                        }
                    });
                    view.setTag(position);
                    container.addView(view);
                }
            }
        }
        // Called after every instantiation, so the listener always gets pageCards including the
        // page just built.
        listener.updateCards(this.pageCards);
        return view;
    }

    /**
     * instantiateItem returns the page view itself as the key, so a page matches only its own
     * view.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }
}
