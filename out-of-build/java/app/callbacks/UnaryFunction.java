/*
 * One-argument callback over an untyped Object, also a FunctionMarker.
 */
package app.callbacks;

import app.functions.FunctionMarker;

public interface UnaryFunction extends FunctionMarker {
	Object invoke(Object argument);
}
