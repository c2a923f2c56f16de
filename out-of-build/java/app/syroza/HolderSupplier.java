/*
 * Returns one holder's shared instance per kind: 0 service, 1 config, 2 key, anything else value;
 * each call initializes that holder class on first use.
 */
package app.syroza;

import java.util.concurrent.Callable;

public final class HolderSupplier implements Callable {
    public final int	kind;

    public HolderSupplier(int a) { kind = a; }

    @Override
    public final Object call() {
        switch (kind) {
            case 0 : return ServiceHolder.sharedInstance;
            case 1 : return ConfigHolder.sharedInstance;
            case 2 : return KeyHolder.sharedInstance;
            default : return ValueHolder.sharedInstance;
        }
    }
}
