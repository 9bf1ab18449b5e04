/*
 * Builds TravelParams from trip details (origin, destination, start and end date, price with
 * currency, and a favourite flag), each stored as a Param under a fixed name.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class TravelParamsBuilder extends BaseParamsBuilder {

    public TravelParamsBuilder withOrigin(String origin) {
        values.add(new Param("origin", origin));
        return this;
    }

    public TravelParamsBuilder withDestination(String destination) {
        values.add(new Param("destination", destination));
        return this;
    }

    /**
     * The Double is kept as is, so a null amount is stored as a null value.
     */
    public TravelParamsBuilder withValue(Double amount) {
        values.add(new Param("value", amount));
        return this;
    }

    public TravelParamsBuilder withCurrency(String currency) {
        values.add(new Param("currency", currency));
        return this;
    }

    public TravelParamsBuilder withStartDate(String startDate) {
        values.add(new Param("start_date", startDate));
        return this;
    }

    public TravelParamsBuilder withEndDate(String endDate) {
        values.add(new Param("end_date", endDate));
        return this;
    }

    public TravelParamsBuilder withFavorite(boolean favorite) {
        // The flag is stored as the string "true" or "false", not as a Boolean.
        values.add(new Param("is_favorite", favorite ? "true" : "false"));
        return this;
    }

    public TravelParams build() {
        return new TravelParams(this);
    }
}
