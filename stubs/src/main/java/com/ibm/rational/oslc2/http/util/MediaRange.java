/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.http.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One media range of an Accept or Content-Type header: "type/subtype" with its quality.
 */
public class MediaRange {
	private final String type;
	private final float quality;

	MediaRange(String type, float quality) {
		this.type = type;
		this.quality = quality;
	}

	/**
	 * The media type without parameters, in lower case, e.g. "application/rdf+xml".
	 */
	public String getType() {
		return type;
	}

	public float getQuality() {
		return quality;
	}

	/**
	 * Parses one media type, e.g. a Content-Type header. Null or blank gives null.
	 */
	public static MediaRange parse(String header) {
		if (header == null || header.trim().length() == 0) {
			return null;
		}
		String[] parts = header.split(";");
		float q = 1.0f;
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.startsWith("q=")) {
				try {
					q = Float.parseFloat(p.substring(2).trim());
				} catch (NumberFormatException e) {
					q = 0.0f;
				}
			}
		}
		return new MediaRange(parts[0].trim().toLowerCase(), q);
	}

	/**
	 * Parses an Accept header into its ranges, highest quality first; equal qualities keep the
	 * header's order. Ranges with quality 0 are dropped. Null gives null.
	 */
	public static MediaRange[] parseList(String header) {
		if (header == null) {
			return null;
		}
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		for (String part : header.split(",")) {
			MediaRange r = parse(part);
			if (r != null && r.quality > 0) {
				int i = ranges.size();
				while (i > 0 && ranges.get(i - 1).quality < r.quality) {
					i--;
				}
				ranges.add(i, r);
			}
		}
		return ranges.toArray(new MediaRange[ranges.size()]);
	}

	@Override
	public String toString() {
		return type;
	}
}
