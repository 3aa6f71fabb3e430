/*
 * A round, non-interactive board element that shows a number tinted by ColorScheme, a bomb for -3,
 * or a shield for other non-positive values. Elements are built only through getInstance, which
 * constructs the background and label and then runs updateView to choose the face. Shielded
 * elements move through touch() from full shield to half shield, then reveal a random number and
 * become unkillable. The digit font is static and is generated from the size of the first element
 * created.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class CircleElement extends Table {
    Label valueLabel;
    private int value;
    /**
     * Set only when a half-shielded element is touched. isKillable reports its inverse and
     * setKillable clears it.
     */
    private boolean unkillable = false;
    private Image frontImage;

    /**
     * Shared by all instances. It is generated once at the first construction, so later elements
     * of other sizes reuse it unless initFont is called again.
     */
    private static BitmapFont valueFont = null;

    /**
     * Private so callers go through getInstance. The face stays unset until updateView runs.
     */
    private CircleElement(float size, int value){

        this.value = value;

        if(valueFont == null){
            initFont(size);
        }

        TextureRegionDrawable bg = new TextureRegionDrawable(
                new TextureRegion(
                        ResourceManager.getInstace().get("assets/Circle.png", Texture.class)));

        setBackground(bg);

        setSize(size, size);

        Label.LabelStyle labeltyle = new Label.LabelStyle();
        labeltyle.font = valueFont;
        labeltyle.fontColor = new Color(1,1,1,1);

        valueLabel = new Label("", labeltyle);
        // Label multiplies its actor color by the font color, so white times black renders the
        // digits black.
        valueLabel.setColor(0,0,0,1);

        add(valueLabel);

        // The element receives no scene2d input events; touch() is a plain method that callers
        // invoke.
        setTouchable(Touchable.disabled);
    }

    /**
     * Positive values show the number, -3 shows a bomb, and zero or any other negative shows a
     * shield. The tint always comes from ColorScheme, which returns dark grey for values outside 1
     * to 7.
     */
    private void updateView(float size, int value){
        setColor(ColorScheme.getElementColor(value));

        this.value = value;

        if(value > 0){
            valueLabel.setVisible(true);
            if(frontImage != null)
                frontImage.setVisible(false);
            valueLabel.setText(String.valueOf(value));

        }else if(value == -3){
            valueLabel.setVisible(false);

            // The front image is created on first use and sized to the whole element. Later calls
            // only re-show it with a fresh drawable.
            if(frontImage == null){
                frontImage = new Image(ResourceManager.getInstace().get("assets/Bomb.png", Texture.class));
                frontImage.setSize(size, size);
                addActor(frontImage);
            }else{
                frontImage.setVisible(true);
                TextureRegionDrawable fg = new TextureRegionDrawable(
                        new TextureRegion(
                                ResourceManager.getInstace().get("assets/Bomb.png", Texture.class)));
                frontImage.setDrawable(fg);
            }
        }else{
            valueLabel.setVisible(false);
            if(frontImage == null){
                frontImage = new Image(ResourceManager.getInstace().get("assets/Shield.png", Texture.class));
                frontImage.setSize(size, size);
                addActor(frontImage);
            }else{
                frontImage.setVisible(true);
                TextureRegionDrawable fg = new TextureRegionDrawable(
                        new TextureRegion(
                                ResourceManager.getInstace().get("assets/Shield.png", Texture.class)));
                frontImage.setDrawable(fg);
            }
            // Random value
            if(value == -1){
                // With value -1, it is first set to -2 so that touch() steps it back to -1 and
                // swaps in the half shield. The element therefore starts half-shielded with value
                // -1.
                this.value = -2;
                touch();
            }
        }
    }

    /**
     * Size is passed again so the bomb or shield image matches the background.
     */
    public static CircleElement getInstance(float size, int value){

        CircleElement element = new CircleElement(size, value);

        element.updateView(size, value);

        return element;
    }

    /**
     * A touch at -2 shows the half shield and sets -1. A touch at -1 reveals a random number and
     * marks the element unkillable. Other values are ignored. frontImage always exists here,
     * because -2 and -1 arise only after updateView has created it.
     */
    public void touch(){
        if(value == -2){
            value = -1;

            TextureRegionDrawable fg = new TextureRegionDrawable(
                    new TextureRegion(
                            ResourceManager.getInstace().get("assets/HalfShield.png", Texture.class)));

            frontImage.setDrawable(fg);

        }else if(value == -1){
            unkillable = true;

            // Random color
            value = (int)(7*Math.random() + 1);
            setColor(ColorScheme.getElementColor(value));

            valueLabel.setVisible(true);
            valueLabel.setText(String.valueOf(value));
            frontImage.setVisible(false);
        }
    }

    public boolean isKillable(){
        return !unkillable;
    }

    public boolean isBomb(){
        return value == -3;
    }

    public void setKillable(){
        unkillable = false;
    }

    public int getValue(){
        return value;
    }

    public static void initFont(float size) {
        // The pixel size is the element size divided by 2.5, so 100 gives 40. The new font
        // replaces the shared one for elements created afterwards.
        valueFont = FontGenerator.generateFont(Gdx.files.internal("assets/droid.ttf"), (int)(size/2.5f), false);
    }

    public void dispose() {
        // Drops the children and detaches the element from its parent; the shared font is not
        // disposed here.
        clear();
        remove();
    }
}
