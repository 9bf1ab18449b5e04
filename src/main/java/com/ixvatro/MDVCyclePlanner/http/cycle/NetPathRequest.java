/*
 * A CyclePathRequest that builds a net path query URL and turns the JSON reply into a
 * PersistentTrip, which callers read back once the listener is notified.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

public class NetPathRequest extends CyclePathRequest {

	private PersistentTrip persistentTrip = null;
	
	public NetPathRequest(IHttpListener listener, String cyclePathId) {
		super(listener, cyclePathId);
	}

	@Override
	public String generateUrl() {
		String baseUrl = AppConfig.getInstance().CyclePaths_BaseUrl;
		
		StringBuffer sb = new StringBuffer();
		sb.append(baseUrl);
		// A base URL that ends in "=" already carries the query, so the id is appended to it
		// directly. Otherwise the fixed net path query is added first.
		if (!baseUrl.endsWith("=")) {
			sb.append("XSLT_NETPATH_REQUEST?language=de&coordListOutputFormat=STRING&coordOutputFormatTail=0&pathId=");
		}
		sb.append(id);
		return sb.toString();
	}

	protected void parseJsonResponse() {
		// Gets null when the path has no coordinates.
		persistentTrip = CyclePathJSONHelper.fromNetPathJSON(rootNode);
	}

	public PersistentTrip getPersistentTrip() {
		return persistentTrip;
	}

}
