/*
 * Declares the license state contract that LicenseCloudManager exposes through getLicenseInfo and
 * LicenseStore implements. LicenseType names the tiers a stored license resolves to.
 */
package com.obdator.engine.common;

import java.util.EnumSet;

import org.json.JSONException;

public abstract class LicenseInfo {
	/**
	 * LicenseStore reports Disabled from its disabled flag and falls back to Free when no valid
	 * type is stored.
	 */
	public static enum LicenseType {
		Free,
		Trial,
		Paid,
		Complete,
		Disabled;
	}
	protected abstract String getKeycode();
	protected abstract void setAccount(String accountName, String inviteCode) throws JSONException;
	protected abstract boolean isDisabled();
	protected abstract LicenseType getLicenseType();
	protected abstract void reset();
	protected abstract boolean hasModules();
	protected abstract boolean hasFeatures(EnumSet<EngineOption> moduleFeatures);
	protected abstract String getAccountUserName();
	protected abstract String getInviteCodeHash();
	protected abstract String getPasswordHash();
	protected abstract void setPasswordHash(String password);
	protected abstract boolean needsRefresh();
}
