/*
 * Holds the outcome of a cancelable request as one value or one exception, each written at most
 * once, in volatile fields so that a thread reading the outcome sees what another thread stored.
 * Cancelation overrides both outcomes when the value is read.
 */
package com.torlavex.cs.request;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.StringProvider;

/**
 * Extends a cancelable request with a value, set either by setValue() or by recordException().
 */
public class ValueRequestImpl extends CancelableRequest implements ValueRequest {

	public static final String SCCS_ID2 = "@(#) %full_filespec: ValueRequestImpl.java,5:java:W#1 %";

	private volatile Object value;
	private volatile Exception exception;

	ValueRequestImpl(UserInfo user, String name, CcmApi api,
			StringProvider strings) {
		super(user, name, api, strings);
	}

	public boolean hasValue() {
		// True once the request is canceled or either outcome is stored, so a canceled request
		// counts as settled even when neither field is set.
		return isCanceled() || null != this.value || null != this.exception;
	}

	public void setValue(Object value) {
		if (null != this.value)
			throw new IllegalStateException("value already set");

		if (null == value)
			throw new NullPointerException("value was null");

		this.value = value;
	}

	public Object getValue() throws ValueException,
			CanceledException {

		// Cancelation invalidates the value
		if (isCanceled()) {
			throw new CanceledException(getStrings().getResourceString(
					"xCanceled", getName()));
		}

		if (null != this.exception) {
			throw new ValueException(this.exception.getMessage(), this.exception);
		}

		return this.value;
	}

	public void recordException(Exception exception) {
		if (null != this.exception)
			throw new IllegalStateException("exception already set");
		this.exception = exception;
	}

}
