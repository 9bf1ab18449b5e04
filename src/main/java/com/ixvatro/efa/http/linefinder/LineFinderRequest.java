package com.ixvatro.efa.http.linefinder;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.linedetail.LineDetailResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

/**
 * The lines of the active journey planner's network (XML_LINELIST_REQUEST).
 * URL: base/XML_LINELIST_REQUEST?language=L[&LineFinderRequest_AdditionalParameters];
 * base: LineFinderRequest_BaseUrl, else BaseUrl. The reply lists one line per /efa/services/sv,
 * in the form the line detail reply has (see LineDetailResponseHandler).
 */
public class LineFinderRequest extends HttpGetRequest implements IHttpListener {
	private final IHttpListener listener;
	private final ArrayList<Line> lines = new ArrayList<Line>();

	public LineFinderRequest(IHttpListener listener) {
		super((java.util.HashMap<String, String>) null);
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		String url = efa.LineFinderRequest_BaseUrl != null ? efa.LineFinderRequest_BaseUrl : efa.BaseUrl;
		if (!url.endsWith("/"))
			url += "/";
		url += "XML_LINELIST_REQUEST?language=" + I18n.usedLanguage;
		if (efa.LineFinderRequest_AdditionalParameters != null)
			url += (efa.LineFinderRequest_AdditionalParameters.startsWith("&") ? "" : "&")
					+ efa.LineFinderRequest_AdditionalParameters;
		return url;
	}

	/** The lines of the last reply. */
	public ArrayList<Line> getLines() {
		return lines;
	}

	@Override
	public void onAborted(HttpRequest request) {
		setReturnCode(request.getReturnCode());
		setActive(false);
		if (listener != null)
			listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		lines.clear();
		HttpRequest.parseXmlResponse(HttpRequest.readStreamToArray(request.getInputStream()),
				new LineDetailResponseHandler(lines));
		setReturnCode(request.getReturnCode());
		setActive(false);
		if (listener != null)
			listener.onResponseReceived(this);
	}

	@Override
	public void start() {
		setActive(true);
		HttpRequest.request(generateUrl(), false, this);
	}
}
