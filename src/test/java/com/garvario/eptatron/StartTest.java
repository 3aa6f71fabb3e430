/*
 * Covers the first launch, where the intro loads assets before the board opens with the rules
 * shown, and the Russian string table chosen from the system locale.
 */
package com.garvario.eptatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.verify;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.Test;
import org.mockito.InOrder;

public class StartTest extends GameTestSupport {
	@Test
	public void firstStartLoadsTheAssetsOpensTheBoardAndShowsTheRules() {
		// No saveGame, so this is a first start with empty preferences.
		start();

		assertTrue(EptatronGame.screen instanceof MainScreen);
		InOrder order = inOrder(analytics);
		order.verify(analytics).sendScreen("Intro");
		order.verify(analytics).sendTiming(eq("Loading"), anyLong(), eq("Assets loading"));
		order.verify(analytics).sendScreen("Main");
		// The rules opening by themselves on a first start send the same event as the info button.
		verify(analytics).sendEvent("Gameplay", "Press info", "Press info");
		assertTrue(shows(LocalesHolder.get("Info")));
	}

	@Test
	public void aRussianSystemLocaleGetsTheRussianStrings() throws Exception {
		Locale system = Locale.getDefault();
		Locale.setDefault(new Locale("ru", "RU"));
		// A loader of its own, so the class fills its table anew under this locale.
		URL classes = LocalesHolder.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent keeps the loader from delegating to the test's class loader, so the class
		// is defined again from its own location.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
			Object yes = loader.loadClass(LocalesHolder.class.getName()).getMethod("get", String.class).invoke(null, "Yes");
			assertEquals("Да", yes);
		} finally {
			// Restores the default so later tests keep their locale.
			Locale.setDefault(system);
		}
	}
}
