/*
 * Passes definition metadata through: resolveForContext fetches a lazily created shared instance
 * and returns the metadata unchanged, ignoring the context and the file path.
 */
package com.obdator.engine;

import android.content.Context;

/**
 * Internal pass-through
 */
public class MetadataResolver {
    /**
     * Created on first use, without synchronization.
     */
    private static MetadataResolver instance = null;
    protected static MetadataResolver getInstance() {
        if (instance == null) {
            instance = new MetadataResolver();
        }

        return instance;
    }

    protected DefinitionMetadata resolveMetadata(DefinitionMetadata metadata, String filePath) {
        return metadata;
    }

    static DefinitionMetadata resolveForContext(Context appContext, DefinitionMetadata metadata, String filePath) {
        return getInstance().resolveMetadata(metadata, filePath);
    }
}
