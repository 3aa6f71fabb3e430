/*
 * Highlights one row of a grid with two dark, translucent bars added to the grid table, each half
 * a cell wide and as tall as the grid. markRow() slides and widens the bars onto a row,
 * hideMarks() collapses them, and clearMarks() snaps them just outside the grid. aimElement()
 * slides an element to a row's x position. markedRow (-1 for none) and two flags link the calls: a
 * hide requested while the opening animation runs waits until that animation ends.
 */
package com.garvario.eptatron;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SizeToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class RowMarker{
	  
	
	/**
	 * -1 means no row is marked; markRow() uses this to choose the opening animation.
	 */
	int markedRow = -1;
	  
	/**
	 * True while markRow()'s opening animation runs. During that time, hideMarks() only sets
	 * isMarkingToHide, which the animation's end hook then acts on.
	 */
	boolean isMarkingProcess = false;
	boolean isMarkingToHide = false;
	
	float cellSize;
	float gridSize;
	
	Table leftMark;
	Table rightMark;
	  
	public RowMarker(Table grid, float gridSize, float cellSize){
		
		this.cellSize = cellSize;
		this.gridSize = gridSize;
		  
		// Generate draw:
		TextureRegionDrawable bgDraw = new TextureRegionDrawable(
	    		new TextureRegion(
	    				ResourceManager.getInstace().get("assets/1px.png", Texture.class)
	    		)
	    	);
			    
		// Generate bars container:
	    leftMark = new Table();
	    // Both bars share one drawable and tint; the 0.75 alpha lets the grid show through.
	    leftMark.setSize(cellSize/2, gridSize);
	    leftMark.setBackground(bgDraw);
	    leftMark.setColor(0,0,0,0.75f);
	    
	    grid.addActor(leftMark);
	    
	    rightMark = new Table();
	    rightMark.setSize(cellSize/2, gridSize);
	    rightMark.setBackground(bgDraw);
	    rightMark.setColor(0,0,0,0.75f);
	    
	    grid.addActor(rightMark);
		    
	    clearMarks();
	  }
	  
	  public void clearMarks(){
		  markedRow = -1;
		  // The open animation's end hook goes with the actions below, so its flags are reset here.
		  isMarkingProcess = false;
		  isMarkingToHide = false;
		    
		  leftMark.clearActions();
		  // The left bar ends one pixel left of the grid and the right bar starts one pixel right
		  // of it, so neither overlaps the grid. With cellSize 100, the left bar's x is -51.
		  leftMark.setPosition(-(cellSize/2+1), 0);
		  leftMark.setSize(cellSize/2, gridSize);
		    
		  rightMark.clearActions();
		  rightMark.setPosition(gridSize+1, 0);
		  rightMark.setSize(cellSize/2, gridSize);
	  }
	  
	  public void hideMarks(){
		  if(isMarkingProcess){
			  isMarkingToHide = true;
		  }else{
			  isMarkingToHide = false;
			  
			  // Both bars shrink to zero width over 0.21 s, the left at the row's left edge and
			  // the right at its right edge. With row 3 and cellSize 100, they end at x 300 and
			  // 400.
			  Interpolation interpolation = new Interpolation.PowIn(2);
			  
	  	      MoveToAction leftAction = new MoveToAction();
			  leftAction.setDuration(0.21f);
			  leftAction.setInterpolation(interpolation);
			  leftAction.setX(markedRow*cellSize);
			  leftAction.setY(0);
			    
			  leftMark.addAction(leftAction);
			    
			  MoveToAction rightAction = new MoveToAction();
			  rightAction.setDuration(0.21f);
			  rightAction.setInterpolation(interpolation);
			  rightAction.setX((markedRow*cellSize)+cellSize);
			  rightAction.setY(0);
			    
			  rightMark.addAction(rightAction);
			    
			  SizeToAction minimizeActionLeft = new SizeToAction();
			  minimizeActionLeft.setDuration(0.21f);
			  minimizeActionLeft.setInterpolation(interpolation);
			  // Both bars have the grid's height, so the left bar's height serves for both.
			  minimizeActionLeft.setSize(0, leftMark.getHeight());
			    
			  leftMark.addAction(minimizeActionLeft);
			    
			  SizeToAction minimizeActionRight = new SizeToAction();
			  minimizeActionRight.setDuration(0.21f);
			  minimizeActionRight.setInterpolation(interpolation);
			  minimizeActionRight.setSize(0, leftMark.getHeight());
			    
			  rightMark.addAction(minimizeActionRight);
		  }
	  }
	 
	  public void aimElement(CircleElement element,int row){	  
		   
		  // The element's x moves to row*cellSize and its y to 0 over 0.1 s, and SwingOut
		  // overshoots before settling. Row 2 with cellSize 100 ends at x 200.
		  Interpolation interpolation = new Interpolation.SwingOut(2f);
			  
	  	  MoveToAction moveAction = new MoveToAction();
		  moveAction.setDuration(0.1f);
		  moveAction.setInterpolation(interpolation);
		  moveAction.setX(row*cellSize);
		  moveAction.setY(0);
		    
		  element.addAction(moveAction);
	  }
	
	  /**
	   * Targets: the left bar goes to row*cellSize and the right bar to row*cellSize+cellSize/2,
	   * each cellSize/2 wide. For example, row 3 with cellSize 100 covers 300–350 and 350–400.
	   * Marking the same row again does nothing. Actions still running on the bars, such as a hide,
	   * are dropped first, so they cannot outlast the new marks.
	   */
	  public void markRow(int row){
		  if(markedRow!=row){
			  ResourceManager.playSound("Select");
			  
			  isMarkingProcess = true;
			  leftMark.clearActions();
			  rightMark.clearActions();
			  
			  Interpolation interpolation;
			  // On a first mark, both bars start as zero-width slivers at the row's middle and
			  // open outward. A later mark slides them from where they are, with a SwingOut
			  // overshoot.
			  if(markedRow==-1){
				  interpolation = new Interpolation.PowIn(2);
				    
				  leftMark.setPosition(row*cellSize+cellSize/2, 0);
				  rightMark.setPosition(row*cellSize+cellSize/2, 0);
				  leftMark.setWidth(0);
				  rightMark.setWidth(0);
			  }else{
				  interpolation = new Interpolation.SwingOut(2f);
			  }
			  
	  	      MoveToAction leftAction = new MoveToAction();
			  leftAction.setDuration(0.1f);
			  leftAction.setInterpolation(interpolation);
			  leftAction.setX(row*cellSize);
			  leftAction.setY(0);
			    
			  leftMark.addAction(leftAction);
			    
			  MoveToAction rightAction = new MoveToAction();
			  rightAction.setDuration(0.1f);
			  rightAction.setInterpolation(interpolation);
			  rightAction.setX((row*cellSize)+cellSize/2);
			  rightAction.setY(0);
			    
			  rightMark.addAction(rightAction);
			    
			  SizeToAction maximazeActionLeft = new SizeToAction(){
				  // act() runs each frame. Once the elapsed time reaches the duration, it clears
				  // isMarkingProcess and runs any deferred hide. Only the left bar carries this
				  // hook, since all four opening actions share one duration.
				  public boolean act(float delta){
					  boolean res = super.act(delta);
					  
					  if(getTime()>=getDuration()){
						  isMarkingProcess = false;
						  if(isMarkingToHide) hideMarks();
					  }
					  
					  return res;
				  }
			  };
			  maximazeActionLeft.setDuration(0.1f);
			  maximazeActionLeft.setInterpolation(interpolation);
			  maximazeActionLeft.setSize(cellSize/2, leftMark.getHeight());
			  
			  leftMark.addAction(maximazeActionLeft);
			    
			  SizeToAction maximazeActionRight = new SizeToAction();
			  maximazeActionRight.setDuration(0.1f);
			  maximazeActionRight.setInterpolation(interpolation);
			  maximazeActionRight.setSize(cellSize/2, leftMark.getHeight());
			    
			  rightMark.addAction(maximazeActionRight);
		  }
		    
		  // Set even when the row is unchanged; hideMarks() later reads it for its collapse
		  // targets.
		  markedRow = row;
	  }
	
	
}
