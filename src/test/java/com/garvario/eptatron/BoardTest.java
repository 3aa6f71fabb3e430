/*
 * Plays turns on the headless game from boards left by saveGame and checks the saved grid,
 * preferences and labels that each settled turn leaves. The grid is 7x7, indexed [column][row]
 * with row 0 at the bottom; positive values are numbered blocks, -3 a bomb, -2 a shield and -1 a
 * half shield. A block bursts when its value equals the count of blocks in its column or in its
 * row, and every kill in a pass scores the pass number.
 */
package com.garvario.eptatron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.ui.Table;

/** The board's jobs: aim and drop, settle and score, moves, preview, messages, game over, save. */
public class BoardTest extends GameTestSupport {
	/**
	 * One empty column.
	 */
	static final int[] EMPTY = new int[7];

	@Test
	public void pressAimsDragReaimsAndReleaseDropsIntoTheColumnUnderThePointer() {
		saveGame(0, 10, 3);
		start();

		// A press in column 1 moves the preview to x 76, one cell from its start.
		stage().touchDown((int) columnX(1), (int) GRID_Y, 0, 0);
		frames(0.3f);
		assertEquals(CELL * 1, preview().getX(), 2);
		stage().touchDragged((int) columnX(4), (int) GRID_Y, 0);
		frames(0.3f);
		assertEquals(CELL * 4, preview().getX(), 2);
		// Released over column 4, so the 3 drops there, not where the press began, and one move is
		// spent.
		stage().touchUp((int) columnX(4), (int) GRID_Y, 0, 0);
		frames(3);

		assertEquals(3, savedBoard()[4][0]);
		assertEquals(9, prefs().getInteger("moveState"));
	}

	@Test
	public void aFullColumnOrASettlingTurnTakesNoDropAndAReleaseBesideTheGridDropsAtTheEdge() {
		// Column 0 is full and a 5 is next.
		saveGame(0, 10, 5, new int[] {3, 4, 5, 6, 3, 4, 5});
		start();

		// No drop goes into the full column: the 5 is still waiting.
		drop(0);
		assertEquals(5, preview().getValue());
		stage().touchDown((int) columnX(5), (int) GRID_Y, 0, 0);
		// x 538 is past the grid's right edge at 4 + 7 * 76 = 536, and the drop goes to column 6.
		stage().touchUp(538, (int) GRID_Y, 0, 0);
		frames(0.1f);
		// Tapped 0.1 s later while that turn settles, so column 2 stays empty.
		tap(columnX(2), GRID_Y);
		frames(3);

		int[][] board = savedBoard();
		assertArrayEquals(new int[] {3, 4, 5, 6, 3, 4, 5}, board[0]);
		assertArrayEquals(EMPTY, board[2]);
		assertArrayEquals(EMPTY, board[5]);
		assertEquals(5, board[6][0]);
	}

	@Test
	public void aColumnMarkedWhileTheLastHideRunsStaysMarked() {
		start();
		Table grid = new Table();
		// With these arguments a mark on row 4 ends at x 400 and 50 wide.
		RowMarker marker = new RowMarker(grid, 700, 100);
		marker.markRow(2);
		grid.act(0.2f);
		// The hide runs only 0.05 s before the next mark is set.
		marker.hideMarks();
		grid.act(0.05f);

		marker.markRow(4);
		for (int i = 0; i < 30; i++) {
			grid.act(DELTA);
		}

		assertEquals(400, marker.leftMark.getX(), 0.01);
		assertEquals(50, marker.leftMark.getWidth(), 0.01);
		assertEquals(50, marker.rightMark.getWidth(), 0.01);
	}

	@Test
	public void aBlockEqualToItsColumnCountBurstsAndScores() {
		// The 2 lands on the 5 as the second block of column 0 and bursts: one kill in the first
		// pass, one point.
		saveGame(0, 10, 2, new int[] {5});
		start();

		drop(0);

		assertArrayEquals(new int[] {5, 0, 0, 0, 0, 0, 0}, savedBoard()[0]);
		assertEquals("1", counter("Score"));
		assertEquals(1, prefs().getInteger("pointState"));
	}

