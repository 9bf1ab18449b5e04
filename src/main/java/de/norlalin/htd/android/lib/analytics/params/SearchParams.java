/*
 * Search parameters built by SearchParamsBuilder, holding that builder's set.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class SearchParams extends BaseParams {

    SearchParams(SearchParamsBuilder builder) {
        super(builder.values);
    }

}
