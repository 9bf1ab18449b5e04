/*
 * Event parameters as built by EventParamsBuilder, plus a method that adds the navigation path and
 * a toString that lists every param as one "name = value;" line.
 */
package de.norlalin.htd.android.lib.analytics.params;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsStrings;

import java.util.Collection;

public final class NavigationStackParams extends BaseParams {

    NavigationStackParams(EventParamsBuilder builder) {
        super(builder.values);
    }

    public void addNavigationStack(String navigationStack) {
        // A longer path keeps only its last 100 characters, which is the end nearest the current
        // screen.
        getValues().add(new Param("navigation_stack", AnalyticsStrings.truncateParam(navigationStack)));
    }


    @Override
    public String toString() {
        return joinParams(getValues());
    }

    private String joinParams(Collection params) {
        StringBuilder paramsBuilder = new StringBuilder();
        for (Object param : params) {
            Param p = (Param) param;
            paramsBuilder.append(p.getName()).append(" = ").append(p.getValue()).append(";\n");
        }
        return paramsBuilder.toString();
    }
}
