package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.callback.StringFilter;

/**
 * Accepts only sversion values that {@link GlobalSettings} considers valid.
 */
final class ServerVersionChecker implements StringFilter {

	@Override
	public boolean accepts(String candidate) {
		// Delegates to isSversionValid, so an empty or null candidate is rejected.
		return GlobalSettings.isSversionValid( candidate );
	}

}
