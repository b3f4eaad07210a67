/*
 * Runs the real Stockings app in a desktop window and drives it with posted touch events, checking
 * its fields. The run method opens the window, and its window listener starts a daemon thread for
 * the test steps once the window exists. Those steps reach the app through onRender, which posts a
 * callable to the render thread and waits for its result; until repeats such a call each frame.
 * The Lwjgl3Application constructor blocks until the app exits, so a failure caught on the driver
 * thread is stored and rethrown only after that. Two tests assign a new Stockings to app before
 * their second run, so each window gets a fresh instance.
 */
package com.dalsano.stockings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.graphics.Texture;

/** Runs the real Stockings in libGDX's desktop backend; touches go through the GestureDetector it registers. */
public class StockingsTest {
	/**
	 * Tests read this instance again after run returns, to check that its textures were disposed
	 * on exit.
	 */
	Stockings app = new Stockings();
	/**
	 * Set in the created callback, before the driver thread starts, so onRender always has a
	 * window to post to.
	 */
	Lwjgl3Window window;

	interface Steps {
		void run() throws Exception;
	}

	/** Opens a width x height window, as the launcher does, runs the steps from another thread, then exits. */
	void run(int width, int height, Steps steps) throws Exception {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(width, height);
		config.disableAudio(true);
		// A one-element array lets the driver lambda hand its throwable back to the thread that
		// called run.
		Throwable[] failure = new Throwable[1];
		config.setWindowListener(new Lwjgl3WindowAdapter() {
			@Override
			public void created(Lwjgl3Window created) {
				window = created;
				// The steps run off the render thread because onRender blocks until the render
				// thread runs the task; blocking the render thread itself would wait forever.
				Thread driver = new Thread(() -> {
					try {
						steps.run();
					} catch (Throwable t) {
						failure[0] = t;
					}
					// Exit is requested even after a failure, so the blocking constructor returns
					// and the failure gets rethrown.
					Gdx.app.exit();
				});
				// As a daemon, a driver stuck in a step cannot keep the JVM alive after the window
				// closes.
				driver.setDaemon(true);
				driver.start();
			}
		});
		new Lwjgl3Application(app, config);
		if (failure[0] != null) throw new AssertionError(failure[0]);
	}

	/** Runs the call on the render thread, between two frames. */
	<T> T onRender(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		window.postRunnable(task);
		// If no frame runs the task within 10 seconds, get throws TimeoutException and the step
		// fails.
		return task.get(10, TimeUnit.SECONDS);
	}

