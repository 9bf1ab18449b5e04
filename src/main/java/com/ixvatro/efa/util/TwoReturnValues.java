/*
 * Plain public fields set directly by the returning method; nothing checks or copies them.
 */
package com.ixvatro.efa.util;

/**
 * Pair of values returned together by one method.
 */
public class TwoReturnValues<A, B> {
	public A firstValue;
	public B secondValue;
}
