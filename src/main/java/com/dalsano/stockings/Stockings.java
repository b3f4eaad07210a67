/*
 * Loads 110 JPEG frames through an AssetManager and then shows one at a time, scaled to the
 * screen, as a flip-book driven by gestures. While loading is unfinished, render draws a loader
 * image that fills from the bottom, with a percentage. On the first render after loading
 * completes, initTextures fetches the textures, installs gesture input and fits the frame to the
 * screen. A tap plays the frames at a fixed rate to one end, a vertical drag scrubs through them,
 * a horizontal drag shifts a frame wider than the screen, and a pinch resizes it. All handlers
 * share currentImage, lastFrame and the dx/dy/imWidth/imHeight layout fields.
 */
package com.dalsano.stockings;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.input.GestureDetector.GestureListener;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.TimeUtils;

public class Stockings implements ApplicationListener, GestureListener {
	AssetManager manager;
	Texture[] images;
	Texture loaderIm;
	TextureRegion loaderReg;
	GestureDetector gestures;
	SpriteBatch batcher;
	int SCREEN_WIDTH, SCREEN_HEIGHT;
	boolean isLoaded = false;
	int dx = 0, dy = 0;
	int numImages = 110;
	int imWidth, imHeight;
	int startWidth, startHeight;
	float frameRatio;
    int frameWidth, frameHeight;
	/**
	 * Starting at the last frame with step -1 makes the first tap play backwards to frame 0.
	 */
	int currentImage = numImages - 1;
	int step = -1;
    /**
     * Milliseconds per frame, about 12 frames per second.
     */
    int frameLength = 83;
	long curTime = 0;
	boolean isRunning = true;
	boolean isAnimated = false;
	/**
	 * Gesture-start snapshot taken in touchDown, so a drag scrubs relative to where it began.
	 */
	int lastY = 0, lastX = 0, lastFrame = 0;
	BitmapFont font;
	int loaderWidth, loaderHeight;
	int loaderX, loaderY;
    
	@Override
	public void create() {
		System.out.print("Created");
        SCREEN_WIDTH = Gdx.graphics.getWidth();
        SCREEN_HEIGHT = Gdx.graphics.getHeight();
		batcher = new SpriteBatch();
		loaderIm = new Texture(Gdx.files.internal("loader.jpg"), Format.RGB565, false);
		loaderIm.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		loaderWidth = loaderIm.getWidth();
        loaderHeight = loaderIm.getHeight();
		font = new BitmapFont(Gdx.files.internal("arial-15.fnt"), Gdx.files.internal("arial-15.png"), false, true);
		font.setColor(Color.BLACK);
		loaderX = (SCREEN_WIDTH - loaderWidth) / 2;
		loaderY = (SCREEN_HEIGHT - loaderHeight) / 2;
		// The region starts as the loader's bottom pixel row; render grows it as loading
		// progresses.
		loaderReg = new TextureRegion(loaderIm, 0, loaderHeight - 1, loaderWidth, 1);
		if (manager == null){
			manager = new AssetManager();
		}
		for (int i = 1; i <= numImages; i++ ){
			TextureParameter param = new TextureParameter();
			param.format = Format.RGB565;
			param.minFilter = TextureFilter.Linear;
			param.magFilter = TextureFilter.Linear;
			// Queues image-001.jpg to image-110.jpg. initTextures fetches the same names.
			manager.load("image-" + String.format("%03d", i) + ".jpg", Texture.class, param);
		}
	}
	
	public void initTextures(){
		gestures = new GestureDetector(this);
		Gdx.input.setInputProcessor(gestures);
		images = new Texture[numImages];
		for (int i = 1; i <= numImages; i++ ){
			images[i - 1] = manager.get("image-" + String.format("%03d", i) + ".jpg", Texture.class);
		}
		frameWidth = imWidth = images[0].getWidth();
        frameHeight = imHeight = images[0].getHeight();
        frameRatio = frameWidth / frameHeight;
		// Landscape scales the frame to full screen height and centres it horizontally, e.g.
		// 600x800 on 1280x720 gives 540x720 at dx 370.
		if (SCREEN_WIDTH > SCREEN_HEIGHT){
			imWidth = imWidth * SCREEN_HEIGHT / imHeight;
			imHeight = SCREEN_HEIGHT;
			dx = (SCREEN_WIDTH - imWidth) / 2;
		} else {
			int freeHeight = SCREEN_HEIGHT - imHeight;
			// In portrait, a frame taller than a quarter of the screen is scaled to three quarters
			// of the screen height with a one-eighth margin on top. On an 800-pixel screen,
			// 600x800 becomes 450x600 at dy 100. A smaller frame keeps its size and is centred.
			if (freeHeight < SCREEN_HEIGHT - SCREEN_HEIGHT / 4){
				freeHeight = SCREEN_HEIGHT - SCREEN_HEIGHT / 4;
				dy = SCREEN_HEIGHT / 8;
				imWidth = (int) (imWidth / ((float) imHeight / freeHeight));
                imHeight = freeHeight;
			} else {
				dy = (SCREEN_HEIGHT - imHeight) / 2;
			}
			dx = (SCREEN_WIDTH - imWidth) / 2;
		}
		// Starts the frame timer now, so the first tap's timing does not count loading time.
		curTime = TimeUtils.millis();
	}

