/*
 * Holds a transition's name, label and primary flag, with a natural ordering by label alone.
 */
package com.torlavex.cs.process;

/**
 * this class represents a Transition.
 * it is used for sorting the transition
 *
 */
public class TransitionObject implements Comparable<TransitionObject>{
	private String transitionName;
	private String transitionLabel;
	private boolean primaryTransition;
	
	public TransitionObject(String transitionName, String transitionLabel, boolean primaryTransition){
		this.transitionName = transitionName;
		this.transitionLabel = transitionLabel;
		this.primaryTransition = primaryTransition;
	}

	public boolean isPrimaryTransition() {
		return primaryTransition;
	}

	public void setPrimaryTransition(boolean primaryTransition) {
		this.primaryTransition = primaryTransition;
	}

	public String getTransitionLabel() {
		return transitionLabel;
	}

	public void setTransitionLabel(String transitionLabel) {
		this.transitionLabel = transitionLabel;
	}

	public String getTransitionName() {
		return transitionName;
	}

	public void setTransitionName(String transitionName) {
		this.transitionName = transitionName;
	}
	
	/**
	 * Compares labels ignoring case, so "approve" sorts before "Reject". Name and primary flag are
	 * ignored, labels that differ only in case compare as 0, and a null label on either side
	 * throws.
	 */
	public int compareTo(TransitionObject transitionObj){
		return this.transitionLabel.compareToIgnoreCase(transitionObj.transitionLabel);
	}
	
}
