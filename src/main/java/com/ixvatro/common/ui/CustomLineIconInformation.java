/*
 * Plain serializable record of one custom badge; a null text means the badge shows lineName.
 */
package com.ixvatro.common.ui;

import java.io.Serializable;

/**
 * How a line's badge looks when the app draws its own (AppConfig.CustomLineIcons): the line
 * name it stands for, the text it shows and its colours (#RRGGBB or #AARRGGBB).
 */
public class CustomLineIconInformation implements Serializable {

	public String lineName;
	public String text;
	/**
	 * Defaults are white text on black.
	 */
	public String textColor = "#FFFFFF";
	public String backgroundColor = "#000000";
}
