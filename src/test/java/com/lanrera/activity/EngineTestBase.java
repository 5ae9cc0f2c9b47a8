/*
 * Base for the activity tests: before each test it copies everything printed to System.out into a
 * buffer, launches GoDBVMActivity through the package's launch intent, creates its surface and
 * waits for the engine's start and first full-screen paint lines. After each test it destroys the
 * activity unless the test already did, and restores System.out. Tests drive the engine with
 * engine(), which invokes a GoDBWrap callback on the static gWrap by reflection. They check the
 * effects with waitFor(), which idles the main looper and polls the captured text.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanrera.embedbrow.GoDBWrap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * Starts the app as the host does: the manifest's launcher, its surface created, the engine
 * stand-in running. The stand-in's lines ("godb: ...") are captured from System.out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
	/**
	 * Written from whatever thread prints and read by output(); both lock on this buffer.
	 */
	final ByteArrayOutputStream captured = new ByteArrayOutputStream();
	PrintStream original;
	ActivityController<GoDBVMActivity> controller;
	GoDBVMActivity activity;

	@Before
	public void startApp() throws Exception {
		original = System.out;
		// Each byte goes to the real stream first, so printed lines still show in the test log,
		// and then into the buffer; autoflush is on.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				original.write(b);
				synchronized (captured) {
					captured.write(b);
				}
			}
		}, true));
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GoDBVMActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(GoDBVMActivity.class, launch).setup();
		activity = controller.get();
		// Invoked by hand. The waits below need the engine to print its start line with the
		// activity's app path, width, height and device string, and then a paint of the whole 0,0
		// to godbW,godbH rect.
		activity.gView.surfaceCreated(activity.gView.getHolder());
		waitFor("godb: startGoDB " + GoDBVMActivity.appPath + " " + activity.godbW + " " + activity.godbH + " 0 " + activity.deviceStr);
		waitFor("godb: -> paintCB 0 0 0 " + activity.godbW + " " + activity.godbH);
	}

	@After
	public void stopApp() {
		// Some tests, such as the close test, call controller.destroy() themselves; this check
		// keeps it from running twice.
		if (!activity.isDestroyed()) {
			controller.destroy();
		}
		System.setOut(original);
	}

	String output() {
		synchronized (captured) {
			return captured.toString();
		}
	}

	/** Runs the main looper until the stand-in has printed a line that starts with line, for up to ten seconds. */
	void waitFor(String line) throws InterruptedException {
		// 1000 rounds of idling plus a 10 ms sleep make the ten seconds. Each round splits the
		// whole output again, so a line printed before the call also matches at once.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String printed : output().split("\n")) {
				if (printed.startsWith(line)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		fail("no line \"" + line + "\" in:\n" + output());
	}

	/** Calls one of GoDBWrap's callbacks as the engine does. */
	static Object engine(String callback, Object... args) throws Exception {
		// Matches by name only, so the first declared method with that name is taken. The args
		// must fit its parameter types after boxing, or invoke throws.
		for (Method m : GoDBWrap.class.getDeclaredMethods()) {
			if (m.getName().equals(callback)) {
				m.setAccessible(true);
				return m.invoke(GoDBVMActivity.gWrap, args);
			}
		}
		throw new NoSuchMethodException(callback);
	}

	static void setOsVar(String name, String value) throws Exception {
		// The value goes over as UTF-8 bytes. Idling afterwards lets any work the callback posted
		// to the main thread run before the caller checks.
		engine("setOsVarCB", name, value.getBytes("UTF-8"));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
