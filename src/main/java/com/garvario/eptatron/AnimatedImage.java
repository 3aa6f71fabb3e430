/*
 * A scene2d image that plays a frame animation by swapping its drawable's region on each act step.
 * In NORMAL play mode it stops changing frames once the animation ends, and it calls the
 * overridable finish hook once.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class AnimatedImage extends Image {
    protected Animation<TextureRegion> animation = null;
    private float stateTime = 0;
    private boolean isFinished = false;

    public AnimatedImage(Animation<TextureRegion> animation) {
        // Starts on frame 0. The cast in act relies on Image wrapping a TextureRegion in a
        // TextureRegionDrawable.
        super(animation.getKeyFrame(0));
        this.animation = animation;
    }

    @Override
    public void act(float delta) {
        stateTime += delta;
        // Looping play modes never count as finished here, so they keep updating. The key frame is
        // requested with looping true, which wraps stateTime.
        if((animation.getPlayMode() == Animation.PlayMode.NORMAL) && animation.isAnimationFinished(stateTime)){
            if(!isFinished){
                isFinished = true;
                finish();
            }
        }else{
            ((TextureRegionDrawable)getDrawable()).setRegion(animation.getKeyFrame(stateTime, true));
        }
        super.act(delta);
    }

    /**
     * Empty by default; subclasses override it to react to the end of the animation.
     */
    public void finish(){};
}
