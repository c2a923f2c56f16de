/*
 * Decodes a five-digit UPC/EAN price extension from a start guard range. Each digit is read as an
 * L or G pattern, the set of G digits picks the check digit, and a weighted sum of the digits must
 * reproduce that check digit. A passing read becomes a Result whose suggested-price metadata comes
 * from the leading digit via formatPrice. counters and result are public working buffers, reset on
 * each call and also reused by IssueNumberExtensionReader's two-digit fallback.
 */
package app.barcode;

import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__BarcodeFormat;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__NotFoundException;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__Result;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__ResultMetadataType;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__ResultPoint;
import at.privatra.sdk.ui.libraries.com.google.zxing.common.Lib__BitArray;
import at.privatra.sdk.ui.libraries.com.google.zxing.oned.Lib__UPCEANReader;

import java.util.EnumMap;

import unnamed.FingerprintAuthenticator;

public final class PriceExtensionReader {
	/**
	 * Indexed by check digit: entry i is the L/G bit set that an extension with check digit i must
	 * show; for example 24 (11000) means the first two digits are G.
	 */
	public static final int[] CHECK_DIGIT_PARITIES = {24, 20, 18, 17, 12, 6, 3, 10, 9, 5};
	/**
	 * Holds the widths of the four bars and spaces of the digit decoded last.
	 */
	public final int[] counters;
	public final StringBuilder result;

	public PriceExtensionReader(int variant) {
		// both variants start with the same empty state
		switch(variant) {
			case 1:
				this.counters = new int[4];
				this.result = new StringBuilder();
				return;
			default:
				this.counters = new int[4];
				this.result = new StringBuilder();
				return;
		}
	}

	public Lib__Result decodeRow(Lib__BitArray row, int rowNumber, int[] extensionStartRange) throws Lib__NotFoundException {
		this.result.setLength(0);
		int[] counters = this.counters;
		counters[0] = 0;
		counters[1] = 0;
		counters[2] = 0;
		counters[3] = 0;
		int end = row.getSize();
		int rowOffset = extensionStartRange[1];
		int lgPatternFound = 0;
		for(int digitIndex = 0; digitIndex < 5 && rowOffset < end; ++digitIndex) {
			int bestMatch = Lib__UPCEANReader.decodeDigit(row, counters, rowOffset, Lib__UPCEANReader.L_AND_G_PATTERNS);
			this.result.append((char)(bestMatch % 10 + 48));
			int counterCount = counters.length;

			for(int counterIndex = 0; counterIndex < counterCount; ++counterIndex) {
				rowOffset += counters[counterIndex];
			}

			if(bestMatch >= 10) {
				// The first digit sets bit 4 and the last sets bit 0, matching the table's bit
				// order.
				lgPatternFound |= 1 << 4 - digitIndex;
			}

			if(digitIndex != 4) {
				rowOffset = row.getNextUnset(row.getNextSet(rowOffset));
			}
		}

		if(this.result.length() == 5) {
			// The table entries are distinct, so at most one index matches, and a matching index
			// whose checksum fails throws at once.
			for(int checkDigit = 0; checkDigit < 10; ++checkDigit) {
				if(lgPatternFound == CHECK_DIGIT_PARITIES[checkDigit]) {
					String digits = this.result.toString();
					int length = digits.length();
					int sum = 0;

					// Weights the odd-from-right positions by 3 and the rest by 1. For example,
					// "52495" gives (9+2)*3+5+4+5=47, and 47*3=141 mod 10 is 1, so parity 20 is
					// required.
					for(int i = length - 2; i >= 0; i -= 2) {
						sum += digits.charAt(i) - 48;
					}

					sum *= 3;

					for(int i = length - 1; i >= 0; i -= 2) {
						sum += digits.charAt(i) - 48;
					}

					if(sum * 3 % 10 == checkDigit) {
						String resultString = this.result.toString();
						String price;
						if(resultString.length() == 5) {
							char currencyChar = resultString.charAt(0);
							// A leading '0' gives pounds and '5' gives dollars. A leading '9'
							// checks three special codes, and any other lead digit formats with no
							// currency sign.
							if(currencyChar != 48) {
								if(currencyChar != 53) {
									int specialCode = -1;
									if(currencyChar == 57) {
										switch (resultString) {
											case "90000":
												specialCode = 0;
												break;
											case "99990":
												specialCode = 1;
												break;
											case "99991":
												specialCode = 2;
												break;
											default:
												specialCode = -1;
										}
									}

									// Code 0 leaves price null, so the result gets no metadata.
									if(specialCode == 0) {
										price = null;
									} else if(specialCode == 1) {
										price = "Used";
									} else if(specialCode == 2) {
										price = "0.00";
									} else {
										price = formatPrice("", resultString);
									}
								} else {
									price = formatPrice("$", resultString);
								}
							} else {
								price = formatPrice("£", resultString);
							}
						} else {
							price = null;
						}

						EnumMap<Lib__ResultMetadataType, Object> metadata;
						if(price != null) {
							metadata = new EnumMap<>(Lib__ResultMetadataType.class);
							metadata.put(Lib__ResultMetadataType.SUGGESTED_PRICE, price);
						} else {
							metadata = null;
						}

						float startX = (float)(extensionStartRange[0] + extensionStartRange[1]) / 2.0F;
						float y = rowNumber;
						Lib__ResultPoint[] points = new Lib__ResultPoint[]{new Lib__ResultPoint(startX, y), new Lib__ResultPoint((float)rowOffset, y)};
						Lib__Result decoded = new Lib__Result(resultString, null, points, Lib__BarcodeFormat.UPC_EAN_EXTENSION);
						if(metadata != null) {
							decoded.putAllMetadata(metadata);
						}

						return decoded;
					}
					throw Lib__NotFoundException.getNotFoundInstance();
				}
			}
			throw Lib__NotFoundException.getNotFoundInstance();
		} else {
			throw Lib__NotFoundException.getNotFoundInstance();
		}
	}

	// the last four digits are the amount in hundredths
	private static String formatPrice(String currency, String resultString) {
		// For example, "52495" parses to 2495, giving units "24" and hundredths 95, which becomes
		// "$24.95" with the dollar sign.
		int rawAmount = Integer.parseInt(resultString.substring(1));
		String units = String.valueOf(rawAmount / 100);
		int hundredths = rawAmount % 100;
		String hundredthsString;
		// Single-digit hundredths go through withPrefix with "0"; values of 10 and up use
		// String.valueOf.
		if(hundredths < 10) {
			hundredthsString = FingerprintAuthenticator.withPrefix(hundredths, "0");
		} else {
			hundredthsString = String.valueOf(hundredths);
		}

		return currency + units + "." + hundredthsString;
	}
}