	@Test
	public void aBlockBurstsOnItsLineCountTooAndWhatIsAboveFalls() {
		// The 4 dropped in column 2 makes three blocks in row 0, so the 3 bursts by its row count,
		// the 6 falls to row 0, and one point is scored.
		saveGame(0, 10, 4, new int[] {3, 6}, new int[] {5});
		start();

		drop(2);

		int[][] board = savedBoard();
		assertArrayEquals(new int[] {6, 0, 0, 0, 0, 0, 0}, board[0]);
		assertEquals(5, board[1][0]);
		assertEquals(4, board[2][0]);
		assertEquals(1, prefs().getInteger("pointState"));
	}

	@Test
	public void cascadesScoreThePassNumberPerKillAndMoreThanThreePassesPayTheChainBonus() {
		// The 4 makes four blocks in column 0 and bursts in pass 1, then the 3 bursts among three
		// in pass 2, for 1 + 2; the 6 and 5 left as two blocks stop it.
		saveGame(0, 10, 4, new int[] {3, 6, 5});
		start();
		drop(0);
		assertArrayEquals(new int[] {6, 5, 0, 0, 0, 0, 0}, savedBoard()[0]);
		assertEquals(1 + 2, prefs().getInteger("pointState"));
		assertFalse(shows("Chain reaction!"));

		// With a 2 on top, pass 3 bursts it too: 1 + 2 + 3, the chain bonus adds 6, and the 6
		// alone stays.
		saveGame(0, 10, 4, new int[] {3, 6, 2});
		start();
		drop(0);
		assertTrue(shows("Chain reaction!"));
		assertTrue(shows("+6 points."));
		assertArrayEquals(new int[] {6, 0, 0, 0, 0, 0, 0}, savedBoard()[0]);
		assertEquals(1 + 2 + 3 + 6, prefs().getInteger("pointState"));
	}

	@Test
	public void aBombBurstsWithItsPositiveNeighboursAndPeelsTheShieldsBesideIt() {
		// A bomb to drop on the 5 in column 1, with a half shield above the 6 on its left and a
		// shield above the 6 on its right.
		saveGame(0, 10, -3, new int[] {6, -1}, new int[] {5}, new int[] {6, -2});
		start();

		// The bomb lands at row 1: the 5 under it bursts with it, the 6s diagonal to it stay, the
		// shield on its right becomes a half shield, and the half shield on its left becomes a
		// number.
		drop(1);

		int[][] board = savedBoard();
		assertArrayEquals(EMPTY, board[1]);
		assertEquals(-1, board[2][1]);
		assertEquals(6, board[0][0]);
		assertTrue("the half shield became a number", board[0][1] >= 0);
	}

	@Test
	public void theTenthMoveRaisesARowOfShields() {
		// One move left, so this drop is the tenth.
		saveGame(0, 1, 5, new int[] {6});
		start();
		assertEquals("1", counter("Moves"));

		drop(1);

		int[][] board = savedBoard();
		// Every column gets a shield at row 0 and its blocks move up by one.
		assertArrayEquals(new int[] {-2, 6, 0, 0, 0, 0, 0}, board[0]);
		assertArrayEquals(new int[] {-2, 5, 0, 0, 0, 0, 0}, board[1]);
		for (int column = 2; column < 7; column++) {
			assertArrayEquals(new int[] {-2, 0, 0, 0, 0, 0, 0}, board[column]);
		}
		assertEquals(10, prefs().getInteger("moveState"));
		assertEquals("10", counter("Moves"));
	}

	@Test
	public void aFullColumnWhenTheShieldsRiseEndsTheGame() {
		// Column 0 is full, so the rising shields have no room in it.
		saveGame(0, 1, 6, new int[] {3, 4, 5, 6, 3, 4, 5});
		start();

		drop(1);

		assertTrue(shows("Game Over"));
		assertEquals("", prefs().getString("gameState"));
	}

	@Test
	public void thePreviewShowsBesideNextAndTheNextOneDiffers() {
		saveGame(0, 10, 4);
		start();
		assertEquals(4, preview().getValue());

		drop(3);

		assertEquals(4, savedBoard()[3][0]);
		// The new preview differs from the dropped one and is saved for the next start.
		assertNotEquals(4, preview().getValue());
		assertEquals(preview().getValue(), prefs().getInteger("nextElState"));
	}

