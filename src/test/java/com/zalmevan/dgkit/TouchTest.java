/*
 * Builds touch events by hand, dispatches them to DGView and reads the engine log to check finger
 * reports. Each pointer gets a position report, and down, pointer down, up, pointer up and cancel
 * add a finger-down state, with fingers numbered by pointer id. A mouse-sourced event reaches no
 * engine call, and a cancel releases every finger still down.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TouchTest
{
  private static MotionEvent touch(int action, int source, float... xy)
  {
    // xy holds x, y pairs, one per pointer, and the pointers get ids 0, 1 and on in that order.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++)
    {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Down and event times 0, no meta or button state, precision 1 and 1, device, edge flags and
    // flags 0; only the action, pointers and source vary.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
  }

  @Test
  public void twoFingersReachTheEngine() throws Exception
  {
    DGView view = GameHarness.launch().get().findViewById(1);
    int mark = GameHarness.engineLog().length();
    // The pointer index sits in the action's index bits, so 1 shifted by
    // ACTION_POINTER_INDEX_SHIFT marks the second pointer.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    int screen = InputDevice.SOURCE_TOUCHSCREEN;

    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, 10, 20));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, screen, 10, 20, 30, 40));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, screen, 11, 21, 31, 41));
    // On pointer up only the lifting finger, 1, gets a position and a release, while a move
    // reports every finger.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, screen, 11, 21, 32, 42));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, screen, 12, 22));
    // a mouse is not a finger
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, 5, 5));

    assertEquals("NativeSetFingerPosition 0 10 20\nNativeSetFingerDown 0 true\n"
        + "NativeSetFingerPosition 1 30 40\nNativeSetFingerDown 1 true\n"
        + "NativeSetFingerPosition 0 11 21\nNativeSetFingerPosition 1 31 41\n"
        + "NativeSetFingerPosition 1 32 42\nNativeSetFingerDown 1 false\n"
        + "NativeSetFingerPosition 0 12 22\nNativeSetFingerDown 0 false\n",
        GameHarness.engineLog().substring(mark));
  }

  @Test
  public void cancelReleasesEveryFinger() throws Exception
  {
    DGView view = GameHarness.launch().get().findViewById(1);
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    int screen = InputDevice.SOURCE_TOUCHSCREEN;
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, 10, 20));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, screen, 10, 20, 30, 40));
    int mark = GameHarness.engineLog().length();

    view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, screen, 11, 21, 31, 41));

    assertEquals("NativeSetFingerPosition 0 11 21\nNativeSetFingerDown 0 false\n"
        + "NativeSetFingerPosition 1 31 41\nNativeSetFingerDown 1 false\n",
        GameHarness.engineLog().substring(mark));
  }
}
