/*
 * Wraps the four holders' shared instances in lazy values during class initialization, keeping
 * only the service and config wrappers in fields and discarding the others.
 */
package app.syroza;

import app.lazy.LazyValue;

import app.messages.Lazies;

import app.shared.PathBuilder;

public abstract class HolderInitializer {
    public  static final LazyValue	first;
    public  static final LazyValue	second;

    static {
        Lazies.of(
            new HolderSupplier(3)
        );
        first = Lazies.of(
            new HolderSupplier(0)
        );
        second = Lazies.of(
            new HolderSupplier(1)
        );
        // Reading the field makes sure PathBuilder is initialized.
        int pathValue = PathBuilder.value;
        Lazies.of(
            new HolderSupplier(2)
        );
    }
}
