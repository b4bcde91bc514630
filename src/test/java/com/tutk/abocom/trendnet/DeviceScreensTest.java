/*
 * Opens each per-device screen directly with a "dev_uid" extra, checks its back and device images,
 * then checks that both a tap on the back image and a Back key press finish it; a second test
 * checks which device images also finish their screen. The SCREENS table drives the first test,
 * one row per screen, so a new screen needs a row whose four entries keep the same order and
 * types.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/** Job 14: the device screens opened with a "dev_uid" extra; the return image and Back close them. */
public class DeviceScreensTest extends AppTestBase {

	/** Per screen: class, return image, device image, that image's drawable. */
	private static final Object[][] SCREENS = {
		{ view_device_ip_camera.class, R.id.title_view_device_ip_camera_return_imageView,
				R.id.view_device_ip_camera_0_imageView, R.drawable.icon_ip_cam },
		{ view_device_ir_remote_control.class, R.id.title_view_device_ir_remote_control_return_imageView,
				R.id.view_device_ir_remote_control_0_imageView, R.drawable.icon_ir_remote },
		{ view_device_power_strip.class, R.id.title_live_view_device_return_imageView,
				R.id.live_view_device_0_imageView, R.drawable.icon_power_strip },
		{ view_device_smart_outlet_01.class, R.id.title_view_device_smart_outlet_01_return_imageView,
				R.id.view_device_smart_outlet_01_0_imageView, R.drawable.icon_smart_outlet },
		{ view_device_smart_plug.class, R.id.title_view_device_smart_plug_return_imageView,
				R.id.view_device_smart_plug_0_imageView, R.drawable.icon_smart_plug },
	};

	@Test
	public void eachScreenOpensWithItsLayoutAndReturnImageOrBackClosesIt() {
		for (Object[] screen : SCREENS) {
			// The table's rows are Object arrays, so the class entry needs an unchecked cast; a
			// wrong type in a row fails here with a ClassCastException.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) screen[0];
			String name = cls.getSimpleName();

			// Every screen gets the outlet's UID here; only layout images and finishing are
			// checked.
			Activity activity = open(cls, OUTLET).get();
			ImageView back = (ImageView) activity.findViewById((Integer) screen[1]);
			ImageView device = (ImageView) activity.findViewById((Integer) screen[2]);
			assertEquals(name, R.drawable.btn_title_back, shadowOf(back.getDrawable()).getCreatedFromResId());
			// The drawable id is unboxed so both sides are ints and are compared as numbers.
			assertEquals(name, (int) (Integer) screen[3], shadowOf(device.getDrawable()).getCreatedFromResId());
			// Checked before the click so the later isFinishing proves the click caused the
			// finish.
			assertFalse(name, activity.isFinishing());
			back.performClick();
			assertTrue(name + " return image", activity.isFinishing());

			// A fresh instance is needed for Back, because the first one is already finishing.
			Activity again = open(cls, OUTLET).get();
			// onKeyDown is called directly, so this checks the screen's own key handling rather
			// than dispatch through the window.
			again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(name + " Back", again.isFinishing());
		}
	}

	/** The strip's two tiles close it too; the outlet's and plug's images do nothing. */
	@Test
	public void deviceImagesCloseOnlyThePowerStripScreen() {
		// The strip screen gets the strip's UID, and its first tile's label is read before the
		// click to show the strip layout is the one on screen.
		Activity strip = open(view_device_power_strip.class, STRIP).get();
		assertEquals(strip.getString(R.string.outlet_1),
				((TextView) strip.findViewById(R.id.view_device_power_strip_1_textview)).getText().toString());
		strip.findViewById(R.id.live_view_device_1_imageView).performClick();
		assertTrue(strip.isFinishing());

		Activity outlet = open(view_device_smart_outlet_01.class, OUTLET).get();
		assertEquals(outlet.getString(R.string.label_voltage),
				((TextView) outlet.findViewById(R.id.view_device_smart_outlet_01_txtVoltage)).getText().toString());
		outlet.findViewById(R.id.view_device_smart_outlet_01_0_imageView).performClick();
		assertFalse(outlet.isFinishing());

		// The plug screen also gets the outlet's UID; its image with suffix _1 is the one clicked.
		Activity plug = open(view_device_smart_plug.class, OUTLET).get();
		plug.findViewById(R.id.view_device_smart_plug_1_imageView).performClick();
		assertFalse(plug.isFinishing());
	}
}
