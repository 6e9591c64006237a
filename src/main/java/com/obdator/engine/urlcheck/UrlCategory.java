package com.obdator.engine.urlcheck;

/**
 * One category of a URL classification, with the confidence of the rating.
 */
public class UrlCategory {
	private final int categoryId;
	private final int confidence;

	public UrlCategory(int categoryId, int confidence) {
		this.categoryId = categoryId;
		this.confidence = confidence;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getConfidence() {
		return confidence;
	}
}
