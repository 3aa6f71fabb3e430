/*
 * Declares the banner and interstitial ad calls that EptatronGame forwards to, plus an unlock
 * query.
 */
package com.garvario.eptatron;

public interface Ads {
        void showInterstitial();

        void refreshBanner();

        void refreshInterstitial();

        void showBanner();

        void hideBanner();

        boolean isAppturboUnlockable();
}
