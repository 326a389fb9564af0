/*
 * Tests DGKitActivity's online news against a NewsServer that serves files from a temp folder. The
 * http proxy properties point at that server, so the activity's http requests reach it. Downloads
 * run in the background, and download polls the status until it leaves INITIATED, for at most
 * about ten seconds. Each case is judged by the status, the files kept in the cache dir and the
 * date stored for the next check.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NewsTest
{
  private static final byte[] IMAGE = {1, 2, 3, 4};
  /**
   * The date one day on, in ISO yyyy-mm-dd form, which is what androidnews.date is expected to
   * hold.
   */
  private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

  private File served;
  private NewsServer server;
  private DGKitActivity activity;

  @Before
  public void startServerAndGame() throws Exception
  {
    served = Files.createTempDirectory("news").toFile();
    server = new NewsServer(served);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(server.port()));
    activity = GameHarness.launch().get();
  }

  @After
  public void stopServer()
  {
    server.close();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Serves news of that version whose next check is on that many days from today. */
  private String serve(String version, int daysToNextCheck, boolean withImage) throws Exception
  {
    // Version, then the weekday number (1 Monday to 7 Sunday) of the day that many days ahead; for
    // one day on from a Tuesday: "000002 3 New levels!".
    String text = version + " " + LocalDate.now().plusDays(daysToNextCheck).getDayOfWeek().getValue() + " New levels!";
    Files.write(new File(served, "dgnewsglobal.txt").toPath(), text.getBytes());
    if (withImage)
      Files.write(new File(served, "dgnewsglobal.gfx").toPath(), IMAGE);
    return text;
  }

  private int download(boolean bForce) throws Exception
  {
    activity.OnlineNews_DownloadNewNews(bForce);
    for (int i = 0; i < 1000 && activity.OnlineNews_GetDownloadStatus() == DGKitActivity.NEWS_DOWNLOADSTATUS_INITIATED; i++)
      Thread.sleep(10);
    return activity.OnlineNews_GetDownloadStatus();
  }

  private String cached(String name) throws Exception
  {
    return new String(Files.readAllBytes(new File(activity.getCacheDir(), name).toPath()));
  }

  @Test
  public void newsIsKeptAndCheckedAgainOnItsDate() throws Exception
  {
    String text = serve("000002", 1, true);
    assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_GOT_NEWS, download(true));
    // The cached text ends with a carriage return that the served text lacks.
    assertEquals(text + "\r", cached("androidnews.txt"));
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(activity.OnlineNews_GetImagePath()).toPath()));
    assertEquals(new File(activity.getCacheDir(), "androidnews.txt").getPath(), activity.OnlineNews_GetTextPath());
    assertEquals(new File(activity.getCacheDir(), "androidnews.gfx").getPath(), activity.OnlineNews_GetImagePath());
    assertTrue(activity.OnlineNews_HasNews());
    assertFalse(activity.OnlineNews_HasBeenShown());
    assertEquals(-1, activity.OnlineNews_GetHoursBetween());
    assertEquals(TOMORROW, cached("androidnews.date"));

    int nRequests = server.requests().size();
    // Unforced while the stored date is tomorrow, so no request reaches the server.
    assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_NOT_TIME, download(false));
    assertEquals(nRequests, server.requests().size());

    // A past date makes a check due; the same version served again counts as no news, yet the
    // next-check date still moves on.
    Files.write(new File(activity.getCacheDir(), "androidnews.date").toPath(), "2000-01-01".getBytes());
    assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_NO_NEWS, download(false));
    assertEquals(TOMORROW, cached("androidnews.date"));

    activity.OnlineNews_ClearDownloadStatus();
    assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_IDLE, activity.OnlineNews_GetDownloadStatus());
  }

  @Test
  public void failedDownloadTriesAgainTomorrow() throws Exception
  {
    // The port of a socket closed right away, so the proxy connection is refused and the download
    // fails.
    try (ServerSocket socket = new ServerSocket(0))
    {
      System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
    }
    assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_FAILED, download(true));

    System.setProperty("http.proxyPort", Integer.toString(server.port()));
    serve("000003", 7, false);
    // The unforced call gets FAILED again and the date stays tomorrow, not seven days on, so the
    // served news was not taken.
    assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_FAILED, download(false));
    assertEquals(TOMORROW, cached("androidnews.date"));
    assertFalse(activity.OnlineNews_HasNews());
  }

  @Test
  @Config(qualifiers = "land-xhdpi")
  public void doubleSizeScreenGetsTheDoubleSizeImage() throws Exception
  {
    serve("000004", 1, false);
    Files.write(new File(served, "dgnewsglobal_x2.gfx").toPath(), IMAGE);
    assertEquals(DGKitActivity.NEWS_DOWNLOADSTATUS_GOT_NEWS, download(true));
    // The second request made asks for the _x2 image on an xhdpi screen, and it is cached as
    // androidnews_x2.gfx.
    assertEquals("/news/android/dgnewsglobal_x2.gfx", server.requests().get(1));
    assertTrue(new File(activity.getCacheDir(), "androidnews_x2.gfx").isFile());
  }

  @Test
  public void shownNewsAndHoursBetweenAreKept() throws Exception
  {
    // With nothing shown yet, the hours since the last show read 24.
    assertEquals(24, activity.OnlineNews_GetHoursSinceLastShowDate());
    activity.OnlineNews_FlagAsShown();
    assertTrue(activity.OnlineNews_HasBeenShown());
    assertEquals(0, activity.OnlineNews_GetHoursSinceLastShowDate());

    activity.OnlineNews_SetHoursBetween(12);
    assertEquals(12, activity.OnlineNews_GetHoursBetween());
  }
}
