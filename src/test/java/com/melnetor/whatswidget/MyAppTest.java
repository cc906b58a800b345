/*
 * Tests MyApp.testRootAvailable's failure counter and cached root by swapping suCommand: "false"
 * makes every check fail and "su" lets it succeed. The results go into a synchronized list because
 * the callback runs on the root-check thread.
 */
package com.melnetor.whatswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MyAppTest extends AppTest {

	private final List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());
	private final RootCallback cb = new RootCallback() {
		@Override
		public void onResult(boolean success) {
			results.add(success);
		}
	};

	/**
	 * Waits until the callback count reaches expectedResults, so each check has ended before the
	 * next one starts.
	 */
	private void check(boolean force, int expectedResults) throws Exception {
		MyApp.testRootAvailable(cb, force);
		waitFor(() -> results.size() == expectedResults);
	}

	@Test
	public void unforcedRootChecksStopAfterThreeFailuresForcedOnesAlwaysRun() throws Exception {
		MyApp.suCommand = "false";
		check(false, 1);
		check(false, 2);
		check(false, 3);
		MyApp.suCommand = "su";
		// The fourth unforced call answers false without starting su, even though su would now
		// succeed.
		check(false, 4);
		assertEquals(List.of(false, false, false, false), results);
		// A forced check ignores the counter and succeeds now that su works.
		check(true, 5);
		assertTrue(results.get(4));
	}

	@Test
	public void aConfirmedRootIsCachedAndTheCounterCanBeReset() throws Exception {
		MyApp.suCommand = "false";
		for (int i = 1; i <= 3; i++) {
			check(false, i);
		}
		MyApp.resetRootCheckCounter();
		MyApp.suCommand = "su";
		check(false, 4);
		assertTrue(results.get(3));
		assertTrue(MyApp.hasCachedRoot());
		MyApp.suCommand = "false";
		// No waitFor here: the cached root answers on this thread before the call returns.
		MyApp.testRootAvailable(cb, false);
		assertEquals(5, results.size());
		assertTrue(results.get(4));
	}
}
