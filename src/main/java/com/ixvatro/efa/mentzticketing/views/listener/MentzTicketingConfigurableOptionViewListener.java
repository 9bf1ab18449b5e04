/*
 * Callback for a view that reports the configurable option it found.
 */
package com.ixvatro.efa.mentzticketing.views.listener;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;

public interface MentzTicketingConfigurableOptionViewListener {
	void onConfigurableOptionFound(MentzTicketingConfigurableOption option);
}