	@Test
	public void previewsNeverRepeatAndBombsAndShieldsComeUpAtTheirRates() {
		saveGame(0, 10, 4);
		start();

		int bombs = 0, shields = 0, last = preview().getValue();
		for (int i = 0; i < 3000; i++) {
			// Draws a new preview directly, without a drop.
			board().updateNextElement();
			int value = preview().getValue();
			assertNotEquals(last, value);
			assertTrue(value == -3 || value == -2 || value >= 1 && value <= 7);
			if (value == -3) bombs++;
			if (value == -2) shields++;
			last = value;
		}
		// 4% and 8% of 3000: 120 and 240 expected.
		assertTrue("bombs " + bombs, bombs > 60 && bombs < 180);
		assertTrue("shields " + shields, shields > 160 && shields < 320);
	}

	@Test
	public void aNewRecordIsShownAndStored() {
		// The 1 bursts in the empty column 0, taking the score past the stored record of 40.
		saveGame(40, 10, 1);
		prefs().putLong("record_points", 40);
		prefs().flush();
		start();
		assertEquals("40", counter("Record"));

		drop(0);

		assertTrue(shows("New record!"));
		assertEquals("41", counter("Score"));
		assertEquals("41", counter("Record"));
		assertEquals(41, prefs().getLong("record_points"));
	}

	@Test
	public void scoreMilestonesAreAnnounced() {
		saveGame(49, 10, 1);
		// A record of 1000 stays above the score, so no new record is set.
		prefs().putLong("record_points", 1000);
		prefs().flush();
		start();
		drop(0);
		assertTrue(shows("Reached 50 points."));

		// At 300 the message ends with an exclamation mark.
		saveGame(299, 10, 1);
		prefs().putLong("record_points", 1000);
		prefs().flush();
		start();
		drop(0);
		assertTrue(shows("Reached 300 points!"));
	}

	@Test
	public void cleaningTheGridPaysABonus() {
		saveGame(0, 10, 2);
		start();
		// The lone 2 does not burst: it counts one in its column and in its row.
		drop(0);
		// Redraws until a 2 is next, whatever the random draw gave.
		while (preview().getValue() != 2) {
			board().updateNextElement();
		}

		// Both 2s now count two in column 0 and burst in one pass, 1 + 1; the empty grid then pays
		// 4.
		drop(0);

		assertTrue(shows("Grid cleaned!"));
		assertTrue(shows("+4 points."));
		assertEquals(2 + 4, prefs().getInteger("pointState"));
	}

	@Test
	public void whenEveryColumnIsFullTheGameIsOverAndATapStartsANewOne() {
		int[] full = {2, 2, 2, 2, 2, 2, 2};
		// Full but for the top cell of column 6; the 3 dropped there bursts nothing, as every
		// count becomes 7.
		saveGame(20, 10, 3, full, full, full, full, full, full, new int[] {2, 2, 2, 2, 2, 2});
		start();

		drop(6);

		assertTrue(shows("Game Over"));
		assertEquals("", prefs().getString("gameState"));
		verify(ads).showInterstitial();

		// After game over any tap starts a new game, reported with the old score of 20.
		tap(270, 480);
		frames(1);
		assertFalse(shows("Game Over"));
		assertEquals("0", counter("Score"));
		assertEquals("10", counter("Moves"));
		verify(analytics).sendEvent("Gameplay", "Reset game", "Reset game", 20L);
	}

	@Test
	public void aSavedGameComesBackAtTheNextStartAndEachSettledTurnIsSaved() {
		saveGame(7, 4, 3, new int[] {5});
		start();
		assertEquals("7", counter("Score"));
		assertEquals("4", counter("Moves"));
		assertEquals(3, preview().getValue());

		// The 3 goes beside the 5; each counts one in its column and two in the row, so nothing
		// bursts and only a move is spent.
		drop(1);

		int[][] board = savedBoard();
		assertEquals(5, board[0][0]);
		assertEquals(3, board[1][0]);
		assertEquals(7, prefs().getInteger("pointState"));
		assertEquals(3, prefs().getInteger("moveState"));
	}

	@Test
	public void aSavedStateTooShortOrUnreadableIsIgnored() {
		// The first reads as a board but holds a single one-cell column, the second does not
		// parse; both give a fresh game.
		for (String state : new String[] {"[[5]]", "{not a board at all}"}) {
			saveGame(9, 4, 3);
			prefs().putString("gameState", state);
			prefs().flush();
			start();
			assertEquals("0", counter("Score"));
			assertEquals("10", counter("Moves"));
		}
	}
}
