/*
 * Wraps an int as a key. equals compares the wrapped values, and hashCode hashes the value
 * together with a fixed Boolean.FALSE and two nulls through Arrays.hashCode, so keys with the same
 * value hash alike.
 */
package app.lifecycle;

import app.checks.ArgumentChecks;

import java.util.Arrays;

public final class IntKey {
	public final int value;

	public IntKey(int value) {
		this.value = value;
	}

	@Override
	public final boolean equals(Object other) {
		if(other == this) {
			return true;
		} else if(!(other instanceof IntKey)) {
			return false;
		} else {
			IntKey that = (IntKey)other;
			int otherValue = that.value;
			boolean matches = false;
			if(this.value == otherValue && ArgumentChecks.equal(null, null) && ArgumentChecks.equal(null, null)) {
				matches = true;
			}

			return matches;
		}
	}

	@Override
	public final int hashCode() {
		Object[] parts = new Object[]{Integer.valueOf(this.value), Boolean.FALSE, null, null};
		return Arrays.hashCode(parts);
	}
}
