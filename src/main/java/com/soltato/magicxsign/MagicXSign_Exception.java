package com.soltato.magicxsign;

import android.util.Log;

/**
 * The library's checked exception, carrying an error code, and its log.
 * <p>
 * Log calls take a step (1 = enter, 2 = inside, 3 = leave) and a level (101 = debug,
 * 201 = warning, 301 = error); lines below the log level given to {@link #setExceptionLevel} are
 * not written. {@link #handleException} throws on only when the exception level is 1 or higher;
 * at 0 it logs and returns, so that the caller's null/false reaches the app.
 */
public class MagicXSign_Exception extends Exception
{
	private static int exceptionLevel = 0;
	private static int logLevel = 0;

	private final int code;

	public MagicXSign_Exception(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}

	public static void setExceptionLevel(int exLevel, int minLogLevel)
	{
		exceptionLevel = exLevel;
		logLevel = minLogLevel;
	}

	public static void trace(String tag, String msg, int step, int level)
	{
		if (level < logLevel)
			return;
		String line = (step == 1 ? "[IN] " : step == 3 ? "[OUT] " : "") + msg;
		if (level >= 301)
			Log.e(tag, line);
		else if (level >= 201)
			Log.w(tag, line);
		else
			Log.d(tag, line);
	}

	public static void reportError(String tag, int code, String msg, int step, int level)
	{
		trace(tag, "ERROR[" + code + "] " + msg, step, level);
	}

	public static void handleException(String tag, Exception e) throws MagicXSign_Exception
	{
		int code = (e instanceof MagicXSign_Exception) ? ((MagicXSign_Exception) e).code : 1000;
		writeExceptionLog(tag, e, code);
		if (exceptionLevel < 1)
			return;
		if (e instanceof MagicXSign_Exception)
			throw (MagicXSign_Exception) e;
		MagicXSign_Exception wrapped = new MagicXSign_Exception(String.valueOf(e), code);
		wrapped.initCause(e);
		throw wrapped;
	}

	public static void writeExceptionLog(String tag, Exception e, int code)
	{
		Log.e(tag, "ERROR[" + code + "] " + e, e);
	}
}
