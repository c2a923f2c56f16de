/*
 * Reads the UPC/EAN extension that follows a start guard. decodeRow first tries a five-digit read
 * through the secondary PriceExtensionReader. When that throws a ReaderException, it reads two
 * digits itself, reusing the primary reader's counters and digit buffer. The constructor variant
 * decides what the two fields hold: variant 1 gives two parallel lists filled by addPattern, so
 * decodeRow needs an instance built with any other variant.
 */
package app.barcode;

import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__BarcodeFormat;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__NotFoundException;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__ReaderException;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__Result;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__ResultMetadataType;
import at.privatra.sdk.ui.libraries.com.google.zxing.Lib__ResultPoint;
import at.privatra.sdk.ui.libraries.com.google.zxing.common.Lib__BitArray;
import at.privatra.sdk.ui.libraries.com.google.zxing.oned.Lib__UPCEANReader;

import java.util.ArrayList;
import java.util.EnumMap;

public final class IssueNumberExtensionReader {
	public static final int[] EXTENSION_START_PATTERN = {1, 1, 2};
	public final Object primary;
	public final Object secondary;

	// variant 1 holds pattern lists, any other variant holds the two extension readers
	public IssueNumberExtensionReader(int variant) {
		switch(variant) {
			case 1:
				this.primary = new ArrayList<>();
				this.secondary = new ArrayList<>();
				return;
			default:
				this.primary = new PriceExtensionReader(1);
				this.secondary = new PriceExtensionReader(0);
				return;
		}
	}

	/**
	 * Keeps the two lists index-aligned, so the pattern and its name land at the same position;
	 * this is only valid for variant 1.
	 */
	public void addPattern(String name, int[] pattern) {
		((ArrayList)this.primary).add(pattern);
		((ArrayList)this.secondary).add(name);
	}

	public Lib__Result decodeRow(int rowNumber, int rowOffset, Lib__BitArray row) throws Lib__NotFoundException {
		// Throws NotFoundException straight out when no guard is found from rowOffset, before
		// either digit reader runs.
		int[] extensionStartRange = Lib__UPCEANReader.findGuardPattern(row, rowOffset, false, EXTENSION_START_PATTERN, new int[3]);

		try {
			return ((PriceExtensionReader)this.secondary).decodeRow(row, rowNumber, extensionStartRange);
		} catch (Lib__ReaderException ignored) {
			// fall back to the two-digit issue number extension
			PriceExtensionReader twoDigitReader = (PriceExtensionReader)this.primary;
			StringBuilder digits = twoDigitReader.result;
			digits.setLength(0);
			int[] counters = twoDigitReader.counters;
			counters[0] = 0;
			counters[1] = 0;
			counters[2] = 0;
			counters[3] = 0;
			int end = row.getSize();
			int offset = extensionStartRange[1];
			int checkParity = 0;

			for(int digitIndex = 0; digitIndex < 2 && offset < end; ++digitIndex) {
				int bestMatch = Lib__UPCEANReader.decodeDigit(row, counters, offset, Lib__UPCEANReader.L_AND_G_PATTERNS);
				digits.append((char)(bestMatch % 10 + 48));

				for(int counter : counters) {
					offset += counter;
				}

				// Match values of 10 and up are G-pattern digits: the first digit sets bit 1 and
				// the second sets bit 0.
				if(bestMatch >= 10) {
					checkParity |= 1 << 1 - digitIndex;
				}

				if(digitIndex != 1) {
					// Moves past the separator's space and bar to where the next digit begins.
					// This is skipped after the last digit, so offset marks the extension's end
					// for the result point.
					offset = row.getNextUnset(row.getNextSet(offset));
				}
			}

			if(digits.length() == 2) {
				// The parity bits must equal the value mod 4; for example "34" gives 2, so only
				// the first digit may be G.
				if(Integer.parseInt(digits.toString()) % 4 == checkParity) {
					String resultString = digits.toString();
					EnumMap<Lib__ResultMetadataType, Object> metadata;
					if(resultString.length() != 2) {
						metadata = null;
					} else {
						metadata = new EnumMap<>(Lib__ResultMetadataType.class);
						metadata.put(Lib__ResultMetadataType.ISSUE_NUMBER, Integer.valueOf(resultString));
					}

					float startX = (float)(extensionStartRange[0] + extensionStartRange[1]) / 2.0F;
					float y = rowNumber;
					Lib__ResultPoint[] points = new Lib__ResultPoint[]{new Lib__ResultPoint(startX, y), new Lib__ResultPoint((float)offset, y)};
					Lib__Result decoded = new Lib__Result(resultString, null, points, Lib__BarcodeFormat.UPC_EAN_EXTENSION);
					if(metadata != null) {
						decoded.putAllMetadata(metadata);
					}

					return decoded;
				} else {
					throw Lib__NotFoundException.getNotFoundInstance();
				}
			} else {
				throw Lib__NotFoundException.getNotFoundInstance();
			}
		}
	}
}
