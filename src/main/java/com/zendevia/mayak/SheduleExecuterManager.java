/*
 * Runs every registered Runnable on a single background thread, with a fixed one-second delay
 * between passes. initInstance builds the list, the executor and the schedule, and it must run
 * before getInstance, add or remove.
 */
package com.zendevia.mayak;

import android.content.Context;

import com.zendevia.asyncmvp.core.AsyncApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@AsyncApplication.InitInstance
public class SheduleExecuterManager implements Runnable{
	private static final String TAG = SheduleExecuterManager.class.getSimpleName();
	private static SheduleExecuterManager instance;
	private static ScheduledExecutorService mSheduleExecuter;
	private static List<Runnable> listOfRunnable; 
	public static int ONE_SECOND = 1;
	
	
	public static SheduleExecuterManager initInstance(Context context) {
		instance = new SheduleExecuterManager();
		listOfRunnable = new CopyOnWriteArrayList<Runnable>();
		mSheduleExecuter = Executors.newSingleThreadScheduledExecutor(); 
		// The initial delay is 0, so the first pass starts at once; each call creates a fresh list
		// and executor.
		mSheduleExecuter.scheduleWithFixedDelay(instance, 0, ONE_SECOND, TimeUnit.SECONDS);
		
		return instance;
	}

	public static SheduleExecuterManager getInstance() {
		if(instance == null)
			throw new NullPointerException("call initInstance first");
		return instance;
	}

	@Override
	public void run() {
		// Iterates a copy-on-write snapshot, so an add or remove made from inside a runnable does
		// not change this pass.
		for(Runnable i: listOfRunnable) {
			i.run();
		}
	}

	public static void removeAll() {
		listOfRunnable.clear();
	}
	
	public static void add(Runnable r) {
		boolean isHaving = false;
		for(int i = 0; i < listOfRunnable.size(); i++) {
			// Compares by identity, so an equal but distinct Runnable is still added.
			if(listOfRunnable.get(i) == r) {
				isHaving = true;
				break;
			}
		}
		if(!isHaving) {
			listOfRunnable.add(r);
		}
	}
	
	public static void remove(Runnable r) {
		listOfRunnable.remove(r);
	}

}
