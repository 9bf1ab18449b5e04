/*
 * A plain holder for an image id and its credit strings, filled by setters. title can be set but
 * has no getter; the other four fields read back as stored and are null until set.
 */
package com.ixvatro.efa.basic.outdooractive;

import java.io.Serializable;

/** An image of an OutdoorActive tour with its credits. */
public class TourImage implements Serializable {
	private String imageId;
	private String author;
	private String title;
	private String license;
	private String sourceName;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
}
