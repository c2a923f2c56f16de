/*
 * Undoes one registration when disposed, with the kind choosing how. Kind 0 removes a pending task
 * from the wrapped handler's callbacks, and any other kind hands the string target and the
 * function to the multicast file observer companion.
 */
package app.crashhandler;

import androidx.datastore.core.MulticastFileObserver;

import app.callbacks.UnaryFunction;

import app.tasks.Disposable;
import app.tasks.PendingTask;

public final class DisposableAction implements Disposable {
    public final int	kind;
    public final Object	target;
    public final Object	argument;

    public DisposableAction(int i, Object a, Object b) { kind = i; target = a; argument = b; }

    @Override
    public final void dispose() {
        switch (kind) {
            case 0 :
                ((HandlerWrapper)target).handler.removeCallbacks((PendingTask)argument); break;
            default :
                MulticastFileObserver.Companion.a((String)target, (UnaryFunction)argument);
        }
    }
}
