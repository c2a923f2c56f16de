/*
 * Combines Closeable, a lifecycle observer and Disposable. The ON_DESTROY annotation makes an
 * observed lifecycle call close when it is destroyed.
 */
package app.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;

import app.api.Disposable;

public interface LifecycleCloseable extends Closeable, LifecycleObserver, Disposable {
	@Override
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	void close();
}
