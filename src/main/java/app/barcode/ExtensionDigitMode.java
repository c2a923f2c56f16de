/*
 * Lists four modes; its private constructor does nothing.
 */
package app.barcode;

public enum ExtensionDigitMode {
	UNCODABLE, ONE_DIGIT, TWO_DIGITS, FNC_1;

	private ExtensionDigitMode() {
	}
}
