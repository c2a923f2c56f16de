/*
 * Runs one TimerTask after a delay on a java.util.Timer, with pause and resume that keep the
 * remaining time. pause cancels the timer and stores what is left. resume needs a new Timer
 * because a cancelled one cannot schedule again.
 */
package at.privatra.sdk.ui;

import at.privatra.sdk.token.BCLog;

import java.util.Timer;
import java.util.TimerTask;

public class BCUtilAdvancedTimer {

    private long startTime;
    private long delay;
    private TimerTask task;
    private boolean paused;
    private boolean expired;
    private Timer timer = new Timer();

    public long schedule(TimerTask task, long delay) {
        BCLog.d("AdvancedTimer", "schedule " + delay + "ms");
        this.task = task;
        this.delay = delay;
        startTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BCLog.d("AdvancedTimer", "expired");
                // Set on the timer's background thread before the task runs, so any pause after
                // this point returns early.
                expired = true;
                BCUtilAdvancedTimer.this.task.run();
            }
        }, this.delay);
        return startTime;
    }

    public void pause() {
        BCLog.d("AdvancedTimer", "pause");
        if (paused || expired) {
            return;
        }
        paused = true;
        // Remaining time: a 5000 ms task paused 2000 ms after scheduling keeps 3000. The clamp
        // stops it going negative.
        delay = Math.max(0, delay - (System.currentTimeMillis() - startTime));
        timer.cancel();
    }

    public void resume() {
        if (paused) {
            BCLog.d("AdvancedTimer", "resume");
            timer = new Timer();
            // schedule resets startTime, so a later pause measures from this resume and not from
            // the first start.
            schedule(task, delay);
            paused = false;
        }
    }

    public void cancel() {
        BCLog.d("AdvancedTimer", "cancel");
        timer.cancel();
        paused = false;
    }

    public boolean isExpired() {
        return expired;
    }
}
