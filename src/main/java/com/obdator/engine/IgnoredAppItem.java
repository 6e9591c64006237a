package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app on the persistent ignore list, stored by IgnoreListManager as JSON.
 */
public class IgnoredAppItem {
	private final String displayName;
	private final String packageName;
	private final DefinitionMetadata metadata;

	public IgnoredAppItem(String appName, String packageName, DefinitionMetadata metadata) {
		this.displayName = appName;
		this.packageName = packageName;
		this.metadata = metadata;
	}

	public IgnoredAppItem(JSONObject json) throws JSONException {
		this(json.getString("displayName"), json.getString("packageName"),
				json.has("definitionMetadata") ? new DefinitionMetadata(json.getJSONObject("definitionMetadata")) : null);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("displayName", displayName);
		json.put("packageName", packageName);
		if (metadata != null) {
			json.put("definitionMetadata", metadata.toJSON());
		}
		return json;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Null when the app is not installed.
	 */
	public Drawable getIcon(Context context) {
		try {
			return context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public DefinitionMetadata getDefinitionMetadata(Context context) {
		return MetadataResolver.resolveForContext(context, metadata, packageName);
	}
}
