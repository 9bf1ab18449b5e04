/*
 * Connects the app to a remote ticketing server and keeps the user's ticketing state on the
 * device. Sign-in stores the returned token AES-encrypted in app preferences. The token then
 * drives requests for the profile, credits, product catalogue and orders, and purchased tickets
 * are written encrypted to files for each customer. Requests run asynchronously and report either
 * to this manager, whose onRequestFinished and onRequestFailed branch on the request type, or to
 * inline listeners. Some methods block the caller with wait/notify until such a callback arrives
 * or a timeout passes. Results reach registered IMentzTicketingListener objects, while the
 * profile, product map and server time offset are static and shared by all instances.
 */
package com.ixvatro.efa.mentzticketing;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.NaturalOrderUtil;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.mentzticketing.MentzTicketingError.ErrorType;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserData;
import com.ixvatro.efa.mentzticketing.requests.AbstractMentzTicketingRequest;
import com.ixvatro.efa.mentzticketing.requests.AbstractMentzTicketingRequest.MentzTicketingRequestListener;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingAddToCartRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingBuyUserCreditRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingCreateOrderRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingGetUserCreditRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingGetUserDataRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingHeadRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingListOrdersRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingListProductsRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingSignInRequest;
import com.ixvatro.efa.mentzticketing.requests.MentzTicketingUseUserCreditRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the request listener itself, so any request built with this as its listener routes
 * its outcome through onRequestFinished and onRequestFailed below.
 */
@SuppressWarnings("Convert2Diamond")
public class MentzTicketingManager implements AbstractMentzTicketingRequest.MentzTicketingRequestListener
{
    private static final String LOG_TAG = "MentzTicketingManager";
    
    /**
     * Used only to build the ticket directory path from getFilesDir(). It becomes null after
     * destroy(), so the ticket file methods must not run after that.
     */
    private Context context;
    /**
     * Static, so every manager instance sees the same cached profile. The getUserData callback
     * sets it, and signOut and resetUserData clear it.
     */
    private static MentzTicketingUserData userData;

    /**
     * Separate monitor for getUserCredits, so waiting for credits does not hold the instance
     * monitor that getUserData and convertOrderToProductData wait on.
     */
    private static Object userCreditsLock = new Object();
    
    /**
     * Categories in order of first appearance, each mapped to its parent products. It stays null
     * until a product list has loaded, and syncTripTickets iterates it without a null check, so
     * the list must be loaded before trips are synced.
     */
    private static LinkedHashMap<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productsByCategory;
    
    /**
     * Milliseconds by which the local clock differs from the server's; nowTimeStamp subtracts it.
     * With a local time of 1000500 and a difference of 500 it returns 1000000, and the default 0
     * leaves local time unchanged.
     */
    public static long serverTimeDifference = 0;

