package com.torlavex.cs.util.date;

import java.util.Date;

/**
 * A period between two dates; either end may be null while it is unknown. One range is reused
 * for several periods through set().
 */
public class DateRange {
	private Date beginDate;
	private Date endDate;

	public DateRange(Date beginDate, Date endDate) {
		set(beginDate, endDate);
	}

	/**
	 * Moves the range and returns it, so it can be passed on in the same expression.
	 */
	public DateRange set(Date beginDate, Date endDate) {
		this.beginDate = beginDate;
		this.endDate = endDate;
		return this;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
