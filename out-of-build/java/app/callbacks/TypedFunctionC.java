/*
 * Declares no members of its own and only extends FunctionMarker.
 */
package app.callbacks;

import app.functions.FunctionMarker;

public interface TypedFunctionC extends FunctionMarker {
}