    /**
     * Returns a fresh formatter on every call because SimpleDateFormat is not thread-safe. Both
     * formats use UTC, so parsed and formatted server values carry no local offset.
     */
    public static SimpleDateFormat getTicketingSystemDateTimeFormat() {
        SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
    
    public static SimpleDateFormat getTicketingSystemDateFormat() {
        SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
    
    /** 
     * Creates a new {@link MentzTicketingManager} and immediately loads the user's data and the
     * calendar file.
     * 
     * @param context The context which created the ticketing manager.
     */
    public MentzTicketingManager(Context context) {
       // Convenience constructor that always forces a fresh profile download.
       this(context, true);
    }

    /**
     * Starts loading on a background thread so construction does not block. getUserData may wait
     * up to 3 seconds, and the calendar download starts only after it returns. When
     * forceDataRefresh is false, an already cached static profile is reused without a request.
     */
    public MentzTicketingManager(final Context context, final boolean forceDataRefresh) {
        MDVLogger.d(LOG_TAG, "new MentzTicketingManager");
        this.context = context;
        
        Thread initThread = new Thread(new Runnable() {

            @Override
            public void run() {
                getUserData(forceDataRefresh);
                MentzTicketingDateTypeHelper.getInstance(context).downloadAndLoadCalendarFile();
            }
            
        });
        initThread.start();       
    }
    
    /**
     * Adds a listener so it will receive event notifications from this manager.
     * 
     * @param listener The listener to be added.
     */
    public void addMentzTicketingListener(IMentzTicketingListener listener) {
        // only add if listener is not yet in
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Should be called when the activity is destroyed, to avoid leaking the activity's context 
     * (e.g. when the device is rotated).
     */
    public void destroy() {
        context = null;
    }

    /**
     * Searches every ticket of the trip and assigns the appropriate {@link MentzTicketingProductData} to it 
     * if available.
     * 
     * @param trip The trip of which the tickets should be synchronized from mentz ticketing system.
     */
    public void syncTripTickets(Trip trip) {
        // Builds an index from SKU to child product across all categories and parents. If two
        // children share a SKU, the one visited last wins.
        Map<String, MentzTicketingChildProduct> childProductsBySKU = new HashMap<String, MentzTicketingChildProduct>();
        
        for (Map.Entry<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> entry : productsByCategory.entrySet()) {
            for (MentzTicketingParentProduct parentProduct : entry.getValue()) {
                for (MentzTicketingChildProduct childProduct : parentProduct.getChildProducts()) {
                    childProductsBySKU.put(childProduct.getSku(), childProduct);
                }
            }
        }
        
        for (Ticket ticket : trip.getTickets()) {
            // A ticket's uid is matched against product SKUs. Tickets with no matching product are
            // left untouched and stay unpurchasable.
            if (childProductsBySKU.containsKey(ticket.getUid())) {
                ticket.setPurchasable(true);
                final MentzTicketingChildProduct childProduct = childProductsBySKU.get(ticket.getUid());

                // The extension is attached before the product data is filled in. Since it holds
                // the same productData object, the custom options set at the end are still visible
                // through the ticket.
                MentzTicketExtension extension = new MentzTicketExtension();
                MentzTicketingProductData productData = new MentzTicketingProductData();
                extension.setProductData(productData);
                ticket.setTicketExtension(extension);
                productData.setChildProduct(childProduct);
                Map<MentzTicketingCustomOption, String> customOptions = new HashMap<MentzTicketingCustomOption, String>();
                
                // Parent options come first, then the child's, so both levels' required options
                // get values derived from the trip.
                List<MentzTicketingCustomOption> mergedCustomOptions = new ArrayList<MentzTicketingCustomOption>();
                mergedCustomOptions.addAll(childProduct.getParentProduct().getRequiredCustomOptions());
                mergedCustomOptions.addAll(childProduct.getRequiredCustomOptions());
                
                for (MentzTicketingCustomOption customOption : mergedCustomOptions) {
                    String value = null;
                    // Joins place name, stop name without platform and stop ID with '#'. For
                    // example, place "A", stop "B" and ID "1" give "A#B#1".
                    if (customOption.getName().equalsIgnoreCase("originStop")) {
                        value = trip.getFirstPublicTransportStop().getPlaceName()+"#"+trip.getFirstPublicTransportStop().getNameWithoutPlatform()+"#"+trip.getFirstPublicTransportStop().getID();
                    } else if (customOption.getName().equalsIgnoreCase("zoneFrom") && trip.getTariffZones().size() >0) {
                        List<String> sortedZones = new ArrayList<String>(trip.getTariffZones());
                        Collections.sort(sortedZones, new Comparator<String>() {

                            @Override
                            public int compare(String lhs, String rhs) {
                                return NaturalOrderUtil.compare(lhs, rhs);
                            }});
                        value = sortedZones.get(0);
                    } else if (customOption.getName().equalsIgnoreCase("zoneTo") && trip.getTariffZones().size() >0) {
                        List<String> sortedZones = new ArrayList<String>(trip.getTariffZones());
                        Collections.sort(sortedZones, new Comparator<String>() {

                            @Override
                            public int compare(String lhs, String rhs) {
                                return NaturalOrderUtil.compare(lhs, rhs);
                            }});
                        value = sortedZones.get(sortedZones.size()-1);
                    } else if (customOption.getName().equalsIgnoreCase("validFrom")) {
                        // NOP
                    } else if (customOption.getName().equalsIgnoreCase("validUntil")) {
                        // NOP
                    }
                    
                    // Options that got no value are left out of the map: validFrom, validUntil,
                    // any unrecognised name, and zone options on a trip without zones.
                    if (value != null) {
                        customOptions.put(customOption, value);
                    }
                }
                
                productData.setCustomOptions(customOptions);
            }
        }
    }
    
    /**
     * Tries to convert a {@link MentzTicketingPurchasedTicket} into a {@link MentzTicketingProductData}. 
     *
     * @param order The order to be converted.
     * @return The converted product data or null if no such product exists.
     */
    public MentzTicketingProductData convertOrderToProductData(MentzTicketingPurchasedTicket order) {
        // Synchronizes on this so the wait below can be paired with notify. The callbacks
        // synchronize on the same monitor and can enter only once wait releases it.
        synchronized(this) {
            if (productsByCategory == null) {
                // The private overload sends the request only when the map is null, which is
                // always the case inside this branch.
                loadProductList(false, new MentzTicketingRequestListener() {

                    @Override
                    public void onRequestFailed(AbstractMentzTicketingRequest request) {
                        synchronized(MentzTicketingManager.this) {
                            MentzTicketingManager.this.notify();
                        }                   
                    }

                    @Override
                    public void onRequestFinished(AbstractMentzTicketingRequest request) {
                        synchronized(MentzTicketingManager.this) {
                            // Stores the categorized list directly without notifying listeners,
                            // unlike the public loadProductList path, which goes through
                            // onRequestFinished.
                            productsByCategory = categorizeProducts(((MentzTicketingListProductsRequest)request).getProducts());
                            MentzTicketingManager.this.notify();
                        }                   
                    }

                });
                
                //wait for max 10 seconds
                try {
                    // Waits at most 10 seconds and returns early on notify. If the request fails
                    // or the time runs out, productsByCategory stays null and the method returns
                    // null.
                    this.wait(10000);
                }
                catch (InterruptedException ex) {
                    MDVLogger.w(LOG_TAG, "listproducts - Timeout", ex);
                }
            }
        }

        if (productsByCategory != null) {
            // Rebuilds the same SKU index as syncTripTickets on every call. Here the lookup key is
            // the order's SKU rather than a ticket uid.
            Map<String, MentzTicketingChildProduct> childProductsBySKU = new HashMap<String, MentzTicketingChildProduct>();

            for (Map.Entry<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> entry : productsByCategory.entrySet()) {
                for (MentzTicketingParentProduct parentProduct : entry.getValue()) {
                    for (MentzTicketingChildProduct childProduct : parentProduct.getChildProducts()) {
                        childProductsBySKU.put(childProduct.getSku(), childProduct);
                    }
                }
            }

            if (childProductsBySKU.containsKey(order.getSku())) {
                final MentzTicketingChildProduct childProduct = childProductsBySKU.get(order.getSku());
                MentzTicketingProductData productData = new MentzTicketingProductData();
                productData.setChildProduct(childProduct);
                // The order's options are copied into a new map, so later edits to the product
                // data's map do not change the order's map.
                Map<MentzTicketingCustomOption, String> customOptions = new HashMap<MentzTicketingCustomOption, String>();
                customOptions.putAll(order.getCustomOptions());
                productData.setCustomOptions(customOptions);

                return productData;
            }
        }
        
        return null;
    }

    /* ============ simply management APIs ============ */

    
    /**
     * Returns the decrypted token of the currently signed in user.
     * 
     * @return The decrypted token of the currently signed in user, or an empty string if no user is signed in.
     */
    public String getToken() {
        // Callers pass the result straight into request constructors, so a signed-out user's
        // requests carry an empty token.
        if (!isSignedIn())
            return "";
        
        byte[] decodedBytes = null;

        try {
            // The AES key is the SHA-256 digest of the stored timestamp string, which gives 32
            // bytes. onRequestFinished uses the same derivation to encrypt, so changing either
            // side stops stored tokens from decrypting.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ProfileManager.getInstance().getAppPreference("mentzticketing_token_timestamp").getBytes());

            SecretKeySpec sks = new SecretKeySpec(md.digest(), "AES");

            // Plain "AES" uses the provider's default mode and padding. It must match the
            // transformation used when the token was encrypted.
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, sks);

            // The stored preference holds the Base64 text of the ciphertext written during
            // sign-in.
            decodedBytes = c.doFinal(Base64.decode(ProfileManager.getInstance().getAppPreference("mentzticketing_token"), Base64.DEFAULT));
        } catch (Exception e) {
            MDVLogger.d(LOG_TAG, "decryption error");
        }
        
        // Decodes with the platform default charset, matching the token.getBytes() call used
        // during encryption.
        return new String(decodedBytes);
    }

    /**
     * Gets the user's current credit status from the server. Blocks the current thread until the request
     * finished or failed.
     * 
     * @return The user's current credit status. If the request failed, an empty map is returned.
     */
    public Map<String, Integer> getUserCredits() {
        // Final so the anonymous callback can fill it. On failure or timeout it is returned empty.
        final Map<String, Integer> userCreditInfo = new HashMap<String, Integer>();

        // The request is sent while the lock is held. A callback on another thread can take the
        // lock only once wait releases it, so its notify cannot come before the wait begins.
        synchronized(userCreditsLock) {
            new MentzTicketingGetUserCreditRequest(new MentzTicketingRequestListener() {
                
                @Override
                public void onRequestFinished(AbstractMentzTicketingRequest request) {
                    synchronized (userCreditsLock) {
                        MDVLogger.d(LOG_TAG, "GetUserCredit - user credits loaded");
                        userCreditInfo.putAll(((MentzTicketingGetUserCreditRequest)request).getUserCredit());
                        userCreditsLock.notify();
                    }
                }
                
                @Override
                public void onRequestFailed(AbstractMentzTicketingRequest request) {
                    synchronized (userCreditsLock) {
                        MDVLogger.d(LOG_TAG, "GetUserCredit - error while loading");
                        
                        MentzTicketingError error = request.createMentzTicketingError();
                        
                        // A rejected token signs the user out before listeners hear of the error,
                        // so they already see the signed-out state.
                        if (error.getErrorType() == ErrorType.AUTHORIZATION)
                            signOut();
                        
                        for (IMentzTicketingListener listener : listeners) {
                            listener.onTicketingError(error);
                        }

                        userCreditsLock.notify();
                    }
                }
            }, getToken()).request();
            
            //wait for max 3 seconds
            try {
                // Waits at most 3 seconds. After a timeout the map may still be empty even if the
                // server answers later.
                userCreditsLock.wait(3000);
            }
            catch (InterruptedException ex) {
                MDVLogger.w(LOG_TAG, "GetUserCredit - Timeout", ex);
            }
            MDVLogger.d(LOG_TAG, "GetUserCredit - !=null ->" + (userData!=null));
        }
        
        return userCreditInfo;
    }
    
    /**
     * Gets the user's profile from the server. Blocks the current thread until the request finished or
     * failed.
     * 
     * @param forceReload Whether the user's data should be reloaded from the server.
     * @return The user's profile.
     */
    public MentzTicketingUserData getUserData(boolean forceReload) {
        MDVLogger.d(LOG_TAG, "GetUserData");
        // No request is made when nobody is signed in, or when a cached profile exists and no
        // reload is forced. In those cases the cached value, possibly null, is returned at once.
        if (isSignedIn() && (forceReload || userData == null)) {
            MDVLogger.d(LOG_TAG, "GetUserData - Needs to be loaded");
            synchronized(this) {
                // The token is decrypted now, before the request is sent, so a sign-out while
                // waiting does not change the token this request uses.
                MentzTicketingGetUserDataRequest userdataRequest = new MentzTicketingGetUserDataRequest(getToken(), new MentzTicketingRequestListener() {
                    
                    @Override
                    public void onRequestFinished(AbstractMentzTicketingRequest request) {
                        synchronized (MentzTicketingManager.this) {
                            MDVLogger.d(LOG_TAG, "GetUserData - userdata loaded");
                            userData = ((MentzTicketingGetUserDataRequest)request).getUserData();
                            // Ticket file methods build their directory from this stored customer
                            // id, so it must be saved before any ticket is read, written or
                            // deleted.
                            ProfileManager.getInstance().setAppPreference("mentzticketing_customerid", userData.getCustomerId());
                            MentzTicketingManager.this.notify();
                        }
                    }
                    
                    @Override
                    public void onRequestFailed(AbstractMentzTicketingRequest request) {
                        synchronized (MentzTicketingManager.this) {
                            MDVLogger.d(LOG_TAG, "GetUserData - error while loading");
                            
                            MentzTicketingError error = request.createMentzTicketingError();
                            
                            // Same rule as in getUserCredits: an authorization error means the
                            // stored token is no longer accepted.
                            if (error.getErrorType() == ErrorType.AUTHORIZATION)
                                signOut();
                            
                            for (IMentzTicketingListener listener : listeners) {
                                listener.onTicketingError(error);
                            }

                            MentzTicketingManager.this.notify();
                        }
                    }
                });
                userdataRequest.request();
                
                //wait for max 3 seconds
                try {
                    // Waits at most 3 seconds. On timeout the method returns whatever userData
                    // holds at that moment, which can be null or the previous profile.
                    MentzTicketingManager.this.wait(3000);
                }
                catch (InterruptedException ex) {
                    MDVLogger.w(LOG_TAG, "GetUserData - Timeout", ex);
                }
                
                MDVLogger.d(LOG_TAG, "GetUserData - !=null ->" + (userData!=null));
            }
        }

        return userData;
    }
    
    /**
     * Sets the cached data of the user profile to null, removes the stored customer id and
     * reloads the profile from the server.
     */
    public void resetUserData() {
        // Clearing first means a failed reload leaves the profile null rather than stale.
        // getUserData(true) then blocks for up to 3 seconds.
        userData = null;
        ProfileManager.getInstance().removeAppPreference("mentzticketing_customerid");
        getUserData(true);
    }
    
    public static long nowTimeStamp() {
        return System.currentTimeMillis()-serverTimeDifference;
    }
    
    /**
     * Tells whether the user is signed in onto the mentz ticketing system or not. Note that a user is 
     * automatically signed in as soon as he has a saved encrypted token.
     * 
     * @return True if the user is signed in, otherwise false.
     */
    public boolean isSignedIn() {
        // Sign-in state depends only on both preferences being present, with no server check. Both
        // are needed because the timestamp is the key material for the token.
        return ProfileManager.getInstance().hasAppPreference("mentzticketing_token_timestamp") &&
                ProfileManager.getInstance().hasAppPreference("mentzticketing_token");
    }
    
    /**
     * Performs a sign in request to the mentz ticketing server and expects the signed in 
     * event.
     * 
     * @param username The username/mail address of the user.
     * @param password The user's password.
     */
    public void signIn(String username, String password) {
        // Passing this as listener routes the result into the sign-in branch of onRequestFinished,
        // which stores the token and fires onSignIn.
        new MentzTicketingSignInRequest(this, username, password).request();
    }

    /**
     * Signs out the current user. Removes the token, the customer id and the cached user data. Also triggers
     * the listeners so they can act on the sign out event.
     */
    public void signOut() {
        // Stored state is cleared before listeners are told, so isSignedIn is already false and
        // the profile null when onSignOut runs.
        ProfileManager.getInstance().removeAppPreference("mentzticketing_token_timestamp");
        ProfileManager.getInstance().removeAppPreference("mentzticketing_token");
        userData = null;
        ProfileManager.getInstance().removeAppPreference("mentzticketing_customerid");

        for (IMentzTicketingListener listener : listeners) {
            listener.onSignOut();
        }
    }

    /**
     * Removes the given {@link IMentzTicketingListener} from the list of listeners.
     * 
     * @param listener The listener to be removed.
     */
    public void removeMentzTicketingListener(IMentzTicketingListener listener) {
        listeners.remove(listener);
    }

    /* ============ listener code starts here ============ */
    
    @Override
    public void onRequestFailed(AbstractMentzTicketingRequest request) {
        // Handles failures of every request that was given this as its listener.
        MentzTicketingError error = request.createMentzTicketingError();
        
        // A failed sign-in with an authorization error means wrong credentials, not an expired
        // token, so no sign-out is triggered for it.
        if (!(request instanceof MentzTicketingSignInRequest) && error.getErrorType() == ErrorType.AUTHORIZATION)
            signOut();
        
        for (IMentzTicketingListener listener : listeners) {
            listener.onTicketingError(error);
        }
        
        if (request.getHttpStatusCode()==-4) {
        }
    }

    @Override
    public void onRequestFinished(AbstractMentzTicketingRequest request) {
        // Branches on the request's runtime type. Each branch fires a different listener event.
        if (request instanceof MentzTicketingSignInRequest) {
            MentzTicketingSignInRequest req = (MentzTicketingSignInRequest)request;
            
            String token = req.getToken();
            
            // A null or empty token is ignored, and no listener event is fired.
            if (token != null && token.length() > 0) {
                // A new timestamp is saved first because the encryption key is derived from it, so
                // each sign-in encrypts with a fresh key.
                ProfileManager.getInstance().setAppPreference("mentzticketing_token_timestamp", String.valueOf(DateTimeHelper.now()));

                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(ProfileManager.getInstance().getAppPreference("mentzticketing_token_timestamp").getBytes());

                    SecretKeySpec sks = new SecretKeySpec(md.digest(), "AES");

                    Cipher c = Cipher.getInstance("AES");
                    c.init(Cipher.ENCRYPT_MODE, sks);

                    // Stores the Base64 text of the ciphertext; getToken reverses both steps.
                    ProfileManager.getInstance().setAppPreference("mentzticketing_token", Base64.encodeToString(c.doFinal(token.getBytes()),Base64.DEFAULT));
                } catch(Exception e) {
                    MDVLogger.e(LOG_TAG, "encryption error", e);
                    MDVLogger.d(LOG_TAG, "encryption error");

                    for (IMentzTicketingListener listener : listeners) {
                        listener.onTicketingError(new MentzTicketingError(MentzTicketingError.ErrorType.TOKEN_SAVING));
                    }
                    // Returning here skips the profile load and onSignIn, so listeners see only
                    // the TOKEN_SAVING error.
                    return;
                }

                // Blocks this callback for up to 3 seconds so the customer id is usually stored
                // before listeners react to onSignIn.
                getUserData(false);
                
                for (IMentzTicketingListener listener : listeners) {
                    listener.onSignIn(req.getUsername());
                }
            }
        } else if (request instanceof MentzTicketingListProductsRequest) {
            MentzTicketingListProductsRequest req = (MentzTicketingListProductsRequest)request;
            List<MentzTicketingParentProduct> prods = req.getProducts();
            
            // An empty result leaves the cached map unchanged and fires no event.
            if (prods.size() != 0) {
                productsByCategory = categorizeProducts(prods);

                for(IMentzTicketingListener listener : listeners) {
                    listener.onProductListLoaded(productsByCategory);
                }
            }
        } else if (request instanceof MentzTicketingListOrdersRequest) {
            MentzTicketingListOrdersRequest req = (MentzTicketingListOrdersRequest)request;
            List<MentzTicketingPurchasedTicket> orders = req.getOrders();
            
            for(IMentzTicketingListener listener : listeners) {
                listener.onOrderListLoaded(orders);
            }
        } else if (request instanceof MentzTicketingBuyUserCreditRequest) {
            for(IMentzTicketingListener listener : listeners) {
                listener.onCreditCharged();
            }
        } else if (request instanceof MentzTicketingUseUserCreditRequest) {
            // Using credit returns tickets at once. They are stored locally before
            // onPurchaseCompleted, and a save failure reports TICKET_SAVING instead.
            MentzTicketingUseUserCreditRequest req = (MentzTicketingUseUserCreditRequest)request;
            
            try {
                savePurchasedTickets(req.getPurchasedTickets());
            } catch (Exception e) {
                MDVLogger.d(LOG_TAG, "saving error:\n" + e.getMessage());
                for (IMentzTicketingListener listener : listeners) {
                    listener.onTicketingError(new MentzTicketingError(ErrorType.TICKET_SAVING));
                }
                return;
            }

            for(IMentzTicketingListener listener : listeners) {
                listener.onPurchaseCompleted();
            }
        }
    }

    /**
     * Unlike the static data, listeners belong to each instance. The synchronized wrapper guards
     * single calls such as add, remove and contains.
     */
    private List<IMentzTicketingListener> listeners = Collections.synchronizedList(new ArrayList<IMentzTicketingListener>());
    
    /**
     * Returns null for a null id, a missing file, a missing customer id, or any read or decryption
     * failure.
     */
    public MentzTicketingPurchasedTicket loadPurchasedTicket(String ticketID) {

        if (ticketID == null) {
            return null;
        }

        FileInputStream fis = null;
        MentzTicketingPurchasedTicket ret = null;
        try {
            byte[] encText = null;
            
            // Makes sure the customer id preference is filled before the path is built. If no user
            // is signed in, it stays unset.
            getUserData(false);
            
            String customerId = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
            
            if (customerId == null) {
                MDVLogger.d(LOG_TAG, "No customerId available. Cannot load!");
                // Thrown only to reach the catch below, which logs it and returns null.
                throw new IllegalArgumentException("No customerId available!");
            }
            
            // The path is built by string concatenation without a separator: the files directory
            // path, then a fixed segment, then the customer id. The resulting directory therefore
            // sits beside the files directory rather than inside it, with one directory per
            // customer.
            File f = new File(context.getFilesDir()+":7469636b657473:"+customerId);
            if (!f.exists()) {
                f.mkdirs();
            }

            try {
                File file = new File(f, ticketID);
                if (!file.exists()) {
                    return null;
                }
                
                fis = new FileInputStream(file);
                // Reads the whole file in one call, using available() as its size.
                encText = new byte[fis.available()];
                fis.read(encText);
            } 
            finally {
                if (fis != null) {
                    fis.close();
                }
            }

            return decryptPurchasedTicket(encText);

        } catch (Exception e) {
            MDVLogger.d(LOG_TAG, "file error");
            MDVLogger.w(LOG_TAG, "file error", e);
        }

        return ret;
    }
    
    /**
     * The key is the SHA-256 digest of the "installid" preference in UTF-8, the same derivation
     * savePurchasedTickets uses. Files therefore decrypt only with this installation's id.
     */
    private MentzTicketingPurchasedTicket decryptPurchasedTicket(byte[] encText) {
        byte[] decodedBytes;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ProfileManager.getInstance().getAppPreference("installid").getBytes("UTF-8"));

            SecretKeySpec sks = new SecretKeySpec(md.digest(), "AES");

            Cipher decrypter = Cipher.getInstance("AES");
            decrypter.init(Cipher.DECRYPT_MODE, sks);

            decodedBytes = decrypter.doFinal(encText);
        } catch (Exception e) {
            MDVLogger.d(LOG_TAG, "decryption error");
            MDVLogger.w(LOG_TAG, "decryption error", e);
            // Crypto failures give null. JSON parsing below is outside this try, so its exceptions
            // reach the caller.
            return null;
        }
        JsonParser parser = new JsonParser();
        // Uses the default charset, matching ticket.toJson().getBytes() on the write side.
        JsonElement jElement = parser.parse(new String(decodedBytes));

