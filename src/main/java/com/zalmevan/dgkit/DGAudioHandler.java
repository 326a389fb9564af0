/*
 * Streams 16-bit stereo PCM at 44100 Hz through an AudioTrack, with each block filled by a native
 * mixer function on a background thread. The constructor builds the track, and Start must run
 * after it, because Start plays that track and then starts the loop that writes to it. initAudio
 * only queries and logs the device's native output rate and minimum buffer size.
 */
package com.zalmevan.dgkit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class DGAudioHandler
{
	private AudioTrack audioTrack;
	/**
	 * Each block holds 512 frames, which is 2048 bytes. At 44100 Hz that is about 11.6 ms of audio
	 * per write.
	 */
	private static final int  nBufferSamples = 512;  // DO NOT CHANGE
	private ByteBuffer Buffer = ByteBuffer.allocateDirect(nBufferSamples * 2 * 2);  // 2 because 2 bytes for each 16 bit frame and 2 for 2 channels
	private byte[] byBuffer = new byte[nBufferSamples * 2 * 2];  // the track is written from this copy of Buffer
	private Thread mixerThread;
	
	private DGAudioHandler() 
	{
		int nSampleRate = 44100;
		int nBufferSize = AudioTrack.getMinBufferSize(
				nSampleRate, 
				AudioFormat.CHANNEL_OUT_STEREO, 
				AudioFormat.ENCODING_PCM_16BIT);
		
		System.out.println("initAudio() nBufferSize = " + nBufferSize);

		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC, 
				nSampleRate, 
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, 
				nBufferSize, 
				AudioTrack.MODE_STREAM);
	}
	
	private void Start()
	{
		audioTrack.play();
		
	    mixerThread = new Thread(new Runnable()
		{
	    	public void run()
	    	{
				// The loop never exits. In stream mode, write blocks until the track can queue the
				// block, so playback speed sets the pace of the loop.
				while (true)
				{
					NativeMixerFunc(Buffer, nBufferSamples);
					// After the previous get the position is at the end of the buffer. Without
					// this rewind, get would find no bytes left and throw.
					Buffer.rewind();
					// The track is written from a byte array, so the direct buffer the native side
					// filled is copied out on every pass.
					Buffer.get(byBuffer);
					audioTrack.write(byBuffer, 0, nBufferSamples * 2 * 2);					
				}
			}	
	    });
	    
	    mixerThread.start();		
	}
	
	public static void initAudio()
	{
		int nNativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
	    int nBufferSize = AudioTrack.getMinBufferSize(
	    		nNativeSampleRate, 
	    		AudioFormat.CHANNEL_OUT_STEREO, 
	    		AudioFormat.ENCODING_PCM_16BIT);

	    System.out.println("initAudio() nBufferSize = " + nBufferSize);
	    System.out.println("initAudio() nSampleRate = " + nNativeSampleRate);	    
	}
	
	private native void NativeMixerFunc(ByteBuffer outBuffer, int nSampleCount);
	
	private static DGAudioHandler AudioHandler = null;
}
