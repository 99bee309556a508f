package com.torlavex.cs.lifecycle.icon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Obtains icons for relationships to ensure that the same
 *  icon is not used twice unless all of the available icons
 *  have been used at least once. This is to ensure an attractive
 *  and unambiguous GUI.<br/><br/>
 *  
 * Though this class differentiates between forward relationships
 * and reverse relationships, in practice, they are essentially
 * the same, and for a given relation alias, will always get the
 * same icon pair assigned.
 * 
 */
public class UniqueIconPicker {
	public static final String SCCS_ID = "@(#) %full_filespec: UniqueIconPicker.java,4:java:W#1 %";
	
	static final Logger log = Logger.getLogger(UniqueIconPicker.class);
	
	/** The default icon for a forward relation. */
	private static final String DEFAULT_ICON = RelationshipIcons.DEFAULT_ICON;

	/**
	 * The forward icons, in order of preference.
	 * Icons will be removed from this set as necessary to avoid using the same icon twice.
	 */
	private final Queue<String> forwardIcons = new LinkedList<String>();
	/**
	 * The reverse icons, in order of preference.
	 * Icons will be removed from this set as necessary to avoid using the same icon twice.
	 */
	private final Queue<String> reverseIcons = new LinkedList<String>();
	/** The original forward icons, not modified so we can re-use icons if necessary. */
	private final Collection<String> originalForwardIcons;
	/** The original reverse icons, not modified so we can re-use icons if necessary. */
	private final Collection<String> originalReverseIcons;
	
	/** Icons that have already been seen. */
	private final Map<String, IconPair> alreadySeen =
		new HashMap<String, IconPair>();
	
	/**
	 * Initializes this icon selector.
	 * @param icons The full collection of icons to attempt to match. These
	 *  should already be sorted in order of preference; the queues will
	 *  remove icons as necessary to avoid re-use.
	 */
	public UniqueIconPicker(Collection<String> icons) {
		// The fallback keeps the two queues from ever starting empty together, so selectIconPair
		// always finds an icon to poll.
		if (icons.isEmpty()) {
			log.warn("No relation icons were found. Falling back to default icon: "
				+ DEFAULT_ICON + ".");
			icons = Collections.singleton(DEFAULT_ICON);
		}
		
		// Read the icons into forward and reverse queues, with the same
		//  order maintained.
		for (String icon : icons) {
			// The split keeps the caller's preference order within each queue.
			if (ReverseUtils.isIconReverse(icon))
				reverseIcons.add(icon);
			else
				forwardIcons.add(icon);
		}
		// Snapshots are taken before any polling so reuseIconsIfEmpty can restore the full lists.
		originalForwardIcons = Collections.unmodifiableCollection(
			new ArrayList<String>(forwardIcons)
		);
		originalReverseIcons =  Collections.unmodifiableCollection(
			new ArrayList<String>(reverseIcons)
		);
		
		// Setup special icons:
		alreadySeen.put("associated_task",
			new IconPair(RelationshipIcons.PROBLEM_TASK_ICON, RelationshipIcons.TASK_PROBLEM_ICON)
		);
		// Built-in pairs are keyed by normalized name, so "associated_cv" and "has_associated_cv"
		// both hit this entry and never take icons from the queues.
		alreadySeen.put("associated_cv",
			new IconPair(RelationshipIcons.TASK_CV_ICON, RelationshipIcons.CV_TASK_ICON)
		);
		alreadySeen.put("attachment",
			new IconPair(RelationshipIcons.PROBLEM_ATTACHMENT_ICON,
				RelationshipIcons.ATTACHMENT_PROBLEM_ICON)
		);
	}
	
	/**
	 * Returns the icon for the given relationship, taking the next
	 *  unused icon pair if needed. If the relation was encountered
	 *  previously, the same icon will be returned.
	 * @return The appropriate icon to use with a forward or reverse
	 *  relationship, based on which one is passed in.
	 */
	public String nextIcon(String relationship) {
		// Reverse names must be tested first, because forward normalization throws on a "has_"
		// name. "is_part_of", "part" and "has_part" all normalize to "part" and share one pair. An
		// empty name throws IllegalArgumentException.
		String nextIcon;		
		
		// Decide which icon to use. 
		if (ReverseUtils.isRelationshipReverse(relationship))
			nextIcon = selectIconPair(ReverseUtils.normalizeReverseRelationship(relationship))
				.getReverseIcon();
		else
			nextIcon = selectIconPair(ReverseUtils.normalizeForwardRelationship(relationship))
				.getForwardIcon();
		
		log.debug("relationship " + relationship + " selected icon " + nextIcon);
		return nextIcon;
	}
	
	/**
	 * Returns the next free icon pair and ensures that the same
	 *  icons are never used twice, unless there are no more
	 *  icons to use.
	 */
	private IconPair selectIconPair(String relationship) {
		// A known relationship gets its stored pair without touching the queues, so repeated calls
		// return the same icons.
		IconPair pair = alreadySeen.get(relationship);
		if (pair != null)
			return pair;
		
		// A refill happens only when both queues are empty. After it at least one queue holds an
		// icon, so the poll below is never null.
		reuseIconsIfEmpty();
		
		// If we run out of forward icons, then start
		//  poking at the reverse icon list.
		String forwardIcon = forwardIcons.isEmpty() ? reverseIcons.poll() : forwardIcons.poll();
		// If the matching reverse icon is still available, use it.
		String reversedName = ReverseUtils.reverseIconName(forwardIcon);
		String reverseIcon;
		// Example with icons [a.gif, b.gif, a-reverse.gif]: the first relationship gets
		// a.gif/a-reverse.gif. The second gets b.gif/b.gif, because both queues are then empty.
		// The third triggers a refill and gets a.gif/a-reverse.gif again.
		if (reverseIcons.remove(reversedName))
			reverseIcon = reversedName;
		// Otherwise, just take the first thing on the queue, if anything.
		else if (!reverseIcons.isEmpty())
			reverseIcon = reverseIcons.poll();
		// Otherwise, use the next forward icon as the reverse icon.
		else if (!forwardIcons.isEmpty())
			reverseIcon = forwardIcons.poll();
		// Our last attempt is to just re-use the forward icon
		else
			reverseIcon = forwardIcon;
		
		pair = new IconPair(forwardIcon, reverseIcon);
		
		alreadySeen.put(relationship, pair);
		return pair;
	}
	
	/**
	 * Refilling restarts from the most preferred icon. Pairs already stored in alreadySeen are
	 * kept.
	 */
	private void reuseIconsIfEmpty() {
		if (forwardIcons.isEmpty() && reverseIcons.isEmpty()) {
			forwardIcons.addAll(originalForwardIcons);
			reverseIcons.addAll(originalReverseIcons);
		}
	}
}
