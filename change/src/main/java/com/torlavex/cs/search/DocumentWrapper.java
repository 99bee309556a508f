/*
 * Carries a Lucene document array with a hit count and a flag telling whether Lucene capped the
 * search.
 */
package com.torlavex.cs.search;

import com.torlavex.cm.annotations.Version;

import org.apache.lucene.document.Document;

@Version ("%full_filespec: DocumentWrapper.java,1:java:W#1 %")
public class DocumentWrapper {
	private Document[] documents;
	private int totalHits;
	private boolean searchLimitedByLucene;
	
	public DocumentWrapper(Document[] documents, int totalHits, boolean searchLimitedByLucene){
		this.documents = documents;
		this.totalHits = totalHits;
		this.searchLimitedByLucene = searchLimitedByLucene;
	}

	public Document[] getDocuments() {
		return documents;
	}
	public void setDocuments(Document[] documents) {
		this.documents = documents;
		// When the search was not capped, the count follows the new array: trimming 50 documents
		// to 20 makes getTotalHits return 20.
		if (!searchLimitedByLucene) {
			this.totalHits = this.documents.length;
		}
	}
	public int getTotalHits() {
		return totalHits;
	}
	
	public boolean getSearchWasLimited() {
		return searchLimitedByLucene;
	}
}
