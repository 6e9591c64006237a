/*
 * Holds one outgoing portal request: a JSON payload stamped with a numeric type, the parsed portal
 * response, a failed flag and an optional PortalAlert. The type picks the request name through
 * getTypeName. The setting-change helpers compare two payloads by settingId and newSettingValue.
 * The response, flag and alert accessors and the helpers are synchronized on the instance, so
 * different threads see consistent values. getPayload returns the live object, so later puts
 * change what is sent.
 */
package com.obdator.security.sme;

import com.obdator.security.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

//Represents a message to be sent to the portal.
//Contains a JSONObject representing the payload.
//Contains a PortalAlert for Add/Remove Alert messages.
//Tracks the send state of the message.
//Provides some utility methods for common message operations.

class PortalMessage {

	private JSONObject  payload  = null;
	private JSONObject  response = null;
	private boolean     failed   = false;
	private PortalAlert alert    = null;

	/**
	 * -1 means no type, and the constructor always overwrites it.
	 */
	private int     type         = -1;

	/**
	 * Writes the type into the payload under "type", so a payload read back later carries its own
	 * type; with a null payload only the field is set.
	 */
	public PortalMessage(int type, JSONObject payload) {
		this.type = type;
		this.payload = payload;

		if (payload != null) {
			try {
				payload.put("type", type);
			} catch (JSONException e) {
				// safely ignore
			}
		}
	}

	public int getType() {
		return type;
	}

	/**
	 * Maps the numeric type to the name used for the request; any type not listed, such as 4 or
	 * -1, yields an empty string.
	 */
	public String getTypeName() {

		String value = "";

		switch(type) {
		case 0  : value = "setting-changed";              break;
		case 1  : value = "add-activity";                 break;
		case 13 : value = "add-activities";               break;
		case 2  : value = "add-alert";                    break;
		case 3  : value = "remove-alert";                 break;
		case 5  : value = "remove-all-alert";             break;
		case 6  : value = "update-gcm-registration";      break;
		case 7  : value = "send-batch";                   break;
		case 10 : value = "retrieve-command-queue";       break;
		case 8  : value = "acknowledge-command";          break;
		case 9  : value = "locate-response";              break;
		case 17 : value = "capture-locate-response";      break;
		case 11 : value = "device-check-in";              break;
		case 12 : value = "retrieve-device-settings";     break;
		case 14 : value = "app-check-response";           break;
		}

		return value;
	}

	public JSONObject getPayload() {
		return payload;
	}

	public String getPayloadText() {
		return (payload == null ? null : payload.toString());
	}

	// response
	public synchronized void setResponse(JSONObject response) {
		this.response = response;
	}

	public synchronized JSONObject getResponse() {
		return this.response;
	}

	// failed
	public synchronized void setFailed(boolean failed) {
		this.failed = failed;
	}

	public synchronized boolean isFailed () {
		return failed;
	}

	public synchronized void clearFailed() {
		failed = false;
	}

	// alert
	public synchronized void setAlert(PortalAlert alert) {
		this.alert = alert;
	}

	public synchronized PortalAlert getAlert() {
		return alert;
	}


	// other helpers

	public synchronized boolean isDuplicateSettingChange(JSONObject msg) {
		boolean duplicate = false;

		try {
			JSONObject base = this.payload;
			if(msg.getInt("settingId") == base.getInt("settingId") &&
			   msg.get("newSettingValue").toString().equals(base.get("newSettingValue").toString())) {

				duplicate = true;
			}
		} catch (JSONException e) {
			Logger.error("ShieldApp", "isDuplicateSettingChange - JSONException: " + e.getMessage());
		}

		return duplicate;
	}

	/**
	 * True for the same settingId with a different newSettingValue string, for example settingId 4
	 * with values true and false; parse errors are logged and give false.
	 */
	public synchronized boolean isContradictorySettingChange(JSONObject msg) {
		boolean duplicate = false;

		try {
			JSONObject base = this.payload;
			if(msg.getInt("settingId") == base.getInt("settingId") &&
					   !msg.get("newSettingValue").toString().equals(base.get("newSettingValue").toString())) {

				duplicate = true;
			}
		} catch (JSONException e) {
			Logger.error("ShieldApp", "isContradictorySettingChange - JSONException: " + e.getMessage());
		}

		return duplicate;
	}

	/**
	 * Only remove-alert messages (type 3) are changed: the alert's id is written into the payload
	 * as alertId, or false is returned when that id is -1; every other type returns true.
	 */
	public synchronized boolean attachAlertId() {
		boolean activate = true;

		if (type == 3) {
			PortalAlert alert = getAlert();
			try {
				JSONObject payload = getPayload();
				if (alert.getAlertId() != -1L) {
					payload.put("alertId",  alert.getAlertId());
				} else {
					activate = false;
				}
			} catch(JSONException e) {
				// safely ignore
			}
		}

		return activate;
	}

}
