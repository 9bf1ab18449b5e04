/*
 * Collects event parameters from named setters and from whole sets taken from other built params,
 * then wraps them in a NavigationStackParams. Each setter adds a Param whose equality depends only
 * on its name, so a second param with the same name counts as a duplicate in the set.
 */
package de.norlalin.htd.android.lib.analytics.params;

import java.util.Set;

public final class EventParamsBuilder extends BaseParamsBuilder {

    /**
     * addAllParams, addAllExtras and addAllMore all do the same addAll into the one set.
     */
    public EventParamsBuilder addAllParams(Set searchParams) {
        values.addAll(searchParams);
        return this;
    }

    public EventParamsBuilder withProcessName(String processName) {
        values.add(new Param("process_name", processName));
        return this;
    }

    public EventParamsBuilder addAllExtras(Set extras) {
        values.addAll(extras);
        return this;
    }

    public EventParamsBuilder withUserTelephone(String telephone) {
        values.add(new Param("user_telephone_number", telephone));
        return this;
    }

    public EventParamsBuilder withPaymentMethod(String paymentMethod) {
        values.add(new Param("payment_method", paymentMethod));
        return this;
    }

    public EventParamsBuilder withItemName(String productName) {
        values.add(new Param("item_name", productName));
        return this;
    }

    public EventParamsBuilder withItemCategory(String category) {
        values.add(new Param("item_category", category));
        return this;
    }

    public EventParamsBuilder addAllMore(Set more) {
        this.values.addAll(more);
        return this;
    }

    /**
     * The returned object holds this builder's set, so later calls on the builder still change it.
     */
    public NavigationStackParams build() {
        return new NavigationStackParams(this);
    }
}
