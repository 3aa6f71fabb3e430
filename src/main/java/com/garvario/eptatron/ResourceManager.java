/*
 * A single shared asset manager with static helpers to step loading, unload everything and play a
 * sound by short name, which maps to assets/<name>.mp3. A static mute flag makes playSound()
 * return without playing.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;

public class ResourceManager extends AssetManager{
	 
   private static ResourceManager INSTANCE = new ResourceManager();
   
   private static boolean isSoundOff = false;
   
   private ResourceManager() {
		 
   }
   
   public static ResourceManager getInstace() {
	   return INSTANCE;
   }
  
   public static boolean update_r(){
		 return INSTANCE.update();
   }
  
   public static void unload(){
		 INSTANCE.clear();
  }
   
   public static void setSoundMute(boolean isMute){
	   isSoundOff = isMute;
   }
   
   public static synchronized void playSound(String sound){
	   if(isSoundOff) return;
	   
	   getInstace().get("assets/"+sound+".mp3", Sound.class).play();
   }
   
  /**
   * Each call starts its own thread, which waits delay milliseconds on itself and then plays. If
   * interrupted, it still plays.
   */
  public static void playSound(final String sound, final long delay){
	  Thread playThread = new Thread(){
	    	public void run(){
	    		try{
	    			synchronized(this){
	    				this.wait(delay);
	    			}
	    		}catch(InterruptedException e){
	    			e.printStackTrace();
	    		}
	    		ResourceManager.playSound(sound);
	    	}
	    };
	    
	    playThread.start();
	}
}
