/*
 * Builds a w by h rules panel: a translucent light-grey box holding the rules image with wrapped
 * localized text beneath it. Widths scale with w and the font scales with h.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class InfoTable extends Table {
    public InfoTable(float w, float h){
        setSize(w, h);

        // A one-pixel texture is stretched as the background, and the table color set below tints
        // it.
        TextureRegionDrawable bg = new TextureRegionDrawable(
                new TextureRegion(
                        ResourceManager.getInstace().get("assets/1px.png", Texture.class)));

        // Layout (BgTable)
        Table bgTable = new Table();
        bgTable.setBackground(bg);
        bgTable.setColor(0.9f, 0.9f, 0.9f, 0.9f);
        add(bgTable).width(w);

        Image infoImage = new Image(ResourceManager.getInstace().get("assets/Rules.png", Texture.class));
        // The image is square at 80% of the width, so w 500 gives 400 by 400.
        bgTable.add(infoImage).width(w*0.8f).height(w*0.8f).row();

        Label.LabelStyle labeltyle = new Label.LabelStyle();
        // The font size is h divided by 30, so h 900 gives 30. generateFont is called on every
        // construction.
        labeltyle.font = FontGenerator.generateFont(Gdx.files.internal("assets/roboto.ttf"), (int) (h / 30), true);
        labeltyle.fontColor = new Color(1, 1, 1, 1);

        Label infoLabel = new Label(LocalesHolder.get("Info"), labeltyle);
        infoLabel.setColor(0, 0, 0, 1);
        infoLabel.setWrap(true);
        // Wrapping needs this fixed cell width of 90% of w to break lines; w/10 of padding sits
        // under the text.
        bgTable.add(infoLabel).width(w*0.9f).padBottom(w/10);
    }
}
