/*
 * Declares twenty-three named constants; ordinal() follows declaration order, so inserting a
 * constant shifts the ordinals after it.
 */
package com.torlavex.cs.util;

public enum WebTypeEnum {
	CCM_LISTBOX,
	CCM_VALUELISTBOX,
	CCM_TEXT,
	CCM_STRING,
	CCM_BUTTON,
	CCM_DATE,
	CCM_READONLY,
	CCM_HIDDEN,
	CCM_TOGGLE,
	CCM_RELATION,
	CCM_NUMBER,
	CCM_USER,
	CCM_E_SIGNATURE,
	CCM_SUBSCRIPTION,
	CCM_LOG,
	CCM_ANNOTATED_TEXT,
	CCM_EXTENDED_TEXT,
	CCM_PAGE_NAVIGATE,
	CCM_START_SEC,
	CCM_END_SEC, 
	CCM_VISUAL_STATUS,
	CCM_PROGRESS_BAR,
	OSLC_LINK
}
