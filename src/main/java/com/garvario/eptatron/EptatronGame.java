/*
 * libGDX application entry that keeps the platform services and the current Screen in static
 * fields for the rest of the game. Each frame, render calls the current screen's update and then
 * present. setScreen pauses and disposes the old screen before swapping. Ad calls are skipped when
 * no Ads implementation was given, and show calls are also skipped when a stored preference flag
 * is set.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class EptatronGame extends ApplicationAdapter {
	static Screen screen;
	static Ads ads;
	static GameServices gameServices;
	static Analytics analitycs;
	/**
	 * Starts true so that the first render, and the first render after each pause, block until
	 * ResourceManager has finished its queued loading.
	 */
	static boolean isPaused = true;
	static Voter voter;

	public EptatronGame(Ads ads, GameServices gameServices, Voter voter, Analytics analitycs){
		EptatronGame.ads            = ads;
		EptatronGame.voter          = voter;
		EptatronGame.gameServices   = gameServices;
		EptatronGame.analitycs      = analitycs;
	}

	public static void rate(){
		voter.rate();
	}

	public static void share(String msg){
		voter.share(msg);
	}

	public static void showInterstitialAds(){
        Preferences prefs = Gdx.app.getPreferences("stu5002.p3");
		// Only the show calls read the preference flag; the refresh and hide calls check for null
		// alone.
		if(ads != null && !prefs.getBoolean("proEn1", false))
			ads.showInterstitial();
	}

	public static void showBannerAds(){
        Preferences prefs = Gdx.app.getPreferences("stu5002.p3");
		if(ads != null && !prefs.getBoolean("proEn1", false))
			ads.showBanner();
	}

	public static void refreshBannerAds(){
		if(ads != null)
			ads.refreshBanner();
	}

	public static void refreshInterstitialAds(){
		if(ads != null)
			ads.refreshInterstitial();
	}

	public static void hideBannerAds(){
		if(ads != null)
			ads.hideBanner();
	}

	/**
	 * Releases the generated fonts and loaded assets before asking libGDX to exit.
	 */
	public static void close() {
		FontGenerator.dispose();
		ResourceManager.unload();
		Gdx.app.exit();
	}

	@Override
	public void create () {
		// render and resume assume a screen exists, so one is set here before the first frame.
		screen = new IntroScreen();
	}

	@Override
	public void render () {
		if(isPaused) {
			isPaused = false;
			ResourceManager.getInstace().finishLoading();
		}
		screen.update(Gdx.graphics.getDeltaTime());
		screen.present(Gdx.graphics.getDeltaTime());
	}

	@Override
	public void resume() {
		screen.resume();
	}

	@Override
	public void pause(){
		isPaused = true;
		screen.pause();
	}

	public static void setScreen(Screen new_screen){
		Gdx.input.setOnscreenKeyboardVisible(false);
		screen.pause();
		screen.dispose();
		// Blocks until every queued asset is loaded before the new screen becomes current.
		ResourceManager.getInstace().finishLoading();
		screen = new_screen;
	}

}
