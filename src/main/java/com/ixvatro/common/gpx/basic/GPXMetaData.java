/*
 * GPX file metadata, holding name, description, author, time, links and extension values. Links
 * are added one by one. The extension map is stored as passed, without copying.
 */
package com.ixvatro.common.gpx.basic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GPX &lt;metadata&gt; (or the same elements directly under &lt;gpx&gt; in GPX 1.0).
 */
public class GPXMetaData {
	private String name;
	private String description;
	private String authorName;
	private long time;
	private final List<GPXLink> links = new ArrayList<GPXLink>();
	/**
	 * Null until setExtensions is called; copy keeps it null in that case.
	 */
	private Map<String, String> extensions;

	public void addLink(GPXLink link) {
		links.add(link);
	}

	/**
	 * A new links list and a new extension map are made, but both share the same GPXLink objects
	 * and strings with the original.
	 */
	public GPXMetaData copy() {
		GPXMetaData copy = new GPXMetaData();
		copy.name = name;
		copy.description = description;
		copy.authorName = authorName;
		copy.time = time;
		copy.links.addAll(links);
		if (extensions != null) {
			copy.extensions = new HashMap<String, String>(extensions);
		}
		return copy;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	/**
	 * Milliseconds since 1970; 0 when unknown.
	 */
	public long getTime() {
		return time;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExtensions(Map<String, String> extensions) {
		// Stores the caller's map itself, so later changes to that map show here.
		this.extensions = extensions;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
