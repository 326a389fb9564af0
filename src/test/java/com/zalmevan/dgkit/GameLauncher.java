/*
 * Makes no assertions: it launches the game as the other tests do and prints the content view
 * tree, then the engine log, to standard output.
 */
package com.zalmevan.dgkit;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the game as the launcher would, in landscape under Robolectric, with the engine stand-in
 * installed, and prints the content view tree and what the engine got. Run: mvn -q test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameLauncher
{
  @Test
  public void launch() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();

    System.out.println("Content view:");
    print(activity.findViewById(android.R.id.content), "  ");
    System.out.println("engine.log:");
    System.out.print(GameHarness.engineLog());
  }

  /**
   * Walks the tree depth first, one line per view with its class, id, laid-out size and a hidden
   * mark for anything not VISIBLE, indenting two more spaces per level.
   */
  private static void print(View view, String indent)
  {
    System.out.println(indent + view.getClass().getSimpleName() + " id=" + view.getId() + " " + view.getWidth() + "x" + view.getHeight()
        + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }
}
