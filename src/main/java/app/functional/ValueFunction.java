/*
 * Maps one untyped Object to another Object.
 */
package app.functional;

public interface ValueFunction {
	Object apply(Object value);
}
