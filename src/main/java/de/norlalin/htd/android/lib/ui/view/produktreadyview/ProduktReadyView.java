/*
 * Screen view that shows a chosen ticket's parameters, price, validity, a buy button and a list of
 * direct payment methods. A host fills it through setters. showProductParams lays out the ticket
 * fields from the ticket's display map, or falls back to raw text. The price and buy-button
 * setters update their parts of the screen, and setValidityAndTariffNote enables the buy and
 * favorite buttons. Clicks become integer actions for the ProductReadyListener, and the buy action
 * is the tag that setBuyButtonState last stored. The favorite state and the buy action are kept in
 * the buttons' view tags, not in fields.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.ui.view.base.ButtonWithProgress;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.ui.view.base.OnViewClickListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.SettingsComparator;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.pauswahl.produktready.SelectionRules;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ProduktReadyView extends InflatedFrameLayout implements View.OnClickListener, OnViewClickListener {
    /**
     * Stays null until setClickListener is called; onClick drops every click while it is null.
     */
    private ProductReadyListener clickListener = null;
    private TextView ticketHeaderView;
    private TextView ticketParamsView;
    private TextView priceView;
    private TextView tariffNoteView;
    private TextView validFromView;
    private TextView feeExplView;
    private TextView selectedPmNameView;
    private ButtonWithProgress buyButton;
    private ImageView favoritButton;
    private ScrollView scrollView;
    private View selectedPmContainer;
    private RecyclerView directPaymentList;

    public ProduktReadyView(@NonNull Context context) {
        super(context);
    }

    public ProduktReadyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProduktReadyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(View view, @Nullable AttributeSet attrs) {
        ticketHeaderView = view.findViewById(R.id.tvTicketHeader);
        ticketParamsView = view.findViewById(R.id.tvTicketParams);
        scrollView = view.findViewById(R.id.sv_product_ready_screen);

        selectedPmContainer = view.findViewById(R.id.selected_pm_container);
        // The edit-payment button dispatches at once, while buy and favorite only get this
        // listener in setValidityAndTariffNote.
        view.findViewById(R.id.btn_edit_pm).setOnClickListener(this);
        selectedPmNameView = view.findViewById(R.id.selected_pm_name);

        buyButton = view.findViewById(R.id.btn_Kaufen);
        //disable button and only enable, when validity was loaded
        buyButton.setEnabled(false);
        favoritButton = view.findViewById(R.id.btn_als_favorit);

        priceView = view.findViewById(R.id.preis);
        validFromView = view.findViewById(R.id.gueltigAb);
        feeExplView = view.findViewById(R.id.fee_expl);

        tariffNoteView = view.findViewById(R.id.tarifhinweis);

        TextView ticketHeader = view.findViewById(R.id.ticket_params_header);
        StyleHelper.applyTextColor(getContext(), ticketHeader);
        LinearLayout ticketHeaderContainer = view.findViewById(R.id.ticket_header_container);
        StyleHelper.setButtonBackground(getContext(), ticketHeaderContainer);

        // Vertical, non-reversed layout; rows appear only once setDirectPaymentMethodsList
        // attaches an adapter.
        directPaymentList = findViewById(R.id.direct_payment_list);
        directPaymentList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));

    }

    /**
     * Buy sends its tag, which is 0, 3, 4 or 5 from setBuyButtonState. Favorite sends 1 and
     * edit-payment sends 2, so no two buttons share a code. The buy tag is unboxed to int, so
     * setBuyButtonState must have run before a buy click is handled.
     */
    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            if (view.getId() == R.id.btn_Kaufen) {
                clickListener.onActionSelected((Integer) view.getTag());
            } else if (view.getId() == R.id.btn_als_favorit) {
                clickListener.onActionSelected(1);
            } else if (view.getId() == R.id.btn_edit_pm) {
                clickListener.onActionSelected(2);
            }
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.view_produkt_ready;
    }

    /**
     * Only ever hides the favorite button, when rules.isIpsiAvailable returns true; it never makes
     * it visible again.
     */
    public void setVisibilityFavoritBtn(Activity activity, SelectionRules rules) {
        if (rules.isIpsiAvailable(activity)) {
            favoritButton.setVisibility(GONE);
        }
    }

    /**
     * Touch listeners go to the inner scroll view instead of this layout, so they see touches on
     * the scrolling content.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        scrollView.setOnTouchListener(onTouchListener);
    }

    /**
     * State 1 shows the price in the alert color and makes the fee explanation visible. Any other
     * state uses the default color and hides the explanation.
     */
    public void setPriceWithFee(int state, String priceText, String feeExplanation) {
        switch (state) {
            case 1:
                priceView.setText(priceText);
                priceView.setTextColor(getResources().getColor(R.color.ticketCounterAlertColor));
                feeExplView.setText(feeExplanation);
                feeExplView.setVisibility(VISIBLE);
                break;
            default:
                priceView.setTextColor(getResources().getColor(R.color.ticketCounterDefaultColor));
                priceView.setText(priceText);
                feeExplView.setVisibility(GONE);
                break;
        }
    }

    /**
     * Passes a null explanation, so with state 1 the fee line is made visible with empty text.
     */
    public void setPrice(int state, String priceText) {
        setPriceWithFee(state, priceText, null);
    }

    /**
     * @param favorite -1 = hide the button, 0 = NOT favorite, 1 = favorite
     */
    public void setFavoritState(int favorite) {
        // -1 hides the button without changing its image. A value other than -1, 0 or 1 changes
        // neither image nor visibility but is still stored as the tag below.
        switch (favorite) {
            case -1:
                favoritButton.setVisibility(View.GONE);
                break;
            case 0:
                favoritButton.setImageResource(R.drawable.ic_fav_light);
                break;
            case 1:
                favoritButton.setImageResource(R.drawable.ic_fav_selected_light);
                break;

        }
        // The tag is the only record of the state, and isFavoritSelected reads it back.
        favoritButton.setTag(favorite);
    }

    public boolean isFavoritSelected() {
        Integer isFavStateOfTag = (Integer) favoritButton.getTag();
        // True only when setFavoritState last stored 1; a button that was never given a tag reads
        // as not selected.
        return isFavStateOfTag != null && (isFavStateOfTag == 1);
    }

    /**
     * Sets label, tag and progress of the buy button:
     * 0 = purchase with registration, 1 = buy, 2 = add payment method first, 3 = loading.
     *
     * @param state
     * @param pmName name of the selected payment method, shown in state 1
     */
    public void setBuyButtonState(int state, String pmName) {
        // Each state stores a different tag, which onClick forwards as the action: state 0 stores
        // 3, 1 stores 0, 2 stores 4 and 3 stores 5. Any other state changes nothing.
        switch (state) {
            case 0:
                buyButton.setTag(3);
                buyButton.setText(R.string.lbl_ticket_purchase_with_registration);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(GONE);
                selectedPmNameView.setVisibility(GONE);
                break;
            case 1:
                buyButton.setText(R.string.htd_command_buy);
                buyButton.setTag(0);
                buyButton.hideProgress();
                // When the name is empty, the payment method container and name keep their
                // previous visibility.
                if (!StringUtils.isEmpty(pmName)) {
                    selectedPmNameView.setVisibility(VISIBLE);
                    selectedPmNameView.setText(pmName);
                    selectedPmContainer.setVisibility(VISIBLE);
                }
                break;
            case 2:
                buyButton.setTag(4);
                buyButton.setText(R.string.lbl_to_buy_add_payment_method);
                buyButton.hideProgress();
                selectedPmContainer.setVisibility(GONE);
                selectedPmNameView.setVisibility(GONE);
                break;
            case 3:
                // The loading state clears the label and shows progress but leaves the payment
                // method views as they were.
                buyButton.setTag(5);
                buyButton.setText("");
                buyButton.showProgress();
                break;
        }
    }

    public void setBuyButtonState(int state) {
        setBuyButtonState(state, null);
    }

    /**
     * Enables buy here, and only from here do buy and favorite dispatch clicks, because their
     * listeners are attached in this method.
     */
    public void setValidityAndTariffNote(String validity, String tariffNote) {
        validFromView.setText(validity);
        tariffNoteView.setText(tariffNote);
        tariffNoteView.setVisibility(View.VISIBLE);
        buyButton.setEnabled(true);
        buyButton.setClickListener(this);
        favoritButton.setOnClickListener(this);
    }

    /**
     * setValidityAndTariffNote makes the note visible again with new text.
     */
    public void hideTariffNote() {
        tariffNoteView.setText("");
        tariffNoteView.setVisibility(View.GONE);
    }

    public void setTicketHeader(String ticketHeaderText) {
        ticketHeaderView.setText(ticketHeaderText);
    }

    /**
     * Fills the parameter views from the ticket's display map.
     *
     * @return the product name, or null if it could not be read
     */
    public String showProductParams(TicketSelection ticketSelection) {
        // Stays null if reading fails before index 2 is read. A failure after that still returns
        // the name already read.
        String productName = null;
        try {
            // Each entry maps an index to a pair: [0] is the title and [1] the value. Index 1
            // holds the price category and 2 the product name. Index 3 holds the user types, 4 the
            // tv_param_komf value and 5 the zone. Index 7 or 9 feeds ll_param_start, 8 feeds
            // ll_param_ziel and 11 feeds ll_param_route.
            HashMap<Integer, String[]> displayMap = ticketSelection.getDisplayMap();

            // Log elements in map
            int max = 12;
            // Logs only indexes 0 to 11; other keys are not logged.
            for (int i = 0; i < max; i++) {
                if (displayMap.containsKey(i)) {
                    AppLog.info("ProduktReady", displayMap.get(i)[0] + ": " + displayMap.get(i)[1] + " (param " + i + ")");
                }
            }

            // If index 2 is missing, get returns null and indexing it throws, which sends control
            // to the raw-text fallback.
            productName = displayMap.get(2)[1];
            this.setTicketHeader(productName);

            TextView tvPreisKategorie;
            tvPreisKategorie = (TextView) findViewById(R.id.tv_param_area);

            String zone = "";
            // The zone is trimmed and followed by a space, so a zone of ' 2 ' and a category 'A'
            // give '2 A'. A zone containing images or normal is dropped, leaving just 'A'.
            if (hasParam(displayMap, 5)) {
                zone = displayMap.get(5)[1].trim() + " ";
                if (zone.contains("images") || zone.contains("normal")) {
                    zone = "";
                }
            }
            // Index 1 is required; without it this line throws into the fallback.
            tvPreisKategorie.setText(zone + displayMap.get(1)[1]);

            // Ab
            TextView tvParamAb = (TextView) findViewById(R.id.tv_param_start);
            // Index 7 wins over 9 for the start row; without either, the whole row is hidden.
            if (hasParam(displayMap, 7)) {
                TextView tvAbTitle = (TextView) findViewById(R.id.tv_param_start_title);
                tvAbTitle.setText(displayMap.get(7)[0] + ":");
                tvParamAb.setText(displayMap.get(7)[1]);
            } else if (hasParam(displayMap, 9)) {
                TextView tvAbTitle = (TextView) findViewById(R.id.tv_param_start_title);
                tvAbTitle.setText(displayMap.get(9)[0] + ":");
                tvParamAb.setText(displayMap.get(9)[1]);
            } else {
                findViewById(R.id.ll_param_start).setVisibility(View.GONE);
            }
            // Nach
            TextView tvParamNach = (TextView) findViewById(R.id.tv_param_ziel);
            if (hasParam(displayMap, 8)) {
                TextView tvNachTitle = (TextView) findViewById(R.id.tv_param_ziel_title);
                tvNachTitle.setText(displayMap.get(8)[0] + ":");
                tvParamNach.setText(displayMap.get(8)[1]);
            } else {
                findViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            }
            // Route
            TextView tvParamRoute = (TextView) findViewById(R.id.tv_param_route);
            if (hasParam(displayMap, 11)) {
                TextView tvRouteTitle = (TextView) findViewById(R.id.tv_param_route_title);
                tvRouteTitle.setText(displayMap.get(11)[0] + ":");
                tvParamRoute.setText(displayMap.get(11)[1]);
            } else {
                findViewById(R.id.ll_param_route).setVisibility(View.GONE);
            }
            // Komfort
            if (hasParam(displayMap, 4)) {
                TextView tvParamKomfort = (TextView) findViewById(R.id.tv_param_komf);
                tvParamKomfort.setText(displayMap.get(4)[1]);
            } else {
                // Without index 4, only the text view is hidden, since this field has no container
                // row.
                findViewById(R.id.tv_param_komf).setVisibility(View.GONE);
            }

            // -----------------------------------------
            //      User-Parameter
            // -----------------------------------------
            String paramUserTyp = displayMap.get(3)[1];

            // collapse repeated ';' into a single one
            String paramUserTyp1 = paramUserTyp.replace(";;", ";");
            // Repeats until nothing changes, because one replace pass turns ';;;' into ';;'. For
            // example, ';;A#1;;;B#2;' becomes ';A#1;;B#2;' and then ';A#1;B#2;'.
            while (paramUserTyp1.compareTo(paramUserTyp) != 0) {
                paramUserTyp = paramUserTyp1;
                paramUserTyp1 = paramUserTyp1.replace(";;", ";");
            }
            paramUserTyp = paramUserTyp1;

            // Strips one leading and one trailing separator, giving 'A#1;B#2' in that example.
            if (paramUserTyp.startsWith(";")) {
                paramUserTyp = paramUserTyp.substring(1);
            }
            if (paramUserTyp.endsWith(";")) {
                paramUserTyp = paramUserTyp.substring(0, paramUserTyp.length() - 1);
            }

            // A remaining ';' means several 'title#value' entries. These go into the numbered user
            // rows instead of the single user row.
            if (paramUserTyp.contains(";")) {

                // Hide Title cell
                findViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);

                // Fill other cells
                String[] paramUserArray = paramUserTyp.split(";");
                // Next row number, starting at 1; fillUserParam returns it incremented.
                int cnt = 1;
                for (String paramUser : paramUserArray) {
                    // Empty entries are skipped without using up a row.
                    if (paramUser.length() == 0) {
                        continue;
                    }
                    // An entry without '#' gives a one-element array, and the [1] read in
                    // fillUserParam then throws into the fallback.
                    String[] userCatInfo = paramUser.split("#");

                    cnt = fillUserParam(userCatInfo, cnt);
                }

            } else {

                // Hide multi-user rows
                findViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);

                // A single 'title#value' fills both cells. Otherwise the text becomes the title
                // alone and the value cell is hidden.
                if (paramUserTyp.contains("#")) {
                    String[] userCatInfo = paramUserTyp.split("#");
                    ((TextView) findViewById(R.id.tv_param_1_user_title)).setText(userCatInfo[0]);
                    ((TextView) findViewById(R.id.tv_param_1_user)).setText(userCatInfo[1]);
                } else {
                    // The literal Anzahl hides the title too, so neither cell of the row shows.
                    if (paramUserTyp.compareTo("Anzahl") == 0) {
                        findViewById(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        ((TextView) findViewById(R.id.tv_param_1_user_title)).setText(paramUserTyp);
                    }
                    findViewById(R.id.tv_param_1_user).setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            // Fallback: show the raw parameters as plain text
            String allParameterBeruecksichtigen = ticketSelection.toString();
            // Text up to the first newline is dropped; the rest is trimmed and its commas spaced.
            int pos = allParameterBeruecksichtigen.indexOf('\n');
            String pureJustificationInfo;
            if (pos >= 0) {
                pureJustificationInfo = allParameterBeruecksichtigen.substring(pos).trim();
                // The first pass adds a space after every comma, and the second turns a comma plus
                // two spaces back into one. So 'a,b, c' becomes 'a, b,  c' and then 'a, b, c'.
                pureJustificationInfo = pureJustificationInfo.replaceAll(",", ", ");
                pureJustificationInfo = pureJustificationInfo.replaceAll(",[ ]{2}", ", ");
            } else {
                // Without a newline the whole string is shown unformatted.
                pureJustificationInfo = allParameterBeruecksichtigen;
            }
            // Hides every structured row so only the raw text shows. Views filled before the
            // failure, such as the header, keep their values.
            ticketParamsView.setVisibility(View.VISIBLE);
            ticketParamsView.setText(pureJustificationInfo);
            findViewById(R.id.tv_param_area).setVisibility(View.GONE);
            findViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
            findViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
            findViewById(R.id.tv_param_komf).setVisibility(View.GONE);
            findViewById(R.id.ll_param_start).setVisibility(View.GONE);
            findViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            findViewById(R.id.ll_param_route).setVisibility(View.GONE);
        }
        return productName;
    }

    private boolean hasParam(HashMap<Integer, String[]> displayMap, int paramIndex) {
        // True only when the key exists, its array is non-null and element [1] is non-empty;
        // TextUtils.isEmpty also counts a null value as empty.
        return displayMap.containsKey(paramIndex) && displayMap.get(paramIndex) != null && !TextUtils.isEmpty(displayMap.get(paramIndex)[1]);
    }

    /**
     * Fills user row paramIndex and returns paramIndex + 1 on every path, even when the row is
     * skipped.
     */
    private int fillUserParam(String[] userCatInfo, int paramIndex) {

        int idGroup = 0;
        int idGroupTitle = 0;
        int idParam = 0;
        // Only indexes 1 to 6 have rows; for any other index all three ids stay 0.
        switch (paramIndex) {
            case 1:
                idGroup = R.id.ll_param_user1;
                idGroupTitle = R.id.tv_param_user_1_title;
                idParam = R.id.tv_param_user_1;
                break;
            case 2:
                idGroup = R.id.ll_param_user2;
                idGroupTitle = R.id.tv_param_user_2_title;
                idParam = R.id.tv_param_user_2;
                break;
            case 3:
                idGroup = R.id.ll_param_user3;
                idGroupTitle = R.id.tv_param_user_3_title;
                idParam = R.id.tv_param_user_3;
                break;
            case 4:
                idGroup = R.id.ll_param_user4;
                idGroupTitle = R.id.tv_param_user_4_title;
                idParam = R.id.tv_param_user_4;
                break;
            case 5:
                idGroup = R.id.ll_param_user5;
                idGroupTitle = R.id.tv_param_user_5_title;
                idParam = R.id.tv_param_user_5;
                break;
            case 6:
                idGroup = R.id.ll_param_user6;
                idGroupTitle = R.id.tv_param_user_6_title;
                idParam = R.id.tv_param_user_6;
                break;
        }

        if (userCatInfo == null || userCatInfo[0].length() == 0) {
            // An empty title skips the row but still advances the counter, so later entries keep
            // their positions. For example, '#x;B#2' leaves row 1 untouched and puts B into row 2.
            return paramIndex + 1; // Umbedingt immer inkrement!
        }

        // Makes the row visible and adds a colon after the title.
        findViewById(idGroup).setVisibility(View.VISIBLE);
        ((TextView) findViewById(idGroupTitle)).setText(userCatInfo[0] + ":");
        ((TextView) findViewById(idParam)).setText(userCatInfo[1]);

        return paramIndex + 1;
    }


    public void setDirectPaymentMethodsList(ArrayList directPaymentMethods, PaymentSelectionListener directPaymentClickListener) {
        // Sorts the caller's list in place with SettingsComparator, so the caller sees the new
        // order too.
        Collections.sort(directPaymentMethods, new SettingsComparator());
        // A new adapter replaces any earlier one and keeps this same list. Elements must be
        // DirectPaymentMethod, since the adapter casts each one when binding.
        DirectPaymentsAdapter adapter = new DirectPaymentsAdapter(directPaymentMethods, directPaymentClickListener);
        directPaymentList.setAdapter(adapter);

    }

    public void setClickListener(ProductReadyListener clickListener) {
        // Replaces the previous listener; passing null silences all action callbacks.
        this.clickListener = clickListener;
    }
}
