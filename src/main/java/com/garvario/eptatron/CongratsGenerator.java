/*
 * Returns a random congratulation; the random fraction times 9, truncated, picks an index from 0
 * to 8 with equal odds.
 */
package com.garvario.eptatron;

public class CongratsGenerator {
    static String[] congrats = {
            "I'm really surprised!",
            "Heavens! Oh dear!",
            "Hmm, very well!",
            "You did a great job!",
            "You did it!",
            "Well done!",
            "That's amazing!",
            "That's incredible!",
            "I can't believe it!"
    };

    public static String generate(){
        return congrats[(int)(Math.random()*congrats.length)];
    }
}
