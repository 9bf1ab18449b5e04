/*
 * Plain holder of one operator area's strings, filled field by field through setters; any field
 * not set stays null, and being Serializable it can be passed or stored as a whole object.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/** An operator area from the oparea request: provider, type, MOT and the provider's app and web address. */
public class OpArea implements Serializable {
	private String id;
	private String mot;
	private String providerApp;
	private String providerId;
	private String providerName;
	private String providerUrl;
	private String type;

	public void setId(String id) {
		this.id = id;
	}

	public void setMot(String mot) {
		this.mot = mot;
	}

	public void setProviderApp(String providerApp) {
		this.providerApp = providerApp;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public void setType(String type) {
		this.type = type;
	}
}
