/*
 * Drives the control panel, the start prompts, the back key, the ads and the promo paths on the
 * headless game, and checks preferences, on-screen labels and the mocked platform services. Each
 * test first leaves a saved game with saveGame, which marks rate and share as answered and sets
 * the record to 100, then overrides the flags it needs before start().
 */
package com.garvario.eptatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;

/** The jobs around the board: restart, rules, rate, share, sound, leaderboard, back, ads, promo. */
public class AroundTheBoardTest extends GameTestSupport {
	static final String RATE_PROMPT = "Please, rate this game!", SHARE_PROMPT = "Share your records with friends!";

	@Test
	public void restartAsksAndYesResetsTheBoardScoreAndCounter() {
		// Score 7, four moves left, a 3 to drop and one 5 at the bottom of column 0.
		saveGame(7, 4, 3, new int[] {5});
		start();

		tap(RESTART_X, PANEL_Y);
		assertTrue(shows("Start new game?"));
		tapText("Yes");
		frames(1);

		assertEquals("0", counter("Score"));
		assertEquals("10", counter("Moves"));
		assertEquals("", prefs().getString("gameState"));
		// The last argument is the score the abandoned game had, 7.
		verify(analytics).sendEvent("Gameplay", "Reset game", "Reset game", 7L);
	}

	@Test
	public void aTapOutsideTheRestartButtonsKeepsTheGame() {
		saveGame(7, 4, 3, new int[] {5});
		start();

		tap(RESTART_X, PANEL_Y);
		// Near the top, outside the dialog, which dismisses it without a reset; the drop then puts
		// the 3 beside the 5 in row 0, neither bursts, and the score stays 7.
		tap(270, 100);
		drop(1);

		assertEquals(5, savedBoard()[0][0]);
		assertEquals(3, savedBoard()[1][0]);
		assertEquals(7, prefs().getInteger("pointState"));
	}

	@Test
	public void theInfoButtonSlidesTheRulesInAndATapSlidesThemOut() {
		saveGame(0, 10, 3);
		start();
		String rules = LocalesHolder.get("Info");
		assertFalse(shows(rules));

		tap(INFO_X, PANEL_Y);
		assertTrue(shows(rules));
		verify(analytics).sendEvent("Gameplay", "Press info", "Press info");
		// Any tap on the screen closes the rules.
		tap(270, 480);

		assertFalse(shows(rules));
	}

	@Test
	public void theRateButtonOpensThePromptAndRateCallsTheVoter() {
		saveGame(0, 10, 3);
		prefs().putBoolean("rate", false);
		start();

		tap(RATE_X, PANEL_Y);
		assertTrue(shows(RATE_PROMPT));
		tapText("Rate");
		frames(1);

		verify(voter).rate();
		assertTrue(prefs().getBoolean("rate"));
		assertFalse(shows(RATE_PROMPT));
	}

	@Test
	public void theStartPromptsAskToRateOverARecordOf100UntilAnsweredAndToShareOnlyOnceRated() {
		saveGame(0, 10, 3);
		prefs().putBoolean("rate", false);
		// A record over 100 with rate unanswered, so the prompt opens at start.
		prefs().putLong("record_points", 101);
		start();
		assertTrue(shows(RATE_PROMPT));
		tapText("Close");
		frames(1);
		// Closing counts as an answer: the flag is stored although the voter was never called, so
		// the next start asks no more.
		assertTrue(prefs().getBoolean("rate"));
		verify(voter, never()).rate();
		start();
		assertFalse(shows(RATE_PROMPT));

		// saveGame sets the record back to 100, which is not over the threshold, so no prompt
		// opens although rate is unanswered.
		saveGame(0, 10, 3);
		prefs().putBoolean("rate", false);
		start();
		assertFalse(shows(RATE_PROMPT));

		saveGame(0, 10, 3);
		prefs().putBoolean("rate", false);
		prefs().putBoolean("share", false);
		// A record fit for sharing, but while rate is unanswered only the rate prompt appears.
		prefs().putLong("record_points", 600);
		start();
		assertTrue(shows(RATE_PROMPT));
		assertFalse(shows(SHARE_PROMPT));
	}

	@Test
	public void aRecordOf500OpensTheSharePromptAndShareSendsTheRecord() {
		saveGame(0, 10, 3);
		prefs().putBoolean("share", false);
		prefs().putLong("record_points", 500);
		start();
		assertTrue(shows(SHARE_PROMPT));

		tapText("Share");
		frames(1);

		// The shared text carries the record, here 500 points.
		verify(voter).share(contains("500 points"));
		assertTrue(prefs().getBoolean("share"));
	}

	@Test
	public void theSoundButtonMutesAndTheChoiceHoldsAtTheNextStart() {
		saveGame(0, 10, 3);
		start();

		tap(SOUND_X, PANEL_Y);
		assertTrue(prefs().getBoolean("Mute"));
		// Forgets the plays made before muting, so the never() checks only see plays after it.
		clearInvocations(sound);
		drop(0);
		verify(sound, never()).play();

		// A new game object reads the Mute preference again, so the mute holds although start()
		// switches the sound on in ResourceManager.
		start();
		drop(1);
		verify(sound, never()).play();
		tap(SOUND_X, PANEL_Y);
		drop(2);
		verify(sound, atLeastOnce()).play();
		assertFalse(prefs().getBoolean("Mute"));
	}

