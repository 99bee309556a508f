/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmInvalidMethodException;
import com.torlavex.cm.jrfc.types.RFCType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of functions this process offers to the engine under one context. A subclass publishes
 * each of its public methods by name; a call "context:function" reaches the method of that name
 * through the listener of {@link RFC_ConnectionManager} once the callable is ready.
 */
public abstract class AccentCallable {
	private static final Map<String, Published> PUBLISHED = new HashMap<String, Published>();

	private final String context;
	private volatile boolean ready;

	private static final class Published {
		final AccentCallable owner;
		final Method method;
		final RfcConstructor[] argumentSeeds;
		final RFCType returnType;

		Published(AccentCallable owner, Method method, RfcConstructor[] argumentSeeds, RFCType returnType) {
			this.owner = owner;
			this.method = method;
			this.argumentSeeds = argumentSeeds;
			this.returnType = returnType;
		}
	}

	protected AccentCallable(String context) throws CcmIOException {
		this.context = context;
	}

	/**
	 * Publishes the public method named function, taking one argument per seed. A name that is
	 * already published in this context, or no such method, is refused.
	 */
	protected void publish(String function, RfcConstructor[] argumentSeeds, RFCType returnType)
			throws CcmInvalidMethodException {
		Method found = null;
		for (Method m : getClass().getMethods()) {
			if (m.getName().equals(function) && m.getParameterTypes().length == argumentSeeds.length) {
				found = m;
			}
		}
		if (found == null) {
			throw new CcmInvalidMethodException("No public method " + function + " with " + argumentSeeds.length
					+ " arguments in " + getClass().getName());
		}
		found.setAccessible(true);
		String name = context + ":" + function;
		synchronized (PUBLISHED) {
			if (PUBLISHED.containsKey(name)) {
				throw new CcmInvalidMethodException("Function " + name + " is already published");
			}
			PUBLISHED.put(name, new Published(this, found, argumentSeeds.clone(), returnType));
		}
	}

	/**
	 * From now on the published functions answer calls.
	 */
	protected void ready() {
		ready = true;
	}

	static byte[] dispatch(String context, String function, byte[] call) throws Exception {
		Published p;
		synchronized (PUBLISHED) {
			p = PUBLISHED.get(context + ":" + function);
		}
		if (p == null || !p.owner.ready) {
			return RfcWire.encodeError("Unknown function " + context + ":" + function);
		}
		RfcWire.Call decoded = RfcWire.decodeCall(call, p.argumentSeeds);
		Object result;
		try {
			result = p.method.invoke(p.owner, decoded.arguments);
		} catch (InvocationTargetException e) {
			return RfcWire.encodeError(String.valueOf(e.getCause()));
		}
		return RfcWire.encodeReply(p.returnType, result);
	}
}
