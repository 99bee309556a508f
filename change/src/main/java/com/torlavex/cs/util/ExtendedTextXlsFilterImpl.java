package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;

/**
 * Removes the styles specified in an HTML text while writing to a spreadsheet file.
 * Heading, list, paragraph and pre tags are replaced by line breaks or removed.
 *
 */
@Version("%full_filespec: ExtendedTextXlsFilterImpl.java,1:java:W#1 %")
public class ExtendedTextXlsFilterImpl implements ExtendedTextXlsFilter {
	
	/**
     * Filters an extended text. Removes all extra html tags.
     * @param extendedText the text to be stripped of its styles
     * @return the updated extended text
     */
	@Override
	public String filter(String extendedText) {
		
		// The replacements run in this order and several depend on earlier ones. Start tags are
		// removed before trailing breaks are trimmed, and </p> or </pre> is trimmed only where it
		// ends the text. For example, "<p>a</p><p>b</p>" becomes "a<br /><br />b". Only h1 and h2
		// end tags leave a break, while h3 and h4 end tags vanish. extendedText must not be null.
		return extendedText
			// consider h1 and h2 as divs (new line)
			.replaceAll("(?i)<h\\d(?:|\\s+[^>]*)>", "<br />")
			.replaceAll("(?i)</h[12](?:|\\s+[^>]*)>", "<br />")
			.replaceAll("(?i)</h\\d(?:|\\s+[^>]*)>", "")
			//ol and ul tags are replaced by a line break
			.replaceAll("(?i)</?(?:o|u)l(?:|\\s+[^>]*)>", "<br />")
			//remove the starting li tag and the p that can be attached to the li
			.replaceAll("(?i)<li(?:|\\s+[^>]*)>(?:<p(?:|\\s+[^>]*)>)?", "")
			//remove the p that can be attached to the li and set line break at li end
			.replaceAll("(?i)(?:</p>)?</li>", "<br />")
			
			// remove start p tag
			.replaceAll("(?i)<p(?:|\\s+[^>]*)>", "")
			// remove line breaks before last p tag
			.replaceAll("(?i)(?:<br(?:|\\s*/)>)*</p>$", "")
			// no need to have two line breaks when starting with a p and needing them for the </p>
			.replaceAll("(?i)<br(?:|\\s*/)></p>", "<br /><br />")
			//replace ending p tag that is not at the end with 2 divs
			.replaceAll("(?i)</p>", "<br /><br />")
			// replace divs or line breaks before the pre with two line breaks
			.replaceAll("(?i)(?:<br(?:|\\s*/)>)+<pre(?:|\\s+[^>]*)>", "<br /><br />")
			// transform pre into a div
			.replaceAll("(?i)<pre(?:|\\s+[^>]*)>", "<br />")
			//remove div or line break before end of pre
			.replaceAll("(?i)(?:<br(?:|\\s*/)>)*</pre>$", "")
			//remove div or line break before the end of pre
			.replaceAll("(?i)(?:<br(?:|\\s*/)>)+</pre>", "<br /><br />")
			.replaceAll("(?i)</pre>", "<br /><br />");
		
	}

}
