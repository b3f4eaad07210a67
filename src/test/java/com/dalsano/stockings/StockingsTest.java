package com.dalsano.stockings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.graphics.Texture;

/** Runs the real Stockings in libGDX's desktop backend. */
public class StockingsTest {
	Stockings app = new Stockings();
	Lwjgl3Window window;

	interface Steps {
		void run() throws Exception;
	}

	/** Opens a width x height window, as the launcher does, runs the steps from another thread, then exits. */
	void run(int width, int height, Steps steps) throws Exception {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setWindowedMode(width, height);
		config.disableAudio(true);
		Throwable[] failure = new Throwable[1];
		config.setWindowListener(new Lwjgl3WindowAdapter() {
			@Override
			public void created(Lwjgl3Window created) {
				window = created;
				Thread driver = new Thread(() -> {
					try {
						steps.run();
					} catch (Throwable t) {
						failure[0] = t;
					}
					Gdx.app.exit();
				});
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
		return task.get(10, TimeUnit.SECONDS);
	}

	void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onRender(done)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}

	void loaded() throws Exception {
		until(() -> app.isLoaded);
	}

	void assertLayout(int width, int height, int dx, int dy) throws Exception {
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
			assertLayout(800, 600, -160, 100);
		});
		for (Texture image : app.images) {
			assertEquals(0, image.getTextureObjectHandle());
		}
		assertEquals(0, app.loaderIm.getTextureObjectHandle());
	}
}
