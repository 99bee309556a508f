/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

import java.net.URI;

/**
 * The oslc:ResponseInfo of a query page: total count and next page.
 */
public class ResponseInfo extends NonLocalResource {
	public ResponseInfo(String uri) {
		super("oslc:ResponseInfo", uri, "http://open-services.net/ns/core#ResponseInfo");
	}

	public void setTotalCount(int count) {
		setProperty("oslc:totalCount", Integer.valueOf(count));
	}

	public void setNextPage(URI next) {
		setProperty("oslc:nextPage", next == null ? null : createReferenceResource(next.toString()));
	}
}
