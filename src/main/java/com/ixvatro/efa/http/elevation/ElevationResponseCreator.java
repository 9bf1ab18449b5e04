package com.ixvatro.efa.http.elevation;

/** Writes ElevationData as an elevation reply, read back by ElevationRequestResponseHandler. */
public class ElevationResponseCreator {
	private final ElevationData data;

	public ElevationResponseCreator(ElevationData data) {
		this.data = data;
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder("<efa><ep>");
		if (data.getElevationUrl() != null)
			sb.append("<img>").append(escape(data.getElevationUrl())).append("</img>");
		if (data.getDdYAxisImage() != null)
			sb.append("<ax>").append(escape(data.getDdYAxisImage())).append("</ax>");
		for (String key : ElevationData.KEYS)
			sb.append('<').append(key).append('>').append(data.get(key)).append("</").append(key).append('>');
		return sb.append("</ep></efa>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
