/*
 * Runs the in-game screen of a falling-number puzzle on a 7 by 7 grid, built from libGDX scene2d
 * tables and actions. The constructor builds the layout, reads the record, flags and any saved
 * board from preferences, and wires a touch listener to each column; releasing a touch drops the
 * waiting element, and its landing animation calls checkTurn. checkTurn pops elements whose value
 * equals the element count of their column or level, or that touch a bomb, lets survivors fall,
 * and reschedules itself from an animation callback until a pass pops nothing; updateTurns then
 * counts the move, may push a row of rocks in from below, and checkAchieves awards bonuses and
 * banners. The elements array and the elementsInRow and elementsInLine counters are shared
 * bookkeeping that every one of these steps must keep in step, and isTurnChecked locks out drops
 * while a chain runs. After each finished turn the board, score, moves and waiting element are
 * saved to preferences, and they are replayed at startup.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.ColorAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.SizeToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Json;

public class MainScreen extends Screen {

	/**
	 * Grid width in columns. The code calls a column a "row", so rows_count sizes the first index
	 * of cells and elements, and lines_count sizes the second: the height in levels, counted from
	 * the bottom.
	 */
	private int rows_count = 7;
	private int lines_count = 7;

	/**
	 * Side of one square cell in pixels, set by getPlayGrid to the grid width divided by
	 * rows_count; fonts, drop targets and the conveyor all depend on it, so nothing that reads it
	 * may run before getPlayGrid.
	 */
	private float cellSize;
	private Table cells[][];
	/**
	 * Live board indexed [column][level], with level 0 at the bottom and null for an empty cell;
	 * after checkTurn compacts it, each column is packed from level 0 upward with no gaps.
	 */
	private CircleElement elements[][];
	/**
	 * The element shown on the conveyor that the next drop places; dropElement moves this very
	 * actor into the grid, so updateNextElement must create a fresh one before another drop.
	 */
	private CircleElement nextElement;
	/**
	 * One Button per column that receives that column's touch gestures; highlightRow also reads a
	 * button's width as the cell size.
	 */
	private Button rows[];
	/**
	 * Occupied cells per column, which is also the level the next dropped element lands on; a
	 * value of lines_count means the column is full.
	 */
	private Integer elementsInRow[];
	/**
	 * Occupied cells per horizontal level across all columns; together with elementsInRow it is
	 * the number an element's value is compared against to decide whether it pops.
	 */
	private Integer elementsInLine[];
	/**
	 * True when no drop or chain is running; dropElement refuses player drops while it is false,
	 * and checkTurn sets it back only after a pass that removes nothing.
	 */
	private volatile boolean isTurnChecked;
	/**
	 * Set once the first animation of the current checkTurn pass has received the callback that
	 * starts the next pass, so each pass schedules at most one follow-up check.
	 */
	private volatile boolean isRecurseCheckerSet;

	private BitmapFont profitFont;
	/**
	 * Seconds used for the pop fade, the pause before survivors fall, their fall, and the shrink
	 * on reset; highlights last half and twice this.
	 */
	private float elementDieTime = 0.3f;

	/**
	 * Points per popped element. dropElement sets it to 1 and each checkTurn pass adds 1
	 * afterwards, so pops in the third pass of a chain score 3 each.
	 */
	private int comboMultiplexer;

	private int points;

	/**
	 * Player moves between two rock rows being pushed in from below.
	 */
	private int turnsInLevel = 10;
	private Table turnsCounterCell;
	/**
	 * Starts one above turnsInLevel because the constructor's updateTurns call subtracts one
	 * before showing it, so the counter first reads 10 without refreshing the next element.
	 */
	private int turnsToNextLevel = turnsInLevel + 1;
	/**
	 * Set by showFinalMessage and cleared by resetGame; while it is set the board is not saved and
	 * the restart button does nothing.
	 */
	private boolean isGameOver;

	/**
	 * Score at the end of the previous finished turn; checkAchieves compares it with points to
	 * detect thresholds crossed during that turn.
	 */
	private long lastTurnPoints;
	private Label pointsLabel;
	private Label record;

	/**
	 * Limits the "New record!" banner to once per game; only resetGame clears it.
	 */
	private boolean isRecordBeated;

	/**
	 * Snapshot of elements taken at the start of each checkTurn pass. Neighbour and highlight
	 * checks read it, so removals made earlier in the same pass do not change what later elements
	 * see.
	 */
	private CircleElement[][] elCopies;

	/**
	 * Largest number of elements seen on the board since it was last empty; when the board
	 * empties, checkAchieves turns it into the clean-grid bonus.
	 */
	private int dropppedFromClearGrid;

	/**
	 * Value for the element that updateNextElement will create next; 0 means none has been chosen
	 * yet and makes it pick one from 1 to lines_count.
	 */
	private int nextElementValue;
	private Label nextLabel;
	/**
	 * Number of checkTurn passes in the current chain, including the final pass that removes
	 * nothing; checkAchieves reads it for the chain bonus and resets it.
	 */
	private int chainLength;

	private RowMarker rowMarker;
	/**
	 * Banner currently on screen from showMessage, or null; used so that a routine message never
	 * stacks on top of another.
	 */
	private Table currentMessage;

	/**
	 * Shared by the rate, share, restart and info overlays so only one of them is open at a time;
	 * each clears it when its slide-out finishes.
	 */
	private boolean isDialogOpened;

	/**
	 * Start time in milliseconds of the current play session; resume resets it and pause reports
	 * the elapsed time.
	 */
	long GameplayTimer;


   public MainScreen() {
	  EptatronGame.analitycs.sendScreen("Main");
	  GameplayTimer = System.currentTimeMillis();

	  // Every persisted value of this screen lives in this preferences store: the record, the
	  // rate, share, info and mute flags, the last submitted score and the saved board.
	  prefs = Gdx.app.getPreferences("stu5002.p3");
	  // Read before the info area is built, because getRecordLabel shows this value.
	  recordPoints = getRecordPref();
	  lastBackKeyPressed = 0;

	  // The anonymous stage only intercepts key presses; all other input reaches its actors as
	  // usual.
	  stage =  new Stage(){
		 public boolean keyDown(int keyCode) {
			// a second back press within 750 ms closes the game
			if (keyCode == Keys.BACK) {
			   // Example: presses at 1000 ms and 1600 ms close the game, since 1000 + 750 > 1600;
			   // a second press at 1800 ms would instead only store the new time.
			   if (lastBackKeyPressed + 750 > System.currentTimeMillis()) {
				  EptatronGame.close();
			   } else {
				  lastBackKeyPressed = System.currentTimeMillis();
			   }
			}
			// Passing the key on lets focused actors still receive it, whatever the back key did.
			return super.keyDown(keyCode);
		 }
	  };
	  Gdx.input.setInputProcessor(stage);

	  mainTable = new Table();
	  mainTable.setWidth(Gdx.graphics.getWidth());
	  mainTable.setHeight(Gdx.graphics.getHeight());
	  // A one-pixel texture stretched over the table and tinted with setColor gives a solid
	  // background; the same approach is used for every panel and overlay below.
	  TextureRegionDrawable mainTableBg = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
	  mainTable.setBackground(mainTableBg);
	  mainTable.setColor(ColorScheme.getBgColor());
	  mainTable.center();
	  stage.addActor(mainTable);

	  cells = new Table[rows_count][lines_count];
	  elements = new CircleElement[rows_count][lines_count];
	  rows = new Button[rows_count];
	  elementsInRow = new Integer[rows_count];
	  elementsInLine = new Integer[lines_count];
	  // Starts ready for a drop, with no chain in progress and a combo of 1.
	  isTurnChecked = true;
	  isRecurseCheckerSet = false;
	  comboMultiplexer = 1;
	  points = 0;
	  isGameOver = false;
	  lastTurnPoints = 0;
	  isRecordBeated = false;
	  dropppedFromClearGrid = 0;
	  chainLength = 0;
	  currentMessage = null;
	  isDialogOpened = false;

	  // Integer arrays start out holding nulls, so the counters must be zeroed before anything
	  // adds to them.
	  initElementsCounter();

	  // Keeps the square grid no wider than 0.6 of the screen height. Example: 1200 by 1600 has a
	  // ratio of 0.75, so the width becomes 960, the grid 940.8 and each cell 134.4 pixels; 1080
	  // by 1920 (ratio 0.5625) keeps the full 1080.
	  float elementsWidth = Gdx.graphics.getWidth();
	  if (elementsWidth / Gdx.graphics.getHeight() > 0.6f) {
		 elementsWidth = Gdx.graphics.getHeight() * 0.6f;
	  }

	  // The grid is built first because getInfoArea and the conveyor size themselves from its
	  // preferred width and from cellSize, which getPlayGrid sets.
	  playGrid = getPlayGrid(elementsWidth * 0.98f);
	  Table infoArea = getInfoArea();
	  mainTable.add(infoArea).width(mainTable.getWidth()).pad(infoArea.getPrefHeight() / 2).row();

	  elementsConveyor = getElementsConveyor(playGrid.getPrefWidth(), cellSize);
	  mainTable.add(elementsConveyor).width(playGrid.getPrefWidth()).height(cellSize).row();

	  mainTable.add(playGrid).row();

	  // Needs cellSize, so it follows getPlayGrid; dialogs, banners and profit labels all use this
	  // font.
	  initProfitFont();
	  // Runs the first countdown step, turning 11 into the shown 10; it needs turnsCounterCell,
	  // which getInfoArea created.
	  updateTurns(false);
	  TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
	  Table underline = new Table();
	  underline.setBackground(bgDraw);
	  underline.setColor(0f, 0f, 0f, 0.25f);
	  // A thin translucent strip under the grid, one eightieth of the grid's height.
	  mainTable.add(underline).height(playGrid.getPrefHeight() / 80).width(playGrid.getPrefWidth()).row();

	  mainTable.add(getControlPanel()).size(playGrid.getPrefHeight() / 8).pad(playGrid.getPrefHeight() / 20).row();

	  infoTable = new InfoTable(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Shows the help on any start with no recorded score. Once a record above 0 exists, it
		// shows only once more, because resetNewInfoFlag is evaluated only then and marks the flag
		// as seen.
		if (getRecordPref() == 0 || resetNewInfoFlag()) {
	  	showInfo();
	  }

	  EptatronGame.hideBannerAds();
	  // Creates the first element to drop; a restored board below replaces it with the saved
	  // waiting value.
	  updateNextElement();

	  // At most one prompt per start: the rate prompt once the record passes 100, then, after
	  // rating, the share prompt from 500; otherwise the record is pushed to the leaderboard. If
	  // showInfo opened above, isDialogOpened makes these prompts do nothing on this start.
	  if (prefs.getLong("record_points", 0) > 100 && !prefs.getBoolean("rate", false)) {
		 showVoteDialog();
	  } else if (prefs.getLong("record_points", 0) >= 500 && !prefs.getBoolean("share", false) && prefs.getBoolean("rate", false)) {
		 showShareDialog();
	  } else {
		 sendScore();
	  }
		// Runs last, because replaying a saved board needs the grid, the labels and the conveyor
		// built above.
		restoreGameState();
   }

	/**
	 * Returns true only when the flag has never been set, and sets it, so every later call returns
	 * false.
	 */
	private boolean resetNewInfoFlag() {
		boolean result = this.prefs.getBoolean("newInfoShowed", false);
		this.prefs.putBoolean("newInfoShowed", true);
		this.prefs.flush();
		return !result;
	}

	/**
	 * Routes input to this screen's stage again, the same call the constructor makes.
	 */
	public void setIputProcessor() {
	   Gdx.input.setInputProcessor(stage);
   }


   /**
    * Slides a full-screen transparent layer holding the prompt down from above the screen over
    * half a second. Tapping the layer (the close button included) or the rate button slides it
    * back up, and the outcome is acted on only when that slide ends.
    */
   private void showVoteDialog(){
	  if (!isDialogOpened) {
		 isDialogOpened = true;
		 ResourceManager.playSound("Slide");

		 TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
		 final Table wrapper = new Table();
		 wrapper.setBackground(bgDraw);
		 wrapper.setColor(1f, 1f, 1f, 0.75f);
		 // The tinted panel passes touches only to its buttons, so a tap on its background reaches
		 // the layer behind it and dismisses.
		 wrapper.setTouchable(Touchable.childrenOnly);


		 Label.LabelStyle labelStyle = new Label.LabelStyle();
		 labelStyle.font = profitFont;
		 labelStyle.fontColor = new Color(1, 1, 1, 1);
		 Label msg = new Label(LocalesHolder.get("PleaseRate"), labelStyle);
		 msg.setColor(ColorScheme.convertToColor(0, 0, 0, 255));

		 wrapper.center();
		 TextButton.TextButtonStyle noButtonStyle = new TextButton.TextButtonStyle();
		 noButtonStyle.font = profitFont;
		 noButtonStyle.fontColor = ColorScheme.convertToColor(0, 0, 0, 200);
		 final TextButton noButton = new TextButton(LocalesHolder.get("Close"), noButtonStyle);


		 TextButton.TextButtonStyle yesButtonStyle = new TextButton.TextButtonStyle();
		 yesButtonStyle.font = profitFont;
		 yesButtonStyle.fontColor = ColorScheme.convertToColor(0, 90, 0, 200);
		 TextButton yesButton = new TextButton(LocalesHolder.get("Rate"), yesButtonStyle);

		 Table buttons = new Table();
		 buttons.add(noButton);
		 // Left padding equal to the rate button's own width spaces the two buttons apart.
		 buttons.add(yesButton).padLeft(yesButton.getPrefWidth());

		 wrapper.add(msg).row();
		 wrapper.add(buttons).padTop(buttons.getPrefHeight() / 2);

		 wrapper.setWidth(mainTable.getWidth());
		 wrapper.setHeight(mainTable.getWidth() / 2);
		 wrapper.setPosition(0, (mainTable.getHeight() - wrapper.getHeight()) / 2);

		 final Table alphaBg = new Table();
		 alphaBg.setWidth(mainTable.getWidth());
		 alphaBg.setHeight(mainTable.getHeight());
		 // Starts exactly one screen height up and out of view, so the move to 0 slides it in.
		 alphaBg.setPosition(0, mainTable.getHeight());

		 MoveToAction moveAction = new MoveToAction();
		 moveAction.setDuration(0.5f);
		 moveAction.setInterpolation(Interpolation.exp5Out);
		 moveAction.setX(0);
		 moveAction.setY(0);
		 alphaBg.addAction(moveAction);

		 alphaBg.addActor(wrapper);
		 mainTable.addActor(alphaBg);

		 // Dismiss path: fires for taps anywhere on the layer, including the close button, which
		 // has no listener of its own.
		 alphaBg.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
			   ResourceManager.playSound("Slide");
			   // An empty action list means the slide-in has finished and no slide-out is queued,
			   // so taps during an animation are ignored and only one slide-out starts.
			   if (alphaBg.getActions().size == 0) {
				  MoveToAction moveAction = new MoveToAction() {
					 public boolean act(float delta) {
						boolean res = super.act(delta);
						// The result is recorded only when the slide-out completes; setting rate
						// to true stops the constructor from showing this prompt again.
						if (this.getTime() >= this.getDuration()) {
						   EptatronGame.analitycs.sendEvent("Gameplay", "Not voited", "Not voited");
						   prefs.putBoolean("rate", true);
						   prefs.flush();
						   isDialogOpened = false;
						   alphaBg.remove();
						   alphaBg.clear();
						}
						return res;
					 }
				  };
				  moveAction.setDuration(0.5f);
				  moveAction.setInterpolation(Interpolation.exp5In);
				  moveAction.setX(0);
				  moveAction.setY(alphaBg.getHeight());
				  alphaBg.addAction(moveAction);
			   }
			}
		 });

		 // Runs before the layer's own listener as the click bubbles up, so this slide-out is the
		 // one queued, and the layer's guard then skips its own.
		 yesButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
			   if (alphaBg.getActions().size == 0) {
				  ResourceManager.playSound("Slide");
				  MoveToAction moveAction = new MoveToAction() {
					 public boolean act(float delta) {
						boolean res = super.act(delta);
						if (this.getTime() >= this.getDuration()) {
						   EptatronGame.analitycs.sendEvent("Gameplay", "Voited", "Voited");
						   prefs.putBoolean("rate", true);
						   prefs.flush();
						   isDialogOpened = false;
						   // The rating flow is opened only after the overlay has left the screen.
						   EptatronGame.rate();
						   alphaBg.remove();
						   alphaBg.clear();
						}
						return res;
					 }
				  };
				  moveAction.setDuration(0.5f);
				  moveAction.setInterpolation(Interpolation.exp5In);
				  moveAction.setX(0);
				  moveAction.setY(alphaBg.getHeight());
				  alphaBg.addAction(moveAction);
			   }
			}
		 });

		 // Tables pass touches only to their children by default, so the layer must be enabled to
		 // receive taps on its empty area.
		 alphaBg.setTouchable(Touchable.enabled);

		 }
   }

	/**
	 * The same overlay as showVoteDialog, with share text. Dismissing it either way sets the share
	 * flag, so the constructor does not offer it again.
	 */
	private void showShareDialog(){
		if (!isDialogOpened) {
			isDialogOpened = true;
			ResourceManager.playSound("Slide");

			TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
			final Table wrapper = new Table();
			wrapper.setBackground(bgDraw);
			wrapper.setColor(1f, 1f, 1f, 0.75f);
			wrapper.setTouchable(Touchable.childrenOnly);


			Label.LabelStyle labelStyle = new Label.LabelStyle();
			labelStyle.font = profitFont;
			labelStyle.fontColor = new Color(1, 1, 1, 1);
			Label msg = new Label(LocalesHolder.get("PleaseShare"), labelStyle);
			msg.setColor(ColorScheme.convertToColor(0, 0, 0, 255));

			wrapper.center();
			TextButton.TextButtonStyle noButtonStyle = new TextButton.TextButtonStyle();
			noButtonStyle.font = profitFont;
			noButtonStyle.fontColor = ColorScheme.convertToColor(0, 0, 0, 200);
			final TextButton noButton = new TextButton(LocalesHolder.get("Close"), noButtonStyle);


			TextButton.TextButtonStyle yesButtonStyle = new TextButton.TextButtonStyle();
			yesButtonStyle.font = profitFont;
			yesButtonStyle.fontColor = ColorScheme.convertToColor(0, 90, 0, 200);
			TextButton yesButton = new TextButton(LocalesHolder.get("Share"), yesButtonStyle);

			Table buttons = new Table();
			buttons.add(noButton);
			buttons.add(yesButton).padLeft(yesButton.getPrefWidth());

			wrapper.add(msg).row();
			wrapper.add(buttons).padTop(buttons.getPrefHeight() / 2);

			wrapper.setWidth(mainTable.getWidth());
			wrapper.setHeight(mainTable.getWidth() / 2);
			wrapper.setPosition(0, (mainTable.getHeight() - wrapper.getHeight()) / 2);

			final Table alphaBg = new Table();
			alphaBg.setWidth(mainTable.getWidth());
			alphaBg.setHeight(mainTable.getHeight());
			alphaBg.setPosition(0, mainTable.getHeight());

			MoveToAction moveAction = new MoveToAction();
			moveAction.setDuration(0.5f);
			moveAction.setInterpolation(Interpolation.exp5Out);
			moveAction.setX(0);
			moveAction.setY(0);
			alphaBg.addAction(moveAction);

			alphaBg.addActor(wrapper);
			mainTable.addActor(alphaBg);

			alphaBg.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					ResourceManager.playSound("Slide");
					if (alphaBg.getActions().size == 0) {
						MoveToAction moveAction = new MoveToAction() {
							public boolean act(float delta) {
								boolean res = super.act(delta);
								if (this.getTime() >= this.getDuration()) {
									EptatronGame.analitycs.sendEvent("Gameplay", "Not shared", "Not shared");
									prefs.putBoolean("share", true);
									prefs.flush();
									isDialogOpened = false;
									alphaBg.remove();
									alphaBg.clear();
								}
								return res;
							}
						};
						moveAction.setDuration(0.5f);
						moveAction.setInterpolation(Interpolation.exp5In);
						moveAction.setX(0);
						moveAction.setY(alphaBg.getHeight());
						alphaBg.addAction(moveAction);
					}
				}
			});

			yesButton.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					if (alphaBg.getActions().size == 0) {
						ResourceManager.playSound("Slide");
						MoveToAction moveAction = new MoveToAction() {
							public boolean act(float delta) {
								boolean res = super.act(delta);
								if (this.getTime() >= this.getDuration()) {
									EptatronGame.analitycs.sendEvent("Gameplay", "Shared", "Shared");
									prefs.putBoolean("share", true);
									prefs.flush();
									isDialogOpened = false;
									// The message embeds the record read from preferences at the
									// moment the slide-out ends.
									EptatronGame.share("Yeah! I got " + getRecordPref() + " points in Eptatron #eptatron \nhttps://play.google.com/store/apps/details?id=com.garvario.eptatron.android");
									alphaBg.remove();
									alphaBg.clear();
								}
								return res;
							}
						};
						moveAction.setDuration(0.5f);
						moveAction.setInterpolation(Interpolation.exp5In);
						moveAction.setX(0);
						moveAction.setY(alphaBg.getHeight());
						alphaBg.addAction(moveAction);
					}
				}
			});

			alphaBg.setTouchable(Touchable.enabled);

		}
	}

   /**
    * The board table. Element, burst, label and highlight actors are added to it directly, at x =
    * column × cellSize and y = level × cellSize.
    */
   private Table playGrid;
   /**
    * Strip above the grid that holds the "Next" caption and the element waiting to drop.
    */
   private Table elementsConveyor;
   /**
    * Help panel built once in the constructor and reattached by showInfo on each open.
    */
   private InfoTable infoTable;

   /**
    * Moves, score and record, each one third of the screen width; this requires playGrid and
    * cellSize to exist.
    */
   private Table getInfoArea() {
	  Table wrapper = new Table();
	  wrapper.add(getTurnCounter(playGrid.getPrefWidth() / 3, cellSize)).width(mainTable.getWidth() / 3);
	  wrapper.add(getPointsLabel(playGrid.getPrefWidth() / 3, cellSize)).width(mainTable.getWidth() / 3);
	  wrapper.add(getRecordLabel(playGrid.getPrefWidth() / 3, cellSize)).width(mainTable.getWidth() / 3).row();

	  return wrapper;
   }

   /**
    * Five buttons from left to right: rate, info, restart, sound and leaderboard; the restart icon
    * is larger, and all sizes and padding come from the grid height.
    */
   private Table getControlPanel(){
	  Table panel = new Table();
	  panel.add(getRateControl()).size(playGrid.getPrefHeight() / 14).pad(playGrid.getPrefHeight() / 100);
	  panel.add(getInfoControl()).size(playGrid.getPrefHeight() / 14).pad(playGrid.getPrefHeight() / 20);
	  panel.add(getRestartControl()).size(playGrid.getPrefHeight() / 8).pad(playGrid.getPrefHeight() / 40);
	  panel.add(getSoundControl()).size(playGrid.getPrefHeight() / 14).pad(playGrid.getPrefHeight() / 20);
	  panel.add(getGameServicesControl()).size(playGrid.getPrefHeight() / 14).pad(playGrid.getPrefHeight() / 100);
	  return panel;
   }

   private Button getRestartControl(){
	  TextureRegionDrawable btDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/Clear.png", Texture.class)));
	  ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
	  style.imageUp = btDraw;
	  final ImageButton restartButton = new ImageButton(style);
	  restartButton.getImage().setColor(ColorScheme.getUiFontColor());
	  restartButton.addListener(new ClickListener() {
		 @Override
		 public void clicked(InputEvent event, float x, float y) {
			// Ignored after game over, when tapping the final message already starts a new game.
			if (!isGameOver) {
			   showResetGameDialog();
			}
		 }

		 // Always claims the touch, whatever the pointer or button, so this listener also gets
		 // touchUp and clicked can fire.
		 @Override
		 public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			super.touchDown(event, x, y, pointer, button);
			return true;
		 }
	  });
		return restartButton;
	}

   private Button getInfoControl(){
	  TextureRegionDrawable btDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/Info.png", Texture.class)));
	  ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
	  style.imageUp = btDraw;
	  ImageButton infoButton = new ImageButton(style);
	  infoButton.getImage().setColor(ColorScheme.getUiFontColor());
	  infoButton.addListener(new ClickListener() {
		 @Override
		 public void clicked(InputEvent event, float x, float y) {
			showInfo();
		 }

		 @Override
		 public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			super.touchDown(event, x, y, pointer, button);
			return true;
		 }
	  });
	  return infoButton;
   }

   private Button getRateControl(){
	  TextureRegionDrawable btDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/Rate.png", Texture.class)));
	  ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
	  style.imageUp = btDraw;
	  ImageButton rateButton = new ImageButton(style);
	  rateButton.getImage().setColor(ColorScheme.getUiFontColor());
	  rateButton.addListener(new ClickListener() {
		 @Override
		 public void clicked(InputEvent event, float x, float y) {
			showVoteDialog();
		 }

		 @Override
		 public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			super.touchDown(event, x, y, pointer, button);
			return true;
		 }
	  });
	  return rateButton;
   }

   /**
    * The icon reflects the stored mute flag at build time, and a stored mute is applied to the
    * sound manager right away.
    */
   private Button getSoundControl(){
   	   TextureRegionDrawable on = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/Sound.png", Texture.class)));
   		TextureRegionDrawable off = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/Mute.png", Texture.class)));
   		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
         if (!prefs.getBoolean("Mute", false)){
			style.up = on;
		} else {
   			style.up = off;
   			ResourceManager.setSoundMute(true);
		}
		   ImageButton soundButton = new ImageButton(style);
	  soundButton.setColor(ColorScheme.getUiFontColor());
	  soundButton.addListener(new ClickListener() {
		 @Override
		 public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			super.touchDown(event, x, y, pointer, button);
			if (style.up.equals(on)){
				style.up = off;
				ResourceManager.setSoundMute(true);
				prefs.putBoolean("Mute", true);
				prefs.flush();
			} else {
				style.up = on;
				ResourceManager.setSoundMute(false);
				prefs.putBoolean("Mute", false);
				prefs.flush();
			}
			return true;
		 }
	  });
	  return soundButton;
   }

	/**
	 * Logs the tap, then opens the leaderboard on press.
	 */
	private Button getGameServicesControl(){
		TextureRegionDrawable btDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/Leaderboard.png", Texture.class)));
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.up = btDraw;
		ImageButton leaderboardButton = new ImageButton(style);
		leaderboardButton.setColor(ColorScheme.getUiFontColor());
		leaderboardButton.addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				EptatronGame.analitycs.sendEvent("Gameplay", "Press leaderboard", "Press leaderboard");
				super.touchDown(event, x, y, pointer, button);
				EptatronGame.gameServices.showLeaderBoard();
				return true;
			}
		});
		return leaderboardButton;
	}

	/**
	 * Best score. It is loaded from preferences in the constructor and raised, together with the
	 * stored value, whenever points exceeds it.
	 */
	private long recordPoints;


	/**
	 * Returns 0 when no record has been stored.
	 */
	private long getRecordPref(){
		return prefs.getLong("record_points", 0);
	}

	/**
	 * Flushes at once, so a new record is persisted immediately.
	 */
	private void setRecordPref(long points){
		prefs.putLong("record_points", points);
		prefs.flush();
	}

	/**
	 * Runs once per finished turn through updateTurns. In order, it refreshes the ads, updates the
	 * record, pays the clean-grid and chain bonuses, and shows at most one banner, with priority
	 * going to the record, then clean grid, chain and milestones.
	 */
	private void checkAchieves(){
   	boolean isMsgAlready = false;

   	// Integer division detects a multiple of 75 crossed during the turn: going from 70 to 80 gives
   	// 0 then 1, so the ads refresh.
   	if (points / 75 > lastTurnPoints / 75) {
   		EptatronGame.refreshInterstitialAds();
   		EptatronGame.refreshBannerAds();
	}


   	if (points > recordPoints) {
		 // No banner when the previous record was 0, that is, in the very first game.
		 if (!isRecordBeated && recordPoints > 0) {
			showMessage("New record!", null, true);
			isRecordBeated = true;
			isMsgAlready = true;
		 }
   		recordPoints = points;
   		setRecordPref(recordPoints);

		record.setText(String.valueOf(recordPoints));
	}

   	// The sum of the column counts is the number of elements left on the board after the chain.
   	int elementsInGrid = 0;
	for (int elInRow : elementsInRow) {
	   elementsInGrid += elInRow;
	}

	// Example: the board held at most 5 elements and this turn emptied it, giving (5 + 1) * 2 = 12
	// points; the maximum then starts again from 0.
	if (elementsInGrid <= 0 && dropppedFromClearGrid > 0) {
		int pointsToAdd = (dropppedFromClearGrid + 1) * 2;
	   points += pointsToAdd;
	   updatePointsLabel();
	   dropppedFromClearGrid = 0;
	   if (!isMsgAlready) {
		  showMessage("Grid cleaned!", "+" + pointsToAdd + " points.", false);
	   	isMsgAlready = true;
	   }
	} else if (elementsInGrid > dropppedFromClearGrid) {
	   // Otherwise remembers the highest count seen since the board was last empty.
	   dropppedFromClearGrid = elementsInGrid;
	}


	// Example: a drop whose chain ran five checkTurn passes (four that popped something and the
	// final empty one) has chainLength 5 and earns (5 - 1) * 2 = 8 points; chains of three passes
	// or fewer earn nothing.
	if (chainLength > 3) {
   		int pointsToAdd = (chainLength - 1) * 2;
		points += pointsToAdd;
		updatePointsLabel();
		if (!isMsgAlready) {
		   showMessage("Chain reaction!", "+" + pointsToAdd + " points.", false);
		   isMsgAlready = true;
		}
	}
   	// Reset every turn, so the next drop counts its passes from zero.
   	chainLength = 0;

   	// The first three thresholds have fixed texts and take priority; beyond them, a banner marks
   	// each new hundred. Example: going from 180 to 310 shows only "Reached 200 points.", while
   	// going from 250 to 310 shows "Reached 300 points!", computed as 310 - 310 % 100.
   	if (!isMsgAlready) {
	   if (points >= 50 && lastTurnPoints < 50) {
		  showMessage("Reached 50 points.", "But who cares?", false);
	   } else if (points >= 100 && lastTurnPoints < 100) {
		  showMessage("Reached 100 points.", "What next?", false);
	   } else if (points >= 200 && lastTurnPoints < 200) {
		  showMessage("Reached 200 points.", "Hmm, keep going!", false);
	   } else if (points / 100 > lastTurnPoints / 100) {
		  showMessage("Reached " + (points - points % 100) + " points!", CongratsGenerator.generate(), false);
	   }
   }
	// Becomes the baseline for the next turn's threshold checks.
	lastTurnPoints = points;
   }

   /**
    * Builds the "Moves" cell; the number beneath it lives in turnsCounterCell so updateTurns can
    * replace it. bgTb is 1.3 times the cell height and shifted down by half the excess, centring
    * it behind the text: a height of 150 gives 195 and y = -22.5.
    */
   private Table getTurnCounter(float width, float height){
	  Table bgTb = new Table();
	  bgTb.setSize(width, height * 1.3f);
	  bgTb.setY(-(bgTb.getHeight() - height) / 2);

	  Table wrapper = new Table();
	  wrapper.setSize(width, height);
	  wrapper.addActor(bgTb);

	  turnsCounterCell = new Table();

	  Label.LabelStyle labeltyle = new Label.LabelStyle();
	  // The font size is a thirtieth of the screen height by integer division, e.g. 64 on a
	  // 1920-pixel screen.
	  labeltyle.font = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), Gdx.graphics.getHeight() / 30, false);
	  labeltyle.fontColor = new Color(1, 1, 1, 1);
	  Label prefix = new Label(LocalesHolder.get("Moves"), labeltyle);
	  prefix.setColor(ColorScheme.getUiFontColor());

	  wrapper.center().add(prefix).row();
	  wrapper.add(turnsCounterCell);

	  return wrapper;
   }

   private Table getRecordLabel(float width, float height){
	  Table bgTb = new Table();
	  bgTb.setSize(width, height * 1.3f);
	  bgTb.setY(-(bgTb.getHeight() - height) / 2);

	  Table wrapper = new Table();
	  wrapper.setSize(width, height);
	  wrapper.addActor(bgTb);

	  Label.LabelStyle labeltyle = new Label.LabelStyle();
	  labeltyle.font = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), Gdx.graphics.getHeight() / 30, false);
	  labeltyle.fontColor = new Color(1, 1, 1, 1);
	  Label prefix = new Label(LocalesHolder.get("Record"), labeltyle);
	  prefix.setColor(ColorScheme.getUiFontColor());
	  // Created with the score text, then immediately set to the record.
	  record = new Label(String.valueOf(points), labeltyle);
	  record.setColor(ColorScheme.getCountersColor());
	  record.setText(String.valueOf(recordPoints));

	  wrapper.center().add(prefix).row();
	  wrapper.add(record);

	  return wrapper;
   }

   /**
    * With false, it counts one finished move: the move that takes the counter to 0 pushes in a
    * rock row, and any move that leaves it below the top refreshes the element to drop. With true,
    * it only redraws the number, as a restore needs.
    */
   public void updateTurns(boolean isForRestore){
   	if (!isForRestore) {
		turnsToNextLevel--;
		// With turnsInLevel 10, moves take the counter to 9, 8 … 1, and the move that reaches 0
		// calls insertRocksRow and resets the counter to 10 at once. The rock row's callback later
		// sets 0 and calls back here, reaching -1, which refreshes the next element and shows 10,
		// and then stores 11, so its chain's closing call lands on 10 without a second refresh.
		if (turnsToNextLevel == 0) {
	insertRocksRow();
			turnsToNextLevel = turnsInLevel;
		} else if (turnsToNextLevel < turnsInLevel) {
	   		// Nothing is refreshed at 10, the value reached by the constructor, resetGame and the
	   		// end of a rock row, each of which supplies the next element separately.
	   		updateNextElement();
		}
	}
	  turnsCounterCell.clear();
	  Label.LabelStyle labeltyle = new Label.LabelStyle();
	  labeltyle.font = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), Gdx.graphics.getHeight() / 30, false);
	  labeltyle.fontColor = new Color(1, 1, 1, 1);
	  Label turnsLabel;
	  // -1 is reached during the rock-row callback; the full level count is shown instead.
	  if (turnsToNextLevel < 0) {
		  turnsLabel = new Label(String.valueOf(turnsInLevel), labeltyle);
	  } else {
		  turnsLabel = new Label(String.valueOf(turnsToNextLevel), labeltyle);
	  }
	  turnsLabel.setColor(ColorScheme.getCountersColor());

	  turnsCounterCell.add(turnsLabel);
	// Bonuses and banners are skipped during a restore, so a reloaded game does not repeat them.
	if (!isForRestore) {
		checkAchieves();
	}
   }

   /**
    * Holds only the caption here; updateNextElement clears the strip and appends the caption and
    * the new element each time.
    */
   private Table getElementsConveyor(float width, float height){
	  Table wrapper = new Table();
	  wrapper.setSize(width, height);

	  Label.LabelStyle labeltyle = new Label.LabelStyle();
	  labeltyle.font = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), Gdx.graphics.getHeight() / 30, false);
	  labeltyle.fontColor = new Color(1, 1, 1, 1);
	  nextLabel = new Label(LocalesHolder.get("Next"), labeltyle);
	  nextLabel.setColor(ColorScheme.getUiFontColor());

	  wrapper.left().add(nextLabel);

	  return wrapper;
   }

   /**
    * Same layout as getTurnCounter; it keeps pointsLabel so updatePointsLabel can change the text.
    */
   private Table getPointsLabel(float width, float height){
	  Table bgTb = new Table();
	  bgTb.setSize(width, height * 1.3f);
	  bgTb.setY(-(bgTb.getHeight() - height) / 2);

	  Table wrapper = new Table();
	  wrapper.setSize(width, height);
	  wrapper.addActor(bgTb);

	  Label.LabelStyle labeltyle = new Label.LabelStyle();
	  labeltyle.font = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), Gdx.graphics.getHeight() / 30, false);
	  labeltyle.fontColor = new Color(1, 1, 1, 1);
	  Label prefix = new Label(LocalesHolder.get("Score"), labeltyle);
	  prefix.setColor(ColorScheme.getUiFontColor());
	  pointsLabel = new Label(String.valueOf(points), labeltyle);
	  pointsLabel.setColor(ColorScheme.getCountersColor());

	  wrapper.center().add(prefix).row();
	  wrapper.add(pointsLabel);

	  return wrapper;
   }

   /**
    * Repeats the record step of checkAchieves whenever the score label changes, sharing
    * isRecordBeated, so the record banner still appears at most once per game.
    */
   private void updatePointsLabel(){
		pointsLabel.setText(String.valueOf(points));
		if (points > recordPoints) {
			if (!isRecordBeated && recordPoints > 0) {
				showMessage("New record!", null, true);
				isRecordBeated = true;
			}
			recordPoints = points;
			setRecordPref(recordPoints);
			record.setText(String.valueOf(recordPoints));
		}
   }

	/**
	 * An important message replaces the banner on screen, while an ordinary one is dropped if any
	 * banner is showing. The text slides from just outside the left edge to the centre over 1 s
	 * and out to the right over 1.2 s, while the strip fades to 0.75 alpha in 0.3 s and back to 0
	 * over 2 s, then removes itself and frees currentMessage.
	 */
	public void showMessage(String messsage, String extend, boolean isImportant) {
		if (currentMessage != null) {
			if (isImportant) {
				currentMessage.remove();
				currentMessage = null;
			} else {
				return;
			}
		}
		ResourceManager.playSound("Message");
		TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
		final Table wrapper = new Table();
		wrapper.setBackground(bgDraw);
		wrapper.setColor(1f, 1f, 1f, 0f);

		Label.LabelStyle labelStyle = new Label.LabelStyle();
		labelStyle.font = profitFont;
		labelStyle.fontColor = new Color(1, 1, 1, 1);

		Table textWrapper = new Table();
		textWrapper.center();

		Label msg = new Label(messsage, labelStyle);
		msg.setColor(ColorScheme.convertToColor(0, 0, 0, 255));
		// A null extend gives a one-line banner.
		if (extend != null) {

			Label extMsg = new Label(extend, labelStyle);
			extMsg.setColor(ColorScheme.convertToColor(0, 0, 0, 175));

			textWrapper.add(msg).row();
			textWrapper.add(extMsg);
		} else {
			textWrapper.add(msg);
		}
		// Packing gives the text table its preferred size, which the positions below depend on.
		textWrapper.pack();
		wrapper.center();
		wrapper.addActor(textWrapper);

		wrapper.setWidth(mainTable.getWidth());
		// The strip is as tall as the text plus an eighth of the screen, e.g. 100 + 240 = 340
		// pixels on a 1920-pixel-high table.
		wrapper.setHeight(textWrapper.getPrefHeight() + mainTable.getHeight() / 8);

		float textPositionY = (wrapper.getHeight() - textWrapper.getPrefHeight()) / 2;
		textWrapper.setPosition(-textWrapper.getPrefWidth(), textPositionY);
		MoveToAction fMoveAction = new MoveToAction();
		fMoveAction.setDuration(1f);
		fMoveAction.setInterpolation(new Interpolation.ExpOut(2f, 7));
		fMoveAction.setX((wrapper.getWidth() - textWrapper.getPrefWidth()) / 2);
		fMoveAction.setY(textPositionY);

		MoveToAction sMoveAction = new MoveToAction();
		sMoveAction.setDuration(1.2f);
		sMoveAction.setInterpolation(new Interpolation.ExpIn(2f, 7));
		sMoveAction.setX(wrapper.getWidth());
		sMoveAction.setY(textPositionY);

		SequenceAction resultMoveAction = new SequenceAction();
		resultMoveAction.addAction(fMoveAction);
		resultMoveAction.addAction(sMoveAction);

		AlphaAction fBgAction = new AlphaAction();
		fBgAction.setAlpha(0.75f);
		fBgAction.setDuration(0.3f);
		fBgAction.setInterpolation(Interpolation.exp10In);

		AlphaAction sBgAction = new AlphaAction() {
			@Override
			public boolean act(float delta) {
				boolean res = super.act(delta);
				// Ends at 2.3 s, after the text's 2.2 s exit, so the text is gone before the strip
				// is removed.
				if (this.getTime() >= this.getDuration()) {
					currentMessage = null;
					wrapper.remove();
					wrapper.clear();
				}
				return res;
			}
		};

		sBgAction.setAlpha(0f);
		sBgAction.setDuration(2f);
		sBgAction.setInterpolation(new Interpolation.ExpIn(2f, 12));

		SequenceAction resultAlphaAction = new SequenceAction();
		resultAlphaAction.addAction(fBgAction);
		resultAlphaAction.addAction(sBgAction);

		textWrapper.addAction(resultMoveAction);
		wrapper.addAction(resultAlphaAction);
		wrapper.setPosition(0, (mainTable.getHeight() - wrapper.getHeight()) / 2);
		mainTable.addActor(wrapper);
		currentMessage = wrapper;
	}

   /**
    * The same sliding overlay as the rate prompt, with a banner ad shown while it is open.
    * Dismissing hides the ad; confirming creates a new next element and runs resetGame once the
    * slide-out ends.
    */
   private void showResetGameDialog(){
	  if (!isDialogOpened) {
		 isDialogOpened = true;
		 ResourceManager.playSound("Slide");
		 EptatronGame.showBannerAds();
		 TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
		 final Table wrapper = new Table();
		 wrapper.setBackground(bgDraw);
		 wrapper.setColor(1f, 1f, 1f, 0.75f);
		 wrapper.setTouchable(Touchable.childrenOnly);


		 Label.LabelStyle labelStyle = new Label.LabelStyle();
		 labelStyle.font = profitFont;
		 labelStyle.fontColor = new Color(1, 1, 1, 1);
		 Label msg = new Label(LocalesHolder.get("Restart?"), labelStyle);
		 msg.setColor(ColorScheme.convertToColor(0, 0, 0, 255));

		 wrapper.center();
		 TextButton.TextButtonStyle noButtonStyle = new TextButton.TextButtonStyle();
		 noButtonStyle.font = profitFont;
		 noButtonStyle.fontColor = ColorScheme.convertToColor(0, 0, 0, 200);
		 final TextButton noButton = new TextButton(LocalesHolder.get("No"), noButtonStyle);


		 TextButton.TextButtonStyle yesButtonStyle = new TextButton.TextButtonStyle();
		 yesButtonStyle.font = profitFont;
		 yesButtonStyle.fontColor = ColorScheme.convertToColor(0, 90, 0, 200);
		 TextButton yesButton = new TextButton(LocalesHolder.get("Yes"), yesButtonStyle);

		 Table buttons = new Table();
		 buttons.add(noButton);
		 buttons.add(yesButton).padLeft(yesButton.getPrefWidth());

		 wrapper.add(msg).row();
		 wrapper.add(buttons).padTop(buttons.getPrefHeight() / 2);

		 wrapper.setWidth(mainTable.getWidth());
		 wrapper.setHeight(mainTable.getWidth() / 2);
		 wrapper.setPosition(0, (mainTable.getHeight() - wrapper.getHeight()) / 2);

		 final Table alphaBg = new Table();
		 alphaBg.setWidth(mainTable.getWidth());
		 alphaBg.setHeight(mainTable.getHeight());
		 alphaBg.setPosition(0, mainTable.getHeight());

		 MoveToAction moveAction = new MoveToAction();
		 moveAction.setDuration(0.5f);
		 moveAction.setInterpolation(Interpolation.exp5Out);
		 moveAction.setX(0);
		 moveAction.setY(0);
		 alphaBg.addAction(moveAction);

		 alphaBg.addActor(wrapper);
		 mainTable.addActor(alphaBg);

		 alphaBg.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
			   ResourceManager.playSound("Slide");
			   if (alphaBg.getActions().size == 0) {
				  MoveToAction moveAction = new MoveToAction() {
					 public boolean act(float delta) {
						boolean res = super.act(delta);
						if (this.getTime() >= this.getDuration()) {
						   isDialogOpened = false;
						   EptatronGame.hideBannerAds();
						   alphaBg.remove();
						   alphaBg.clear();
						}
						return res;
					 }
				  };
				  moveAction.setDuration(0.5f);
				  moveAction.setInterpolation(Interpolation.exp5In);
				  moveAction.setX(0);
				  moveAction.setY(alphaBg.getHeight());
				  alphaBg.addAction(moveAction);
			   }
			}
		 });

		 yesButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
			   if (alphaBg.getActions().size == 0) {
				  ResourceManager.playSound("Slide");
				  MoveToAction moveAction = new MoveToAction() {
					 public boolean act(float delta) {
						boolean res = super.act(delta);
						if (this.getTime() >= this.getDuration()) {
						   isDialogOpened = false;
						   // A fresh next element is made before resetGame, because resetGame's
						   // own updateTurns call lands on 10, which does not refresh it.
						   updateNextElement();
						   resetGame();
						   alphaBg.remove();
						   alphaBg.clear();
						}
						return res;
					 }
				  };
				  moveAction.setDuration(0.5f);
				  moveAction.setInterpolation(Interpolation.exp5In);
				  moveAction.setX(0);
				  moveAction.setY(alphaBg.getHeight());
				  alphaBg.addAction(moveAction);
			   }
			}
		 });

		 alphaBg.setTouchable(Touchable.enabled);
	  }
   }

   /**
    * Slides the shared help table in from above and shows a banner ad. A tap slides it back up,
    * then hides the ad and detaches the table without clearing it, so it can be shown again.
    */
   private void showInfo(){
   	if (!isDialogOpened) {
   		EptatronGame.analitycs.sendEvent("Gameplay", "Press info", "Press info");
	   isDialogOpened = true;
	   ResourceManager.playSound("Slide");
	   EptatronGame.showBannerAds();
	   mainTable.addActor(infoTable);
	   infoTable.setPosition(0, Gdx.graphics.getHeight());
	   MoveToAction moveAction = new MoveToAction();
	   moveAction.setDuration(0.5f);
	   moveAction.setInterpolation(Interpolation.exp5Out);
	   moveAction.setX(0);
	   moveAction.setY(0);
	   infoTable.addAction(moveAction);

	   // The table is shown again on each open, so the listener of the last open is dropped first.
	   infoTable.clearListeners();
	   infoTable.addListener(new ClickListener() {
		  public void clicked(InputEvent event, float x, float y) {
			 ResourceManager.playSound("Slide");
			 // The same guard as the dialogs: taps are ignored until the slide-in ends, and only
			 // one slide-out starts.
			 if (infoTable.getActions().size == 0) {
				MoveToAction moveAction = new MoveToAction() {
				   public boolean act(float delta) {
					  boolean res = super.act(delta);
					  if (this.getTime() >= this.getDuration()) {
						 isDialogOpened = false;
						 EptatronGame.hideBannerAds();
						 infoTable.remove();
					  }
					  return res;
				   }
				};
				moveAction.setDuration(0.5f);
				moveAction.setInterpolation(Interpolation.exp5In);
				moveAction.setX(0);
				moveAction.setY(Gdx.graphics.getHeight());
				infoTable.addAction(moveAction);
			 }
		  }
	   });

	   infoTable.setTouchable(Touchable.enabled);

	}
   }

   /**
    * Shows a game-over panel once per game, independently of isDialogOpened, and erases the saved
    * board so a relaunch starts fresh. An interstitial ad is requested when the slide-in
    * completes, and a tap slides the panel out and starts a new game.
    */
   private void showFinalMessage() {
   	if (!isGameOver) {
		EptatronGame.analitycs.sendEvent("Gameplay", "Game over", "Game over", Long.valueOf(points));
		ResourceManager.playSound("Slide");
		isGameOver = true;
		TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
		Table wrapper = new Table();
		wrapper.setBackground(bgDraw);
		wrapper.setColor(1f, 1f, 1f, 0.85f);

		Label.LabelStyle labelStyle = new Label.LabelStyle();
		labelStyle.font = profitFont;
		labelStyle.fontColor = new Color(1, 1, 1, 1);
		Label msg = new Label("Game Over", labelStyle);
		msg.setColor(ColorScheme.convertToColor(0, 0, 0, 255));

		wrapper.center();
		wrapper.add(msg);

		wrapper.setWidth(mainTable.getWidth());
		wrapper.setHeight(mainTable.getWidth() / 2);
		wrapper.setPosition(0, (mainTable.getHeight() - wrapper.getHeight()) / 2);

		final Table alphaBg = new Table();
		alphaBg.setWidth(mainTable.getWidth());
		alphaBg.setHeight(mainTable.getHeight());
		alphaBg.setPosition(0, mainTable.getHeight());

		MoveToAction moveAction = new MoveToAction(){
			public boolean act(float delta) {
				boolean res = super.act(delta);
				if (this.getTime() >= this.getDuration()) {
					// Reached once, because the finished action is removed from the actor
					// afterwards.
					EptatronGame.showInterstitialAds();
				}
				return res;
			}
		};
		moveAction.setDuration(0.5f);
		moveAction.setInterpolation(Interpolation.exp5Out);
		moveAction.setX(0);
		moveAction.setY(0);
		alphaBg.addAction(moveAction);

		alphaBg.addActor(wrapper);
		mainTable.addActor(alphaBg);

		alphaBg.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				ResourceManager.playSound("Slide");
				if (alphaBg.getActions().size == 0) {
					MoveToAction moveAction = new MoveToAction() {
						public boolean act(float delta) {
							boolean res = super.act(delta);
							if (this.getTime() >= this.getDuration()) {
								updateNextElement();
								resetGame();
								alphaBg.remove();
								alphaBg.clear();
							}
							return res;
						}
					};
					moveAction.setDuration(0.5f);
					moveAction.setInterpolation(Interpolation.exp5In);
					moveAction.setX(0);
					moveAction.setY(alphaBg.getHeight());
					alphaBg.addAction(moveAction);
				}
			}
		});

		alphaBg.setTouchable(Touchable.enabled);

		skipGameState();
	}

   }

   /**
    * Builds one Button per column holding lines_count cells and attaches the aim-and-drop
    * listener, then sets cellSize, the element font, the row marker and the grid lines. Example: a
    * gridSize of 1058.4 gives a cellSize of 151.2.
    */
   private Table getPlayGrid(float gridSize){
	  cellSize = gridSize / rows_count;

	  TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
	  Table wrapper = new Table();
	  wrapper.setBackground(bgDraw);
	  wrapper.setColor(ColorScheme.getGridColor());
	  // Clipping hides elements that enter from above the grid or rocks rising from below it until
	  // they are inside.
	  wrapper.setRound(false);
	  wrapper.setClip(true);
	  for (int row_i = 0; row_i < rows_count; row_i++) {
		 Button.ButtonStyle style = new Button.ButtonStyle();
		 rows[row_i] = new Button();
		 rows[row_i].setStyle(style);
		 // Cells are added from the top level down, one per table row, so level 0 ends up at the
		 // bottom of the column.
		 for (int line_i = lines_count - 1; line_i >= 0; line_i--) {
			cells[row_i][line_i] = new Table();

			cells[row_i][line_i].setPosition(cellSize * row_i, cellSize * line_i);
			rows[row_i].add(cells[row_i][line_i]).size(cellSize).row();
		 }
		 // Final copies for the anonymous listener, since the loop variable itself cannot be
		 // captured.
		 final int row_number = row_i;
		 final Button thisRow = rows[row_i];
		 rows[row_i].addListener(new ClickListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			   super.touchDown(event, x, y, pointer, button);
			   // Only the first finger starts aiming, and only when no chain is running. Returning
			   // false otherwise means this listener gets no drag or touchUp for that touch, so no
			   // drop follows.
			   if (pointer == 0 && isTurnChecked) {
			   	showNextLabel(false);
				  rowMarker.clearMarks();
				  rowMarker.markRow(row_number);
				  rowMarker.aimElement(nextElement, row_number);
				  return true;
			   }
			   return false;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y, int pointer) {
			   // Converts the touch from the column's coordinates to the grid's and divides by
			   // cellSize. Example: x = 30 inside column 2 with cellSize 151.2 is 332.4 in the
			   // grid, giving column 2, and a drag to grid x = 700 gives column 4; positions
			   // outside the grid are ignored while dragging.
			   int new_row_number = (int) (thisRow.localToParentCoordinates(new Vector2(x, y)).x / cellSize);
			   if (new_row_number >= 0 && new_row_number < rows_count) {
				  rowMarker.markRow(new_row_number);
				  rowMarker.aimElement(nextElement, new_row_number);
			   }
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
			   rowMarker.hideMarks();
			   int new_row_number = (int) (thisRow.localToParentCoordinates(new Vector2(x, y)).x / cellSize);
			   // On release, the column is clamped into 0 to rows_count - 1, so a finger lifted
			   // past either edge drops into the outermost column.
			   if (new_row_number < 0) {
			   	new_row_number = 0;
			   }
			   if (new_row_number >= rows_count) {
			   	new_row_number = rows_count - 1;
			   }
			   // dropElement itself rejects full columns and drops made while a chain is running.
			   dropElement(new_row_number, cellSize, false);
			   super.touchUp(event, x, y, pointer, button);
			}
		 });
		 wrapper.add(rows[row_i]);
	  }
	  // The element font is sized from cellSize, so this must follow the assignment above.
	  CircleElement.initFont(cellSize);
	  wrapper.setTransform(true);


	  // The marker draws onto this grid, and the listeners above call it.
	  rowMarker = new RowMarker(wrapper, gridSize, cellSize);
	  drawGridCells(wrapper, gridSize, cellSize);

	  return wrapper;
   }

   /**
    * Fades the "Next" caption out in a tenth of a second while aiming, and back in when a new
    * element is shown.
    */
   private void showNextLabel(boolean isShow){
	  AlphaAction alphaAction = new AlphaAction();
	  if (isShow) alphaAction.setAlpha(1);
	  else alphaAction.setAlpha(0);
	  alphaAction.setDuration(0.1f);
	  nextLabel.addAction(alphaAction);
   }

   /**
    * Draws rows_count - 1 vertical and lines_count - 1 horizontal 2-pixel lines at each interior
    * multiple of cellSize; that is six of each on a 7 by 7 grid.
    */
   private void drawGridCells(Table grid, float gridSize, float cellSize) {
	  for (int i = 1; i < rows_count; i++) {
		 Table delimiter = getDelimiter(2f, gridSize);
		 delimiter.setPosition(i * cellSize, 0);
		 grid.addActor(delimiter);
	  }

	  for (int i = 1; i < lines_count; i++) {
		 Table delimiter = getDelimiter(gridSize, 2f);
		 delimiter.setPosition(0, i * cellSize);
		 grid.addActor(delimiter);
	  }
   }

   private Table getDelimiter(float width, float height) {
	  TextureRegionDrawable bgDraw = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
	  Table wrapper = new Table();
	  wrapper.setSize(width, height);
	  Table light = new Table();
	  light.setBackground(bgDraw);
	  light.setColor(1, 1, 1, 0.15f);
	  Table dark = new Table();
	  dark.setBackground(bgDraw);
	  dark.setColor(0, 0, 0, 0.1f);
	  // Splits the line lengthwise into a faint light half and a faint dark half: the light half
	  // sits on top of a horizontal line and on the left of a vertical one.
	  if (width > height) {
		 light.setWidth(width);
		 light.setHeight(height / 2);
		 light.setPosition(0, height / 2);
		 dark.setWidth(width);
		 dark.setHeight(height / 2);
		 dark.setPosition(0, 0);
	  } else {
		 light.setWidth(width / 2);
		 light.setHeight(height);
		 light.setPosition(0, 0);
		 dark.setWidth(width / 2);
		 dark.setHeight(height);
		 dark.setPosition(width / 2, 0);
	  }
	  wrapper.addActor(light);
	  wrapper.addActor(dark);
	  return wrapper;
   }

   /**
    * Integer arrays start as nulls; this sets every counter to 0.
    */
   private void initElementsCounter() {
	  for (int i = 0; i < elementsInRow.length; i++) {
		 elementsInRow[i] = 0;
	  }
	  for (int i = 0; i < elementsInLine.length; i++) {
		 elementsInLine[i] = 0;
	  }
   }

	/**
	 * Owns every actor of this screen and receives its input.
	 */
	private Stage stage;
	private Table mainTable;
	Preferences prefs;
	/**
	 * Time of the previous back press; 0 until the first press.
	 */
	private long lastBackKeyPressed;

   /**
    * Clears the saved board, submits the record, zeroes the counters and score, animates every
    * element away and restarts the countdown. It keeps the current next element, so both callers
    * here call updateNextElement first.
    */
   public void resetGame(){
   	EptatronGame.analitycs.sendEvent("Gameplay", "Reset game", "Reset game", Long.valueOf(points));
	skipGameState();
   	sendScore();
	EptatronGame.refreshBannerAds();
   	dropppedFromClearGrid = 0;
   	isGameOver = false;
	for (int i = 0; i < rows_count; i++) {
	   elementsInRow[i] = 0;
	}
	for (int i = 0; i < lines_count; i++) {
	   elementsInLine[i] = 0;
	}

	for (int i = 0; i < elements.length; i++) {
	   for (int j = 0; j < elements[i].length; j++) {
		  if (elements[i][j] != null) {
			 final CircleElement elToDel = elements[i][j];
			 elToDel.clearChildren();

			 // Each element shrinks to nothing while its corner moves to its old centre, so it
			 // collapses in place over elementDieTime and is then disposed.
			 Interpolation interpolation = new Interpolation.SwingIn(2f);

			 MoveToAction moveAction = new MoveToAction();
			 moveAction.setDuration(elementDieTime);
			 moveAction.setX(elToDel.getX() + elToDel.getWidth() / 2);
			 moveAction.setY(elToDel.getY() + elToDel.getHeight() / 2);
			 moveAction.setInterpolation(interpolation);


			 SizeToAction sizeAction = new SizeToAction() {
				public boolean act(float delta) {
				   boolean res = super.act(delta);
				   if (this.getTime() >= this.getDuration()) {
					  elToDel.dispose();
				   }
				   return res;
				}
			 };
			 sizeAction.setDuration(elementDieTime);
			 sizeAction.setSize(0, 0);
			 sizeAction.setInterpolation(interpolation);

			 elToDel.addAction(moveAction);
			 elToDel.addAction(sizeAction);

			 // Cleared immediately, so the board is empty for the new game while the old actors
			 // are still animating.
			 elements[i][j] = null;
		  }
	   }
	}
	isRecordBeated = false;
	lastTurnPoints = 0;
	points = 0;
	// A score of 0 never exceeds the record, so only the label changes here.
	updatePointsLabel();

	// Set to 11, so the call below shows 10 without refreshing the next element.
	turnsToNextLevel = turnsInLevel + 1;
	updateTurns(false);

	// Re-enables drops even if a chain was running.
	isTurnChecked = true;
	isRecurseCheckerSet = false;
   }

   /**
    * Rebuilds the conveyor with the caption and an element of the stored value, then draws the
    * value for the following call. About 4% of draws give -3, 8% give -2 and the rest 1 to
    * lines_count; a draw equal to the shown value is repeated, so two consecutive elements never
    * share a value.
    */
   public void updateNextElement(){
		elementsConveyor.clear();
		elementsConveyor.add(nextLabel);
   		showNextLabel(true);

	if (nextElementValue == 0) {
		// Happens on first use, or after a restore with no stored value; (int)(7 * r + 1) for r in
		// [0, 1) gives 1 to 7.
		nextElementValue = (int)(lines_count * Math.random() + 1);
	}
	nextElement = CircleElement.getInstance(cellSize, nextElementValue);
	elementsConveyor.add(nextElement).width(nextElement.getWidth()).height(nextElement.getHeight());

	do {
	   double roulet = Math.random();
	   // Example: r = 0.03 gives -3, r = 0.10 gives -2, and r = 0.5 draws a second random number
	   // for 1 to 7.
	   if (roulet < 0.04f) {
		  nextElementValue = -3;
	   	 } else if (roulet < 0.12f) {
		  	nextElementValue = -2;
		 } else {
		  nextElementValue = (int) (lines_count * Math.random() + 1);
	   }
	} while (nextElementValue == nextElement.getValue());
   }

   /**
    * A BounceOut in three phases taking 65%, 20% and 15% of the time. Bounce heights are fractions
    * of the whole fall, so dividing first_bounce by trace_lenght keeps the first rebound near
    * first_bounce pixels, and the last near a third of that, whatever the fall length. Example: a
    * 1058-pixel fall with first_bounce 98 gives 0.093 and 0.031.
    */
   public Interpolation getStaticBounceInterpolation(float trace_lenght, float first_bounce) {
	  float[] widths = new float[3];
	  float[] heights = new float[3];

	  float firstBounceCoeff = first_bounce / trace_lenght;

	  widths[0] = 0.65f;
	  widths[1] = 0.20f;
	  widths[2] = 0.15f;

	  heights[0] = 1;
	  heights[1] = firstBounceCoeff;
	  heights[2] = firstBounceCoeff / 3;
	  return new Interpolation.BounceOut(widths, heights);
   }

   /**
    * Skipped after game over. 0 marks an empty cell.
    */
   public void saveGameState(){
   	if (!isGameOver) {
		Json json = new Json();
		int[][] state = new int[rows_count][lines_count];
		for (int i = 0; i < rows_count; i++) {
			for (int j = 0; j < lines_count; j++) {
				if (elements[i][j] == null) {
					state[i][j] = 0;
				} else {
					state[i][j] = elements[i][j].getValue();
				}
			}
		}
		// Also stores the moves counter, the score and the waiting element's value, which
		// restoreGameState reads back under the same keys.
		prefs.putInteger("moveState", turnsToNextLevel);
		prefs.putInteger("pointState", points);
		// Requires nextElement to exist, which the constructor ensures before any turn can end.
		prefs.putInteger("nextElState", nextElement.getValue());

		prefs.putString("gameState", json.toJson(state));
		prefs.flush();
	}
   }

	/**
	 * Replays a saved board by dropping each stored element into its column with a near-instant
	 * drop that runs no check, then restores the score, the moves and the waiting element. A parse
	 * or read exception ends the restore quietly.
	 */
	public void restoreGameState(){
		String stateJson = prefs.getString("gameState", "");
		// An empty string, as written by skipGameState, or any value this short means there is no
		// saved game; a 7 by 7 board in JSON is far longer than 10 characters.
		if (stateJson.length() < 10) {
			return;
		}
		Json json = new Json();
		try {
			Integer[][] state = json.fromJson(Integer[][].class, stateJson);

			for (int i = 0; i < rows_count; i++) {
				for (int j = 0; j < lines_count; j++) {
					// Levels are scanned bottom up, and saved columns are packed from level 0, so
					// each drop lands exactly at level j, because elementsInRow[i] equals j at
					// that moment.
					if (state[i][j] != 0) {
						nextElement = CircleElement.getInstance(cellSize, state[i][j]);
						elements[i][j] = nextElement;
						dropElement(i, cellSize, true);
					}
				}
			}

			points = prefs.getInteger("pointState", 0);
			// Setting the baseline to the restored score keeps threshold banners from firing again
			// for points earned before the restart.
			lastTurnPoints = points;
			updatePointsLabel();

			turnsToNextLevel = prefs.getInteger("moveState", turnsToNextLevel);
			// Passing true only redraws the counter, with no countdown step, rock row or banners.
			updateTurns(true);

			// The saved value is the element that was waiting, so updateNextElement shows it
			// again.
			nextElementValue = prefs.getInteger("nextElState", 0);
			updateNextElement();
		} catch (Exception e) {
			return;
		}
	}

   /**
    * Empties the stored board, which restoreGameState treats as no saved game; the moves, score
    * and next-value keys stay and are not read.
    */
   public void skipGameState(){
   		prefs.putString("gameState", "");
   		prefs.flush();
	}




   /**
    * Puts nextElement into the given column. The bookkeeping is updated at once, before the fall
    * animation, and for a player drop the landing triggers checkTurn; restore drops bypass the
    * turn lock, take 0.01 s and run no check.
    */
   public void dropElement(int row, float size, boolean isForRestore) {
   // Player drops need no chain running and a free cell: a column holding 7 elements fails
   // elementsInRow[row] + 1 <= 7.
   if (isForRestore || (isTurnChecked && row + 1 <= rows_count && elementsInRow[row] + 1 <= lines_count)) {
	  if (!isForRestore){
	  	// Locks out further drops until the chain that starts on landing ends.
	  	isTurnChecked = false;
		  ResourceManager.playSound("Drop");
	  }
	  // Each drop starts its chain at 1 point per pop.
	  comboMultiplexer = 1;
	  // The element is still on the conveyor, possibly with actions queued; it is detached there
	  // before being added to the grid.
	  nextElement.clearActions();
	  nextElement.remove();
	  // Starts at the top edge of the grid in its column, hidden by clipping until it falls.
	  nextElement.setPosition(row * size, playGrid.getHeight());

	  float targetX = size * row;
	  // Lands on the first free level: a column with 3 elements gives y = 3 × cellSize.
	  float targetY = elementsInRow[row] * size;

	  playGrid.addActor(nextElement);

	  // The first rebound is 0.65 of a cell whatever the fall length.
	  Interpolation interpolation = getStaticBounceInterpolation(playGrid.getHeight() - targetY, size * 0.65f);
	  MoveToAction moveAction = new MoveToAction() {
		 public boolean act(float delta) {
			boolean res = super.act(delta);
			if (this.getTime() >= this.getDuration() && !isForRestore) {
			   checkTurn();
			}
			return res;
		 }
	  };
	  if (isForRestore) {
	  	moveAction.setDuration(0.01f);
		} else {
		 moveAction.setDuration(0.5f);
		}
	  moveAction.setInterpolation(interpolation);
	  moveAction.setX(targetX);
	  moveAction.setY(targetY);
	  nextElement.addAction(moveAction);

	  // The counters advance now rather than on landing, so checkTurn sees the element as placed.
	  // The order matters: these lines index by the old column count, so they must run before it
	  // is increased.
	  elements[row][elementsInRow[row]] = nextElement;
	  elementsInLine[elementsInRow[row]]++;
	  elementsInRow[row]++;
   }
}

   /**
    * Clones the outer array and each column array, so later nulls and moves in elements leave the
    * snapshot's slots unchanged; the element actors themselves are shared.
    */
   private void copyElements() {
	  elCopies = elements.clone();
	  for (int i = 0; i < elCopies.length; i++) {
		 elCopies[i] = elements[i].clone();
	  }
   }

   /**
    * Runs one pass of a chain: it pops elements, lets the rest fall into the gaps and updates the
    * counters, and if anything popped, the first animation's end schedules the next pass; a pass
    * that pops nothing ends the turn. Every comparison uses the counts from before the pass, since
    * elementsInRow and elementsInLine are adjusted only after the scan.
    */
   private void checkTurn() {
	  int killed_counter = 0;
		 chainLength++;
	  resetKillables();
	  boolean isElementsDeletes = false;
	  isRecurseCheckerSet = false;

	  // Per-level changes are collected during the scan and applied to elementsInLine afterwards,
	  // so every element in the pass is judged against the same counts.
	  Integer[] lineDeltas = new Integer[lines_count];
	  copyElements();

	  for (int i = 0; i < lineDeltas.length; i++) {
		 lineDeltas[i] = 0;
	  }
	  for (int row_i = 0; row_i < cells.length; row_i++) {
		 int frees = 0;
		 // a column is scanned up to its first empty cell
		 for (int line_i = 0; line_i < cells[row_i].length && elements[row_i][line_i] != null; line_i++) {
			   final CircleElement curr_element = elements[row_i][line_i];
			   boolean is_bomb_near = isBombNear(row_i, line_i);
			   boolean is_reach_critical_mas;

			   // Critical mass means the value equals the number of elements in its column or in
			   // its level: a 3 in a column of three elements pops, as does a 4 in a level holding
			   // four.
			   if (curr_element.getValue() == elementsInRow[row_i] || curr_element.getValue() == elementsInLine[line_i]) {
				  is_reach_critical_mas = true;
			   } else {
				  is_reach_critical_mas = false;
			   }


			   // Bombs always pop. A positive value next to a bomb in the snapshot pops if
			   // killable, and any killable element pops on critical mass.
			   if (curr_element.isBomb() || (is_bomb_near && curr_element.getValue() > 0 && curr_element.isKillable()) || (curr_element.isKillable() && is_reach_critical_mas)) {
				  killed_counter++;
				  // The first pop plays the plain sound, the next three pass 10, 20 and 30 as a
				  // second argument, and later pops in the pass are silent.
				  if (killed_counter == 1) {
					 ResourceManager.playSound("Pop");
				  } else if (killed_counter < 5) {
					  ResourceManager.playSound("Pop", (killed_counter - 1) * 10);
				  }
				  // Each pop is worth the pass's combo value, which is also shown as a floating
				  // label at the cell.
				  points += comboMultiplexer;

				  showProfitEffect(row_i * cellSize, line_i * cellSize, comboMultiplexer);

				  // Only critical-mass and bomb pops touch their neighbours; a pop caused by a
				  // nearby bomb does not.
				  if (is_reach_critical_mas || curr_element.isBomb()) {
					  touchArea(row_i, line_i);
				  }

				  // A level match highlights the level, and otherwise a column match highlights
				  // the column; when both match, only the level lights up.
				  if (curr_element.getValue() == elementsInLine[line_i] && is_reach_critical_mas) {
					 highlightLine(line_i, ColorScheme.getElementColor(curr_element.getValue()));
				  } else if (curr_element.getValue() == elementsInRow[row_i] && is_reach_critical_mas) {
					 highlightRow(row_i, ColorScheme.getElementColor(curr_element.getValue()));
				  }


				  // frees counts the pops so far in this column, and each later element above
				  // falls by that many levels.
				  elements[row_i][line_i] = null;
				  frees++;
				  lineDeltas[line_i]--;
				  isElementsDeletes = true;

				  TextureAtlas burstAtlas = ResourceManager.getInstace().get("assets/Burst.atlas", TextureAtlas.class);
				  // Frames are spread over elementDieTime, so the burst lasts as long as the fade.
				  Animation<TextureRegion> burstAimation = new Animation<TextureRegion>(elementDieTime / burstAtlas.getRegions().size, burstAtlas.getRegions());
				  burstAimation.setPlayMode(Animation.PlayMode.NORMAL);

				  AnimatedImage burstActor = new AnimatedImage(burstAimation) {
   		 					@Override
   		 					public void finish() {
   		 						remove();
   		 						clear();
   		 					}
						};
	      		// The burst is 1.4 times the element's size and offset by 0.2 of it, which centres
	      		// it over the element.
	      		burstActor.setSize(curr_element.getWidth() * 1.4f, curr_element.getHeight() * 1.4f);
				  burstActor.setPosition(curr_element.getX() - curr_element.getWidth() * 0.2f, curr_element.getY() - curr_element.getHeight() * 0.2f);
				  burstActor.setColor(curr_element.getColor());
				  playGrid.addActor(burstActor);


				  // The element is hidden at once; the colour action then only fills
				  // elementDieTime before the delay and dispose.
				  curr_element.setColor(0, 0, 0, 0);
				  ColorAction dieAction = new ColorAction();
				  dieAction.setEndColor(new Color(0, 0, 0, 0));
				  dieAction.setDuration(elementDieTime);

				  MoveToAction delayAction;

				  // Only the first animation scheduled in the pass gets the callback that disposes
				  // the element and runs the next pass; later ones only dispose, so a pass spawns
				  // at most one follow-up.
				  if (isRecurseCheckerSet) {
					 delayAction = new MoveToAction() {
						public boolean act(float delta) {
						   boolean res = super.act(delta);
						   if (this.getTime() >= this.getDuration()) {
							  curr_element.dispose();
						   }
						   return res;
						}
					 };
				  } else {
					 delayAction = new MoveToAction() {
						public boolean act(float delta) {
						   boolean res = super.act(delta);
						   if (this.getTime() >= this.getDuration()) {
							  curr_element.dispose();
							  checkTurn();
						   }
						   return res;
						}
					 };
					 isRecurseCheckerSet = true;
				  }
				  delayAction.setDuration(elementDieTime);
				  delayAction.setX(curr_element.getX());
				  delayAction.setY(curr_element.getY());

				  SequenceAction sequence = new SequenceAction();
				  sequence.addAction(dieAction);
				  sequence.addAction(delayAction);
				  curr_element.addAction(sequence);

			   } else if (frees > 0) {
				  // Falls by frees levels: an element at level 4 with two pops below it moves to
				  // level 2.
				  int newY = (int) (curr_element.getHeight() * (line_i - frees));
				  int newX = (int) curr_element.getX();


				  Interpolation interpolation = getStaticBounceInterpolation(curr_element.getY() - newY, curr_element.getHeight() * 0.5f);

				  MoveToAction delayAction = new MoveToAction();
				  // The move waits elementDieTime, so survivors fall after the pops have faded.
				  delayAction.setDuration(elementDieTime);
				  delayAction.setX(curr_element.getX());
				  delayAction.setY(curr_element.getY());

				  MoveToAction moveAction;
				  if (isRecurseCheckerSet) {
					 moveAction = new MoveToAction();
				  } else {
					 moveAction = new MoveToAction() {
						public boolean act(float delta) {
						   boolean res = super.act(delta);
						   if (this.getTime() >= this.getDuration()) {
							  checkTurn();
						   }
						   return res;
						}
					 };
					 isRecurseCheckerSet = true;
				  }
				  moveAction.setDuration(elementDieTime);
				  moveAction.setInterpolation(interpolation);
				  moveAction.setX(newX);
				  moveAction.setY(newY);

				  SequenceAction sequence = new SequenceAction();
				  sequence.addAction(delayAction);
				  sequence.addAction(moveAction);
				  curr_element.addAction(sequence);

				  // The old level loses an element and the new level gains one. elements is
				  // updated now, so later elements in this column and the next pass see the new
				  // position.
				  lineDeltas[line_i]--;
				  lineDeltas[line_i - frees]++;
				  elements[row_i][line_i - frees] = curr_element;
				  elements[row_i][line_i] = null;
			   }
		 }
		 if (frees > 0) {
			 // Example: a column of 5 with two pops now holds 3.
			 elementsInRow[row_i] -= frees;
		 }
	  }
	  for (int i = 0; i < lineDeltas.length; i++) {
		 elementsInLine[i] += lineDeltas[i];
	  }

	  // Drops stay locked while pops happened; the pass that removes nothing unlocks them, counts
	  // the move and saves the board.
	  isTurnChecked = !isElementsDeletes;
	  if (isTurnChecked) {
	  	updateTurns(false);
			saveGameState();
	  }
		// Shows the points gained in this pass.
		updatePointsLabel();
	  // The next pass of this chain scores one more point per pop.
	  comboMultiplexer++;

   	// The game ends only when every column is full after the pass.
   	for (int i = 0; i < rows_count; i++) {
   		if (elementsInRow[i] < lines_count) {
   			return;
			}
		}
		showFinalMessage();
   }

   /**
    * True when any of the four neighbours in the snapshot is a bomb; each index is bounds-checked
    * first, so edge cells just have fewer neighbours.
    */
   private boolean isBombNear(final int row, final int line) {
	  return  (row + 1 < elCopies.length && row + 1 >= 0 && elCopies[row + 1][line] != null && elCopies[row + 1][line].isBomb()) ||
			(row - 1 < elCopies.length && row - 1 >= 0 && elCopies[row - 1][line] != null && elCopies[row - 1][line].isBomb()) ||
			(line + 1 < elCopies[row].length
				   && line + 1 >= 0 && elCopies[row][line + 1] != null && elCopies[row][line + 1].isBomb()) ||
			(line - 1 < elCopies[row].length
				   && line - 1 >= 0 && elCopies[row][line - 1] != null && elCopies[row][line - 1].isBomb());
   }

   /**
    * Pushes every column up one level and slides a new -2 element into level 0 of each column from
    * below; if any column is already full, the game ends instead. The first column's slide carries
    * the callback that reports the level end through updateTurns and starts a checkTurn chain.
    */
   private void insertRocksRow() {
	  Interpolation interpolation = new Interpolation.ElasticOut(100, 1, 1, 1);
	  boolean isCheckStarted = false;
	  // Locks drops during the push; the chain started by the callback below unlocks them.
	  isTurnChecked = false;
	  // The bottom level becomes a full row, one new element per column.
	  elementsInLine[0] = rows_count;
	  for (int i = 0; i < rows_count; i++) {
		  if (elementsInRow[i] >= lines_count) {
			showFinalMessage();
			return;
		  }
	  }
	  for (int i = 0; i < rows_count; i++) {
		 // Shifts from the top down so nothing is overwritten: with 3 elements, slot 3 takes slot
		 // 2, slot 2 takes slot 1, and slot 1 takes slot 0.
		 for (int j = elementsInRow[i]; j > 0; j--) {
			// The slot at the old column height was empty, so that level gains an element; lower
			// levels keep their counts.
			if (elements[i][j] == null) {
			   elementsInLine[j]++;
			}
			elements[i][j] = elements[i][j - 1];

			MoveToAction moveAction = new MoveToAction();
			moveAction.setDuration(0.5f);
			moveAction.setInterpolation(interpolation);
			moveAction.setX(elements[i][j].getX());
			// Each shifted element animates one cell up from where it currently is.
			moveAction.setY(elements[i][j].getY() + cellSize);
			elements[i][j].addAction(moveAction);
		 }

		 elements[i][0] = CircleElement.getInstance(cellSize, -2);
		 // Placed one cell below the grid, hidden by clipping, and animated up to y = 0.
		 elements[i][0].setPosition(i * cellSize, -cellSize);
		 playGrid.addActor(elements[i][0]);

		 MoveToAction moveAction;
		 if (isCheckStarted) {
			moveAction = new MoveToAction();
		 } else {
			moveAction = new MoveToAction() {
			   public boolean act(float delta) {
				  boolean res = super.act(delta);
				  if (this.getTime() >= this.getDuration()) {
					 // Sets 0 so updateTurns steps to -1, which refreshes the next element and
					 // shows the full count; it then sets 11 so the chain's closing updateTurns
					 // lands on 10.
					 turnsToNextLevel = 0;
					 updateTurns(false);
					 turnsToNextLevel = turnsInLevel + 1;
					 checkTurn();
				  }
				  return res;
			   }
			};
			isCheckStarted = true;
		 }
		 moveAction.setDuration(0.5f);
		 moveAction.setInterpolation(interpolation);
		 moveAction.setX(elements[i][0].getX());
		 moveAction.setY(0);
		 elements[i][0].addAction(moveAction);
		 elementsInRow[i]++;
	  }
   }

   /**
    * Half a cell high, e.g. 75 pixels for a 151.2-pixel cell; shared by profit labels, banners and
    * dialogs.
    */
   public void initProfitFont() {
	  profitFont = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), (int) (cellSize * 0.5), false);
   }

   /**
    * Shows "+n" at the centre of the given cell, rising two-thirds of a cell while fading out over
    * 0.7 s, then removes itself.
    */
   public void showProfitEffect(float x, float y, int pofit) {
	  float duration = 0.7f;
	  Interpolation interpolation = new Interpolation.PowOut(2);

	  Label.LabelStyle profitLabeltyle = new Label.LabelStyle();
	  profitLabeltyle.font = profitFont;
	  profitLabeltyle.fontColor = new Color(1, 1, 1, 1);

	  final Label profitLabel = new Label("+" + pofit, profitLabeltyle);
	  profitLabel.setColor(ColorScheme.getProfitFontColor());
	  profitLabel.setPosition(cellSize / 2 + x, cellSize / 2 + y);

	  playGrid.addActor(profitLabel);

	  MoveToAction moveAction = new MoveToAction() {
		 public boolean act(float delta) {
			boolean res = super.act(delta);
			if (this.getTime() >= this.getDuration()) {
			   profitLabel.remove();
			   profitLabel.clear();
			}
			return res;
		 }
	  };
	  moveAction.setDuration(duration);
	  moveAction.setInterpolation(interpolation);
	  moveAction.setX(profitLabel.getX());
	  moveAction.setY(profitLabel.getY() + cellSize / 1.5f);
	  profitLabel.addAction(moveAction);

	  AlphaAction alphaAction = new AlphaAction();
	  alphaAction.setAlpha(0);
	  alphaAction.setDuration(duration);
	  profitLabel.addAction(alphaAction);
   }

   /**
    * Called at the start of every checkTurn pass on each element on the board.
    */
   private void resetKillables() {
	  for (int row_i = 0; row_i < cells.length; row_i++) {
		 for (int line_i = 0; line_i < cells[row_i].length; line_i++) {
			if (elements[row_i][line_i] != null) {
			   elements[row_i][line_i].setKillable();
			}
		 }
	  }
   }

   /**
    * Calls touch on the occupied neighbours of a popped element in the snapshot: the columns to
    * its right and left and the level above it, plus the nearest element below.
    */
   private void touchArea(int row, int line) {
	  if (row + 1 < elCopies.length && row + 1 >= 0 && elCopies[row + 1][line] != null) {
		 elCopies[row + 1][line].touch();
	  }
	  if (row - 1 < elCopies.length && row - 1 >= 0 && elCopies[row - 1][line] != null) {
		 elCopies[row - 1][line].touch();
	  }
	  if (line + 1 < elCopies[row].length && line + 1 >= 0 && elCopies[row][line + 1] != null) {
		 elCopies[row][line + 1].touch();
	  }
	  if (line - 1 < elCopies[row].length && line - 1 >= 0) {
		 // touches the nearest element below
		 for (int i = line; i-- > 0; ) {
			if (elCopies[row][i] != null) {
			   elCopies[row][i].touch();
			   break;
			}
		 }
	  }
   }

   /**
    * Flashes a bar over column index that is one cell wide and as tall as its element count from
    * before this pass, since checkTurn adjusts elementsInRow only after the scan.
    */
   public void highlightRow(final int index, Color color) {
	  // Forces the passed colour opaque; setHighlightAction supplies the fading.
	  color.a = 1;
	  int size = (int) rows[index].getWidth();

	  Table highlighter = new Table();
	  TextureRegionDrawable bg = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
	  highlighter.setBackground(bg);
	  highlighter.setColor(color);
	  highlighter.setSize(size, elementsInRow[index] * size);
	  highlighter.setPosition(index * size, 0);

	  playGrid.addActor(highlighter);
	  setHighlightAction(highlighter);
   }

   /**
    * Flashes a bar across level index, from the first to the last column that held an element
    * there in the snapshot: occupied columns 1, 2 and 5 give a bar starting at column 1 and
    * spanning 5 cells.
    */
   public void highlightLine(final int index, Color color) {
	  color.a = 1;
	  int start_row = -1;
	  int last_row = -1;
	  for (int i = 0; i < rows_count; i++) {
		 if (elCopies[i][index] != null) {
			last_row = i;
			if (start_row == -1) {
			   start_row = i;
			}
		 }
	  }
	  // A value of -1 means the level was empty in the snapshot, and nothing is drawn.
	  if (start_row >= 0) {
		 int size = (int) rows[0].getWidth();
		 Table highlighter = new Table();
		 TextureRegionDrawable bg = new TextureRegionDrawable(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
		 highlighter.setBackground(bg);
		 highlighter.setColor(color);
		 highlighter.setSize((last_row - start_row + 1) * size, size);
		 highlighter.setPosition(size * start_row, index * size);

		 playGrid.addActor(highlighter);
		 setHighlightAction(highlighter);
	  }
   }

   /**
    * Fades the actor from opaque to 0.25 alpha in half of elementDieTime, then to 0 over twice
    * elementDieTime, and removes it; that is 0.15 s and 0.6 s.
    */
   private void setHighlightAction(Actor actor) {
	  Interpolation interpolation = new Interpolation.PowIn(1);
	  AlphaAction showAction = new AlphaAction();
	  showAction.setDuration(elementDieTime / 2);
	  showAction.setAlpha(0.25f);

	  AlphaAction hideAction = new AlphaAction() {
		 public boolean act(float delta) {
			boolean res = super.act(delta);
			if (this.getTime() >= this.getDuration()) {
			   actor.remove();
			   actor.clear();
			}
			return res;
		 }
	  };
	  hideAction.setDuration(elementDieTime * 2);
	  hideAction.setAlpha(0);
	  hideAction.setInterpolation(interpolation);

	  SequenceAction resultAction = new SequenceAction();
	  resultAction.addAction(showAction);
	  resultAction.addAction(hideAction);
	  actor.addAction(resultAction);
   }

	/**
	 * Submits the record only when it is higher than the last value submitted, then remembers that
	 * value.
	 */
	private void sendScore(){
		if (prefs.getLong("services_record_points", 0) < recordPoints) {
			EptatronGame.gameServices.updateScore(recordPoints);
			prefs.putLong("services_record_points", recordPoints);
		}
	}

   /**
    * Left empty; all per-frame work happens in present through the stage.
    */
   @Override
   public void update(float deltaTime) {

   }


   @Override
   public void present(float deltaTime) {
	  // Acting before drawing advances every action, including the turn logic's callbacks, before
	  // the frame is drawn.
	  stage.act(Gdx.graphics.getDeltaTime());

	  stage.draw();
   }


   @Override
   public void pause() {
	   // Reports the time since the session started or last resumed.
	   EptatronGame.analitycs.sendTiming("Gameplay", System.currentTimeMillis() - GameplayTimer, "Gameplay session");
   }

   /**
    * Blocks until queued assets are loaded, has the back key handled by the stage, and starts a
    * new session timer.
    */
   @Override
   public void resume() {
		ResourceManager.getInstace().finishLoading();
		Gdx.input.setCatchBackKey(true);
	 	GameplayTimer = System.currentTimeMillis();
   }

   @Override
   public void dispose() {
	   // Disposing this screen closes the game.
	   EptatronGame.close();
   }
}
