/*
 * Saves audio samples to files on one background HandlerThread: the public methods build a
 * timestamped path, queue a message and return the path at once, while handleMessage does the
 * writing later in queue order. WAV writes go through SoundTouch and register the new file with
 * the InternalSoundPlayer. Raw writes store the samples as text, and a delete request unloads and
 * removes every .wav file in the external cache directory. isFinished and the optional listener
 * let callers learn when queued WAV writes are done, and destroy stops the thread.
 */
package com.bridetro.sounds;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bridetro.soundtouch.jni.SoundTouch;
import com.bridetro.talkingsmeshariki.sounds.InternalSoundPlayer;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class WavFileWriter implements Handler.Callback {

	private static final String TAG = WavFileWriter.class.getSimpleName();

	private static final String SAMPLE_FILE_NAME_FORMAT = "speech_%d.wav";
	private static final String RAW_FILE_NAME_FORMAT = "speech_%d.txt";

	private static final String SAMPLE_FILE_EXTENSION = ".wav";

	private static final String RAW_FILE_EXTENSION = ".txt";
	
	/**
	 * Matches only the .wav sample files, so delete requests leave the raw .txt files in place.
	 */
	private static final FilenameFilter SAMPLE_FILE_NAME_FILTER = new FilenameFilter() {
		
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(WavFileWriter.SAMPLE_FILE_EXTENSION);
		}
	};

	private File dataFileDirectory;
	private Handler handler;
	private SoundTouch soundTouch;
	private int sampleRate;
	private InternalSoundPlayer internalSoundPlayer;
	
	
	/**
	 * Values for Message.what, dispatched in handleMessage.
	 */
	private interface MessageIds {
		int WRITE_FILE = 1;
		int REMOVE_ALL_FILES = 2;
		int WRITE_RAW_FILE = 3;
	}
	
	/**
	 * Bundle keys holding a message's sample array and target path.
	 */
	private interface MessageParams {
		String KEY_SAMPLE = "KEY_SAMPLE";
		String KEY_FILE_PATH = "KEY_FILE_PATH";
	}
	
	public WavFileWriter(Context context, int aSampleRate, 
                                    InternalSoundPlayer aInternalSoundPlayer) {
		// This directory may be null when external storage is unavailable.
		dataFileDirectory = context.getExternalCacheDir();
		Log.v(TAG, "init: dataFileDirectory=%s", dataFileDirectory);
		HandlerThread handlerThread = new HandlerThread("WavFileWriter thread");
		handlerThread.start();
		// Passing this class as the callback makes every queued message run on the worker thread,
		// one at a time.
		handler = new Handler(handlerThread.getLooper(), this);
		soundTouch = new SoundTouch();
		sampleRate = aSampleRate;
		internalSoundPlayer = aInternalSoundPlayer;
	}

	public String writeRawDataAsync(short[] sample) {
		Log.v(TAG, "writeRawDataAsync: sample.length=%d", sample.length);
		// The name carries the current time in milliseconds, for example 1234 gives
		// speech_1234.txt; the path is returned before the file exists.
		String sampleFileName = String.format(RAW_FILE_NAME_FORMAT,
				Calendar.getInstance().getTimeInMillis());
		File sampleFile = new File(dataFileDirectory, sampleFileName);
		String sampleFilePath = sampleFile.getAbsolutePath();
		Message msg = handler.obtainMessage(MessageIds.WRITE_RAW_FILE);
		Bundle msgData = new Bundle();
		msgData.putShortArray(MessageParams.KEY_SAMPLE, sample);
		msgData.putString(MessageParams.KEY_FILE_PATH, sampleFilePath);
		msg.setData(msgData);
		msg.sendToTarget();
		return sampleFilePath;
	}

	public String writeToFileAsync(short[] sample) {
		Log.v(TAG, "writeToFileAsync: sample.length=%d", sample.length);
		// As with the raw file, a time of 1234 ms gives speech_1234.wav; callers get the path at
		// once and can check isFinished to know when the file is complete.
		String sampleFileName = String.format(SAMPLE_FILE_NAME_FORMAT,
                             Calendar.getInstance().getTimeInMillis());
		File sampleFile = new File(dataFileDirectory, sampleFileName);
		String sampleFilePath = sampleFile.getAbsolutePath();
		Message msg = handler.obtainMessage(MessageIds.WRITE_FILE);
		Bundle msgData = new Bundle();
		msgData.putShortArray(MessageParams.KEY_SAMPLE, sample);
		msgData.putString(MessageParams.KEY_FILE_PATH, sampleFilePath);
		msg.setData(msgData);
		// Set before sending, so isFinished() is false from here until the write is done.
		isCurrentlyWriting = true;
		msg.sendToTarget();
		return sampleFilePath;
	}

	@Override
	public boolean handleMessage(Message message) {
		Log.v(TAG, "handleMessage: id=%d", message.what);
		if (message.what == MessageIds.WRITE_FILE) {
			// Set again here because the flag is cleared after every write, including raw ones.
			isCurrentlyWriting = true;
			String sampleFilePath = message.getData().getString(
					MessageParams.KEY_FILE_PATH);
			Log.v(TAG, "handleMessage: writing file to %s", sampleFilePath);
			short[] sampleData = message.getData().getShortArray(
					MessageParams.KEY_SAMPLE);
			soundTouch.writeWavFile(sampleFilePath, sampleData, sampleRate);
			//add sound to internal player
			File sampleFile = new File(sampleFilePath);
			// The file is handed to the player only after SoundTouch has written it.
			internalSoundPlayer.addSound(sampleFile);
			
			isCurrentlyWriting = false;
			Log.v(TAG, "handleMessage: writing finished");
		} else 
		if (message.what == MessageIds.WRITE_RAW_FILE) {
			// Raw writes also set the flag, so isFinished is false while one is in progress even
			// though only WAV messages are counted.
			isCurrentlyWriting = true;
			String sampleFilePath = message.getData().getString(
					MessageParams.KEY_FILE_PATH);
			Log.v(TAG, "handleMessage: writing raw file to %s", sampleFilePath);
			short[] sampleData = message.getData().getShortArray(
					MessageParams.KEY_SAMPLE);
			File sampleFile = new File(sampleFilePath);
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(sampleFile);
				PrintWriter printWriter = new PrintWriter(fileOutputStream);
				// println("\n") puts blank lines at the top of the file, and each sample follows
				// as one decimal value per line.
				printWriter.println("\n");
				for (int i = 0; i < sampleData.length; i++) {
					printWriter.println(String.valueOf(sampleData[i]));
				}
				printWriter.flush();
				fileOutputStream.flush();
				
				fileOutputStream.close();
			} catch (IOException e) {
				// An I/O failure is logged; the writer thread goes on with the next message.
				Log.w(TAG, "handleMessage: writing raw file failed", e);
			}
			isCurrentlyWriting = false;
			Log.v(TAG, "handleMessage: writing finished");
		} else 
		if (message.what == MessageIds.REMOVE_ALL_FILES) {
			// A null directory, a failed listing or no matching files all end here with nothing to
			// delete.
			File[] list = dataFileDirectory == null ? null : dataFileDirectory.listFiles(SAMPLE_FILE_NAME_FILTER); 
			if (list == null || list.length == 0) {
				Log.v(TAG, "handleMessage: NO files to delete");
				return true;
			}
			Log.v(TAG, "handleMessage: %d files to delete", list.length);
			for (File f : list) {
				// Each file is unloaded from the player before it is deleted.
				internalSoundPlayer.unload(f);
				boolean result = f.delete();
				Log.v(TAG, "handleMessage: deleting %s - %b", f.getName(), result);
			}
			// Delete requests return here, so they never notify the listener.
			return true;
		}
		// The listener hears only when no WAV write is still queued; raw writes in the queue are
		// not counted.
		boolean allFinished = !handler.hasMessages(MessageIds.WRITE_FILE);
		if (listener != null && allFinished) {
			listener.samplesWritten();
		}
		return true;
	}

	public void destroy() {
		// Quitting the looper drops any messages still queued, so pending writes are not carried
		// out.
		handler.getLooper().quit();
	}

	private volatile boolean isCurrentlyWriting = false;

    /**
     * True only when no WAV write is queued and no write is running on the worker thread.
     */
    public boolean isFinished() {
        return !handler.hasMessages(MessageIds.WRITE_FILE) && !isCurrentlyWriting;
    }

    private WavFileWriteListener listener;

    /**
     * Called on the worker thread after a write that leaves no WAV write queued; it may be null,
     * and then no notice is sent.
     */
    public void setListener(WavFileWriteListener aListener) {
        listener = aListener;
    }
    
    /**
     * Queued behind any pending writes, so files from those writes are deleted too.
     */
    public void deleteFiles() {
		handler.obtainMessage(MessageIds.REMOVE_ALL_FILES).sendToTarget();
	}
}