	@Override
	public void render() {
		// Each call loads a little more and returns true only once every queued asset is ready.
		if (!manager.update()){
			// loader image fills up from the bottom as assets load
			float progress = manager.getProgress();
			// At progress 0.5 with a 200-pixel loader, the bottom 100 rows are drawn.
			int loadedHeight = Math.round(loaderHeight * progress);
			loaderReg.setRegion(0, loaderHeight - loadedHeight, loaderWidth, loadedHeight);
			Gdx.gl.glClearColor(1, 1, 1, 1);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batcher.begin();
			batcher.draw(loaderReg, loaderX, loaderY);
			font.draw(batcher, Math.round(100 * progress) + "%", loaderX + loaderWidth / 2 - 15, loaderY - 10);
			batcher.end();
			Gdx.gl.glFinish();
		} else {
			if (!isLoaded){
				// Runs exactly once, because isLoaded stays true afterwards.
				initTextures();
				isLoaded = true;
			}
			if (isAnimated){
                long dt = TimeUtils.millis() - curTime;
				// At most one frame advances per render, however large dt is.
				if (dt >= frameLength){
					currentImage += step;
					// At either end the index is clamped, the direction reversed and playback
					// stopped, so the next tap plays the other way.
					if (currentImage >= numImages){
						currentImage = numImages - 1;
						step = -step;
						isAnimated = false;
					} else if (currentImage < 0) {
						currentImage = 0;
						step = -step;
						isAnimated = false;
					}
                    // This is roughly the old curTime plus frameLength, keeping frames on a fixed
                    // schedule. With curTime 1000 and dt 90, it becomes about 1083.
                    curTime = TimeUtils.millis() - dt + frameLength;
                    // Keeps a following scrub starting from the frame on screen.
                    lastFrame = currentImage;
				}
			}
			Gdx.gl.glClearColor(255f / 255f, 244f / 255f, 242f / 255f, .5f);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batcher.begin();
			batcher.draw(images[currentImage], dx, dy, imWidth, imHeight);
			batcher.end();
			Gdx.gl.glFinish();
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
		isRunning  = false;
	}

	@Override
	public void resume() {
		isRunning  = true;
		// Restarts the frame timer so time spent paused is not counted.
		curTime = TimeUtils.millis();
	}

	@Override
	public void dispose() {
		batcher.dispose();
		font.dispose();
		loaderIm.dispose();
		// Textures are fetched into images only after loading finished.
		if (isLoaded){
			for(int i = 1; i < numImages; i++){
				images[i].dispose();
			}
		}
		manager.dispose();		
	}

	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		// Snapshots the size for zoom, and the position and frame for pan.
		startWidth = imWidth;
	    startHeight = imHeight;
		lastX = (int) x;
		lastY = (int) y;
		lastFrame = currentImage;
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		// A tap during playback does not restart the timer.
		if (!isAnimated){
			curTime = TimeUtils.millis();
			isAnimated = true;
		}
		return false;
	}

	@Override
	public boolean longPress(float x, float y) {
		return false;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		return false;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		// The dominant drag axis chooses between shifting and scrubbing.
		if (Math.abs(deltaX) > Math.abs(deltaY)){
			if (imWidth > SCREEN_WIDTH) {
			    dx = (int) (dx + deltaX);
			    // dx stays within [SCREEN_WIDTH - imWidth, 0], so the frame's edges never leave
			    // the screen. With a 480 screen and a 600 image, that range is -120 to 0.
			    if (dx > 0){
			    	dx = 0;
			    } else if (dx < SCREEN_WIDTH - imWidth) {
			    	dx = SCREEN_WIDTH - imWidth;
			    }
			}
		} else {
			// vertical drag scrubs through the frames
			isAnimated = false;
			// Each 10 pixels dragged upward since touchDown advances one frame. From frame 50, a
			// 35-pixel drag up gives 54.
			currentImage = lastFrame + Math.round((lastY - y) / 10f);
			if (currentImage >= numImages){
				currentImage = numImages - 1;
			} else if (currentImage < 0 ){
				currentImage = 0;
			}
		}
		return false;
	}

	@Override
	public boolean zoom(float originalDistance, float currentDistance) {
		// The change in finger distance, in pixels, is added to the size recorded at touchDown.
		float delta = currentDistance - originalDistance;		
		if (SCREEN_HEIGHT > SCREEN_WIDTH){
			// In portrait, height is capped at the screen height and width follows the frame's
			// aspect ratio, but never drops below the screen width.
			imHeight = Math.round(startHeight + delta);
			if (imHeight > SCREEN_HEIGHT){
				imHeight = SCREEN_HEIGHT;
			}
			imWidth = Math.round(frameWidth * imHeight / frameHeight);
			if (imWidth < SCREEN_WIDTH){
				imWidth = SCREEN_WIDTH;
				imHeight = Math.round(frameHeight * imWidth / frameWidth);
			}
			if (dx > 0){
		    	dx = 0;
		    } else if (dx < SCREEN_WIDTH - imWidth) {
		    	dx = SCREEN_WIDTH - imWidth;
		    }
		} else { 
			// In landscape, width is capped at the screen width and height never drops below the
			// screen height; the frame is re-centred horizontally.
			imWidth = Math.round(startWidth + delta);
			if (imWidth > SCREEN_WIDTH){
				imWidth = SCREEN_WIDTH;
			}
			imHeight = Math.round(frameHeight * imWidth / frameWidth);
			if (imHeight < SCREEN_HEIGHT){
				imHeight = SCREEN_HEIGHT;
				imWidth = Math.round(frameWidth * imHeight / frameHeight);
			}
			dx = (SCREEN_WIDTH - imWidth) / 2;
		}
		// Vertical placement is always re-centred after a zoom.
		dy = (SCREEN_HEIGHT - imHeight) / 2;
		return false;
	}

	@Override
	public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
		return false;
	}

	@Override
	public void pinchStop() {
	}
}
