/*
 * Callback for a configurable option found, together with the custom option values entered for it.
 */
package com.ixvatro.efa.mentzticketing.views.listener;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;

import java.util.Map;

public interface MentzTicketingDescriptorViewListener {
	void onConfigurableOptionFound(MentzTicketingConfigurableOption option, Map<MentzTicketingCustomOption, String> customOptionValues);
}
