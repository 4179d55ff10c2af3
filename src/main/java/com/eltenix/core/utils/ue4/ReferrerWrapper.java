/*
 * Collects referral attributes keyed by ReferralProperty from string names such as "source" or
 * "campaign", matched case-insensitively.
 */
package com.eltenix.core.utils.ue4;

import com.eltenix.core.data.consts.ReferralProperty;

import java.util.HashMap;

public class ReferrerWrapper {
	private static final String SOURCE = "source";
	private static final String MEDIUM = "medium";
	private static final String CONTENT = "content";
	private static final String CAMPAIGN = "campaign";
	private static final String TERM = "term";

	private HashMap<ReferralProperty, String> map;
	
	public ReferrerWrapper() {
		map = new HashMap<>();
	}

	/**
	 * Names other than the five known ones are ignored, and a repeated name overwrites the earlier
	 * value. A null key throws NullPointerException.
	 */
	public void addProperty(String key, String value) {
		if (key.equalsIgnoreCase(SOURCE)) {
			map.put(ReferralProperty.RFSource, value);
		} else if (key.equalsIgnoreCase(MEDIUM)) {
			map.put(ReferralProperty.RFMedium, value);
		} else if (key.equalsIgnoreCase(CONTENT)) {
			map.put(ReferralProperty.RFContent, value);
		} else if (key.equalsIgnoreCase(CAMPAIGN)) {
			map.put(ReferralProperty.RFCampaign, value);
		} else if (key.equalsIgnoreCase(TERM)) {
			map.put(ReferralProperty.RFTerm, value);
		}
	}

	/**
	 * Returns the live map held by this object.
	 */
	public HashMap<ReferralProperty, String> getMap() {
		return map;
	}
}
