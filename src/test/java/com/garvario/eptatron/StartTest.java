package com.garvario.eptatron;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.verify;

import org.junit.Test;
import org.mockito.InOrder;

public class StartTest extends GameTestSupport {
	@Test
	public void firstStartLoadsTheAssetsOpensTheBoardAndShowsTheRules() {
		start();

		assertTrue(EptatronGame.screen instanceof MainScreen);
		InOrder order = inOrder(analytics);
		order.verify(analytics).sendScreen("Intro");
		order.verify(analytics).sendTiming(eq("Loading"), anyLong(), eq("Assets loading"));
		order.verify(analytics).sendScreen("Main");
		verify(analytics).sendEvent("Gameplay", "Press info", "Press info");
		assertTrue(shows(LocalesHolder.get("Info")));
	}
}
