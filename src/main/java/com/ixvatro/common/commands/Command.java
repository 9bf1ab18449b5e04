/*
 * Carries an action name plus a mutable map of named parameters.
 */
package com.ixvatro.common.commands;

import java.util.HashMap;

/**
 * What an overlay asks its host to do: an action name and named parameters.
 */
public class Command {

	private final String action;
	/**
	 * Each name keeps one value; setting a name again replaces the old value.
	 */
	private final HashMap<String, Object> parameters = new HashMap<String, Object>();

	public Command(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public boolean hasParameter(String name) {
		// Tells a parameter set to null apart from one never set, since getParameter returns null
		// in both cases.
		return parameters.containsKey(name);
	}
}
