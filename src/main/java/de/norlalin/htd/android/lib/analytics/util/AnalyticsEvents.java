package de.norlalin.htd.android.lib.analytics.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.analytics.params.EventParamsBuilder;
import de.norlalin.htd.android.lib.analytics.params.ItemParams;
import de.norlalin.htd.android.lib.analytics.params.ItemParamsBuilder;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;

/**
 * Helpers for logging the main analytics events of the application.
 */
public final class AnalyticsEvents {

    /**
     * Logs a search results event, or an error with the process name when an error message is given.
     */
    public static void sendSearchEvent(String processName, String errorMessage, SearchParams searchParams) {
        // Search params are copied in first, so the process name added on error can be rejected
        // only by an existing "process_name" entry.
        EventParamsBuilder eventParamsBuilder = new EventParamsBuilder();
        if (searchParams != null) {
            eventParamsBuilder.addAllExtras(searchParams.getValues());
        }
        // An empty or null error message counts as success.
        if (TextUtils.isEmpty(errorMessage)) {
            AnalyticsManager.getInstance().trackEvent("view_search_results", eventParamsBuilder.build());
        } else {
            // The error event carries the search params as well as the process name.
            AnalyticsManager.getInstance().trackError(errorMessage, eventParamsBuilder.withProcessName(processName).build());
        }
    }

    /**
     * Logs a purchase event with the travel parameters, or an error with the process name when an error message is given.
     */
    public static void sendPurchaseEvent(String processName, String errorMessage, TravelParams travelParams) {
        // Travel params only reach the success event.
        EventParamsBuilder eventParamsBuilder = new EventParamsBuilder();
        if (travelParams != null) {
            eventParamsBuilder.addAllParams(travelParams.getValues());
        }
        if (TextUtils.isEmpty(errorMessage)) {
            AnalyticsManager.getInstance().trackEvent("ecommerce_purchase", eventParamsBuilder.build());
        } else {
            // The error path uses a fresh builder, so travel params are dropped from error events.
            AnalyticsManager.getInstance().trackError(errorMessage, new EventParamsBuilder().withProcessName(processName).build());
        }
    }

    /**
     * Logs login event with user telephone.
     */
    public static void sendLoginEvent(String processName, String errorMessage, @NonNull String telephone) {
        // Empty or null error means success; the error event also records the process name.
        if (TextUtils.isEmpty(errorMessage)) {
            AnalyticsManager.getInstance().trackEvent("login", new EventParamsBuilder().withUserTelephone(telephone).build());
        } else {
            AnalyticsManager.getInstance().trackError(errorMessage, new EventParamsBuilder().withProcessName(processName).withUserTelephone(telephone).build());
        }
    }

    /**
     * Logs sign up event with user telephone.
     */
    public static void sendSignUpEvent(String processName, String errorMessage, @NonNull String telephone) {
        // Same success and error split as the login event.
        if (TextUtils.isEmpty(errorMessage)) {
            AnalyticsManager.getInstance().trackEvent("sign_up", new EventParamsBuilder().withUserTelephone(telephone).build());
        } else {
            AnalyticsManager.getInstance().trackError(errorMessage, new EventParamsBuilder().withProcessName(processName).withUserTelephone(telephone).build());
        }
    }

    /**
     * Event indicates that a user has submitted payment information.
     */
    public static void sendAddPaymentInfoEvent(String paymentMethod) {
        AnalyticsManager.getInstance().trackEvent("add_payment_info", new EventParamsBuilder().withPaymentMethod(paymentMethod).build());
    }

    /**
     * Event indicates that the user has viewed an item.
     */
    public static void sendViewItemEvent(String productName) {
        AnalyticsManager.getInstance().trackEvent("view_item", new EventParamsBuilder().withItemName(productName).build());
    }

    /**
     * Event indicates that the user has viewed an item list.
     */
    public static void sendViewItemListEvent(String category) {
        AnalyticsManager.getInstance().trackEvent("view_item_list", new EventParamsBuilder().withItemCategory(category).build());
    }

    /**
     * Event logged when a user selects content.
     */
    public static void sendSelectContentEvent(String contentType, String itemId) {
        // Item params are built separately and merged into event params because trackEvent is
        // given an event params object.
        ItemParams itemParams = new ItemParamsBuilder().withItemId(itemId).withContentType(contentType).build();
        AnalyticsManager.getInstance().trackEvent("select_content", new EventParamsBuilder().addAllMore(itemParams.getValues()).build());
    }
}
