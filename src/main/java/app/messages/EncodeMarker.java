/*
 * Member-less annotation; the ThrowingEncoder static initializers pass its class literal along.
 */
package app.messages;

public @interface EncodeMarker {
}
