/*
 * Central palette: fixed colors for the background, grid and UI text, plus a tint for each element
 * value from 1 to 7. Components are written in 0 to 255 and scaled to libGDX's 0 to 1 range.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.graphics.Color;

public class ColorScheme {
    // Конвертор цвета
    public static Color convertToColor(float r, float g, float b, float a){
        // Each channel is divided by 255, so 237 becomes about 0.929, and alpha 150 becomes about
        // 0.59 for a translucent white.
        return new Color(r/255, g/255, b/255, a/255);
    }

    /**
     * These Color objects are returned by their getters without copying, so a caller that mutates
     * one changes it for every user.
     */
    private static Color bgColor        = convertToColor( 45,  45,  45, 255);
    private static Color gridColor      = convertToColor( 53,  60,  66, 255);
    private static Color uiFontColor    = convertToColor(237, 108,  67, 255);
    private static Color countersColor  = convertToColor(237, 168, 167, 255);
    private static Color profitFontColor= convertToColor(255, 255, 255, 150);

    public static Color getProfitFontColor() {
        return profitFontColor;
    }

    public static Color getBgColor() {
        return bgColor;
    }

    public static Color getGridColor() {
        return gridColor;
    }

    public static Color getUiFontColor() {
        return uiFontColor;
    }

    public static Color getCountersColor() {
        return countersColor;
    }

    /**
     * Builds a new Color on each call, so callers may modify it. Values outside 1 to 7, including
     * the special non-positive ones, fall through to near-black grey.
     */
    public static Color getElementColor(int elementValue){
        Color color = null;
        switch (elementValue){
            case 1:
                color = convertToColor(218, 68, 70, 255);
                break;
            case 2:
                color = convertToColor(242, 165, 73, 255);
                break;
            case 3:
                color = convertToColor(254, 205, 108, 255);
                break;
            case 4:
                color = convertToColor(119, 194, 152, 255);
                break;
            case 5:
                color = convertToColor(14, 120, 180, 255);
                break;
            case 6:
                color = convertToColor(58, 83, 139, 255);
                break;
            case 7:
                color = convertToColor(164, 84, 125, 255);
                break;
            default:
                color = new Color(0.1f, 0.1f, 0.1f, 1);
        }
        return color;
    }
}
