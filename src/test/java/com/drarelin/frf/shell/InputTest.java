package com.drarelin.frf.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.drarelin.frf.engine.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class InputTest extends ShellTestBase {
	private static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesArriveAsBatchedFourFloatRecords() throws InterruptedException {
		m_controller.pause();
		Thread.sleep(100);
		GLSurfaceView view = m_activity.getGLView();
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 11, 21));
		m_controller.resume();

		float[] expected = { 0, 0, 10, 20, 0, 1, 30, 40, 2, 0, 11, 21, 2, 1, 31, 41, 1, 1, 31, 41, 1, 0, 11, 21 };
		Object[] batch = last("touchCallback").args;
		assertArrayEquals(expected, (float[]) batch[0], 0);
		assertEquals(expected.length, batch[1]);
	}

	@Test
	public void keysReachTheEngineExceptVolumeKeys() {
		GLSurfaceView view = m_activity.getGLView();
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(KeyEvent.KEYCODE_BACK, last("keyCallback").args[1]);
		assertEquals(KeyEvent.ACTION_DOWN, last("keyCallback").args[0]);

		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		waitFor("updateApplication", Engine.calls("updateApplication").size() + 2);
		assertEquals(1, Engine.calls("keyCallback").size());
	}

	@Test
	public void softKeyboardAndInputPopupHandOnTheText() {
		ApplicationThread thread = m_activity.getApplicationThread();
		assertTrue(thread.showSoftKeyboard());
		AlertDialog keyboard = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(keyboard).getView()).setText("player one");
		keyboard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("player one", last("textEnteredCallback").args[0]);
		assertEquals("FRF_AppThread", last("textEnteredCallback").thread);
		assertTrue(thread.hideSoftKeyboard());

		thread.showInputPopup("Name?", "guest");
		AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("guest", ((EditText) shadowOf(popup).getView()).getText().toString());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("guest", waitFor("textEnteredCallback", 2).get(1).args[0]);
	}
}
