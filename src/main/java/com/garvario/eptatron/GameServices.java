/*
 * Declares the online-service calls: connect, sign-in, score upload and leaderboard.
 */
package com.garvario.eptatron;

public interface GameServices {
    void connect();

    void login();

    void logout();

    void updateScore(long score);

    void showLeaderBoard();
}
