/*
 * Combines two untyped Objects into one Object result.
 */
package app.functional;

public interface CombiningFunction {
	Object combine(Object first, Object second);
}
