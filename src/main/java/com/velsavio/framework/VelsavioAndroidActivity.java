package com.velsavio.framework;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.velsavio.applinks.AppLinksNavigation;

// The app's activity: it hosts the game, which runs on its own GL thread
public class VelsavioAndroidActivity extends Activity
{
	private HandlerThread glThread;
	private Handler glHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		glThread = new HandlerThread("GLThread");
		glThread.start();
		glHandler = new Handler(glThread.getLooper());

		// The engine's native code opens App Links through this context
		AppLinksNavigation.setNativeContext(this);
	}

	@Override
	protected void onDestroy()
	{
		glThread.quitSafely();
		super.onDestroy();
	}

	// Runs the event on the thread of the given context, after what is queued there already
	public void queueEvent(ThreadingContext context, Runnable event)
	{
		glHandler.post(event);
	}
}
