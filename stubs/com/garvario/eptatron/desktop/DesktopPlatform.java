/*
 * Every method goes through log, which writes to Gdx.app, so a libGDX application must already be
 * running before any of these calls; isAppturboUnlockable also returns false.
 */
package com.garvario.eptatron.desktop;

import com.badlogic.gdx.Gdx;
import com.garvario.eptatron.Ads;
import com.garvario.eptatron.Analytics;
import com.garvario.eptatron.GameServices;
import com.garvario.eptatron.Voter;

/**
 * Stand-in for the ad, leaderboard/sign-in, rating/sharing and analytics services, which are not
 * rebuilt on the desktop. Each call only logs a line naming itself and its arguments. The promo
 * unlock is never reported.
 */
public class DesktopPlatform implements Ads, GameServices, Voter, Analytics {
	private static final String TAG = "DesktopPlatform";

	private void log(String message) {
		Gdx.app.log(TAG, message);
	}

	public void showInterstitial() {
		log("showInterstitial");
	}

	public void refreshBanner() {
		log("refreshBanner");
	}

	public void refreshInterstitial() {
		log("refreshInterstitial");
	}

	public void showBanner() {
		log("showBanner");
	}

	public void hideBanner() {
		log("hideBanner");
	}

	public boolean isAppturboUnlockable() {
		log("isAppturboUnlockable false");
		return false;
	}

	public void connect() {
		log("connect");
	}

	public void login() {
		log("login");
	}

	public void logout() {
		log("logout");
	}

	public void updateScore(long score) {
		log("updateScore " + score);
	}

	public void showLeaderBoard() {
		log("showLeaderBoard");
	}

	public void rate() {
		log("rate");
	}

	public void share(String msg) {
		log("share " + msg);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		log("sendEvent " + category + ", " + action + ", " + label + ", " + value);
	}

	public void sendEvent(String category, String action, String label) {
		log("sendEvent " + category + ", " + action + ", " + label);
	}

	public void sendScreen(String screenName) {
		log("sendScreen " + screenName);
	}

	public void sendTiming(String category, long elapsedMillis, String label) {
		log("sendTiming " + category + ", " + elapsedMillis + ", " + label);
	}
}
