/*
 * Checks that audio started as the engine starts it writes mixed blocks to an AudioTrack. The test
 * creates the handler and calls its private Start by reflection, catches the first block through
 * Robolectric's audio data listener, and checks that block's size and format and the engine's last
 * logged call.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AudioTest
{
  @Test
  public void whatTheEngineMixesReachesTheTrack() throws Exception
  {
    GameHarness.launch();
    BlockingQueue<Object[]> written = new ArrayBlockingQueue<>(1);
    // Offer never blocks the mixer thread, and the one-slot queue keeps the first block.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      written.offer(new Object[] {data, format});
      // the mixer loop has no end of its own; this ends the mixer thread after its first block
      throw new IllegalStateException("mixer stopped by the test");
    });

    // as the engine does through JNI
    DGAudioHandler.initAudio();
    Constructor<DGAudioHandler> create = DGAudioHandler.class.getDeclaredConstructor();
    create.setAccessible(true);
    Method start = DGAudioHandler.class.getDeclaredMethod("Start");
    start.setAccessible(true);
    start.invoke(create.newInstance());

    Object[] block = written.poll(10, TimeUnit.SECONDS);
    assertNotNull("nothing was written to the track", block);
    // 512 frames × 2 channels × 2 bytes per 16-bit sample = 2048 bytes, matching the 512 the
    // engine was asked to mix.
    assertEquals(512 * 2 * 2, ((byte[]) block[0]).length);
    AudioFormat format = (AudioFormat) block[1];
    assertEquals(44100, format.getSampleRate());
    assertEquals(AudioFormat.CHANNEL_OUT_STEREO, format.getChannelMask());
    assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
    assertTrue(GameHarness.engineLog().endsWith("NativeMixerFunc 512\n"));
  }
}
