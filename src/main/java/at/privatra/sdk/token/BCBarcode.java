package at.privatra.sdk.token;

/**
 * A barcode to show at the till.
 */
public class BCBarcode {

    public final String barcode;

    public BCBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}
