package at.privatra.sdk.token;

import java.util.LinkedList;

/**
 * Cached offline barcodes of one card.
 */
public final class CardEntry {

    public LinkedList barcodes = new LinkedList();
}
