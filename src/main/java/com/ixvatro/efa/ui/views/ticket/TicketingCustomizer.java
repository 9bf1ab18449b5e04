/*
 * Builds the ticketing parts of trip views: it works out a total trip fare from partial-trip
 * tickets, renders ticket summaries, price labels and partial-trip ticket texts, and opens the
 * ticket list screens. Almost every decision is driven by flags on the AppConfig singleton, above
 * all Ticket_SingleTicketIdentifier, which switches between matching tickets by name and taking
 * the first or "SINGLE_TICKET"-keyed ticket. Trip fares are computed through AppConfig's
 * Ticketing_Customizer instance rather than this object, so an instance installed there decides
 * the key and the starting ticket. The protected and trailing public methods are default hooks
 * that report "not customized" or "show".
 */
package com.ixvatro.efa.ui.views.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;
import com.ixvatro.template.TicketListActivity;
import com.ixvatro.template.TicketListPlainActivity;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A customizer for all functionality around ticketing.
 */
public class TicketingCustomizer {


    /**
     * Starting accumulator for createTripTicketForTrip: fare 0, so the summed partial-trip fares
     * become the total. The "SINGLE_TICKET" key is the same key that getTicketTextForPartialTrip
     * and getPriceText recognise.
     */
    public Ticket createEmptyTripTicketFromPartialTrips(){
        Ticket tripTicket = new Ticket();
        tripTicket.setName(I18n.get("Ticket.SINGLE_TICKET"));
        tripTicket.setKey("SINGLE_TICKET");
        tripTicket.setFare(0);
        return tripTicket;
    }


    /**
     * Allows to collect the partial trip tickets (either for the trip or when doing a trip ticket inquiry)
     *
     * @param trip
     * @return
     * @param partialTripTickets
     */
    public Ticket createTripTicketForTrip(Trip trip, HashMap<Integer, ArrayList<Ticket>> partialTripTickets) {
        // Both the key and the empty ticket come from the Ticketing_Customizer held by AppConfig,
        // not from this instance. With the default implementation the key is the
        // TripCalculation_PartialTripTripTicketKey setting, and null there means no trip ticket is
        // built at all.
        String tripTicketKey = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicketKey(trip);

        if (tripTicketKey == null) {
            return null;
        } else {
            int tripTicketCount = 0;
            Ticket tripTicket = AppConfig.getInstance().Ticketing_Customizer.createEmptyTripTicketFromPartialTrips();
            // For each public-transport leg, at most one ticket is added: the first one with a
            // non-negative fare whose key is null or contains the trip ticket key. Example with
            // key "SINGLE": leg one has [-1 "X", 250 "SINGLE_TICKET"], so -1 is skipped and 250
            // added; leg two has [180 with a null key], so 180 is added; the result is fare 430
            // with a count of 2.
            for (PartialTrip pt : trip.getPartialTrips()) {
                // Artificial interchanges and individual-transport legs carry no fare, so they
                // neither add to the sum nor to the count.
                if (!pt.isArtificialInterchange() && !pt.isIndividualTransport()) {
                    for (Ticket ticket : pt.getTickets()) {

                        if (!(ticket.getFare() < 0)) {
                            // avoid multiplying fares when summing up partial trip ticket values
                            if (ticket.getKey() == null || ticket.getKey().contains(tripTicketKey)) {
                                tripTicket.setFare(tripTicket.getFare() + ticket.getFare());
                                tripTicketCount++;
                                // The break stops a second matching ticket on the same leg from
                                // adding its fare twice.
                                break;
                            }
                        } else {
                            continue;
                        }
                    }

                }
            }
            // The count of legs that contributed is checked against the number of entries in the
            // passed map, not against the trip's legs. With 2 contributing legs and a map of 3
            // entries, the result is null.
            if (tripTicketCount != partialTripTickets.size()) {
                // not all partial trips returned a valid ticket; we cannot show a total price in such a case
                tripTicket = null;
            }

            return tripTicket;
        }

    }


