/*
 * Gives the tests a headless game with fixed 540x960 graphics, a GL mock and mocked platform
 * services, plus helpers that seed a saved game, start the game, render frames, tap screen points
 * and read labels back. Each test gets a new TestApplication in startHeadless, which also wipes
 * the preference files, then calls saveGame before start() so the game reads that state on create.
 * Input goes straight to the stage the game set as processor, and every tap is followed by enough
 * frames for its animations to settle, so assertions read the finished state.
 */
package com.garvario.eptatron;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.nio.IntBuffer;

import org.junit.Before;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Runs the game on the headless backend as a 540x960 portrait screen: a GL that lets shaders
 * build, a fixed frame time, an input that keeps its processor, and preferences under target/.
 * The four platform services are Mockito mocks.
 */
public abstract class GameTestSupport {
	/**
	 * Every frame advances by this, whatever the wall clock says, so one test second is 60 render
	 * calls.
	 */
	static final float DELTA = 1 / 60f;
	static final String PREFS_DIR = "target/test-prefs/";

	/** Screen x of a column's centre and screen y inside the grid, as laid out on 540x960. */
	static final float GRID_LEFT = 4, CELL = 76, GRID_Y = 600;
	/** Screen positions of the control panel's buttons, left to right. */
	static final float PANEL_Y = 864, RATE_X = 107, INFO_X = 177, RESTART_X = 269, SOUND_X = 361, LEADERBOARD_X = 431;

	protected Ads ads = mock(Ads.class);
	protected GameServices gameServices = mock(GameServices.class);
	protected Voter voter = mock(Voter.class);
	protected Analytics analytics = mock(Analytics.class);
	/** Every sound the game loads. */
	protected Sound sound = mock(Sound.class);
	protected TestApplication app;
	protected EptatronGame game;

	/**
	 * A headless app whose exit is only recorded and whose preferences live under PREFS_DIR, one
	 * object per name.
	 */
	static class TestApplication extends HeadlessApplication {
		boolean exited;
		private final ObjectMap<String, Preferences> preferences = new ObjectMap<String, Preferences>();

		TestApplication(HeadlessApplicationConfiguration config) {
			// An empty listener: the test drives EptatronGame itself through create and render.
			super(new ApplicationAdapter() {}, config);
		}

		@Override
		public Preferences getPreferences(String name) {
			// One object per name lets the game and the test see each other's puts before any
			// flush.
			if (!preferences.containsKey(name)) {
				preferences.put(name, new HeadlessPreferences(Gdx.files.local(PREFS_DIR + name)));
			}
			return preferences.get(name);
		}

		@Override
		public void exit() {
			// Records the request instead of stopping the run, for the back-key tests.
			exited = true;
		}
	}

