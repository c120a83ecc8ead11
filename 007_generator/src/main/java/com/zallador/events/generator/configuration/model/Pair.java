/*
 * Holds two values of independent types with no setters; equality and hash code depend on both
 * values, and either value may be null.
 */
package com.zallador.events.generator.configuration.model;

/**
 * Two values kept together, e.g. the key and value rules of a map entry.
 */
public class Pair<A, B> {

	private A a;
	private B b;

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
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null value counts as 0. Example: a hashing to 2 and b to 5 gives 31*(31*1+2)+5 = 1028.
		result = prime * result + ((a == null) ? 0 : a.hashCode());
		result = prime * result + ((b == null) ? 0 : b.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a plain Pair and
		// equals stays symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		if (a == null) {
			if (other.a != null) {
				return false;
			}
		} else if (!a.equals(other.a)) {
			return false;
		}
		if (b == null) {
			if (other.b != null) {
				return false;
			}
		} else if (!b.equals(other.b)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
