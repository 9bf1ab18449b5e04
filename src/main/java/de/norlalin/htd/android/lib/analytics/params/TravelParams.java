/*
 * Travel parameters built by TravelParamsBuilder, holding that builder's set.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class TravelParams extends BaseParams {

    TravelParams(TravelParamsBuilder builder) {
        super(builder.values);
    }
}
