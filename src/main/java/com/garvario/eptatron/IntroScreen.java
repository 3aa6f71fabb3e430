/*
 * Shows a logo splash on a stage while the shared asset manager is emptied and refilled, then
 * hands over to the main screen once loading is done. The constructor builds the splash from two
 * textures it owns, drops fonts and every managed asset, and queues the game's textures, sounds
 * and atlas. present() then draws the stage and steps the loader each frame. Once loading is done,
 * it either switches to a new MainScreen or, if the promo flag is unset and the ads object allows
 * it, builds the MainScreen and applies the promo through usePromo(). The promo dialog,
 * checkPromocode() and usePromo() share mainScreen, the preferences flag and the start time used
 * for load-timing analytics.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class IntroScreen extends Screen{
	
	/**
	 * Built in present() only on the promo path; the dialog listeners, checkPromocode() and
	 * usePromo() switch to it, so they need it set first.
	 */
	MainScreen mainScreen;
	
	/**
	 * Counts present() calls; it decides when loading is stepped and on which call the switch may
	 * happen.
	 */
	int framesCount = 0;
	 
	/**
	 * Holds the promo flag read in present(); usePromo() and checkPromocode() reopen the same
	 * store by name to set it.
	 */
	Preferences prefs = Gdx.app.getPreferences("stu5002.p3");
	
	/**
	 * Wall-clock millis at construction; each path to the main screen reports the elapsed time as
	 * load timing.
	 */
	long IntroTimer;
	
	 private Stage stage;
	 
	 private Table mainTable;
	 
	 /**
	  * Loaded directly rather than through ResourceManager, so dispose() frees them.
	  */
	 private Texture bgTexture, logoTexture;
	 
	 public IntroScreen(){
		 
		 EptatronGame.analitycs.sendScreen("Intro");
		 
		 IntroTimer = System.currentTimeMillis();
		 
		 
		 // Stage should control input:
		 stage = new Stage();
		 // The stage must own input so its actors, including the promo dialog's listeners, get
		 // touches.
		 Gdx.input.setInputProcessor(stage);
		 
		 // Table for fullscreen bg:
		 mainTable = new Table();
		 mainTable.setWidth(Gdx.graphics.getWidth());
		 mainTable.setHeight(Gdx.graphics.getHeight());
		 // This texture is loaded directly, not through ResourceManager, because the manager is
		 // cleared a few lines below. AssetManager.clear() disposes the assets it manages, but
		 // this texture stays alive until dispose().
		 TextureRegionDrawable mainTableBg = new TextureRegionDrawable(
				new TextureRegion(
						bgTexture = new Texture(Gdx.files.internal("assets/1px.png"))
				)
			);
		 mainTable.setBackground(mainTableBg);
		 // Tinting the table tints its stretched one-pixel background, giving a plain fill in the
		 // scheme's background colour.
		 mainTable.setColor(ColorScheme.getBgColor());
		 mainTable.center();
		 stage.addActor(mainTable);
		 
		 // Logo:
		 Image loadImage = new Image(logoTexture = new Texture(Gdx.files.internal("assets/Loader.png")));
		 loadImage.setColor(ColorScheme.getUiFontColor());
		 // The logo is a twelfth of the screen wide, with its height scaled by the same ratio. On
		 // a 1200-pixel screen with a 200×300 image, the width is 100 and the height is
		 // 300×(100/200)=150. The width is integer-divided by 12 before the float division.
		 mainTable.add(loadImage).height(loadImage.getHeight()*(Gdx.graphics.getWidth()/12/loadImage.getPrefWidth())).width(Gdx.graphics.getWidth()/12);
		 
		 // Dispose fonts:
		 FontGenerator.dispose();
		 
		 // Hotswap resources:
		 // Load textures:		
		 ResourceManager.getInstace().clear();
			
		 ResourceManager.getInstace().finishLoading();
			
		 // These calls only queue assets; update_r() in present() loads them step by step. The
		 // manager's own copy of the one-pixel texture is what the dialog fetches with get().
		 ResourceManager.getInstace().load("assets/1px.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Circle.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Clear.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Info.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Sound.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Leaderboard.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Rate.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Vote.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Mute.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Rules.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Bomb.png", Texture.class);
		 ResourceManager.getInstace().load("assets/Shield.png", Texture.class);
		 ResourceManager.getInstace().load("assets/HalfShield.png", Texture.class);
			 
			 
		 // Load sounds:
		 ResourceManager.getInstace().load("assets/Pop.mp3", Sound.class);
		 ResourceManager.getInstace().load("assets/Drop.mp3", Sound.class);
		 ResourceManager.getInstace().load("assets/Select.mp3", Sound.class);
		 ResourceManager.getInstace().load("assets/Message.mp3", Sound.class);
		 ResourceManager.getInstace().load("assets/Slide.mp3", Sound.class);

		 ResourceManager.getInstace().load("assets/Burst.atlas", TextureAtlas.class);
		 
		 
		 // Disable default back key:
		 Gdx.input.setCatchBackKey(true);
	 }
	
	public void update(float deltaTime) {
	}
	
	public void present(float deltaTime) {
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
		// The first three calls (framesCount 0 to 2) only draw, so the splash appears before any
		// loading work runs on the render thread.
		if(framesCount>2){
			// update_r() is evaluated first, so loading advances on every call from the fourth on.
			// The switch is tried only on the call where framesCount is 4, and only if that update
			// reports every queued asset loaded.
			if(ResourceManager.update_r() && framesCount == 4){ 
				// isPromoActive() returns true, so this branch depends on the stored flag being
				// unset and on the ads object's answer.
				if(!prefs.getBoolean("proEn1", false) && isPromoActive() && EptatronGame.ads.isAppturboUnlockable()){
					mainScreen = new MainScreen();
					// Points input back at this stage after MainScreen is built and before
					// usePromo() switches screens.
					Gdx.input.setInputProcessor(stage);
					usePromo();
				}else{
					EptatronGame.analitycs.sendTiming("Loading",System.currentTimeMillis() - IntroTimer,"Assets loading");
					EptatronGame.setScreen(new MainScreen());	
				}
			}
		}
		
		framesCount++;
	}
	
	public void showPromocodeDialog(){
		
		// The text size is a thirtieth of the screen height; a 1920-pixel screen gives 64.
		BitmapFont font = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), 
				(int) (Gdx.graphics.getHeight()/30F), false);
		
		// Fullscreen table:
		Table promoTable = new Table();
		// This one drawable of the managed one-pixel texture is the background for the dialog, the
		// play button and the promo button; each actor's colour tints it.
		TextureRegionDrawable bg = new TextureRegionDrawable(
				new TextureRegion(
						ResourceManager.getInstace().get("assets/1px.png", Texture.class)
				)
			);
		promoTable.setBackground(bg);
		promoTable.setColor(ColorScheme.getBgColor());
		promoTable.setWidth(Gdx.graphics.getWidth());
		promoTable.setHeight(Gdx.graphics.getHeight());
		
		stage.addActor(promoTable);
		
		// Create cursor:
		TextureRegionDrawable cursorView = new TextureRegionDrawable(
				new TextureRegion(
						ResourceManager.getInstace().get("assets/1px.png", Texture.class)
				)
			);
		
		TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle();
		textFieldStyle.fontColor = ColorScheme.getUiFontColor();
		textFieldStyle.font = font;
		textFieldStyle.cursor = cursorView;
		
		// Text input
		final TextField textfield = new TextField("", textFieldStyle);
		textfield.setMessageText("Type promo code here...");
		textfield.setWidth(Gdx.graphics.getWidth()*0.7F);
		textfield.setHeight(Gdx.graphics.getHeight()/17);
		// getHeight()/10 is an integer division before the float multiply, so a 1920-pixel screen
		// puts the field at 192×7.4=1420.8. The two-pixel rule below uses the same spot as the
		// field's underline.
		textfield.setPosition(Gdx.graphics.getWidth()*0.15F, Gdx.graphics.getHeight()/10*7.4F);
		promoTable.addActor(textfield);
		
		// Marker:
		Image line = new Image(new TextureRegion(ResourceManager.getInstace().get("assets/1px.png", Texture.class)));
		line.setHeight(2);
		line.setWidth(Gdx.graphics.getWidth()*0.7F);
		line.setPosition(Gdx.graphics.getWidth()*0.15F, Gdx.graphics.getHeight()/10*7.4F);
		line.setColor(1F, 1F, 1F, 0.2F);
		promoTable.addActor(line);
		
		// Error message wrapper:
		final Table errWrapper = new Table();
		errWrapper.setWidth(Gdx.graphics.getWidth());
		errWrapper.setHeight(Gdx.graphics.getHeight()/15);
		errWrapper.setPosition(0, Gdx.graphics.getHeight()/10*6F);
		promoTable.addActor(errWrapper);		
		
		// Promo container:
		Table promoWrapper = new Table();
		// The wrapper is twice the screen width and starts one width to the left, so its left half
		// and the empty promoLeft are off-screen. For width 1000, promoRight sits at 1025 inside
		// it, which is 25 on screen, and is 950 wide, lining up with playWrapper.
		promoWrapper.setWidth(Gdx.graphics.getWidth()*2);
		promoWrapper.setHeight(Gdx.graphics.getHeight()/10);
		promoWrapper.setPosition(-Gdx.graphics.getWidth(), Gdx.graphics.getHeight()/10*5F);
		
		// Promo pair wrapper:
		Table promoLeft = new Table();
		promoLeft.setHeight(Gdx.graphics.getHeight()/10);
		promoLeft.setWidth(Gdx.graphics.getWidth());
		
		Table promoRight = new Table();
		promoRight.setHeight(Gdx.graphics.getHeight()/10);
		promoRight.setWidth(Gdx.graphics.getWidth()*0.95F);
		
		promoLeft.setPosition(0, 0);
		promoRight.setPosition(Gdx.graphics.getWidth()*1.025F, 0);
		
		promoWrapper.addActor(promoLeft);
		promoWrapper.addActor(promoRight);
		
		promoTable.addActor(promoWrapper);
		
		final Label.LabelStyle labelStyle = new Label.LabelStyle();
		labelStyle.font = font;
		labelStyle.fontColor = new Color(1,1,1,1);
				
		
		Label promol = new Label("Use the promo code", labelStyle);
		// The style's white font colour multiplied by this black actor colour gives black text on
		// the light buttons.
		promol.setColor(0,0,0, 1F);
		promoRight.add(promol);

		// Play action wrapper:
		Table playWrapper = new Table();
		playWrapper.setWidth(Gdx.graphics.getWidth()*0.95F);
		playWrapper.setHeight(Gdx.graphics.getHeight()/10);
		playWrapper.setPosition(Gdx.graphics.getWidth()*0.025F, Gdx.graphics.getHeight()/10*4F-5F);
		promoTable.addActor(playWrapper);
		
		Label playl = new Label("or just Play.", labelStyle);
		playl.setColor(0,0,0, 1F);
		playWrapper.add(playl);
		
		// Background:
		promoRight.setBackground(bg);
		// The 0.8 alpha of the group is passed down as parent alpha, so everything in it draws at
		// 80% opacity.
		promoWrapper.setColor(1,1,1,0.8F);
		
		playWrapper.setBackground(bg);
		playWrapper.setColor(0.95F, 1F, 0.95F, 0.8F);
		
		// Listeners:
		playWrapper.setTouchable(Touchable.enabled);
		playWrapper.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y){
				mainScreen.setIputProcessor();
				EptatronGame.analitycs.sendTiming("Loading",System.currentTimeMillis() - IntroTimer,"Assets loading");
				EptatronGame.setScreen(mainScreen);
			}
		});
		
		promoRight.setTouchable(Touchable.enabled);
		promoRight.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y){
				// The field is cleared and an error label is added after every check. On a
				// matching code, the screen has already been switched by then.
				checkPromocode(textfield.getText());
				
				textfield.setText("");
				
				errWrapper.clear();
				
				Label errl = new Label("Wrong promo code =(", labelStyle);
				errl.setColor(ColorScheme.getElementColor(1));
				
				AlphaAction aa = new AlphaAction();
				// Over three seconds, exp10In keeps the label near full opacity for most of the
				// time and drops it at the end.
				aa.setDuration(3);
				aa.setInterpolation(Interpolation.exp10In);
				aa.setAlpha(0);
				errl.addAction(aa);
				
				errWrapper.add(errl);
			}
		});
	}
	
	public void usePromo(){
		Preferences prefs = Gdx.app.getPreferences("stu5002.p3");
		// flush() writes the flag to storage now, so on later launches present() sees it set and
		// skips the promo path.
		prefs.putBoolean("proEn1", true);
		prefs.flush();
		EptatronGame.analitycs.sendTiming("Loading",System.currentTimeMillis() - IntroTimer,"Assets loading");
		mainScreen.setIputProcessor();
		EptatronGame.setScreen(mainScreen);
		mainScreen.showMessage("Promo accepted", "Ad blocks have been removed", true);
	}
	
	public void checkPromocode(String code){
		
		// The input is lowercased first, so the fixed code matches in any letter case; any other
		// input changes nothing here.
		if(isPromoActive() && code.toLowerCase().equals("appoftheday")){
			Preferences prefs = Gdx.app.getPreferences("stu5002.p3");
			prefs.putBoolean("proEn1", true);
			prefs.flush();
			EptatronGame.analitycs.sendTiming("Loading",System.currentTimeMillis() - IntroTimer,"Assets loading");
			mainScreen.setIputProcessor();
			EptatronGame.setScreen(mainScreen);
			mainScreen.showMessage("Promo accepted", "Ad blocks have been removed", true);
		}
	}
	
	public boolean isPromoActive(){
		return true;
	}
	
	public void pause() {
	}
	
	public void resume() {
	}
	
	/**
	 * Frees only what this screen created itself; the assets queued in the manager stay loaded for
	 * later screens.
	 */
	public void dispose() {
		stage.dispose();
		bgTexture.dispose();
		logoTexture.dispose();
	}
}
