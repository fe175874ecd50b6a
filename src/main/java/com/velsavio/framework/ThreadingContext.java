package com.velsavio.framework;

// The threads that VelsavioAndroidActivity.queueEvent can run an event on
public enum ThreadingContext
{
	GlThread
}