        MentzTicketingPurchasedTicket ticket = MentzTicketingPurchasedTicket.fromJson(jElement.getAsJsonObject());
        return ticket;
    }
    
    /**
     * Unlike loadPurchasedTicket, a missing customer id is thrown to the caller instead of being
     * logged.
     */
    public List<MentzTicketingPurchasedTicket> getPurchasedTickets() throws IllegalArgumentException {
        List<MentzTicketingPurchasedTicket> purchasedTickets = new ArrayList<MentzTicketingPurchasedTicket>();
        
        getUserData(false);
        
        String customerId = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
        
        if (customerId == null) {
            throw new IllegalArgumentException("No customerId available!");
        }
        
        File f = new File(context.getFilesDir()+":7469636b657473:"+customerId);
        // A missing directory gives an empty list; the directory is not created here.
        if (f.exists()) {
            for (File file : f.listFiles()) {
                FileInputStream fis = null;
                byte[] encText = null;
                try {
                    fis = new FileInputStream(file);
                    encText = new byte[fis.available()];
                    fis.read(encText);
                } catch (Exception e) {
                    MDVLogger.d(LOG_TAG, "Error while loading ticket:" + e.getMessage());
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) { }                
                }

                // decryptPurchasedTicket returns null on failure, so the list can contain null
                // entries.
                purchasedTickets.add(decryptPurchasedTicket(encText));
            }
        }
        return purchasedTickets;
    }

    
    /**
     * Writes all tickets or none: if any ticket fails, files written earlier in this call are
     * deleted and the exception is rethrown.
     */
    private void savePurchasedTickets(List<MentzTicketingPurchasedTicket> tickets) throws Exception {
        List<File> filesforRollback = new ArrayList<File>();
        try {
            for (MentzTicketingPurchasedTicket ticket : tickets) {
                // Cipher and key are rebuilt for every ticket from the same installid digest.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(ProfileManager.getInstance().getAppPreference("installid").getBytes("UTF-8"));

                SecretKeySpec sks = new SecretKeySpec(md.digest(), "AES");

                Cipher c = Cipher.getInstance("AES");
                c.init(Cipher.ENCRYPT_MODE, sks);

                getUserData(false);

                String customerId = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
                
                if (customerId == null) {
                    throw new IllegalArgumentException("No customerId available!");
                }

                File f = new File(context.getFilesDir()+":7469636b657473:"+customerId);
                if (!f.exists()) {
                    f.mkdirs();
                }
                
                // Each file is named by ticket id, so saving a ticket id again overwrites its
                // earlier file.
                File file = new File(f, ticket.getTicketID());
 
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(c.doFinal(ticket.toJson().getBytes()));
                    
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
                
                filesforRollback.add(file);
            }
        } catch (Exception e) {
            MDVLogger.d(LOG_TAG, "Error! rolling back...");
            //exception occurred startup rollback
            for (File f : filesforRollback) {
                try {
                    f.delete();
                } catch (Exception e2) {
                    //ignore
                }
            }
            //but still pass on the error
            throw e;
        }
    }
    
    /**
     * Groups products by category. LinkedHashMap keeps categories in order of first appearance and
     * products in input order: P1 in A, P2 in B and P3 in A give {A: [P1, P3], B: [P2]}.
     */
    private LinkedHashMap<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> categorizeProducts(List<MentzTicketingParentProduct> products) {
        LinkedHashMap<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> categorizedProducts = new LinkedHashMap<MentzTicketingProductCategory, List<MentzTicketingParentProduct>>();
        
        for (MentzTicketingParentProduct product : products) {
            if (!categorizedProducts.containsKey(product.getCategory())) {
                categorizedProducts.put(product.getCategory(), new ArrayList<MentzTicketingParentProduct>());
            }
            
            categorizedProducts.get(product.getCategory()).add(product);
        }
        return categorizedProducts;
    }

    
    /**
     * Loads the list of products (tickets) from the cache if available (only if forceReload is false), 
     * otherwise from the server. When the product list is loaded/obtained from cache, the listener's onProductListLoaded 
     * event is fired.
     * 
     * @param forceReload Whether the product list should be reloaded from the server or if the cache should be used.
     */
    public void loadProductList(boolean forceReload) {
        // With a cached list, listeners are called at once on the current thread. Otherwise the
        // request reports to onRequestFinished, which fires the same event when the list is not
        // empty.
        if (productsByCategory != null && !forceReload) {
            for(IMentzTicketingListener listener : listeners) {
                listener.onProductListLoaded(productsByCategory);
            }
        } else {
            new MentzTicketingListProductsRequest(this).request();
        }
    }
    
    
    /**
     * When a list is cached and no reload is forced, nothing is sent and internalListener is never
     * called.
     */
    private void loadProductList(boolean forceReload,  AbstractMentzTicketingRequest.MentzTicketingRequestListener internalListener) {
        if (productsByCategory == null || forceReload) {
            new MentzTicketingListProductsRequest(internalListener).request();
        }
    }

    /**
     * Charges the user's credit with credit shown on the given shopping cart item. When the purchase is 
     * completed, the listener's onCreditCharged event is fired.
     * 
     * @param item The shopping cart item showing the credit to be obtained.
     */
    public void chargeCredits(MentzTicketingShoppingCartItem item) {
        // Success reaches onRequestFinished, which fires onCreditCharged; failures go through
        // onRequestFailed.
        new MentzTicketingBuyUserCreditRequest(this, getToken(), item).request();
    }

    /**
     * Purchases a credit ticket using the user's account. When the purchased tickets are saved,
     * the listener's onPurchaseCompleted event is fired.
     * 
     * @param item The shopping cart item containing the credit ticket product.
     */
    public void purchaseCreditTicket(MentzTicketingShoppingCartItem item) {
        // Success leads to the credit branch of onRequestFinished, which saves the returned
        // tickets before firing onPurchaseCompleted.
        new MentzTicketingUseUserCreditRequest(this, getToken(), item).request();
    }
    
    /**
     * Purchases the given shopping cart items one after another. When all items are purchased,
     * the listener's onPurchaseCompleted event is fired.
     * 
     * @param cartItems The shopping cart items to be purchased. Items are removed from the list as they are processed.
     */
    public void purchaseTickets(final List<MentzTicketingShoppingCartItem> cartItems) {
        // Processes one item per round: remove it, add it to the cart, save the returned tickets,
        // create the order, then call itself with the rest. Only an empty list fires
        // onPurchaseCompleted, so a failure stops the chain and leaves the unprocessed items in
        // the caller's list.
        if (cartItems.size() == 0) {
            for(IMentzTicketingListener listener : listeners) {
                listener.onPurchaseCompleted();
            }
        } else {
            // Removing the item changes the caller's list, and the recursive call continues with
            // what remains.
            final MentzTicketingShoppingCartItem item = cartItems.remove(0);
            new MentzTicketingAddToCartRequest(new MentzTicketingRequestListener() {
                
                // Each item gets its own listener instance. This list holds the tickets saved for
                // that item so a failed order can delete them.
                private List<MentzTicketingPurchasedTicket> savedTickets;
                
                {
                        savedTickets = new ArrayList<MentzTicketingPurchasedTicket>();
                }
                
                @Override
                public void onRequestFailed(AbstractMentzTicketingRequest request) {
                    MentzTicketingError error = request.createMentzTicketingError();

                    // Only a failed order creation removes files; an add-to-cart failure happens
                    // before anything is saved.
                    if (request instanceof MentzTicketingCreateOrderRequest) {
                        deletePurchasedTickets(savedTickets);
                    }

                    for (IMentzTicketingListener listener : listeners) {
                        listener.onTicketingError(error);
                    }                    
                }

                @Override
                public void onRequestFinished(AbstractMentzTicketingRequest request) {
                    if (request instanceof MentzTicketingAddToCartRequest) {
                        MentzTicketingAddToCartRequest req = (MentzTicketingAddToCartRequest)request;
                        try {
                            savePurchasedTickets(req.getPurchasedTickets());
                            savedTickets.addAll(req.getPurchasedTickets());
                            // Passing this anonymous listener again means the order result comes
                            // back to this same object, into the branch below.
                            new MentzTicketingCreateOrderRequest(this, getToken()).request();
                        } catch (Exception e) {
                            MDVLogger.d(LOG_TAG, "saving error:\n" + e.getMessage());
                            for (IMentzTicketingListener listener : listeners) {
                                listener.onTicketingError(new MentzTicketingError(ErrorType.TICKET_SAVING));
                            }
                        }
                        
                    } else if (request instanceof MentzTicketingCreateOrderRequest) {
                        // Cleared once the order succeeds, so these files are no longer rollback
                        // targets.
                        savedTickets.clear();
                        MentzTicketingCreateOrderRequest createRequest = (MentzTicketingCreateOrderRequest)request;
                        
                        purchaseTickets(cartItems);
                    }
                }
            }, getToken(), Arrays.asList(item)).request();            
        }
    }

    /**
     * Without a customer id the files cannot be located, so nothing is deleted.
     */
    private void deletePurchasedTickets(List<MentzTicketingPurchasedTicket> savedTickets) {
        getUserData(false);
        
        String customerId = ProfileManager.getInstance().getAppPreference("mentzticketing_customerid",null);
        
        if (customerId == null) {
            MDVLogger.w(LOG_TAG, "No customerId available. cannot delete!");
            return;
        }

        File f = new File(context.getFilesDir()+":7469636b657473:"+customerId);
        if (f.exists()) {
            for (MentzTicketingPurchasedTicket ticket : savedTickets) {
                File file = new File(f, ticket.getTicketID());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
    
    /**
     * Results reach onOrderListLoaded through onRequestFinished, carrying the current token.
     */
    public void loadOrderList() {
        new MentzTicketingListOrdersRequest(this, getToken()).request();
    }
    
    /**
     * Reports to this manager; onRequestFinished has no branch for this request type, so success
     * notifies no listener, while failure goes through onRequestFailed.
     */
    public void syncServerTime() {
        new MentzTicketingHeadRequest(this).request();
    }
}
