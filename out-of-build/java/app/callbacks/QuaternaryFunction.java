/*
 * Four-argument callback over untyped Objects, also a FunctionMarker.
 */
package app.callbacks;

import app.functions.FunctionMarker;

public interface QuaternaryFunction extends FunctionMarker {
	Object invoke(Object first, Object second, Object third, Object fourth);
}