	@Test
	public void theLeaderboardButtonShowsTheLeaderboardAndTheRecordIsSubmittedAtStart() {
		saveGame(0, 10, 3);
		start();
		// No services_record_points is stored yet, so the record of 100 set by saveGame is sent.
		verify(gameServices).updateScore(100);

		tap(LEADERBOARD_X, PANEL_Y);

		verify(gameServices).showLeaderBoard();
		verify(analytics).sendEvent("Gameplay", "Press leaderboard", "Press leaderboard");
	}

	@Test
	public void onlyARecordHigherThanTheLastSubmittedOneIsSubmitted() {
		saveGame(100, 10, 1);
		// Equal to the record, so nothing is sent at this start.
		prefs().putLong("services_record_points", 100);
		start();
		verify(gameServices, never()).updateScore(anyLong());

		// The 1 falls into the empty column 0, bursts as the only block of its column, and lifts
		// the score and record to 101; the restart and the next start then send 101, once.
		drop(0);
		tap(RESTART_X, PANEL_Y);
		tapText("Yes");
		frames(1);
		start();

		verify(gameServices, times(1)).updateScore(anyLong());
		verify(gameServices).updateScore(101);
	}

	@Test
	public void twoBackPressesCloseTheGameAndOneDoesNot() {
		saveGame(0, 10, 3);
		start();

		stage().keyDown(Keys.BACK);
		assertFalse(app.exited);
		// Two presses in a row, well inside the time window, exit the app; TestApplication only
		// records the exit.
		stage().keyDown(Keys.BACK);
		assertTrue(app.exited);
	}

	@Test
	public void aSecondBackPressAfter750MillisecondsDoesNotClose() throws InterruptedException {
		saveGame(0, 10, 3);
		start();

		stage().keyDown(Keys.BACK);
		// Sleeping 800 ms lets the window run out, so the second press starts over and does not
		// exit.
		Thread.sleep(800);
		stage().keyDown(Keys.BACK);

		assertFalse(app.exited);
	}

	@Test
	public void aBannerShowsWhileTheRulesAreOpenAndAdsRefreshAtEach75Points() {
		// 74 points and a 1 to drop: the burst in the empty column 0 reaches 75, where the ads
		// refresh.
		saveGame(74, 10, 1);
		start();
		// Forgets the ad calls made while starting.
		clearInvocations(ads);

		tap(INFO_X, PANEL_Y);
		verify(ads).showBanner();
		tap(270, 480);
		verify(ads).hideBanner();
		verify(ads, never()).refreshBanner();

		drop(0);
		verify(ads).refreshBanner();
		verify(ads).refreshInterstitial();
	}

	@Test
	public void withTheAdFreeFlagNoBannerOrInterstitialIsShown() {
		// Six full columns of 2s and a seventh with one cell left; the 3 dropped there meets
		// counts of 7, bursts nothing and leaves no room, so the game ends.
		int[] full = {2, 2, 2, 2, 2, 2, 2};
		saveGame(0, 10, 3, full, full, full, full, full, full, new int[] {2, 2, 2, 2, 2, 2});
		// The ad-free flag that the promo unlock also sets.
		prefs().putBoolean("proEn1", true);
		start();

		// Opening and dismissing the restart dialog puts that path under the same never() checks.
		tap(RESTART_X, PANEL_Y);
		tap(270, 100);
		drop(6);

		assertTrue(shows("Game Over"));
		verify(ads, never()).showBanner();
		verify(ads, never()).showInterstitial();
	}

	@Test
	public void onlyTheUnlockReportedByTheAdsPlatformRemovesTheAds() {
		saveGame(0, 10, 3);
		start();
		assertFalse(shows("Promo accepted"));
		assertFalse(prefs().getBoolean("proEn1"));

		// Only once the platform reports the unlock does the next start accept it and store the
		// flag.
		when(ads.isAppturboUnlockable()).thenReturn(true);
		start();

		assertTrue(EptatronGame.screen instanceof MainScreen);
		assertTrue(shows("Promo accepted"));
		assertTrue(prefs().getBoolean("proEn1"));
	}

	@Test
	public void aWrongPromoCodeKeepsTheAds() {
		saveGame(0, 10, 3);
		game = new EptatronGame(ads, gameServices, voter, analytics);
		EptatronGame.isPaused = true;
		game.create();
		// Four frames only, so the intro is still the screen and its stage holds the input.
		for (int frame = 0; frame < 4; frame++) {
			game.render();
		}
		// As the promo branch of the intro does: the board is built and the intro keeps the input.
		IntroScreen intro = (IntroScreen) EptatronGame.screen;
		Stage introStage = stage();
		intro.mainScreen = new MainScreen();
		Gdx.input.setInputProcessor(introStage);
		intro.showPromocodeDialog();

		// A press on the button with nothing typed as the code.
		Vector2 use = where("Use the promo code");
		introStage.touchDown((int) use.x, (int) use.y, 0, 0);
		introStage.touchUp((int) use.x, (int) use.y, 0, 0);

		assertTrue(shows("Wrong promo code =("));
		assertFalse(prefs().getBoolean("proEn1"));
		// Playing on without a code leads to the board, where ads still show with the rules.
		tapText("or just Play.");
		tap(INFO_X, PANEL_Y);
		verify(ads).showBanner();
	}
}