    /**
     * Renders ticket views into ticketPanel and returns true exactly when the trip has at least
     * one ticket, even if no view ends up rendered because of a non-positive fare or no name
     * match. showPurchaseButton ends up holding the value for the last rendered ticket, and the
     * hint row uses that value.
     */
    public boolean fillTicketSummaryViewForTrip(Context context, Trip trip, View ticketPanel, final View.OnClickListener ticketClickListener, final View.OnClickListener ticketPurchaseClickListener){
        if (trip.getTickets().size() > 0) {
            LinearLayout moreTickets = new LinearLayout(context);
            LinearLayout.LayoutParams moreTicketsParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The small weight lets the ticket column share the panel's row with the purchase
            // buttons, which are added to ticketPanel beside it.
            moreTicketsParam.weight = 0.1f;
            moreTickets.setLayoutParams(moreTicketsParam);
            moreTickets.setOrientation(LinearLayout.VERTICAL);
            
            boolean showPurchaseButton = false;
            int tpCount = 0;
            // Because this branch is only reached with a non-empty list, tpCount is always 1 here.
            // A count below the list size therefore means more than one ticket, which is what
            // triggers the hint below.
            if (trip.getTickets().size() > 1) {
                // show one ticket +  a hint ('more...')
                tpCount = 1;
            } else {
                // show all tickets
                tpCount = trip.getTickets().size();
            }


            // Identifier mode renders every ticket whose name contains the configured text,
            // ignoring tpCount. Each match gets its own view and, when allowed, its own cart
            // button.
            if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) {
                for (Ticket ticket : trip.getTickets()) {
                    if (ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {
                        // Purchasability depends on the ticket's traffic network, see
                        // checkPurchasability.
                        showPurchaseButton = checkPurchasability(ticket);
                        TicketView tv = new TicketView(context, R.style.EfaView, R.layout.ticket_view_tripsummary);
                        tv.setTicket(ticket);
                        LayoutParams lpTV = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        lpTV.gravity = Gravity.CENTER_VERTICAL;
                        tv.setLayoutParams(lpTV);
                        tv.setPadding(10, 10, 10, 10);
                        moreTickets.addView(tv);
                        // moreTickets is added to the panel with the first rendered ticket only;
                        // later tickets on this path join it there.
                        if (ticketPanel instanceof ViewGroup && moreTickets.getParent() == null) {
                            ((ViewGroup) ticketPanel).addView(moreTickets);
                        }
                        tv.setOnClickListener(ticketClickListener);

                        // The cart button is added to ticketPanel itself, after moreTickets, not
                        // inside the ticket column.
                        if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon && showPurchaseButton) {

                            final ImageButton onClickPurchase = new ImageButton(context);
                            LinearLayout.LayoutParams lpOnClick = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            lpOnClick.gravity = Gravity.CENTER;
                            onClickPurchase.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            onClickPurchase.setLayoutParams(lpOnClick);
                            onClickPurchase.setContentDescription(context.getString(R.string.purchase));
                            onClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);
                            onClickPurchase.setOnClickListener(ticketPurchaseClickListener);
                            onClickPurchase.setBackgroundDrawable(null);
                            if (ticketPanel instanceof ViewGroup) {
                                ((ViewGroup) ticketPanel).addView(onClickPurchase);
                            }
                        }

                    }
                }
                
            } else {

                // Only the first ticket is examined, since tpCount is 1. If its fare is zero or
                // negative, nothing is rendered but the method still returns true.
                for (int i = 0; i < tpCount; i++) {
                    Ticket ticket = trip.getTickets().get(i);                                                                
                    if (!(ticket.getFare() <= 0)) {
                        showPurchaseButton = checkPurchasability(ticket);
                        TicketView tv = new TicketView(context, R.style.EfaView, R.layout.ticket_view_tripsummary);
                        tv.setTicket(ticket);
                        tv.setId(1708);
                        LayoutParams lpTV = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        lpTV.gravity = Gravity.CENTER_VERTICAL;
                        tv.setLayoutParams(lpTV);
                        tv.setPadding(10, 10, 10, 10);
                        moreTickets.addView(tv);
                        // The column is added inside the loop; with one iteration at most it is
                        // attached once.
                        if (ticketPanel instanceof ViewGroup) {
                            ((ViewGroup) ticketPanel).addView(moreTickets);
                        }
                        tv.setOnClickListener(ticketClickListener);

                        if (AppConfig.getInstance().TicketView_ShowShoppingCartIcon && showPurchaseButton) {

                            final ImageButton onClickPurchase = new ImageButton(context);
                            LinearLayout.LayoutParams lpOnClick = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            lpOnClick.gravity = Gravity.CENTER;
                            onClickPurchase.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            onClickPurchase.setLayoutParams(lpOnClick);
                            onClickPurchase.setContentDescription(context.getString(R.string.purchase));

                            onClickPurchase.setImageResource(R.drawable.tripview_shopping_cart);
                            onClickPurchase.setOnClickListener(ticketPurchaseClickListener);
                            onClickPurchase.setBackgroundDrawable(null);
                            if (ticketPanel instanceof ViewGroup) {
                                ((ViewGroup) ticketPanel).addView(onClickPurchase);

                            }
                        }

                    }
                }
            }
            // With a single ticket tpCount equals the size, so no hint is shown.
            if (AppConfig.getInstance().TripView_ShowTicketListHint && tpCount < trip.getTickets().size()) {

                // add a 'more... ' to let user know he/she look look for more ticketing info if needed
                LinearLayout hintRow = new LinearLayout(context);
                hintRow.setOrientation(LinearLayout.HORIZONTAL);
                // The hint row spans the full width so its text and the optional cart icon sit on
                // one line under the tickets.
                hintRow.setLayoutParams(new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                TextView tv = new TextView(context);
                tv.setPadding(10, 0, 0, 20);
                tv.setText(I18n.get("ClickForMoreTicketInfo"));
                tv.setOnClickListener(ticketClickListener);
                hintRow.addView(tv);
                moreTickets.addView(hintRow);

                // This smaller cart icon is a fallback used only when the inline cart buttons are
                // turned off and ticketing backends are configured. It triggers the general ticket
                // listener, not the purchase listener.
                if (!AppConfig.getInstance().TicketView_ShowShoppingCartIcon && AppConfig.getInstance().Ticketing_Backends != null && AppConfig.getInstance().Ticketing_Backends.length > 0 && showPurchaseButton) {
                    ImageView shoppingCartIcon = new ImageView(context);
                    shoppingCartIcon.setContentDescription(context.getString(R.string.purchase));
                    shoppingCartIcon.setImageResource(R.drawable.shopping_cart);
                    shoppingCartIcon.setPadding(10, 2, 40, 25);
                    shoppingCartIcon.setOnClickListener(ticketClickListener);
                    hintRow.addView(shoppingCartIcon);                    
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Allows to pick the desired ticket for the trip (e.g. for trip ticketing icon)
     *
     * @param trip
     * @return
     */
    public Ticket getMostImportantTicket(Trip trip) {
        // Takes the first ticket without checking, so an empty list throws
        // IndexOutOfBoundsException. Both refresh methods call it only after confirming the trip
        // has tickets.
        Ticket ticket = trip.getTickets().get(0);
        return ticket;
    }

    /**
     * Allows to pick the desired ticket for the trip event (e.g. for partial trip ticketing icon)
     *
     * @param tripEvent
     * @return
     */
    public Ticket getMostImportantTicket(TripEvent tripEvent) {
        // Same first-ticket rule for a trip event; the caller must ensure the list is not empty.
        Ticket ticket = tripEvent.getTickets().get(0);
        return ticket;
    }

    /**
     * Allows to pick the desired ticket for the partial trip (e.g. for partial trip ticketing icon)
     *
     * @param partialTrip
     * @return
     */
    public Ticket getMostImportantTicket(PartialTrip partialTrip) {
        // Same first-ticket rule for a partial trip; an empty list throws.
        Ticket ticket = partialTrip.getTickets().get(0);
        return ticket;
    }

    /**
     * To have a better control when showing tickets.
     *
     * @return
     */
    public String getMostImportantTicketKey(Trip trip) {
        // The default ignores the trip and returns the configured key; a null value makes
        // createTripTicketForTrip return null.
        return AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey;
    }
    

    public boolean shouldShowTickets(Trip trip){
        // Guards against a null trip before asking for its tickets.
        return (trip != null && trip.getTickets().size() > 0);
    }




    /**
     * ticket text shown below partial trips in trip details.
     * @param context
     * @param tripEvent
     * @return
     */
    public View showPartialTripTicketsInDetails(final Context context, final TripEvent tripEvent){
        // Returns null instead of an empty view when no matching ticket exists, so callers must
        // check the result before adding it to a layout.
        TextView partialTripTicketText = new TextView(context);

        // Padding is converted from dp (5 top, 8 right) so the spacing stays the same across
        // screen densities.
        partialTripTicketText.setPadding(0, UIHelper.convertDpToPixelAsInt(5, context), UIHelper.convertDpToPixelAsInt(8, context), 0);
        String ticketText = getTicketTextForPartialTrip(tripEvent);
        if (!ticketText.equals("")) {
            partialTripTicketText.setText(ticketText);
            // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            partialTripTicketText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
            partialTripTicketText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            partialTripTicketText = null;
        }
        return partialTripTicketText;

    }


    /**
     * Picks the first ticket whose name contains the single-ticket identifier when one is
     * configured, or otherwise the first ticket keyed "SINGLE_TICKET" in any letter case. Example:
     * a match named "Single" priced "2,50 €" yields "Single: 2,50 €"; no match yields "", which
     * the caller turns into a null view.
     */
    private String getTicketTextForPartialTrip(TripEvent tripEvent) {
        Ticket identifiedTicket = null;

        if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) {
            for (Ticket ticket : tripEvent.getTickets()) {
                if (ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {
                    identifiedTicket = ticket;
                    break;
                }
            }
        } else {
            for (Ticket ticket : tripEvent.getTickets()) {
                if ("SINGLE_TICKET".equalsIgnoreCase(ticket.getKey())) {
                    identifiedTicket = ticket;
                    break;
                }
            }
        }

        return identifiedTicket == null ? "" : identifiedTicket.getName() + ": " + identifiedTicket.getFormattedPrice();

    }

    /**
     * render the ticket price (both on trip and partial trip level)
     *
     * @param ticket
     * @return
     */
    public String getPriceText(Ticket ticket, final Map<String, List<Ticket>> sectionisedTickets) {

        // sectionisedTickets plays no part in the result.
        String price = ticket.getFormattedFare();

        // A ticket with a null key gets no touched-zones suffix.
        if (AppConfig.getInstance().Ticket_TouchedZonesName != null && "SINGLE_TICKET".equals(ticket.getKey())) {            
            price += " (" + ticket.getTouchedZones() + ")";
        }

        return price;
    }


    /**
     * Displays the ticket info on the trip view (below trip time...).
     *
     * @param ticketingInfoFrame
     * @param trip
     */
    public void refreshTicketInfoCompanion4(View ticketingInfoFrame, Trip trip) {

        // When the ticket view is turned off, the whole frame is hidden instead of being emptied.
        if (AppConfig.getInstance().TripView_ShowTicketView) {

            TextView ticketInfo = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket);

            ticketingInfoFrame.setVisibility(View.VISIBLE);
            // An error-code ticket takes precedence over any fare display.
            Ticket errorCodeTicket = getErrorCodeTicket(trip);
            if (errorCodeTicket != null) {
                final String errorCode = errorCodeTicket.getAttribute(AppConfig.getInstance().Ticketing_Error_Code_Key);
                final String errrorCodeTranslation = I18n.get(errorCode);

                // I18n.get returning the code unchanged is treated as "no translation", and the
                // generic no-purchasable-tickets string is used instead.
                if (!errrorCodeTranslation.equalsIgnoreCase(errorCode)) {
                    ticketInfo.setText(errrorCodeTranslation);
                } else {
                    ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
                }
                // Two trailing spaces keep the text apart from a compound drawable set on the same
                // view.
                ticketInfo.setText(ticketInfo.getText() + "  ");
                ticketInfo.setCompoundDrawablePadding(10);

            } else
            {
                if (trip.getTickets().size() > 0) {

                    if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) {
                        // Every ticket whose name matches rewrites the same TextView, so the last
                        // match in list order is what remains visible.
                        for (Ticket ticket : trip.getTickets()) {
                            if (ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {

                                if (ticket == null || ticket.getFare() < 0) {
                                    ticketInfo.setText("");
                                } else {
                                    if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                                        // Non-empty unit text is joined to the fare with " / ",
                                        // e.g. "2 zones / 2,50 €  "; empty unit text leaves only
                                        // the fare and its spacing.
                                        String txt = ticket.getUnits();
                                        if (txt != null && txt.length() > 0)
                                             txt += " / ";
                                        txt += ticket.getFormattedFare() + "  ";
                                        ticketInfo.setText(txt);
                                    } else {
                                        // In button mode the fare is set without trailing spaces,
                                        // otherwise two spaces are added as padding before the
                                        // drawable.
                                        if (AppConfig.getInstance().TripView_ShowTicketButton) {
                                            ticketInfo.setText(ticket.getFormattedFare());
                                        } else {
                                            ticketInfo.setText(ticket.getFormattedFare() + "  ");
                                        }
                                    }

                                    if (AppConfig.getInstance().TripView_ShowTicketName) {
                                        TextView ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                                        ticketName.setText(ticket.getName());
                                    }

                                    if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                                        ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.tripview_shopping_cart,0);
                                    }
                                }
                            }
                        }
                    }
                    else {

                        // Without an identifier, the first ticket of the trip is shown, through
                        // the overridable getMostImportantTicket.
                        Ticket ticket = getMostImportantTicket(trip);
                        if (ticket == null || ticket.getFare() < 0) {
                            ticketInfo.setText("");
                        } else {
                            if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                                String txt = ticket.getUnits();
                                if (txt != null && txt.length() > 0)
                                    txt += " / ";
                                txt += ticket.getFormattedFare() + "  ";
                                ticketInfo.setText(txt);
                            } else {
                                if (AppConfig.getInstance().TripView_ShowTicketButton) {
                                    ticketInfo.setText(ticket.getFormattedFare());
                                } else {
                                    ticketInfo.setText(ticket.getFormattedFare() + "  ");
                                }
                            }

                            if (AppConfig.getInstance().TripView_ShowTicketName) {
                                TextView ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                                // Only this path makes the name view visible explicitly; the
                                // identifier path just sets its text.
                                ticketName.setVisibility(View.VISIBLE);
                                ticketName.setText(ticket.getName());                                
                            }

                            if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                                ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.tripview_shopping_cart,0);
                            }
                        }
                    }
                } else {

                    // The size check always holds here, so the branch depends on the trip not
                    // being individual transport and on the cart-icon flag.
                    if (!trip.isIndividualTransportTrip() && trip.getTickets().size() == 0 && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                        ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
                        ticketInfo.setText(ticketInfo.getText() + "  ");
                    }
                    else {
                        
                        if (AppConfig.getInstance().TripView_ShowTicketButton){
                            ticketInfo.setText(I18n.get("Ticket.NotAvailable"));
                        }
                        else
                            ticketInfo.setText(I18n.get("Ticket.NotAvailable"));
                    }
                }
            }
        } else {
            ticketingInfoFrame.setVisibility(View.GONE);
        }


    }



    /**
     * Unlike refreshTicketInfoCompanion4, this method does not look at TripView_ShowTicketView or
     * error-code tickets. It writes into the button when TripView_ShowTicketButton is set, and
     * into the plain text view otherwise.
     */
    public void refreshTicketInfo(View ticketingInfoFrame, Trip trip) {

        TextView ticketInfo;

        if (AppConfig.getInstance().TripView_ShowTicketButton){
            // Button is a subclass of TextView, so both views can be filled through the same
            // variable.
            ticketInfo = (Button) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_button);
        }
        else
            ticketInfo = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket);

        // The frame is made visible first and is hidden again further down only for a trip without
        // tickets in non-button mode.
        ticketingInfoFrame.setVisibility(View.VISIBLE);
        if (trip.getTickets().size() > 0) {

            if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) {
                // As in the companion method, each matching ticket overwrites the text, so the
                // last match wins.
                for (Ticket ticket : trip.getTickets()) {
                    if (ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {

                        if (ticket == null || ticket.getFare() < 0) {
                            ticketInfo.setText("");
                        } else {
                            if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                                String txt = ticket.getUnits();
                                if (txt != null && txt.length() > 0)
                                    txt += " / ";
                                txt += ticket.getFormattedFare() + "  ";
                                ticketInfo.setText(txt);
                            } else {
                                if (AppConfig.getInstance().TripView_ShowTicketButton) {
                                    ticketInfo.setText(ticket.getFormattedFare());
                                } else {
                                    ticketInfo.setText(ticket.getFormattedFare() + "  ");
                                }
                            }

                            if (AppConfig.getInstance().TripView_ShowTicketName) {
                                TextView ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                                ticketName.setText(ticket.getName());
                            }

                            if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                                ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.tripview_shopping_cart,0);
                            }
                        }
                    }
                }
            }
            else {

                // Reached only with a non-empty list, so the first-ticket lookup cannot fail here.
                Ticket ticket = getMostImportantTicket(trip);
                if (ticket == null || ticket.getFare() < 0) {
                    ticketInfo.setText("");
                } else {
                    if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
                        String txt = ticket.getUnits();
                        if (txt != null && txt.length() > 0)
                            txt += " / ";
                        txt += ticket.getFormattedFare() + "  ";
                        ticketInfo.setText(txt);
                    } else {
                        if (AppConfig.getInstance().TripView_ShowTicketButton) {
                            ticketInfo.setText(ticket.getFormattedFare());
                        } else {
                            ticketInfo.setText(ticket.getFormattedFare() + "  ");
                        }
                    }

                    if (AppConfig.getInstance().TripView_ShowTicketName) {
                        TextView ticketName = (TextView) ticketingInfoFrame.findViewById(R.id.trip_view_ticket_info);
                        ticketName.setText(ticket.getName());                                
                    }

                    if (AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                        ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.tripview_shopping_cart,0);
                    }
                }
            }
        } else {

            // For public-transport trips without tickets, the crossed-out cart drawable marks that
            // nothing can be bought.
            if (!trip.isIndividualTransportTrip() && trip.getTickets().size() == 0 && AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
                ticketInfo.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
                ticketInfo.setText(ticketInfo.getText() + "  ");
                ticketInfo.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.tripview_no_shopping_cart,0);
            }
            else {
                // Button mode keeps the frame and shows a "not available" label; otherwise the
                // frame disappears.
                if (AppConfig.getInstance().TripView_ShowTicketButton){
                    ticketInfo.setText(I18n.get("Ticket.NotAvailable"));
                }
                else
                   ticketingInfoFrame.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Opens a ticketing view for a trip.
     * @param activity
     */
    public void showTicketing(Activity activity) {

        // The intent is built on the application context but started from the activity, so the new
        // screen joins that activity's task.
        Intent ticketViewIntent = new Intent(activity.getApplicationContext(), TicketListActivity.class);
        ticketViewIntent.putExtra("TripSelected", "foo");
        activity.startActivity(ticketViewIntent);
    }

    public void showTicketList(Activity activity) {
        // Opens the ticket list without any trip extra, unlike showTicketing.
        Intent ticketViewIntent = new Intent(activity.getApplicationContext(), TicketListPlainActivity.class);        
        activity.startActivity(ticketViewIntent);
    }


    protected boolean checkPurchasability(Ticket ticket) {
        // A null network list means every ticket counts as purchasable; otherwise the ticket's
        // traffic network id must be in the list.
        return AppConfig.getInstance().Ticketing_PurchasableNetworks == null || AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId());
    }


    /**
     * Default hook: false leaves the ticket zones unchanged.
     */
    protected boolean customizeTicketZones(List<Ticket> tickets, List<Ticket> retVal, Trip trip){
        return false;
    }

    /**
     * Default hook that does nothing when a non-purchasable ticket is used.
     */
    protected void customizeNonPurchasableTicketInteraction(final View v, final Ticket ticket)
    {
        //ticket is not purchasable
    }


    /**
     * Finds the first ticket whose name equals the configured error-code key, ignoring case; null
     * means the trip has no error ticket. The key is dereferenced directly, so
     * Ticketing_Error_Code_Key must be set whenever the trip has tickets.
     */
    public static Ticket getErrorCodeTicket(final Trip trip)
    {
        Ticket errorCodeTicket = null;
        for (Ticket ticket : trip.getTickets())
        {
            if (AppConfig.getInstance().Ticketing_Error_Code_Key.equalsIgnoreCase(ticket.getName()))
            {
                errorCodeTicket = ticket;
                break;
            }
        }
        return errorCodeTicket;
    }

    /**
     * Allows to display a ticket not only by name. Useful for ticket backends that do not assign ticket names based on server translations.
     * @param ticket
     * @return
     */
    public boolean customizeTicketName( final Ticket ticket)
    {
        // Default: false, so the ticket is displayed by its name.
        return false;
    }


    /**
     * Default filter that keeps every ticket, whatever the rest of the list holds.
     */
    public boolean shouldTicketBeShown(final List<Ticket> allTickets, final Ticket ticket)
    {
        ///just show
        return true;
    }


    /**
     * HandyTicket.DE - allows customizing the ticket request. Not customized by default.
     * @param excon
     * @param ticket
     * @param origin
     * @param destination
     * @param handler
     * @return
     */
    public boolean customizeHTDTicketRequest(final ExternalConnector excon, Ticket ticket, Odv origin, Odv destination, HandyTicketDELib.VBAuskunftIDResponseHandler handler) {
        // Default: false, meaning the HandyTicket request is sent without changes.
        return false;
    }


    public TicketingCustomizer() {}
}
