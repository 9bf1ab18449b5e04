/*
 * Builds the HandyTicketDE settings entry and the purchase header for ticket lists. The traffic
 * network chooser reads the chosen network id from the app preference
 * "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork" and shows it in its summary. When the
 * selection dialog returns a network, it rebuilds the summary and removes "htdlib_synchronized".
 * The purchase view picks one single ticket from the list. Its button injects the context into
 * TicketingManager, adds a copy of that ticket tagged with this backend's name to the cart and
 * starts the purchase.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

public class HandyTicketDELibUI extends MobileTicketingUI {

	/**
	 * Backend whose name is set as the category's extra and on each ticket put in the cart.
	 */
	HandyTicketDELib ticketing;
	
	public HandyTicketDELibUI(HandyTicketDELib ticketing) {
		super();
		
		this.ticketing = ticketing;
	}

	/**
	 * Same view as generateCommonPurchaseView, so it may be null when no purchase button applies.
	 */
	@Override
	public View generateAvailableTicketsListHeaderView(final Context context,List<Ticket> availableTickets) {
		
		return createGenericPurchaseView(context, availableTickets);
	}

	/**
	 * The summary text carries a $TRAFFIC_NETWORK$ placeholder. A stored id such as "3" is parsed,
	 * looked up in the available-network map, and that entry's net is localized under
	 * "HandyTicketDE.TN." plus net. With no stored id, the localized "None" is used. A stored
	 * value that is not a number throws NumberFormatException.
	 */
	@SuppressWarnings("deprecation")
	private Preference generateChooseNetworkButton(PreferenceCategory myPrefCat, final Context context) {

		final Preference chooseNetworkButton = new Preference(context);
		chooseNetworkButton.setKey("HandyTicketDEChooseNetworkButton");
		chooseNetworkButton.setTitle(R.string.handy_ticket_prefs_trafficnetwork);
		String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
		if(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork")!=null){
			int selectedKVP = Integer.parseInt(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"));
			Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context);
			String net = availableTrafficNetworks.get(selectedKVP).net;
			net = I18n.get("HandyTicketDE.TN."+net); //localize traffic network
			summary = summary.replace("$TRAFFIC_NETWORK$", net);
		} else {
			summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));
		}
		chooseNetworkButton.setSummary(summary);

		// Returning true marks the click as handled.
		chooseNetworkButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			
			@Override
			public boolean onPreferenceClick(Preference preference) {

				HTDTrafficNetworkSelectionDialog dialog = new HTDTrafficNetworkSelectionDialog(context, new HTDTrafficNetworkSelectionDialog.SelectionDialogListener() {
					
					@Override
					public void onDialogClosed(HTDTrafficNetworkSelectionDialog.TrafficNetwork newTrafficNetwork) {
						
						// A null result leaves both the summary and the synchronization flag
						// unchanged.
						if(newTrafficNetwork != null){
							// Updating Summary to use the new Traffic Network 
							String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
							// Reads the stored preference again rather than newTrafficNetwork, so
							// the summary shows whatever id the dialog saved.
							if(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork")!=null){
								int selectedKVP = Integer.parseInt(ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"));
								Map<Integer, HTDTrafficNetworkSelectionDialog.TrafficNetwork> availableTrafficNetworks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context);
								String net = availableTrafficNetworks.get(selectedKVP).net;
								net = I18n.get("HandyTicketDE.TN."+net); //localize traffic network
								summary = summary.replace("$TRAFFIC_NETWORK$", net);
							} else {
								summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));
							}
							chooseNetworkButton.setSummary(summary);

							// Reset the synchronization flag
							ProfileManager.getInstance(context).removeAppPreference("htdlib_synchronized");
						}
					}
				});
				dialog.show();

				return true;
			}
		});
		return chooseNetworkButton;
	}


	/**
	 * Returns null and adds nothing to the screen unless the config allows changing the traffic
	 * network. Otherwise the category is added to the screen first, then the button into it.
	 */
	@Override
	public PreferenceCategory generatePreferenceCatgory(Context context,PreferenceScreen myPrefsContainerGroup) {
		MDVPreferenceCategory myPrefCat = new MDVPreferenceCategory(context);
		myPrefCat.setMdvExtra(ticketing.getName());
		myPrefCat.setTitle(R.string.handy_ticket_de);
		myPrefCat.setOrderingAsAdded(true);

		Preference chooseNetworkButton = null;

		if(AppConfig.getInstance().HandyTicketDE_AllowTrafficNetworkChange){
			chooseNetworkButton = generateChooseNetworkButton(myPrefCat, context);
			// Integer.MAX_VALUE orders the button after any other preference in this category.
			chooseNetworkButton.setOrder(Integer.MAX_VALUE);
		}

		if(chooseNetworkButton !=null){

			myPrefsContainerGroup.addPreference(myPrefCat);
			if(chooseNetworkButton !=null){
				myPrefCat.addPreference(chooseNetworkButton);
			}
		} else {
			myPrefCat = null;
		}

		return myPrefCat;
	}

	/**
	 * Returns null when the generic purchase button is off in config, when no ticket matches, or
	 * when the matching ticket's traffic network is not purchasable.
	 */
	protected View createGenericPurchaseView(final Context context, List<Ticket> availableTickets) {
		LinearLayout ll = null;
		
		if(AppConfig.getInstance().Ticket_ShowGenercPurchaseButton){
			Ticket singleTicket = null;

			// The first ticket wins: either key "SINGLE_TICKET" or a name containing the
			// configured identifier; a ticket whose name is null throws here.
			for(Ticket t : availableTickets){
				if("SINGLE_TICKET".equals(t.getKey())
					|| (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null
					&& t.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier))){

					singleTicket = t;
					break;
				}
			}

			if(singleTicket!=null){
				final Ticket ticket = singleTicket;

				// If there is a filter on Traffic Network used for Purchase, we have to check if the ticket is in that 
				// network
	
				boolean isPurchasable = true;
	
				// A null list means no network filter, so every matched ticket stays purchasable.
				if(AppConfig.getInstance().Ticketing_PurchasableNetworks != null){
					if(!AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId())){
						isPurchasable = false;
					}
				}
	
				if(isPurchasable){
					// Inflated with no parent, so the caller must attach the header.
					ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.handy_ticket_list_header, null);
		
					LinearLayout.LayoutParams lp = UIHelper.generateLLParamsWrapContentMatchParent();
					// Weight 1 lets the title take the width the button leaves free.
					lp.weight=1;
		
					TextView tv = (TextView) ll.findViewById(R.id.header_title);
					tv.setText(context.getString(R.string.ticketingGenericPurchaseButton));
					tv.setLayoutParams(lp);
		
					ImageButton button = (ImageButton) ll.findViewById(R.id.purchase_button);
					lp = UIHelper.generateLLParamsWrapContentMatchParent();
		
				
					button.setImageResource(R.drawable.shopping_cart);				
					button.setLayoutParams(lp);
					button.setContentDescription(context.getString(R.string.purchase));
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ITicketingManager tm = TicketingManager.getInstance();
		
							try {
								tm.inject(context);
							} catch (MobileTicketingException e) {
							}
		
							// The cart gets a new Ticket built from the listed one, and the
							// backend name is set on that new object.
							Ticket t = new Ticket(ticket);
							t.setSelectedTicketingBackend(ticketing.getName());
							
							tm.addToCart(t);
							// Purchase starts right after the add, so the cart must already hold
							// the ticket.
							tm.purchaseTickets();
						}
					});
				}
			}
		}
		return ll;
	}
	
	/**
	 * Generates a common purchase view for the given tickets
	 */
	@Override
	public View generateCommonPurchaseView(final Context context, List<Ticket> availableTickets) {

		return createGenericPurchaseView(context, availableTickets);
	}

	/**
	 * No welcome dialog is provided by this backend
	 */
	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback authenticatorCallback) {
		
		return null;
	}

	/**
	 * No ticket details view is provided by this backend
	 */
	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback) {
		
		return null;
	}
}
