/*
 * Builds the line list URL from the active profile's journey planner config. When the reply
 * arrives, it is parsed with the line detail reader into the one list that getLines returns.
 */
package com.ixvatro.efa.http.linefinder;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaRequest;
import com.ixvatro.efa.http.linedetail.LineDetailResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * The lines of the active journey planner's network (XML_LINELIST_REQUEST).
 * URL: base/XML_LINELIST_REQUEST?language=L[&LineFinderRequest_AdditionalParameters];
 * base: LineFinderRequest_BaseUrl, else BaseUrl. The reply lists one line per /efa/services/sv,
 * in the form the line detail reply has (see LineDetailResponseHandler).
 */
public class LineFinderRequest extends EfaRequest {
	private final ArrayList<Line> lines = new ArrayList<Line>();

	public LineFinderRequest(IHttpListener listener) {
		super(null, listener);
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		// The line finder's own base URL wins when set; withSlash prepares it for the service name
		// appended next.
		String url = withSlash(efa.LineFinderRequest_BaseUrl != null ? efa.LineFinderRequest_BaseUrl : efa.BaseUrl);
		url += "XML_LINELIST_REQUEST?language=" + I18n.usedLanguage;
		return withParameters(url, efa.LineFinderRequest_AdditionalParameters);
	}

	/** The lines of the last reply. */
	public ArrayList<Line> getLines() {
		// Always the same list object, cleared and refilled by each reply, so a caller holding it
		// sees the new lines.
		return lines;
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Cleared first so that lines from an earlier reply are not mixed with the new ones.
		lines.clear();
		HttpRequest.parseXmlResponse(HttpRequest.readStreamToArray(request.getInputStream()),
				new LineDetailResponseHandler(lines));
		finish(request);
	}
}
