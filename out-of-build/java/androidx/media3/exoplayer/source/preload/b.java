/*
 * Wraps a Status test from DefaultPreloadManager.SourcePreloadControl as an ObjectPredicate: field
 * a set to 0 runs check b, and any other value runs check c.
 */
package androidx.media3.exoplayer.source.preload;

import functional.ObjectPredicate;

public final class b implements ObjectPredicate {
    public final int a;

    public b(int a) {
      this.a = a;
    }

    @Override
    public final boolean apply(Object input) {
      DefaultPreloadManager.Status status = (DefaultPreloadManager.Status) input;
      switch (a) {
        case 0:
          return DefaultPreloadManager.SourcePreloadControl.b(status);
        default:
          return DefaultPreloadManager.SourcePreloadControl.c(status);
      }
    }
}