	@Before
	public void startHeadless() {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// No render loop of its own: the test renders the frames.
		config.updatesPerSecond = -1;
		app = new TestApplication(config);
		// Done after the app exists, since the app sets Gdx.files; removes the preferences left by
		// the last test.
		Gdx.files.local(PREFS_DIR).deleteDirectory();

		// Shader and program creation return handle 1, and compile or link status queries write 1,
		// so shader programs report success; every other call gets Mockito's default, such as 0 or
		// null.
		GL20 gl = mock(GL20.class, withSettings().stubOnly().defaultAnswer(invocation -> {
			String name = invocation.getMethod().getName();
			if (name.equals("glCreateShader") || name.equals("glCreateProgram")) {
				return 1;
			}
			if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
					&& ((Integer) invocation.getArgument(1) == GL20.GL_COMPILE_STATUS || (Integer) invocation.getArgument(1) == GL20.GL_LINK_STATUS)) {
				((IntBuffer) invocation.getArgument(2)).put(0, 1);
			}
			return RETURNS_DEFAULTS.answer(invocation);
		}));
		Gdx.gl = gl;
		Gdx.gl20 = gl;
		// Fixed sizes and frame time, so layouts and animations come out the same on every run.
		Gdx.graphics = new MockGraphics() {
			public int getWidth() { return 540; }
			public int getHeight() { return 960; }
			public int getBackBufferWidth() { return 540; }
			public int getBackBufferHeight() { return 960; }
			public float getDeltaTime() { return DELTA; }
		};
		Gdx.audio = mock(Audio.class);
		// Every loaded sound is this one mock, so play() counts plays of any sound.
		when(Gdx.audio.newSound(any())).thenReturn(sound);
		// Keeps the processor the game sets, so stage() can read it back.
		Gdx.input = new MockInput() {
			InputProcessor processor;
			public void setInputProcessor(InputProcessor processor) { this.processor = processor; }
			public InputProcessor getInputProcessor() { return processor; }
		};
	}

	Preferences prefs() {
		// The preferences the game itself reads and writes.
		return Gdx.app.getPreferences("stu5002.p3");
	}

	/** Starts the game and renders until the board has taken over and its animations settled. */
	void start() {
		// A new process starts paused, so the first frame finishes the queued loading, and with
		// the sound on.
		EptatronGame.isPaused = true;
		ResourceManager.setSoundMute(false);
		game = new EptatronGame(ads, gameServices, voter, analytics);
		game.create();
		// 90 frames.
		frames(1.5f);
	}

	MainScreen board() {
		return (MainScreen) EptatronGame.screen;
	}

	void frames(float seconds) {
		// round(seconds / DELTA) frames: 0.1 s gives 6, 1.2 s gives 72.
		for (int i = 0; i < Math.round(seconds / DELTA); i++) {
			game.render();
		}
	}

	Stage stage() {
		return (Stage) Gdx.input.getInputProcessor();
	}

	void tap(float x, float y) {
		// Screen pixels with y pointing down, as the stage's touch methods take them.
		stage().touchDown((int) x, (int) y, 0, 0);
		stage().touchUp((int) x, (int) y, 0, 0);
		frames(1.2f);
	}

	float columnX(int column) {
		// Column 0 gives 42, column 6 gives 498.
		return GRID_LEFT + CELL * column + CELL / 2;
	}

	/** Taps a column and waits until the turn has settled, while its message still shows. */
	void drop(int column) {
		tap(columnX(column), GRID_Y);
		// Together with the tap's own 1.2 s, 2.5 s pass.
		frames(1.3f);
	}

	/** The screen position of the label showing text, wherever its dialog put it. */
	Vector2 where(String text) {
		Label label = findLabel(stage().getRoot(), text);
		// The label's centre in its own space, moved into stage and then screen coordinates, which
		// turns y downwards for the touch calls.
		return stage().stageToScreenCoordinates(label.localToStageCoordinates(new Vector2(label.getWidth() / 2, label.getHeight() / 2)));
	}

	void tapText(String text) {
		Vector2 centre = where(text);
		tap(centre.x, centre.y);
	}

	/** The text shown under a counter's title, such as "Score". */
	String counter(String title) {
		// Finds the title by its translated text; the value is its next sibling by z-index,
		// unwrapped from a group when needed.
		Label prefix = findLabel(stage().getRoot(), LocalesHolder.get(title));
		Actor value = prefix.getParent().getChildren().get(prefix.getZIndex() + 1);
		if (value instanceof Group) {
			value = ((Group) value).getChildren().first();
		}
		return ((Label) value).getText().toString();
	}

	/** The element shown beside "Next". */
	CircleElement preview() {
		// Scans the siblings of the translated Next label; null when none is a CircleElement.
		for (Actor actor : findLabel(stage().getRoot(), LocalesHolder.get("Next")).getParent().getChildren()) {
			if (actor instanceof CircleElement) return (CircleElement) actor;
		}
		return null;
	}

	boolean shows(String text) {
		return findLabel(stage().getRoot(), text) != null;
	}

	private Label findLabel(Actor actor, String text) {
		// Depth-first: the first label whose whole text equals text, or null.
		if (actor instanceof Label && ((Label) actor).getText().toString().equals(text)) {
			return (Label) actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				Label found = findLabel(child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Leaves a saved game as an earlier run would: columns from the left, each listed from the
	 * bottom, with the score, the move counter and the preview that the next drop lets fall.
	 */
	void saveGame(int points, int moves, int next, int[]... columns) {
		// Indexed [column][row]; cells not given stay 0, and more than seven columns or rows would
		// throw.
		int[][] state = new int[7][7];
		for (int i = 0; i < columns.length; i++) {
			System.arraycopy(columns[i], 0, state[i], 0, columns[i].length);
		}
		// Stored as JSON text, which savedBoard reads back.
		prefs().putString("gameState", new Json().toJson(state));
		prefs().putInteger("pointState", points);
		prefs().putInteger("moveState", moves);
		prefs().putInteger("nextElState", next);
		// Past the first start, with rate and share answered: no panel or prompt opens.
		prefs().putBoolean("newInfoShowed", true);
		prefs().putBoolean("rate", true);
		prefs().putBoolean("share", true);
		// A record of 100, which is not over the rate prompt's threshold.
		prefs().putLong("record_points", 100);
		prefs().flush();
	}

	int[][] savedBoard() {
		return new Json().fromJson(int[][].class, prefs().getString("gameState"));
	}
}
