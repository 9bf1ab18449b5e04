/*
 * Holds the reports of one reply or its error. The report list starts empty, is final and is never
 * null, so callers fill it through the list that getReportList returns; errorCode stays 0 unless
 * it is set.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/** The reply of the community showReports call: the reports, or an error code and message. */
public class GetReportsResponse {
	private final ArrayList<Report> reportList = new ArrayList<Report>();
	private int errorCode;
	private String errorMessage;

	public ArrayList<Report> getReportList() {
		return reportList;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
