/*
 * Reads the settings for an external connector from an Android Bundle into an immutable value
 * built by ExternalConnectorBundleBuilder. fromBundle reads every key through BundleDataReader, so
 * a null or partial Bundle still produces an instance. Missing ints become 0, a missing url
 * becomes an empty string, and a missing connector becomes null.
 */
package de.norlalin.htd.android.lib.navigation.bundledata;

import android.os.Bundle;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.Serializable;

public final class ExternalConnectorBundle {

    private final String url;
    /**
     * These three flags are stored as ints, so 0 is what an absent key produces.
     */
    private final int startWithFragment;
    private final int hideMainFragment;
    private final int hideHeader;
    private final ExternalConnector externalConnector;

    public static ExternalConnectorBundle fromBundle(Bundle bundle) {
        // The connector is read under the upper-case key "EXTERNAL_CONNECTOR", unlike the
        // camel-case keys below. A stored Serializable of another type throws ClassCastException
        // at the cast.
        Serializable externalConnector = BundleDataReader.getSerializable("EXTERNAL_CONNECTOR", bundle);
        return new ExternalConnectorBundleBuilder()
                .withStartWithFragment(BundleDataReader.getInt("startWithFragment", bundle))
                .withHideMainFragment(BundleDataReader.getInt("hideMainFragment", bundle))
                .withHideHeader(BundleDataReader.getInt("hideHeader", bundle))
                .withUrl(BundleDataReader.getString("url", bundle))
                .withExternalConnector(externalConnector == null ? null : (ExternalConnector) externalConnector)
                .build();
    }

    ExternalConnectorBundle(ExternalConnectorBundleBuilder builder) {
        this.url = builder.url;
        this.startWithFragment = builder.startWithFragment;
        this.hideMainFragment = builder.hideMainFragment;
        this.hideHeader = builder.hideHeader;
        this.externalConnector = builder.externalConnector;
    }

    public String getUrl() {
        return url;
    }

    public int getStartWithFragment() {
        return startWithFragment;
    }

    public int getHideMainFragment() {
        return hideMainFragment;
    }

    public int getHideHeader() {
        return hideHeader;
    }

    public ExternalConnector getExternalConnector() {
        return externalConnector;
    }

}
