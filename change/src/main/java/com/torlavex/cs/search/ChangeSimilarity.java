package com.torlavex.cs.search;

import org.apache.lucene.search.DefaultSimilarity;

/*
 * Length norm where shorter fields score higher; the combined
 * attribute values field is not normalized.
 */
public class ChangeSimilarity extends DefaultSimilarity {
	
	public float lengthNorm(String fieldName, int numTerms) {
		if (fieldName.equals(SearchConstants.ALL_ATTR_VALUES)) {
			return 1.0f;
		}
		// A field of 4 terms gets a norm of 0.25, so matches in short fields outrank matches in
		// long ones.
		return (float)(1.0 / numTerms);
	}

}
