package com.brivatix.ai.data.projection;

import android.os.Handler;

import androidx.annotation.CallSuper;

/**
 * Abstract class to base any projection implementation.
 * <p>
 * Defines a handler used to start and stop projection.
 * </p>
 */
public abstract class ScreenProjection implements IScreenProjection {
	private Handler mHandler;

	public Handler getHandler() {
		return mHandler;
	}

	@CallSuper
	@Override
	public void start() throws Throwable {
		// Stopping first clears any previous handler's callbacks so a restart does not carry old
		// tasks over.
		stop();
		// Handler() takes the calling thread's Looper and throws without one.
		mHandler = new Handler();
	}

	@CallSuper
	@Override
	public void stop() {
		// Remove any scheduled callbacks
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}
}
