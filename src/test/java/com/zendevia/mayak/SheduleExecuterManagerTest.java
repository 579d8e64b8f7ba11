/*
 * Runs SheduleExecuterManager's static add, remove and removeAll, first letting its own timer
 * drive passes and then calling the instance's run directly to check what removal leaves.
 * initInstance(null) is called before anything else in the test.
 */
package com.zendevia.mayak;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 14: the added Runnables run once a second, in order; an object added twice runs once;
 * one added during a pass joins the next. */
public class SheduleExecuterManagerTest {

	@Test
	public void runsAddedRunnablesInOrderEachSecond() throws Exception {
		SheduleExecuterManager.initInstance(null);
		final List<String> runs = new ArrayList<String>();
		// Counts passes through second: reaching zero means two full passes have run.
		final CountDownLatch twice = new CountDownLatch(2);
		Runnable first = () -> runs.add("first");
		Runnable second = () -> {
			runs.add("second");
			twice.countDown();
		};
		SheduleExecuterManager.add(first);
		SheduleExecuterManager.add(second);
		// first is added a second time, yet the expected order below has it only once per pass.
		SheduleExecuterManager.add(first);
		long start = System.currentTimeMillis();
		assertTrue(twice.await(5, TimeUnit.SECONDS));
		// The two passes are expected about a second apart; 900 ms leaves room for timer slack.
		assertTrue(System.currentTimeMillis() - start >= 900);
		SheduleExecuterManager.remove(first);
		SheduleExecuterManager.removeAll();
		// runs is filled on the manager's thread and may have grown past four entries before
		// removal, so only the first four are compared, under its lock.
		synchronized (runs) {
			assertEquals("[first, second, first, second]", runs.subList(0, 4).toString());
		}
		runs.clear();
		// After removeAll, a direct pass runs nothing.
		SheduleExecuterManager.getInstance().run();
		assertTrue(runs.isEmpty());
		SheduleExecuterManager.add(second);
		SheduleExecuterManager.remove(second);
		SheduleExecuterManager.getInstance().run();
		assertTrue(runs.isEmpty());
		// A task added while a pass runs, as from another thread, runs from the next pass on.
		final CountDownLatch added = new CountDownLatch(1);
		final Runnable count = added::countDown;
		SheduleExecuterManager.add(() -> SheduleExecuterManager.add(count));
		assertTrue(added.await(5, TimeUnit.SECONDS));
	}
}
