/*
 * Checks the session timing sent on pause: the first pause, after a 300 ms sleep, reports at least
 * that, and resume starts the clock again so the second reports less.
 */
package com.garvario.eptatron;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class PauseTest extends GameTestSupport {
	@Test
	public void pauseSendsTheSessionTimeAndResumeRestartsIt() throws InterruptedException {
		start();
		Thread.sleep(300);

		game.pause();
		game.resume();
		// One frame between resume and the second pause.
		game.render();
		game.pause();

		ArgumentCaptor<Long> times = ArgumentCaptor.forClass(Long.class);
		verify(analytics, times(2)).sendTiming(eq("Gameplay"), times.capture(), eq("Gameplay session"));
		assertTrue(times.getAllValues().get(0) >= 300);
		assertTrue(times.getAllValues().get(1) < 300);
	}
}
