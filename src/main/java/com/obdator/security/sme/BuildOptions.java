/*
 * Reads boolean build options from two JSON assets in the app package and merges them once into a
 * static cache. The first lookup parses staticbuildopts, then copies every key of buildopts over
 * it, so a key present in both takes the buildopts value. getBooleanOption reads from that merged
 * object and falls back to a per-name default when no usable value exists.
 */
package com.obdator.security.sme;

import android.content.Context;

import com.obdator.security.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildOptions {
	private static final Map<String, String> stringAliases = Collections.unmodifiableMap(new HashMap<String, String>(){{
		put("accountCreationActivityTitle", "app_name");
	}});
	private static final Map<String, Integer> integerOptions = Collections.unmodifiableMap(new HashMap<String, Integer>(){{}});
	/**
	 * Names listed here default to true in getBooleanOption when the merged options have no usable
	 * value for them; any other name defaults to false.
	 */
	private static final Set<String> booleanOptionNames = Collections.unmodifiableSet(new HashSet<String>(){{
		add("allowInAppPurchase"); // Default: true
		add("useWebrootPortal");   // Default: true
	}});
	private static JSONObject buildOptions = null;
	
	public static boolean getBooleanOption(Context context, String name) {
		boolean result;
		try {
			// getBoolean throws for a missing key or a value that cannot be read as a boolean, and
			// both cases fall through to the default below.
			result = loadBuildOptions(context).getBoolean(name);
		}
		catch(Exception ex) {
			result = booleanOptionNames.contains(name);
		}
		
		return result;
	}

	private static JSONObject loadBuildOptions(Context appContext) {
		JSONObject result;
		
		// The merged object is built on the first call and reused afterwards; nothing in this
		// class clears it, so asset changes are not picked up while the process runs.
		if(buildOptions != null) {
			result = buildOptions;
		}
		else {
			buildOptions = new JSONObject();
			
			Logger.debug("WebrootSecurity", "Loading build options");
			
			buildOptions = readAssetJson(appContext, "staticbuildopts");
			JSONObject fileBuildOptions = readAssetJson(appContext, "buildopts");
			
			// names() returns null for an empty object, so a missing or unparsable buildopts asset
			// skips the override loop.
			if(fileBuildOptions.names() != null) {
				for(int ix = 0; ix < fileBuildOptions.names().length(); ix++) {
					try {
						buildOptions.put((String)fileBuildOptions.names().get(ix), fileBuildOptions.get((String)fileBuildOptions.names().get(ix)));
					} catch (JSONException ex) {
						Logger.error("WebrootSecurity", "Exception trying to replace build options values with overrides.  Override value will be ignored.", ex);
					}
				}
			}
			
			result = buildOptions;
		}
			
		return result;
	}

	private static JSONObject readAssetJson(Context appContext, String assetName) {
		InputStream assetStream;
		JSONObject result = null;

		try {
			assetStream = appContext.getAssets().open(assetName);
			if(assetStream != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead;
				bytesRead = assetStream.read(buffer, 0, 1024);
				while(bytesRead >= 0) {
					baos.write(buffer, 0, bytesRead);
					bytesRead = assetStream.read(buffer, 0, 1024);
				}
				
				try {
					result = new JSONObject(baos.toString());
				} catch (JSONException e) {
					Logger.debug("WebrootSecurity", "JSONException loading build options - using blank build options", e);
				}
				
				assetStream.close();
			}
		} catch (FileNotFoundException fileException) {
			Logger.debug("WebrootSecurity", "FileNotFoundException loading build options file - using blank build options");
		} catch (IOException e) {
			Logger.debug("WebrootSecurity", "IOException loading build options file - using blank build options", e);
		}
		
		// A missing asset, a read error and bad JSON all end here with an empty object, so callers
		// never receive null.
		if(result == null) {
			result = new JSONObject();
		}
		
		return result;
	}
}
