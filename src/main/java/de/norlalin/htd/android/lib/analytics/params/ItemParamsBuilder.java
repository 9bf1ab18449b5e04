/*
 * Builds ItemParams from an item id and a content type.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class ItemParamsBuilder extends BaseParamsBuilder {

    public ItemParamsBuilder withItemId(String itemName) {
        values.add(new Param("item_id", itemName));
        return this;
    }

    public ItemParamsBuilder withContentType(String contentType) {
        values.add(new Param("content_type", contentType));
        return this;
    }

    /**
     * The built ItemParams keeps this builder's set, not a snapshot of it.
     */
    public ItemParams build() {
        return new ItemParams(this);
    }
}
