/*
 * Gathers url, three int flags and the ExternalConnector through chained with-methods, each
 * overwriting one package-private field and returning the same builder. build passes the builder
 * to the ExternalConnectorBundle constructor, which copies every field, so unset ints stay 0 and
 * unset references stay null.
 */
package de.norlalin.htd.android.lib.navigation.bundledata;

import de.norlalin.htd.android.lib.config.ExternalConnector;

public final class ExternalConnectorBundleBuilder {

    String url;
    int startWithFragment;
    int hideMainFragment;
    int hideHeader;
    ExternalConnector externalConnector;

    public ExternalConnectorBundleBuilder withUrl(String input) {
        this.url = input;
        return this;
    }

    public ExternalConnectorBundleBuilder withStartWithFragment(int input) {
        this.startWithFragment = input;
        return this;
    }

    public ExternalConnectorBundleBuilder withHideMainFragment(int input) {
        this.hideMainFragment = input;
        return this;
    }

    public ExternalConnectorBundleBuilder withHideHeader(int input) {
        this.hideHeader = input;
        return this;
    }

    public ExternalConnectorBundleBuilder withExternalConnector(ExternalConnector input) {
        this.externalConnector = input;
        return this;
    }

    public ExternalConnectorBundle build() {
        return new ExternalConnectorBundle(this);
    }

}
