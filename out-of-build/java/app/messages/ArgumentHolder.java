/*
 * Immutable snapshot of six typed parts. The constructor casts each builder field to its declared
 * part type, so a builder field that holds another type fails with ClassCastException when the
 * holder is built.
 */
package app.messages;

import app.builders.ArgumentHolderBuilder;

public final class ArgumentHolder {
    public final FirstPart firstPart;
    public final SecondPart secondPart;
    public final ThirdPart thirdPart;
    public final FourthPart fourthPart;
    public final FifthPart fifthPart;
    public final SixthPart sixthPart;

    public ArgumentHolder(ArgumentHolderBuilder builder) {
        firstPart = (FirstPart) builder.firstPart;
        secondPart = (SecondPart) builder.secondPart;
        thirdPart = (ThirdPart) builder.thirdPart;
        fourthPart = (FourthPart) builder.fourthPart;
        fifthPart = (FifthPart) builder.fifthPart;
        sixthPart = (SixthPart) builder.sixthPart;
    }
}
