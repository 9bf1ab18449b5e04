/*
 * Builds SearchParams holding a search_term param; calling withSearchTerm again adds a param that
 * is equal by name to the first.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class SearchParamsBuilder extends BaseParamsBuilder {

    public SearchParamsBuilder withSearchTerm(String searchTerm) {
        values.add(new Param("search_term", searchTerm));
        return this;
    }

    public SearchParams build() {
        return new SearchParams(this);
    }
}
