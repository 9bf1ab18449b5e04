package com.ixvatro.efa.mentzticketing.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.mentzticketing.MentzTicketingDateTypeHelper;
import com.ixvatro.efa.mentzticketing.MentzTicketingDateTypeHelper.MentzTicketingDateType;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductCrawler;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductData;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOptionType;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingDescriptor;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.requests.AbstractMentzTicketingRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingGetUserCreditRequest;
import com.ixvatro.efa.mentzticketing.views.configurableoptions.MentzTicketingConfigurableOptionView;
import com.ixvatro.efa.mentzticketing.views.configurableoptions.MentzTicketingDescriptorView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingDateTimeCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingEditTextCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingSingleSelectCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingStopCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingStopSingleSelectCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.customoptions.MentzTicketingTicketHolderCustomOptionView;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingConfigurableOptionViewListener;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingDescriptorViewListener;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingProductViewListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/***
 * This view provides all user interfaces to perform a purchase of
 * an MentzTicketing product.
 * To use this view simple pass a product to it and initialize an
 * MentzTicketingProductViewListener to notify you when the product
 * has been added to a shopping cart
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MentzTicketingProductView extends LinearLayout {

	private static final String LOG_TAG = "MentzTicketingProductView";
	private static final int ERROR_NEWCUSTOMOPTION = 1;
	private static List<String> customOptionBlacklistForView = Arrays.asList("validUntil");
	
	private TextView productName;
	private TextView shortDescription;
	private TextView description;
	private Button addtocartButton;
	private GridLayout optionsGridLayout;
	private TextView hintText;
	private TextView preDefinedInfoHintText;
	private TextView ticketname;
	private TextView priceText;
	
	private MentzTicketingParentProduct product;
	private MentzTicketingProductData predefinedProductData;
	private MentzTicketingProductViewListener productViewListener;
	private LinkedList<MentzTicketingProductViewState> crawlingLevels = new LinkedList<MentzTicketingProductViewState>();
	private MentzTicketingCreditProductInfoView creditProductInfoView;
	private List<View> customOptionViews = new ArrayList<View>();
	private Map<String, Integer> userCreditInfo = null;
	private final NumberFormat priceFormatter = NumberFormat.getCurrencyInstance();
	private MentzTicketingProductCrawler productCrawler;
	private MentzTicketingManager ticketingManager;
	
	private MentzTicketingShoppingCartItem currentShoppingCartItem;
	
	private MentzTicketingStopCustomOptionView originStopView;
	private Odv originStop;
	
	public MentzTicketingProductView(Context context) {
		super(context);
		// Without a configured currency code, prices are formatted in euros.
		String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
		if (currencyCode == null) {
			currencyCode = "EUR";
		}
		Currency cur = Currency.getInstance(currencyCode);
		priceFormatter.setCurrency(cur);
		this.productCrawler = new MentzTicketingProductCrawler();
		this.ticketingManager = new MentzTicketingManager(getContext(), false);
		init(R.layout.mentzticketing_productview);
	}
	
	public MentzTicketingProductView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
		if (currencyCode == null) {
			currencyCode = "EUR";
		}
		Currency cur = Currency.getInstance(currencyCode);
		priceFormatter.setCurrency(cur);
		this.productCrawler = new MentzTicketingProductCrawler();
		this.ticketingManager = new MentzTicketingManager(getContext(), false);
		init(R.layout.mentzticketing_productview);
	}
	
	private void init(int layoutID) {
		setOrientation(VERTICAL);
		LayoutInflater inflater = (LayoutInflater)  getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        final View v = inflater.inflate(layoutID, null);
        v.setClickable(true);
        v.setFocusableInTouchMode(true);
        v.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Hiding the keyboard is posted so it runs after the touch has moved focus.
				// Returning false leaves the touch to the normal handling.
				v.post(new Runnable() {
			        public void run() {
			        	if (getContext() instanceof Activity) {
				            InputMethodManager imm = (InputMethodManager)((Activity)getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(((Activity)getContext()).getCurrentFocus().getWindowToken(), 0);	        		
			        	}
			        }
			    });
				return false;
			}
        });
        
        productName = (TextView) v.findViewById(R.id.productname);
        shortDescription = (TextView) v.findViewById(R.id.shortdescription);
        description = (TextView) v.findViewById(R.id.description);
        optionsGridLayout = (GridLayout) v.findViewById(R.id.options_gridlayout);
        hintText = (TextView) v.findViewById(R.id.hinttext);
        this.preDefinedInfoHintText = (TextView) v.findViewById(R.id.predefinedinfohinttext);
        this.ticketname = (TextView) v.findViewById(R.id.ticketname);
        this.priceText = (TextView) v.findViewById(R.id.price_text);
        this.addtocartButton = (Button) v.findViewById(R.id.addtocart_button);
        this.addtocartButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The cart item may be null while no complete product is chosen; the button is
				// kept disabled in that state.
				if (productViewListener != null) {
					productViewListener.onAddToCart(currentShoppingCartItem);
				}
			}        	
        });	
        addView(v);
	}

	/***
	 * Creates a CustomOptionView that matches the specified
	 * CustomOption
	 * @param customOption CustomOption to create a view for
	 * @param listener MentzTicketingCustomOptionViewListener to use
	 * @return MentzTicketingCustomOptionView
	 */
	private MentzTicketingCustomOptionView createCustomOptionView(MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
		MentzTicketingCustomOptionView result = null;
		// The ticket holder name is checked before the option type, so such an option gets its own
		// view whatever its type is.
		if (customOption.getName().equalsIgnoreCase("ticketHolder")) 
		{
			result = new MentzTicketingTicketHolderCustomOptionView(getContext(), customOption, listener);
		} 
		else if (customOption.getType() == MentzTicketingCustomOptionType.FREETEXT) {
			if (customOption.getName().equalsIgnoreCase("originStop")) {
				// The origin stop view is kept so a stop set later through setOriginStop reaches
				// it, and a stop set before is applied at once.
				originStopView = new MentzTicketingStopCustomOptionView(getContext(), customOption, listener);
				if (originStop != null) {
					originStopView.setStop(originStop);
				}
				result = originStopView;
			} else {
				result = new MentzTicketingEditTextCustomOptionView(getContext(), customOption, listener);
			}
		} else if (customOption.getType() == MentzTicketingCustomOptionType.SINGLE_SELECT) {
			if (customOption.getName().equalsIgnoreCase("originStop")) {
				result = new MentzTicketingStopSingleSelectCustomOptionView(getContext(), customOption, listener);
			} else {
				result = new MentzTicketingSingleSelectCustomOptionView(getContext(), customOption, listener);
			}
		} else if (customOption.getType() == MentzTicketingCustomOptionType.DATETIME) {
			// The date and time view needs the current cart item's child product, so this branch
			// runs only after a cart item exists.
			result = new MentzTicketingDateTimeCustomOptionView(getContext(), this.currentShoppingCartItem.getChildProduct(), customOption, listener);
		}
		
		if (result != null) {
			// Predefined values are matched by the custom option object as map key, not by its
			// name.
			if (this.predefinedProductData != null && this.predefinedProductData.getCustomOptions().containsKey(customOption)) {
				result.setPredefinedValue(this.predefinedProductData.getCustomOptions().get(customOption));
			}
		}
		
		return result;
	}

	/***
	 * Initializes this view with the specified MentzTicketingParentProduct.
	 * @param product MentzTicketingParentProduct to init this view with
	 */
	public void setProduct(MentzTicketingParentProduct product) {
		this.product = product;
		refreshBaseView();
		// Crawling always starts at level 0 with all child products and no implied custom options.
		goTo(0, this.product.getChildProducts(), new HashMap<MentzTicketingCustomOption, String>());
	}

	/**
	 * The stop is stored as well as passed on, so an origin stop view created later still receives
	 * it.
	 */
	public void setOriginStop(Odv stop) {
		this.originStop = stop;
		if (this.originStopView != null) {
			this.originStopView.setStop(stop);
		}
	}
	
	/***
	 * Initializes this view with the specified MentzTicketingProductData.
	 * @param productData MentzTicketingProductData to init this view with
	 */
	public void setProductData(MentzTicketingProductData productData) {
		this.predefinedProductData = productData;
		this.setProduct(productData.getChildProduct().getParentProduct());
		
		if (productData != null) {
			this.preDefinedInfoHintText.setVisibility(VISIBLE);
		}
	}
	
	/***
	 * Sets the MentzTicketingProductViewListener to use with this product view
	 * @param productViewListener MentzTicketingProductViewListener to use
	 */
	public void setProductViewListener(MentzTicketingProductViewListener productViewListener) {
		this.productViewListener = productViewListener;
	}
	
	/***
	 * Call whenever the crawling path depth is increased
	 * 
	 * @param level Depth of the new level
	 * @param remainingChildProducts Child products that match the level
	 * @param impliedCustomOptions Map containing all custom options that belong to the level
	 */
	private void goTo(int level, List<MentzTicketingChildProduct> remainingChildProducts, final Map<MentzTicketingCustomOption, String> impliedCustomOptions) {
		this.ticketname.setVisibility(GONE);
		this.addtocartButton.setEnabled(false);
		this.priceText.setVisibility(GONE);
		this.currentShoppingCartItem = null;
		
		// Change to level occurred and we have already passed the desired level...
		if (crawlingLevels.size() >= level) {
			// Remove any option views of levels that are deeper, 'cause we're gonna
			// have a different choice now
			removeAllCustomOptionViews();
			removeCreditInfoView();
			originStopView = null;
			
			// Remove all view elements related to crawling levels deeper than 
			// the specified "level" 
			List<MentzTicketingProductViewState> crawlingLevelsToRemove = new ArrayList<MentzTicketingProductViewState>();
			// States are gathered first and removed afterwards because removing from
			// crawlingLevels inside this index loop would shift the indices being read.
			for (int i=level; i<crawlingLevels.size(); i++) {
				for (View v : crawlingLevels.get(i).relatedViews) {
					optionsGridLayout.removeView(v);
				}
				crawlingLevelsToRemove.add(crawlingLevels.get(i));
			}
			
			for (MentzTicketingProductViewState vs : crawlingLevelsToRemove) {
				crawlingLevels.remove(vs);
			}
		} 
		
		// New crawling level state used for this level
		final MentzTicketingProductViewState viewState = new MentzTicketingProductViewState();
		// Each state links to the state of the level above, so the chain of choices can be
		// followed back from the deepest level.
		if (crawlingLevels.size() > 0) {
			viewState.previousState = crawlingLevels.getLast();
		}
		viewState.remainingChildProducts = remainingChildProducts;
		viewState.level = level;
		
		// Check if the current product has any more configurable option we have not yet handled
		if (product.getConfigurableOptions().size() > level) {
			// Ok, so there are (more) configurable options, so lets get the current one of this level
			MentzTicketingConfigurableOption currentConfigurableOption = product.getConfigurableOptions().get(level);
			// Find out, what values this configurable option may take.
			// Therefore, use either of
			// 	1.) The remaining child products if no predefined product data is available
			//	2.) The predefined child product if a predefined product data is available
			List<MentzTicketingChildProduct> predefinedChildProductList = null;
			if (this.predefinedProductData != null) {
				predefinedChildProductList = new ArrayList<MentzTicketingChildProduct>();
				predefinedChildProductList.add(this.predefinedProductData.getChildProduct());
			}
			// With predefined product data, the values offered are limited to those of the
			// predefined child product; otherwise they come from all child products still matching
			// the earlier choices.
			List<MentzTicketingConfigurableOption> childConfigurableOptions = this.productCrawler.findConfigurableOptions(predefinedChildProductList != null ? predefinedChildProductList : viewState.remainingChildProducts, currentConfigurableOption.getKey());

			// In case there are zero possible values in the resulting childConfigurableOptions, there
			// seem to be no charge products that match this configurable options. Continue with
			// the custom options of the first remaining child product immediately
			if (childConfigurableOptions.size() == 0) {
				// Level entered. Add new view state that contains
				// the children that match the choice
				crawlingLevels.add(viewState);
				
				// Refresh price that will be displayed in the view
				// (but only if this product does not support a credit mechanic. In the latter
				// case we have to calculate the right price later, because we don't know
				// the amount of credits required here)
				if (this.product.getCreditProductInfo() == null || this.product.getCreditProductInfo().getChargeSKU() == null) {
					this.priceText.setText(priceFormatter.format(remainingChildProducts.get(0).getPrice()));
					priceText.setVisibility(VISIBLE);
					this.ticketname.setText(remainingChildProducts.get(0).getName());
					this.ticketname.setVisibility(VISIBLE);
				}
				
				// No choice left for this configurable option -> go to custom options
				MDVLogger.d(MentzTicketingProductView.LOG_TAG, "RemainingChildProducts=" + remainingChildProducts.size() + ", querying custom options");
				// A fresh cart item is created for the chosen child product, and the custom option
				// values implied by earlier descriptor choices are copied into it.
				this.currentShoppingCartItem = new MentzTicketingShoppingCartItem(remainingChildProducts.get(0));
				if (impliedCustomOptions != null) {
					for (MentzTicketingCustomOption key : impliedCustomOptions.keySet()) {
						this.currentShoppingCartItem.addCustomOption(key.getName(), impliedCustomOptions.get(key));
					}
				}
				initCreditInfoToViewState();
				initCustomOptions(remainingChildProducts.get(0), impliedCustomOptions);
			} else {
				// There are more choices, so create a user interface that allows the
				// enduser to make a decision
				
				// Check, if there is a descriptor for the current configurable option. If yes, we create a special
				// view for this.
				if (product.getDescriptors() != null && product.getDescriptors().containsKey(currentConfigurableOption)) {
					crawlingLevels.add(viewState);
					
					MentzTicketingDescriptor descriptor = product.getDescriptors().get(currentConfigurableOption);
					
					// To be able to introduce the user to this descriptor, we check if
					// a resource exists that is called
					//     "mentzticketing_descriptortitle_<key>"
					int resId = getContext().getResources().getIdentifier("mentzticketing_descriptortitle_"+descriptor.getConcernedConfigurableOption().getKey(), "string", getContext().getPackageName());
					if (resId > 0) {
						GridLayout.LayoutParams params = new GridLayout.LayoutParams();
						params.width = LayoutParams.MATCH_PARENT;
						params.height = LayoutParams.WRAP_CONTENT;
						params.columnSpec = GridLayout.spec(0, 2);

						TextView title = new TextView(getContext());
				        title.setLayoutParams(params);
				        title.setPadding(20, 20, 20, 0);
				        title.setText(resId);
						viewState.relatedViews.add(title);
						this.optionsGridLayout.addView(title, params);							
					} 
					
					MentzTicketingDescriptorView descriptorView = new MentzTicketingDescriptorView(getContext(), descriptor, childConfigurableOptions, predefinedProductData, new MentzTicketingDescriptorViewListener(){

						@Override
						public void onConfigurableOptionFound(MentzTicketingConfigurableOption configurableOption, 
								Map<MentzTicketingCustomOption, String> descriptorCustomOptions) {
							// Options implied by earlier levels are merged into the descriptor's
							// own map, so they are carried on to every deeper level; on an equal
							// key the earlier value wins.
							descriptorCustomOptions.putAll(impliedCustomOptions);
							// The next level is reached with only the child products whose option
							// matches the chosen key and value.
							goTo(viewState.level+1, 
									productCrawler.crawlConfigurableOptions(viewState.remainingChildProducts, configurableOption.getKey(), configurableOption.getValue()),
									descriptorCustomOptions);
						}
						
					});
					viewState.relatedViews.add(descriptorView);
					GridLayout.LayoutParams params = new GridLayout.LayoutParams();
					params.width = LayoutParams.MATCH_PARENT;
					params.height = LayoutParams.WRAP_CONTENT;
					params.columnSpec = GridLayout.spec(0, 2);
					this.optionsGridLayout.addView(descriptorView, params);							
				} else {
					// Level entered. Add new view state that contains
					// the children that match the choice
					crawlingLevels.add(viewState);
					
					MentzTicketingConfigurableOptionView cov = new MentzTicketingConfigurableOptionView(getContext(), currentConfigurableOption, 
							childConfigurableOptions, new MentzTicketingConfigurableOptionViewListener() {
						@Override
						public void onConfigurableOptionFound(
								MentzTicketingConfigurableOption configurableOption) {
							goTo(viewState.level+1, productCrawler.crawlConfigurableOptions(
									viewState.remainingChildProducts, configurableOption.getKey(), 
									configurableOption.getValue()), impliedCustomOptions);
						}});
					// Predefined product data fixes the choice, so the option control is shown but
					// cannot be changed.
					if (this.predefinedProductData != null) {
						cov.setEnabled(false);
					}
					GridLayout.LayoutParams params = new GridLayout.LayoutParams();
					params.setGravity(Gravity.START | Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);
					viewState.relatedViews.add(cov.getLabelView());
					this.optionsGridLayout.addView(cov.getLabelView(), params);
					viewState.relatedViews.add(cov);
					GridLayout.LayoutParams controlParams = new GridLayout.LayoutParams();
					controlParams.setGravity(Gravity.START | Gravity.END | Gravity.CENTER_VERTICAL);
					// A width of 0 together with START and END gravity lets the control stretch
					// over the rest of its grid column.
					controlParams.width = 0;
					this.optionsGridLayout.addView(cov, controlParams);
				}
			}
		} else {
			// Level entered. Add new view state that contains
			// the children that match the choice
			crawlingLevels.add(viewState);
			
			// No configurable options left -> refresh price that will be displayed in the
			// view (but only if this product does not support a credit mechanic. In the latter
			// case we have to calculate the right price later, because we don't know
			// the amount of credits required here)
			if (this.product.getCreditProductInfo() == null || this.product.getCreditProductInfo().getChargeSKU() == null) {
				this.priceText.setText(priceFormatter.format(remainingChildProducts.get(0).getPrice()));
				priceText.setVisibility(VISIBLE);
				this.ticketname.setText(remainingChildProducts.get(0).getName());
				this.ticketname.setVisibility(VISIBLE);
			}
				
			MDVLogger.d(MentzTicketingProductView.LOG_TAG, "RemainingChildProducts=" + remainingChildProducts.size() + ", querying custom options");
			this.currentShoppingCartItem = new MentzTicketingShoppingCartItem(remainingChildProducts.get(0));
			if (impliedCustomOptions != null) {
				for (MentzTicketingCustomOption key : impliedCustomOptions.keySet()) {
					this.currentShoppingCartItem.addCustomOption(key.getName(), impliedCustomOptions.get(key));
				}
			}
			
			// No configurable options left -> init credit info view...
			if (product.getConfigurableOptions().size() == crawlingLevels.size()-1) {
				initCreditInfoToViewState();
			}
			// and go to custom option part
			initCustomOptions(remainingChildProducts.get(0), impliedCustomOptions);
		}
	}

	/***
	 * Removes the existing credit product info view.
	 */
	private void removeCreditInfoView() {
		if (this.creditProductInfoView != null) {
			this.optionsGridLayout.removeView(this.creditProductInfoView);
			this.creditProductInfoView = null;
		}
	}
	
	/***
	 * Adds a view to display required and available credits to the currently crawled product
	 */
	private void initCreditInfoToViewState() {
		if (product.getCreditProductInfo() != null && product.getCreditProductInfo().getChargeSKU() != null) {
			this.creditProductInfoView = new MentzTicketingCreditProductInfoView(getContext());
			
			// Credits are fetched from the server only once per view; later levels reuse the
			// stored map. The request answers on another thread, so results are posted to the
			// credit view to update the UI.
			if (this.userCreditInfo == null) {
				final MentzTicketingCreditProductInfoView infoView = this.creditProductInfoView;
				MentzTicketingGetUserCreditRequest getUserCreditRequest = new MentzTicketingGetUserCreditRequest(new AbstractMentzTicketingRequest.MentzTicketingRequestListener() {

					@Override
					public void onRequestFailed(AbstractMentzTicketingRequest request) {
						infoView.post(new Runnable(){
							@Override
							public void run() {
								infoView.setErrorMessage(I18n.get("MentzTicketing.Error.GETUSERCREDIT"));
							}
						});
					}

					@Override
					public void onRequestFinished(AbstractMentzTicketingRequest request) {
						userCreditInfo = ((MentzTicketingGetUserCreditRequest)request).getUserCredit();
						infoView.post(new Runnable(){

							@Override
							public void run() {
								if (infoView == creditProductInfoView && currentShoppingCartItem != null) {
									fillCreditInfoView(infoView);
								}
							}
							
						});
					}
					
				}, ticketingManager.getToken());
				getUserCreditRequest.request();;
			} else {
				fillCreditInfoView(this.creditProductInfoView);
			}
				
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.columnSpec = GridLayout.spec(1, 1);
			params.setGravity(Gravity.START | Gravity.END | Gravity.CENTER_VERTICAL);
			params.width = 0;
			// The credit view goes into the second grid column only, next to the label column.
			this.optionsGridLayout.addView(this.creditProductInfoView, params);
		}	
	}
	
	/***
	 * Fill the view of credit informations
	 * 
	 * @param creditProductInfoView View containing the CreditProductInfo
	 */
	private void fillCreditInfoView(MentzTicketingCreditProductInfoView creditProductInfoView) {
		// The credit map is keyed by charge SKU; a product whose SKU is absent from the user's
		// credits is shown as a credit lookup error rather than as zero credits.
		if (!this.userCreditInfo.containsKey(currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU())) {
			creditProductInfoView.setErrorMessage(I18n.get("MentzTicketing.Error.GETUSERCREDIT"));								
		} else {
			int requiredCredits = this.currentShoppingCartItem.getChildProduct().getNumCredits();
			int availableCredits = this.userCreditInfo.get(currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU());
			creditProductInfoView.setAvailableCreditValue(availableCredits);
			if (AppConfig.getInstance().MentzTicketing_ShowRequiredCreditValue) {
				creditProductInfoView.setRequiredCreditValue(requiredCredits);
			}
			
			MentzTicketingParentProduct creditProduct = this.currentShoppingCartItem.getChildProduct().getParentProduct();
			// A negative difference means the user lacks credits and must buy more; zero or more
			// means the balance already covers the ticket, so the child product's name is shown
			// instead of a price.
			int creditDifference = availableCredits - requiredCredits;
			if (creditDifference < 0) {
				// Number of credit packs to buy so the balance covers the ticket; for example 3
				// available and 10 required give a shortfall of 7, and packs of 5 credits give
				// ceil(7 / 5) = 2 packs.
				int quantity = (int) Math.ceil((double) Math.abs(creditDifference) / (double) creditProduct.getCreditProductInfo().getNumberOfCreditsToAdd());
				// The shown price is the price of the credit product times the pack count, not the
				// child product's own price; with a pack price of 4.50 and 2 packs, 9.00 is shown.
				float completePrice = creditProduct.getPrice() * quantity;
				this.priceText.setText(priceFormatter.format(completePrice));
				this.priceText.setVisibility(VISIBLE);
				
				String ticketText;
				if (quantity>1) {
				    ticketText = getResources().getString(R.string.mentzticketing_confirmtemplate_multipurchase);
				} else {
				    ticketText = getResources().getString(R.string.mentzticketing_confirmtemplate_singlepurchase);
				}
				ticketText = ticketText.replace("$quantity$", String.valueOf(quantity));
				ticketText = ticketText.replace("$ticketname$", this.currentShoppingCartItem.getChildProduct().getParentProduct().getName());
				// An optional string resource named after the lower-cased charge SKU supplies the
				// unit text; when none exists, the placeholder is replaced by an empty string so
				// no raw token stays in the text.
				int id = getResources().getIdentifier("mentzticketing_unittemplate_"+this.currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getChargeSKU().toLowerCase(), "string", getContext().getPackageName());
				if (id>0) {
				    ticketText = ticketText.replace("$amountCredits$", " ("+getResources().getString(id).replace("{$}", String.valueOf(this.currentShoppingCartItem.getChildProduct().getParentProduct().getCreditProductInfo().getNumberOfCreditsToAdd()))+")");
				} else {
				    ticketText = ticketText.replace("$amountCredits$",  "");
				}
				
				this.ticketname.setText(ticketText);
			} else {
				this.ticketname.setText(this.currentShoppingCartItem.getChildProduct().getName());
			}
			this.ticketname.setVisibility(VISIBLE);
		}				
	}

	/***
	 * Removes all values that are related to currently partly build
	 * custom options. All shown values of these options will be lost
	 * in this process.
	 */
	private void removeAllCustomOptionViews() {
		for (View v : customOptionViews) {
			this.optionsGridLayout.removeView(v);
		}
		customOptionViews.clear();
	}
	
	/***
	 * This method initiates the GUI part for the custom options related to the specified
	 * MentzTicketingChildProduct
	 * 
	 * @param virtualProduct MentzTicketingChildProduct to get the custom options from
	 */
	private void initCustomOptions(final MentzTicketingChildProduct virtualProduct, final Map<MentzTicketingCustomOption, String> impliedCustomOptions) {
		final LinkedHashMap<String, MentzTicketingCustomOption> customOptionsByName = new LinkedHashMap<String, MentzTicketingCustomOption>();
		
		MentzTicketingCustomOptionViewListener listener = new MentzTicketingCustomOptionViewListener() {
			@Override
			public void onValueChanged(String customOptionName, String newValue) {
				// An empty value removes the option from the cart item, so a required option
				// counts as unfilled again.
				if ("".equals(newValue)) {
					currentShoppingCartItem.removeCustomOption(customOptionName);
				} else {
					currentShoppingCartItem.addCustomOption(customOptionName, newValue);
					// When validFrom changes and the product has a validUntil option, validUntil
					// is derived rather than entered; it is hidden from the view by the blacklist.
					if (customOptionName.equalsIgnoreCase("validFrom")) {
						if (customOptionsByName.containsKey("validUntil")) {
							// The value -1 is copied unchanged to validUntil.
							if ("-1".equals(newValue)) {
								currentShoppingCartItem.addCustomOption("validUntil", newValue);
							} else {
								Calendar cal = Calendar.getInstance();
								try {
									MentzTicketingDateType dateType = MentzTicketingDateTypeHelper.getInstance(getContext()).getDateType(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(newValue));
									
									int validityMinutes = virtualProduct.getValidityMinutes();
									// On Saturdays, Sundays and holidays the weekend validity is
									// used, but only if it is not 0; for example validFrom 08:00
									// with 90 minutes gives validUntil 09:30.
									if (virtualProduct.getValidityMinutesWeekend() != 0 && (dateType == MentzTicketingDateType.SUNDAY_OR_HOLIDAY || dateType == MentzTicketingDateType.SATURDAY)) {
										validityMinutes = virtualProduct.getValidityMinutesWeekend();
									}
	 			                    cal.setTime(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(newValue));
	 			                    cal.add(Calendar.MINUTE, validityMinutes);
								} catch (ParseException e) {
								}
			                    // If validFrom cannot be parsed, the calendar still holds the
			                    // current time, so validUntil is set to now.
			                    currentShoppingCartItem.addCustomOption("validUntil", MentzTicketingManager.getTicketingSystemDateTimeFormat().format(cal.getTime()));							
							}
						}
					}
				}
				
				// Purchase is enabled and the hint hidden only when the cart item reports every
				// required value as set.
				if (currentShoppingCartItem.isReadyToPurchase()) {
					addtocartButton.setEnabled(true);
					hintText.setVisibility(GONE);
				} else {
					addtocartButton.setEnabled(false);
					hintText.setVisibility(VISIBLE);
				}
			}

			@Override
			public void onOdvSuggestRequired(String customOptionName) {
				if (customOptionName.equalsIgnoreCase("originStop")) {
					if (productViewListener != null) {
						productViewListener.onOdvSuggestRequired("Origin_MentzTicketing");
					}
				}
			}
		};
		
        // If there are required fields, show them as first options
		List<MentzTicketingCustomOption> mergedRequiredOptions = new ArrayList<MentzTicketingCustomOption>(); 
		// Required options already implied by earlier choices get no field of their own.
		for (MentzTicketingCustomOption option : this.product.getRequiredCustomOptions()) {
			if (!impliedCustomOptions.keySet().contains(option)) {
				mergedRequiredOptions.add(option);
			}
		}

		// Correctly position required fields from the ChildProduct in the list
		for (MentzTicketingCustomOption option : virtualProduct.getRequiredCustomOptions()) {
			if (!impliedCustomOptions.keySet().contains(option)) {
				int index = -1;
				for (int i=0; i<mergedRequiredOptions.size(); i++) {
					if (mergedRequiredOptions.get(i).getName().equals(option.getName())) {
						mergedRequiredOptions.remove(i);
						index = i;
						break;
					}
				}
				if (index != -1) {
					mergedRequiredOptions.add(index, option);
				} else {
					mergedRequiredOptions.add(option);
				}
			}
		}

		if (mergedRequiredOptions.size() > 0) {
			for (MentzTicketingCustomOption  customOption : mergedRequiredOptions) {
				// Add this customOption to a map, because it could be contained in both, the
				// product optional/required options and virtualProduct optional/required options...
				customOptionsByName.put(customOption.getName(), customOption);
				
				// Creating custom options that have the value set to null marks them
				// as "requires value" in the shopping cart item
				currentShoppingCartItem.addCustomOption(customOption.getName(), null);
			}
			
			// Add all required options found to the overall view
			for (String key : customOptionsByName.keySet()) {
				// Blacklisted options are still kept in the cart item but get no view.
				if (!customOptionBlacklistForView.contains(key)) {
					MentzTicketingCustomOptionView v = createCustomOptionView(customOptionsByName.get(key), listener);
					if (v == null) {
						// A null view means the option has a type no view is made for; building
						// stops and the option views already added are removed.
						handleError(ERROR_NEWCUSTOMOPTION);
						return;
					}
					// Label and control are both listed so a later level change removes both from
					// the grid.
					customOptionViews.add(v.getLabelView());
					customOptionViews.add(v);
					GridLayout.LayoutParams params = new GridLayout.LayoutParams();
					params.setGravity(Gravity.START | Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);
					this.optionsGridLayout.addView(v.getLabelView(), params);
					GridLayout.LayoutParams controlParams = new GridLayout.LayoutParams();
					controlParams.setGravity(Gravity.START | Gravity.END | Gravity.CENTER_VERTICAL);
					controlParams.width = 0;
					this.optionsGridLayout.addView(v, controlParams);				
				}
			}
		}

		// If there are optional fields, add a small hint text above
		// the views showing the optional fields
		if (virtualProduct.getOptionalCustomOptions().size() + product.getOptionalCustomOptions().size() > 0) {
			LinearLayout headerLL = new LinearLayout(getContext());
			headerLL.setOrientation(VERTICAL);
			GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
			gridParams.width = LayoutParams.MATCH_PARENT;
			gridParams.height = LayoutParams.WRAP_CONTENT;
			gridParams.columnSpec = GridLayout.spec(0, 2);
			headerLL.setLayoutParams(gridParams);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,  (float)1, getResources().getDisplayMetrics() ));
			LinearLayout separator = new LinearLayout(getContext());
			separator.setLayoutParams(params);
			separator.setBackgroundColor(Color.GRAY);
			separator.setPadding(0, 0, 0, 24);
			headerLL.addView(separator);
			
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(HORIZONTAL);
			ll.setPadding(20, 20, 20, 12);
			
			
			TextView title = new TextView(getContext());
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			title.setLayoutParams(llParams);
			title.setText(R.string.mentzticketing_optional);
			ll.addView(title);
			headerLL.addView(ll);
			customOptionViews.add(headerLL);
			
			this.optionsGridLayout.addView(headerLL);
		}
		
		for(MentzTicketingCustomOption customOption : virtualProduct.getOptionalCustomOptions()) {
			customOptionsByName.put(customOption.getName(), customOption);
			
			if (!customOptionBlacklistForView.contains(customOption.getName())) {
				MentzTicketingCustomOptionView v = createCustomOptionView(customOption, listener);
				if (v == null) {
					handleError(ERROR_NEWCUSTOMOPTION);
					return;
				}				
				
				if (v.getLabelView() != null) {
					customOptionViews.add(v.getLabelView());
					GridLayout.LayoutParams params = new GridLayout.LayoutParams();
					params.setGravity(Gravity.CENTER_VERTICAL);
					this.optionsGridLayout.addView(v.getLabelView(), params);
				}
				
				customOptionViews.add(v);
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				// Without a label, the control spans both grid columns.
				if (v.getLabelView() != null) {
					params.columnSpec = GridLayout.spec(1, 1);
				}
				else {
					params.columnSpec = GridLayout.spec(0, 2);
				}
				params.width = LayoutParams.MATCH_PARENT;
				params.setGravity(Gravity.CENTER_VERTICAL);
				this.optionsGridLayout.addView(v, params);
			}		
		}
		
		for (MentzTicketingCustomOption customOption : product.getOptionalCustomOptions()) {
			customOptionsByName.put(customOption.getName(), customOption);
			
			
			if (!customOptionBlacklistForView.contains(customOption.getName())) {
				MentzTicketingCustomOptionView v = createCustomOptionView(customOption, listener);
				if (v == null) {
					handleError(ERROR_NEWCUSTOMOPTION);
					return;
				}
				
				if (v.getLabelView() != null) {
					this.customOptionViews.add(v.getLabelView());
					GridLayout.LayoutParams params = new GridLayout.LayoutParams();
					params.setGravity(Gravity.CENTER_VERTICAL);					
					this.optionsGridLayout.addView(v.getLabelView(), params);
				}
				this.customOptionViews.add(v);
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				if (v.getLabelView() != null) {
					params.columnSpec = GridLayout.spec(1, 1);
				}
				else {
					params.columnSpec = GridLayout.spec(0, 2);
				}
				params.width = LayoutParams.MATCH_PARENT;
				params.setGravity(Gravity.CENTER_VERTICAL);
				this.optionsGridLayout.addView(v, params);
			}						
		}

		// The state is checked once all fields exist, since predefined values may already complete
		// the item.
		if (currentShoppingCartItem.isReadyToPurchase()) {
			hintText.setVisibility(GONE);
			addtocartButton.setEnabled(true);
		} else {
			hintText.setVisibility(VISIBLE);
			addtocartButton.setEnabled(false);
		}
	}
	 
	/***
	 * This method handles the case if this app does not support 
	 * custom options of certain types. It creates according text 
	 * fields
	 * @param errorcode Type of the error that has occurred
	 */
	private void handleError(int errorcode) {
		if (errorcode == ERROR_NEWCUSTOMOPTION) {
			removeAllCustomOptionViews();
			TextView errorView = new TextView(getContext());
			errorView.setText("Dieses Ticket kann in dieser Appversion leider nicht gekauft werden. Gibt es eventuell ein App-Update?#");
			//TODO: translate, add
		}
	}
	
	/***
	 * Refreshes the viewState to a view where 
	 * nothing has been chosen. 
	 */
	private void refreshBaseView() {
		// Resets every level, view and the origin stop view before a new product is shown.
		this.crawlingLevels.clear();
		this.hintText.setVisibility(VISIBLE);
		this.addtocartButton.setEnabled(false);
		this.optionsGridLayout.removeAllViews();
		removeAllCustomOptionViews();
		removeCreditInfoView();
		this.originStopView = null;
		
		String productNameText;
		// With predefined product data, the name comes from the predefined child product's parent.
		if (this.predefinedProductData != null) {
			productNameText = this.predefinedProductData.getChildProduct().getParentProduct().getName();
			
		} else {
			productNameText = this.product.getName();
		}
		this.productName.setText(productNameText);
		this.shortDescription.setText(this.product.getShortDescription());
		this.description.setText(this.product.getDescription());			
	}
	
	/***
	 * This class represents the state of the user in
	 * a crawling hierarchy. 
	 */
	private class MentzTicketingProductViewState {
		
		public MentzTicketingProductViewState previousState;
		public List<MentzTicketingChildProduct> remainingChildProducts;
		public List<View> relatedViews = new ArrayList<View>();
		public int level;
	}	
}
