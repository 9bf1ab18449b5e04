package com.ixvatro.common.util;

import com.ixvatro.efa.basic.Line;

/**
 * Helpers for matching disruption notes to lines.
 */
public class DisruptionUtil {

	/**
	 * The identity of a line for disruptions: network, branch + line number and extension of its
	 * EFA line id ("net:branchline:ext"). Direction and project are left out, so a note on a line
	 * concerns it in both directions and in every timetable version.
	 */
	public static String createIdentifierForLine(Line line) {
		return line.getEfaLineID("<net>:<branch><line>:<lineExt>");
	}
}
