/*
 * Bundles a list of User objects, a long id and an Error into one value holder. The constructor
 * and setters store the given references without copying, so the list stays shared with whoever
 * passed it.
 */
package com.zendevia.mayak.value;

import java.util.ArrayList;
import java.util.List;

public class Response
{
	private List<User>	mUserList	= new ArrayList<User>();
	private long				mSelfId;
	private Error				mError;

	// конструктор
	public Response(List<User> userList, long selfId, Error error)
	{
		// This replaces the field's initial empty list, and stores null if null is passed.
		mUserList = userList;
		mSelfId = selfId;
		mError = error;
	}

	// геттеры
	public List<User> getUserList()
	{
		return mUserList;
	}

	public long getSelfId()
	{
		return mSelfId;
	}

	public Error getError()
	{
		return  mError;
	}
	
	// сеттеры
	public void setUserList(List<User> userList)
	{
		mUserList = userList;
	}

	public void setSelfId(long selfId)
	{
		mSelfId = selfId;
	}
	
	public void setError(Error error)
	{
		mError = error;
	}
}
