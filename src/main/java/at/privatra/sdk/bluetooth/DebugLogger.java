/*
 * Records steps with their elapsed time and prints them in one batch: log and append just call
 * addSplit, and end just calls dumpToLog, which empties the list after printing so the next batch
 * starts fresh.
 */
package at.privatra.sdk.bluetooth;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects timed steps of one BLE operation under a label and writes them to the debug log.
 */
public final class DebugLogger {
    private final String label;
    private final ArrayList<String> splits = new ArrayList<>();
    private long start = SystemClock.elapsedRealtime();

    public DebugLogger(String label) {
        this.label = label;
    }

    public synchronized void addSplit(String step) {
        // An empty list restarts the clock, so the first step of each batch reads 0 ms and later
        // steps count from it.
        if (splits.isEmpty()) {
            start = SystemClock.elapsedRealtime();
        }
        splits.add((SystemClock.elapsedRealtime() - start) + " ms: " + step);
    }

    public void log(String step) {
        addSplit(step);
    }

    public void append(String step) {
        addSplit(step);
    }

    public synchronized void dumpToLog() {
        for (String split : splits) {
            Log.d("BluetoothHelper", label + ": " + split);
        }
        splits.clear();
    }

    public void end() {
        dumpToLog();
    }
}
