/*
 * Holds the state of one portal alert slot: whether it is raised, its portal id, description,
 * criticality and extra parameters, with each accessor synchronized on the instance. toJSON and
 * fromJSON persist only value, alertId and description. The type index comes from the slot
 * position, criticality is re-derived only for the critical type, and extra parameters are not
 * stored.
 */
package com.obdator.security.sme;

import com.obdator.security.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PortalAlert {
	private boolean value = false;
	private int typeIndex = -1;
	/**
	 * Stays -1 until setAlertId is called; removal messages send whatever value is held here.
	 */
	private long alertId = -1;
	private String description = null;
	private boolean critical = false;
	private JSONArray additionalParametersJson = null;
	
	public PortalAlert(int i, boolean b) {
		this.value = b;
		this.typeIndex = i;
		
		if (this.typeIndex == PortalAlertManager.ALERT_TYPE_CRITICAL) {
			// threat alerts are always critical
			this.critical = true;
		}
	}
	
	public synchronized void setCritical(boolean critical) {
		this.critical = critical;
	}
	
	public synchronized void setAlertId(long alertId) {
		this.alertId = alertId;
	}
	
	public synchronized long getAlertId() {
		return this.alertId;
	}
	
	public synchronized void setValue(boolean b) {
		this.value = b;
	}
	
	public synchronized Boolean getValue() {
		return this.value;
	}
	
	public synchronized void setDescription(String desc) {
		this.description = desc;
	}
	
	public synchronized String getDescription() {
		return this.description;
	}
	
	public synchronized int getTypeId() {
		// type index is 0-based whereas the portal expects ids starting at 1, so add one to convert
		return typeIndex + 1;
	}

	public synchronized void setAdditionalParameters(JSONArray additionalParameters) {
		this.additionalParametersJson = additionalParameters;
	}

	/**
	 * Returns a fresh empty array when none was set, so callers can serialize the result without a
	 * null check.
	 */
	public synchronized JSONArray getAdditionalParameters() {
		if (this.additionalParametersJson == null) {
			return new JSONArray();
		}
		return this.additionalParametersJson;
	}
	
	public synchronized boolean isCritical() {
		return this.critical;
	}

	/**
	 * A missing "value" or "alertId" ends the load with a logged error, and fields assigned before
	 * the failure keep their new values. A missing description becomes an empty string.
	 */
	public synchronized void fromJSON(int i, JSONObject alertJSON) {
		if (alertJSON == null)
			return;
		
		try {
			this.typeIndex = i;
			this.value = alertJSON.getBoolean("value");
			this.alertId = alertJSON.getLong("alertId");
			try {
				this.description = alertJSON.getString("description");
			} catch (JSONException ex) {
				this.description = "";
			}

			if (this.typeIndex == PortalAlertManager.ALERT_TYPE_CRITICAL) {
				// threat alerts are always critical
				this.critical = true;
			}
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "fromJSON - JSONException: ", e);
		}
	}
	
	public synchronized JSONObject toJSON() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("value", this.value);
			json.put("alertId", this.alertId);
			// With a null description, org.json drops the key, so a reload reads it back as an
			// empty string.
			json.put("description", this.description);
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "toJSON - JSONException: ", e);
			json = null;
		}
		return json;
	}
}
