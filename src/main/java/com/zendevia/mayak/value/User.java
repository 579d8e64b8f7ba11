/*
 * Plain mutable value for one user as exchanged with the server: id, an int type, a status text
 * and a location, all unset until a setter runs.
 */
package com.zendevia.mayak.value;

import android.location.Location;

public class User
{
	private long		mId;
	private int			mType;
	private String		mText;
	private Location	mLocation;

	// геттеры
	public long getId()
	{
		return mId;
	}

	public int getType()
	{
		return mType;
	}

	public String getText()
	{
		return mText;
	}

	public Location getLocation()
	{
		return mLocation;
	}

	// сеттеры
	public void setId(long id)
	{
		mId = id;
	}

	public void setType(int type)
	{
		mType = type;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public void setLocation(Location location)
	{
		mLocation = location;
	}
}
