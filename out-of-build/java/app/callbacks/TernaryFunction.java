/*
 * Three-argument callback over untyped Objects, also a FunctionMarker.
 */
package app.callbacks;

import app.functions.FunctionMarker;

public interface TernaryFunction extends FunctionMarker {
	Object invoke(Object first, Object second, Object third);
}
