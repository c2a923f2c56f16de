package dk.oblarel.privatra.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The {@link BCAdvancedTimer} class is a timer which may be paused and resumed.
 */
public class BCAdvancedTimer {

    private Timer mTimer;
    private long mDelay;
    private long mStartTime;
    private boolean mIsPaused;
    private volatile boolean mIsExpired;
    private TimerTask mTask;

    /**
     * Instantiates a new {@link BCAdvancedTimer}.
     */
    public BCAdvancedTimer() {
        mTimer = new Timer();
    }

    /**
     * Starts this timer to trigger an execution of the specified {@code task} after the provided {@code delay} in milliseconds
     * has passed.
     *
     * @param task  The {@link TimerTask} to be run after the given delay
     * @param delay The number of milliseconds until the task is run
     */
    public void schedule(TimerTask task, long delay) {
        mTask = task;
        mDelay = delay;
        // The start time is kept so pause can work out how much time has passed.
        mStartTime = System.currentTimeMillis();

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread and is set before the task runs.
                mIsExpired = true;
                mTask.run();
            }
        }, delay);
    }

    /**
     * Pauses the current run of the timer and subtracts the elapsed time from the total amount of remaining millisconds until the task shall run.
     */
    public void pause() {
        if (mIsPaused || mIsExpired) {
            return;
        }
        mIsPaused = true;
        long elapsedTime = System.currentTimeMillis() - mStartTime;
        // For example, a delay of 5000 paused after 2000 leaves 3000 for resume.
        mDelay = Math.max(0, mDelay - elapsedTime);
        // A cancelled Timer cannot schedule again, so resume creates a new one.
        mTimer.cancel();
    }

    /**
     * Starts the timer again with the remaining amount of milliseconds and the initial task as argument
     */
    public void resume() {
        // Calling resume without a prior pause does nothing.
        if (mIsPaused) {
            mTimer = new Timer();
            schedule(mTask, mDelay);
            mIsPaused = false;
        }
    }

    /**
     * Cancels this timer to make sure it will not run
     */
    public void cancel() {
        mTimer.cancel();
        // Clearing the flag keeps a later resume from rescheduling the task.
        mIsPaused = false;
    }

    /**
     * Indicates whether the timer has expired
     *
     * @return {@code true} if the timer has expired
     */
    public boolean isExpired() {
        return mIsExpired;
    }
}
