package com.obdator.engine;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file on the persistent ignore list, stored by IgnoreListManager as JSON.
 */
public class IgnoredFileItem {
	private final String filePath;
	private final String fileHash;
	private final DefinitionMetadata metadata;

	public IgnoredFileItem(String filePath, String fileHash, DefinitionMetadata metadata) {
		this.filePath = filePath;
		this.fileHash = fileHash;
		this.metadata = metadata;
	}

	public IgnoredFileItem(JSONObject json) throws JSONException {
		this(json.getString("filePath"), json.optString("fileHash", ""),
				json.has("definitionMetadata") ? new DefinitionMetadata(json.getJSONObject("definitionMetadata")) : null);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("filePath", filePath);
		json.put("fileHash", fileHash);
		if (metadata != null) {
			json.put("definitionMetadata", metadata.toJSON());
		}
		return json;
	}

	public String getFilePath() {
		return filePath;
	}

	public DefinitionMetadata getDefinitionMetadata(Context context) {
		return MetadataResolver.resolveForContext(context, metadata, filePath);
	}
}
