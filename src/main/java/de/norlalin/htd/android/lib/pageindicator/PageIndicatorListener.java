/*
 * Adds nothing to ViewPager.OnPageChangeListener, so implementers supply exactly its page-change
 * callbacks.
 */
package de.norlalin.htd.android.lib.pageindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicatorListener extends ViewPager.OnPageChangeListener {
}
