/*
 * Kinds of input a custom option can ask for.
 */
package com.ixvatro.efa.mentzticketing.data;

public enum MentzTicketingCustomOptionType {
	FREETEXT,
	SINGLE_SELECT,
	MULTI_SELECT,
	DATE,
	TIME,
	DATETIME;
}
