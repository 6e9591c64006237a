package com.obdator.engine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The definition a detection matched. Plain fields only, so it also travels through Gson in
 * monitor intents; toJSON and the JSONObject constructor are the quarantine header form.
 */
public class DefinitionMetadata {
	private String name;
	private DefinitionCategoryEnum category;
	// 9991 marks the local duplicate-entry detection, 9999 engine and cloud matches.
	private int id;
	private String customType = "";
	private String hash = "";

	public DefinitionMetadata(String name, DefinitionCategoryEnum category, int id) {
		this.name = name;
		this.category = category;
		this.id = id;
	}

	public DefinitionMetadata(String name, DefinitionCategoryEnum category, int id, String customType, String hash) {
		this(name, category, id);
		this.customType = customType;
		this.hash = hash;
	}

	public DefinitionMetadata(JSONObject json) throws JSONException {
		this(json.getString("name"), DefinitionCategoryEnum.fromValue(json.getInt("category")), json.getInt("id"),
				json.optString("customType", ""), json.optString("hash", ""));
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("category", category.getValue());
		json.put("id", id);
		json.put("customType", customType);
		json.put("hash", hash);
		return json;
	}

	public String getName() {
		return name;
	}

	public DefinitionCategoryEnum getCategory() {
		return category;
	}

	public String getHash() {
		return hash;
	}
}
