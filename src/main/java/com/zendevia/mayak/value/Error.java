/*
 * Pairs a numeric error code with its message text; the static fields give the code and Russian
 * text ("internet connection error") for a connection failure.
 */
package com.zendevia.mayak.value;

public class Error
{
	/**
	 * These statics are not final, so any code can reassign them.
	 */
	public static int	NUMBER_IO_EXCEPTION = 5;
	public static String IO_EXEPTION_TEXT = "Ошибка соединения с интернетом";
	private int			mErrorCode;
	private String		mErrorText;

	// конструктор
	public Error(int errorCode, String errorText)
	{
		mErrorCode = errorCode;
		mErrorText = errorText;
	}

	// геттеры
	public int getErrorCode()
	{
		return mErrorCode;
	}

	public String getErrorText()
	{
		return mErrorText;
	}

	// сеттеры
	public void setErrorCode(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public void setErrorText(String errorText)
	{
		mErrorText = errorText;
	}
}
