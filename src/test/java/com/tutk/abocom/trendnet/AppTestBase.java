package com.tutk.abocom.trendnet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.IOTC.StandInDevice;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.SmartDevBase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does, against the device stand-in of stubs/devices.properties. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String OUTLET = "OUTLETSTANDIN0000001";
	static final String OUTLET_PWD = "admin250";
	static final String STRIP = "STRIPSTANDIN00000002";
	static final String STRIP_PWD = "admin255";

	@Before
	public void resetDevices() {
		StandInDevice.reset();
	}

	private final String devicesFile = System.getProperty("iotc.devices");
	private PrintStream originalOut;

	@After
	public void restoreDevicesAndOutput() {
		if (originalOut != null)
			System.setOut(originalOut);
		if (devicesFile == null)
			System.clearProperty("iotc.devices");
		else
			System.setProperty("iotc.devices", devicesFile);
		StandInDevice.reset();
	}

	@After
	public void disconnectAll() {
		for (SmartDevBase dev : new ArrayList<SmartDevBase>(Activity_main_frame.mDeviceList))
			dev.disconnect();
		Activity_main_frame.mDeviceList.clear();
		Activity_main_frame.mDevList.clear();
	}

	/** Idles the main looper until the condition holds, while the app's worker threads run. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for: " + what);
			idle(20);
		}
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Stores a device as the add screen does. */
	void saveDevice(String uid, int classCode, String prodName, String name, String pwd) {
		new DatabaseManager(org.robolectric.RuntimeEnvironment.getApplication())
				.addSmartDevBase(uid, (short) classCode, prodName, name, pwd, 0);
	}

	/** Launches Activity_Main and follows it to the device list, once its devices are connected. */
	Activity_main_frame startApp() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity_Main login = Robolectric.buildActivity(Activity_Main.class, main).setup().get();
		idle(200);
		Activity_main_frame frame = (Activity_main_frame) startNext(login);
		waitUntil("devices connected", () -> {
			for (SmartDevBase dev : Activity_main_frame.mDeviceList)
				if (dev.mConnStatus == DevConnStatus.DevConnecting)
					return false;
			return true;
		});
		idle(300);
		return frame;
	}

	/** Builds and shows the activity that the given one started last. */
	static Activity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			fail(from.getClass().getSimpleName() + " started no activity");
		try {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The device list's add button. */
	static Activity_add_device openAddScreen(Activity_main_frame frame) {
		frame.findViewById(R.id.add_device_imageView).performClick();
		return (Activity_add_device) startNext(frame);
	}

	/** Starts a screen with a "dev_uid" extra, as the device list does. */
	static <T extends Activity> ActivityController<T> open(Class<T> cls, String uid) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls).putExtra("dev_uid", uid);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The visible text of a screen, one entry per TextView. */
	static List<String> visibleText(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Points the stand-in at devices of a file of our own (read on its next use). */
	static void useDevices(String... lines) throws IOException {
		File file = File.createTempFile("devices", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), List.of(lines), StandardCharsets.UTF_8);
		System.setProperty("iotc.devices", file.getAbsolutePath());
		StandInDevice.reset();
	}

	/** Copies what is printed from now on (the stand-in prints a line per command it handles). */
	ByteArrayOutputStream capturePrinted() {
		originalOut = System.out;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				originalOut.write(b);
				synchronized (copy) { copy.write(b); }
			}

			@Override
			public void write(byte[] b, int off, int len) {
				originalOut.write(b, off, len);
				synchronized (copy) { copy.write(b, off, len); }
			}
		}, true));
		return copy;
	}

	static String printed(ByteArrayOutputStream copy) {
		synchronized (copy) { return new String(copy.toByteArray(), StandardCharsets.UTF_8); }
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
