/*
 * Lists HTML tag names as constants spelled exactly like the lowercase tags.
 */
package com.torlavex.cs.util;

public enum ExtendedTextHtmlTags {
	a,
	img,
	b,
	strong,
	i,
	em,
	u,
	strike,
	s,
	div,
	p,
	br,
	ol,
	ul,
	li,
	blockquote,
	font,
	span,
	h1,
	h2,
	h3,
	h4,
	pre, o,
	center;
}
