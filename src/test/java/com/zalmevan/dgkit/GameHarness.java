/*
 * Every test starts the game through launch, which first copies the built libDGKit.so into a
 * native library folder and points the application info at it, so the activity finds the library
 * where a device would have it. Work the activity posts runs only when idle drains the main
 * looper, and the engine's calls are checked by reading back engine.log from the files dir.
 */
package com.zalmevan.dgkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the package installer's part under Robolectric: puts the engine stand-in, built into
 * target/, where DGKitActivity loads it from; launches the game; reads what the engine recorded.
 */
public final class GameHarness
{
  private GameHarness()
  {
  }

  public static void install(Context context) throws IOException
  {
    // as on a device, the native library dir lies outside the data dir
    ApplicationInfo info = context.getApplicationInfo();
    File lib = new File(new File(info.dataDir).getParentFile(), "app-lib");
    info.nativeLibraryDir = lib.getPath();
    lib.mkdirs();
    // REPLACE_EXISTING lets each test in a run copy again over the library the last one left.
    Files.copy(new File("target/libDGKit.so").toPath(), new File(lib, "libDGKit.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static ActivityController<DGKitActivity> launch() throws IOException
  {
    install(RuntimeEnvironment.getApplication());
    ActivityController<DGKitActivity> controller = Robolectric.buildActivity(DGKitActivity.class).setup();
    idle();
    return controller;
  }

  public static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The calls the engine got, one a line. */
  public static String engineLog() throws IOException
  {
    File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine.log");
    // An absent log reads as empty text, so checks compare strings rather than fail on a missing
    // file.
    return log.isFile() ? new String(Files.readAllBytes(log.toPath())) : "";
  }
}
