/*
 * The reflective lookup happens on the first call inside the SDK range, and its outcome, a method
 * or null, is cached so later calls skip it. A failed lookup is cached as null and turns
 * forwarding off for the life of the instance. Calls outside the range return without touching the
 * cache.
 */
package app.crashhandler;

import android.os.Build;

import app.context.CallbackErrorHelper;
import app.context.ChannelEventListener;
import app.context.ExceptionHandlerElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import app.tasks.HandlerKey;

/**
 * Forwards uncaught exceptions to {@code Thread.getUncaughtExceptionPreHandler()} on API 26 and 27.
 * The looked-up method is cached in {@code _preHandler}; the handler itself marks "not looked up yet".
 */
public final class PreHandlerUncaughtHandler extends CallbackErrorHelper implements ExceptionHandlerElement
{
	public PreHandlerUncaughtHandler()
	{
		super(HandlerKey.instance);
	}

	/**
	 * volatile so that a lookup finished on one thread is seen by handlers running on other
	 * threads.
	 */
	private volatile Object _preHandler = this;

	@Override
	public void handleUncaught(ChannelEventListener ctx, Throwable cause) throws IllegalAccessException, InvocationTargetException
	{
		int sdkInt = Build.VERSION.SDK_INT;
		if (26 <= sdkInt && sdkInt < 28)
		{
			Method preHandler;
			Object	hdlr = _preHandler;

			if (hdlr != this) {
				preHandler = (Method)hdlr;
			} else {
				try {
					Method the = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
					int m = the.getModifiers();

					// Sanity check
					if (!Modifier.isPublic(m) || !Modifier.isStatic(m))
						the = null;

					preHandler = the;
				} catch (Throwable e) {
					preHandler = null;
				}
				_preHandler = preHandler;
			}
			// A null method, or a null or non-handler return value, means nothing is forwarded;
			// exceptions thrown by invoke propagate as declared.
			Object result = preHandler != null ? preHandler.invoke(null) : null;
			Thread.UncaughtExceptionHandler handler;
			if (result instanceof Thread.UncaughtExceptionHandler)
				handler = (Thread.UncaughtExceptionHandler)result;
			else
				handler = null;
			if (handler != null)
				handler.uncaughtException(Thread.currentThread(), cause);
		}
	}
}
