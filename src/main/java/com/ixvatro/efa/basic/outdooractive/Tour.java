/*
 * Holds one tour's data as a mutable bean that is filled through setters and read back through
 * getters, with no logic beyond storage. Text fields start empty and numeric fields start at -1,
 * so a reader can tell a value that was never set from a real one. Only author starts as null. The
 * image list and track are created up front, so their getters return null only after a setter
 * stored null.
 */
package com.ixvatro.efa.basic.outdooractive;

import com.ixvatro.common.gpx.basic.GPXTrack;

import java.util.ArrayList;

public class Tour {

	//outdoorActive data

	private String id = "";
	/**
	 * Kept apart from id; setting one never changes the other.
	 */
	private String _id = "";
	private String title = "";
	private String primaryImageId = "";
	/**
	 * getImages hands out this list itself, so a caller that adds to it changes the tour.
	 */
	private ArrayList<TourImage> images = new ArrayList<TourImage>();
	/**
	 * Starts as an empty track instead of null.
	 */
	private GPXTrack gpxTrack = new GPXTrack();

	/**
	 * Every int field below uses -1 for not set, so check for -1 before doing arithmetic. For
	 * example, summing an unset ascent and an unset descent gives -2 rather than an error.
	 */
	private int duration = -1;
	private int length = -1;
	private int difficulty = -1;
	private int technique = -1;
	private int qualityOfExperience = -1;
	private int landscape = -1;
	private int condition = -1;
	private int maxAltitude = -1;
	private int ascent = -1;
	private int descent = -1;
	private int minAltitude = -1;

	private String categoryName = "";
	private String elevationProfileImageId = "";

	private String additionalText = "";
	private String shortText = "";

	// meta data of the source
	private String sourceName = "";
	private String sourceUrl = "";
	private String sourceLogoImageId = "";

	/**
	 * Unlike the other strings this has no default, so getAuthor returns null until setAuthor is
	 * called.
	 */
	private String author;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrimaryImageId() {
		return primaryImageId;
	}

	public void setPrimaryImageId(String primaryImageId) {
		this.primaryImageId = primaryImageId;
	}

	public ArrayList<TourImage> getImages() {
		return images;
	}

	public GPXTrack getGpxTrack() {
		return gpxTrack;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getAdditionalText() {
		return additionalText;
	}

	public void setAdditionalText(String additionalText) {
		this.additionalText = additionalText;
	}

	public String getShortText() {
		return shortText;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getTechnique() {
		return technique;
	}

	public void setTechnique(int technique) {
		this.technique = technique;
	}

	public int getQualityOfExperience() {
		return qualityOfExperience;
	}

	public void setQualityOfExperience(int qualityOfExperience) {
		this.qualityOfExperience = qualityOfExperience;
	}

	public int getLandscape() {
		return landscape;
	}

	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}

	public int getCondition() {
		return condition;
	}

	public void setCondition(int condition) {
		this.condition = condition;
	}

	public int getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(int maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public int getAscent() {
		return ascent;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public int getDescent() {
		return descent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public int getMinAltitude() {
		return minAltitude;
	}

	public void setMinAltitude(int minAltitude) {
		this.minAltitude = minAltitude;
	}

	public String getElevationProfileImageId() {
		return elevationProfileImageId;
	}

	public void setElevationProfileImageId(String elevationProfileImageId) {
		this.elevationProfileImageId = elevationProfileImageId;
	}

	/**
	 * Stores the given list as is, without copying; later changes the caller makes to it show
	 * through getImages.
	 */
	public void setImages(ArrayList<TourImage> images) {
		this.images = images;
	}

	/**
	 * A null argument is stored too, after which getGpxTrack returns null.
	 */
	public void setGpxTrack(GPXTrack gpxTrack) {
		this.gpxTrack = gpxTrack;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getSourceLogoImageId() {
		return sourceLogoImageId;
	}

	public void setSourceLogoImageId(String sourceLogoImageId) {
		this.sourceLogoImageId = sourceLogoImageId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

}
