package com.torlavex.cs.util;

import java.util.Comparator;

/**
 * Two values held together, used as a map key or to return two results at once.
 */
public class Pair<A, B> {

	/**
	 * Orders pairs by their second value, which must be Comparable; a null sorts first.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final Comparator<Pair<?, ?>> B_COMPARATOR = new Comparator<Pair<?, ?>>() {
		public int compare(Pair<?, ?> p1, Pair<?, ?> p2) {
			Comparable b1 = (Comparable) p1.getB();
			Comparable b2 = (Comparable) p2.getB();
			if (b1 == null) {
				return b2 == null ? 0 : -1;
			}
			if (b2 == null) {
				return 1;
			}
			return b1.compareTo(b2);
		}
	};

	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return (a == null ? other.a == null : a.equals(other.a))
				&& (b == null ? other.b == null : b.equals(other.b));
	}

	@Override
	public int hashCode() {
		return 31 * (a == null ? 0 : a.hashCode()) + (b == null ? 0 : b.hashCode());
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
