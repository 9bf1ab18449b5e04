/*
 * Item parameters built by ItemParamsBuilder, holding that builder's set.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class ItemParams extends BaseParams {

    ItemParams(ItemParamsBuilder builder) {
        super(builder.values);
    }
}
