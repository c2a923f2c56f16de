/*
 * Sorts objects with one comparator whose rule is picked by a mode number: mode 0 orders session
 * output configs through the surface sorter, and any other mode orders objects by descending
 * scorer score.
 */
package androidx.camera.core.internal.compat.workaround;

import androidx.camera.core.impl.SessionConfig;

import java.util.Comparator;

import app.scoring.Scorer;

public final class a_2 implements Comparator {
    public final int a;
    public final Object        b;

    public a_2(Object srcArg, int a) { this.a = a; b = srcArg; }

    @Override
    public final int compare(Object first, Object second) {
        switch (a) {
            case 0 :
                return SurfaceSorter.a((SurfaceSorter)b, (SessionConfig.OutputConfig)first, (SessionConfig.OutputConfig)second);
            default :
                Scorer    scorer;

                scorer = (Scorer)b;
                // Subtracting the first score from the second puts higher scores first; for
                // example, scores 7 and 3 give 3 - 7 = -4, so the 7-scored object sorts ahead.
                return scorer.getScore(second) - scorer.getScore(first);
        }
    }
}
