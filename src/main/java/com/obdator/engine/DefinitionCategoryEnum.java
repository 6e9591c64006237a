package com.obdator.engine;

/**
 * Threat category of a definition. The order is the wire format: getValue() is ordinal() + 1, as
 * the cloud malware type and the portal activity category, so constants may only be appended.
 */
public enum DefinitionCategoryEnum {
	Unclassified,
	Trojan,
	Adware,
	SystemMonitor,
	PUA,
	Rootkit,
	Worm,
	Spyware,
	PUAAdSDK;

	public int getValue() {
		return ordinal() + 1;
	}

	/**
	 * Values outside the known range map to Unclassified.
	 */
	public static DefinitionCategoryEnum fromValue(int value) {
		DefinitionCategoryEnum[] categories = values();
		if (value < 1 || value > categories.length) {
			return Unclassified;
		}
		return categories[value - 1];
	}
}
