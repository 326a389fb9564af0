/*
 * Feeds DGView's SurfaceHolder callback by hand with a proxy holder that records each call and
 * returns one surface, then compares the holder calls and the engine log. The first change hands
 * the surface on and fixes the buffer at the engine's resolution. The change that fixing brings
 * and a later change after a destroy add nothing, and the destroy clears the surface.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SurfaceTest
{
  private final List<String> holderCalls = new ArrayList<>();
  private final Surface surface = new Surface(new SurfaceTexture(false));
  private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
      (proxy, method, args) -> {
        holderCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
        return method.getName().equals("getSurface") ? surface : null;
      });

  @Test
  public void surfaceGoesToTheEngineAtTheEnginesResolution() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();
    DGView view = activity.findViewById(1);
    SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
    int mark = GameHarness.engineLog().length();

    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 470, 320);
    // From a 470 by 320 layout the buffer is fixed at 960 by 640, the size the engine's W and H
    // queries return.
    assertEquals("[setSizeFromLayout, getSurface, setFixedSize[960, 640]]", holderCalls.toString());
    // the change that the fixed size brings is not handed on again
    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 960, 640);
    callback.surfaceDestroyed(holder);
    activity.setResolution(800, 600);
    GameHarness.idle();
    // After the destroy and setResolution(800, 600), a change to that size reaches no engine call.
    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 600);

    assertEquals("NativeSetSurface surface\nNativeGetAppResolutionW\nNativeGetAppResolutionH\nNativeSetSurface null\n",
        GameHarness.engineLog().substring(mark));
  }
}