	void until(Callable<Boolean> done) throws Exception {
		// The 30-second deadline is checked only after a poll returns false, and each poll waits
		// for a frame.
		long end = System.currentTimeMillis() + 30000;
		while (!onRender(done)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	void loaded() throws Exception {
		until(() -> app.isLoaded);
	}

	static InputProcessor input() {
		return Gdx.input.getInputProcessor();
	}

	void tap() throws Exception {
		// The non-short-circuit | makes touchUp run even when touchDown returns true.
		onRender(() -> input().touchDown(240, 400, 0, 0) | input().touchUp(240, 400, 0, 0));
	}

	void assertLayout(int width, int height, int dx, int dy) throws Exception {
		// Comparing one string puts all four values into the failure message.
		assertEquals(width + "x" + height + " at " + dx + "," + dy,
			onRender(() -> app.imWidth + "x" + app.imHeight + " at " + app.dx + "," + app.dy));
	}

	@Test
	public void startLoadsAllFramesBehindTheLoaderShowsTheLastFittedToPortraitAndExitDisposesThem() throws Exception {
		run(480, 800, () -> {
			loaded();
			assertTrue(onRender(() -> app.loaderReg.getRegionHeight() > 1
				&& app.loaderReg.getRegionY() + app.loaderReg.getRegionHeight() == app.loaderHeight));
			assertEquals(110, app.images.length);
			assertEquals(110, app.manager.getLoadedAssets());
			assertEquals(109, app.currentImage);
			// In a 480x800 window the 800x600 frame is centred: dx = (480 - 800) / 2 = -160 and dy
			// = (800 - 600) / 2 = 100.
			assertLayout(800, 600, -160, 100);
		});
		// After run returns, every texture handle is expected to be 0.
		for (Texture image : app.images) {
			assertEquals(0, image.getTextureObjectHandle());
		}
		assertEquals(0, app.loaderIm.getTextureObjectHandle());
	}

	@Test
	public void landscapeFitsTheFrameToFullHeightAndCentresIt() throws Exception {
		run(800, 480, () -> {
			loaded();
			// (800 - 640) / 2 = 80, so the 640x480 frame is centred with no vertical offset.
			assertLayout(640, 480, 80, 0);
		});
	}

	@Test
	public void tapPlaysDownAFramePerFrameLengthToTheFirstAndTheNextTapPlaysBack() throws Exception {
		run(480, 800, () -> {
			loaded();
			onRender(() -> app.frameLength = 100);
			long start = System.currentTimeMillis();
			tap();
			until(() -> app.currentImage <= 99);
			// With 100 ms per frame, going from 109 down to 99 takes ten frames, so at least 1000
			// ms.
			assertTrue(System.currentTimeMillis() - start >= 10 * 100);
			// Jumping near the end keeps the wait short; playback must then stop at 0 with step
			// turned to 1.
			onRender(() -> app.currentImage = 1);
			until(() -> !app.isAnimated);
			assertEquals(0, app.currentImage);
			assertEquals(1, app.step);
			tap();
			onRender(() -> app.currentImage = 107);
			until(() -> !app.isAnimated);
			assertEquals(109, app.currentImage);
			assertEquals(-1, app.step);
		});
	}

	@Test
	public void verticalDragScrubsTenPixelsAFrameClampsAtBothEndsAndStopsPlayback() throws Exception {
		run(480, 800, () -> {
			loaded();
			tap();
			onRender(() -> {
				app.currentImage = 50;
				// Dragging up 35 pixels from frame 50 must leave frame 54 and stop the playback
				// started by the tap.
				return input().touchDown(240, 400, 0, 0) | input().touchDragged(240, 365, 0);
			});
			assertFalse(app.isAnimated);
			assertEquals(54, (int) onRender(() -> app.currentImage));
			onRender(() -> input().touchDragged(240, -400, 0));
			assertEquals(109, (int) onRender(() -> app.currentImage));
			onRender(() -> input().touchDragged(240, 1400, 0));
			assertEquals(0, (int) onRender(() -> app.currentImage));
		});
	}

	@Test
	public void sidewaysDragPansOnlyAFrameWiderThanTheScreenWithinItsEdges() throws Exception {
		run(480, 800, () -> {
			loaded();
			onRender(() -> input().touchDown(240, 400, 0, 0) | input().touchDragged(340, 400, 0));
			// A 100-pixel drag to the right moves dx from -160 to -60; later drags are held
			// between 0 and 480 - 800 = -320.
			assertLayout(800, 600, -60, 100);
			onRender(() -> input().touchDragged(540, 400, 0));
			assertLayout(800, 600, 0, 100);
			onRender(() -> input().touchDragged(-460, 400, 0));
			assertLayout(800, 600, -320, 100);
			assertEquals(109, app.currentImage);
		});
		app = new Stockings();
		run(800, 480, () -> {
			loaded();
			onRender(() -> input().touchDown(400, 240, 0, 0) | input().touchDragged(500, 240, 0));
			// The landscape frame is narrower than the window, so the same drag leaves it centred.
			assertLayout(640, 480, 80, 0);
		});
	}

	@Test
	public void pinchZoomsByTheChangeInDistanceWithinThePortraitAndLandscapeRules() throws Exception {
		run(480, 800, () -> {
			loaded();
			onRender(() -> input().touchDown(240, 100, 0, 0) | input().touchDown(240, 700, 1, 0)
				| input().touchDragged(240, 800, 1));
			// Fingers going from 600 to 700 pixels apart make the frame 700 high; later it stops
			// at the window height, 800, and at the window width, 480.
			assertLayout(933, 700, -160, 50);
			onRender(() -> input().touchDragged(240, 1200, 1));
			assertLayout(1066, 800, -160, 0);
			onRender(() -> input().touchDragged(240, 200, 1));
			assertLayout(480, 360, 0, 220);
		});
		app = new Stockings();
		run(800, 480, () -> {
			loaded();
			onRender(() -> input().touchDown(100, 240, 0, 0) | input().touchDown(500, 240, 1, 0)
				| input().touchDragged(600, 240, 1));
			assertLayout(740, 555, 30, -37);
			onRender(() -> input().touchDragged(1000, 240, 1));
			assertLayout(800, 600, 0, -60);
			onRender(() -> input().touchDragged(200, 240, 1));
			assertLayout(640, 480, 80, 0);
		});
	}

	@Test
	public void resumeRestartsTheFrameClockSoThePauseDoesNotCount() throws Exception {
		run(480, 800, () -> {
			loaded();
			onRender(() -> app.frameLength = 200);
			tap();
			int paused = onRender(() -> {
				app.pause();
				// Sleeping three frame lengths between pause and resume must not advance the
				// frame.
				Thread.sleep(600);
				app.resume();
				return app.currentImage;
			});
			assertEquals(paused, (int) onRender(() -> app.currentImage));
			assertTrue(app.isAnimated);
		});
	}

	@Test
	public void exitWhileFramesLoadDisposesWithoutThem() throws Exception {
		// The check runs before loading finishes, so the app exits while frames are still loading.
		run(480, 800, () -> assertFalse(onRender(() -> app.isLoaded)));
		assertEquals(0, app.loaderIm.getTextureObjectHandle());
	}
}
