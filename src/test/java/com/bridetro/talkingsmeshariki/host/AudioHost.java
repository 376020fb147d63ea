package com.bridetro.talkingsmeshariki.host;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host harness: the device's audio in and out that Robolectric lacks. Use with
 * {@code @Config(shadows = {AudioHost.Mic.class, AudioHost.Speaker.class})}, calling {@link #reset()}
 * before each test.
 * <ul>
 * <li>Mic: AudioRecord reads come at the device's pace (a blocking read returns when its samples
 * have been "recorded"), with what {@link #say} queued, else digital silence.
 * {@link #setMicAvailable(boolean) setMicAvailable(false)} makes AudioRecord fail to initialise,
 * as without the permission or with the microphone taken.</li>
 * <li>Speaker: AudioTrack keeps what is written ({@link #played()}) and, while playing, posts
 * its periodic position events and its notification marker as the written samples play out in
 * real time, as the native track does.</li>
 * </ul>
 */
public final class AudioHost
{
	/**
	 * This list's lock also guards micQueueOffset, the read position inside the head array.
	 */
	private static final LinkedList<short[]> micQueue = new LinkedList<short[]>();
	private static int micQueueOffset;
	private static volatile boolean micAvailable = true;
	private static final List<short[]> played = new ArrayList<short[]>();
	/** Each reset starts a new generation; a reader left running by an earlier test gets an error. */
	private static int generation;
	/**
	 * Each reading thread and the generation of its first read; weak keys let ended threads drop
	 * out.
	 */
	private static final Map<Thread, Integer> readers = new WeakHashMap<Thread, Integer>();

	private AudioHost()
	{
	}

	/** Queues samples for the microphone; they follow whatever is still queued. */
	public static void say(short[] samples)
	{
		synchronized (micQueue)
		{
			// A copy, so the caller may reuse its array.
			micQueue.add(samples.clone());
		}
	}

	/** True while queued microphone samples are still unread. */
	public static boolean isSaying()
	{
		synchronized (micQueue)
		{
			return !micQueue.isEmpty();
		}
	}

	public static void setMicAvailable(boolean available)
	{
		micAvailable = available;
	}

	/** Every sample array written to an AudioTrack, in order. */
	public static List<short[]> played()
	{
		synchronized (played)
		{
			// A copy of the list, so callers can iterate while the speaker thread adds to it.
			return new ArrayList<short[]>(played);
		}
	}

	/** Empties the microphone and the speaker log and makes the microphone work: call before each test. */
	public static void reset()
	{
		synchronized (micQueue)
		{
			micQueue.clear();
			micQueueOffset = 0;
		}
		synchronized (played)
		{
			played.clear();
		}
		micAvailable = true;
		synchronized (readers)
		{
			// Bumped under the lock the read path takes, so a read sees either the old generation
			// or the new one.
			generation++;
		}
	}

	private static void readMic(short[] data, int offset, int size)
	{
		synchronized (micQueue)
		{
			for (int i = 0; i < size; i++)
			{
				short[] head = micQueue.peek();
				if (head == null)
				{
					// Past the queue the microphone gives zero samples and never waits for more.
					data[offset + i] = 0;
					continue;
				}
				// One read may span several queued arrays, and the offset carries the position
				// across reads.
				data[offset + i] = head[micQueueOffset++];
				if (micQueueOffset == head.length)
				{
					micQueue.remove();
					micQueueOffset = 0;
				}
			}
		}
	}

	private static void sleepUntil(long nanoTime)
	{
		long wait = nanoTime - System.nanoTime();
		if (wait > 0)
		{
			try
			{
				// Splits nanoseconds for Thread.sleep: 2,500,000 ns sleeps 2 ms and 500,000 ns.
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
			catch (InterruptedException e)
			{
				// The wait is cut short and the interrupt flag is set again for the caller to see.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Implements(AudioRecord.class)
	public static class Mic
	{
		@RealObject
		private AudioRecord record;
		private long clock;

		/** 40 ms of 16-bit samples, a usual device minimum. */
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat)
		{
			// 16000 Hz mono: 16000 / 25 = 640 samples, times 2 bytes = 1280 bytes.
			return sampleRate / 25 * channelCount * 2;
		}

		@Implementation
		protected int native_setup(Object recordThis, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSizeInBytes, int[] sessionId, Parcel attributionSource,
				long nativeRecordInJavaObj, int maxSharedAudioHistoryMs, int halInputFlags)
		{
			return micAvailable ? 0 : -1;
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId)
		{
			// Each read advances this clock from the start time, so reads keep the device's pace
			// without drifting.
			clock = System.nanoTime();
			return 0;
		}

		@Implementation
		protected int native_read_in_short_array(short[] data, int offset, int size, boolean isBlocking)
		{
			synchronized (readers)
			{
				// After a reset a thread from an earlier test gets ERROR_INVALID_OPERATION instead
				// of taking the next test's samples.
				Integer started = readers.get(Thread.currentThread());
				if (started == null)
				{
					readers.put(Thread.currentThread(), generation);
				}
				else if (started != generation)
				{
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
			}
			// 1600 samples at 16000 Hz mono add 1,000,000,000 * 1600 / 16000 = 100,000,000 ns; the
			// long product keeps large sizes from overflowing.
			clock += size * 1000000000L / record.getSampleRate() / record.getChannelCount();
			sleepUntil(clock);
			readMic(data, offset, size);
			return size;
		}
	}

	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack
	{
		@RealObject
		private AudioTrack track;
		private volatile int marker;
		private volatile int period;
		private volatile int written;
		private Thread playback;

		@Implementation
		protected int native_set_marker_pos(int position)
		{
			marker = position;
			return 0;
		}

		@Implementation
		protected int native_get_marker_pos()
		{
			return marker;
		}

		@Implementation
		protected int native_set_pos_update_period(int frames)
		{
			period = frames;
			return 0;
		}

		@Implementation
		protected int native_get_pos_update_period()
		{
			return period;
		}

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking)
		{
			synchronized (played)
			{
				played.add(Arrays.copyOfRange(data, offset, offset + size));
			}
			synchronized (this)
			{
				written += size;
				// One playback thread per track; later writes only raise written, which the
				// running thread reads.
				if (playback == null)
				{
					playback = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							playOut();
						}
					}, "AudioHost speaker");
					// Daemon, so a track left playing doesn't keep the test JVM alive.
					playback.setDaemon(true);
					playback.start();
				}
			}
			return size;
		}

		/** Moves the play head in real time and posts the events a native track posts. */
		private void playOut()
		{
			int eventMarker = ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_MARKER");
			int eventNewPos = ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_NEW_POS");
			long start = System.nanoTime();
			// The first position event comes after one period; a period of 0 posts none.
			int nextPosition = period;
			boolean markerPosted = false;
			while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				// The play head never passes what was written: at 8000 Hz, after 0.5 s it is 4000,
				// or written if that is less.
				long head = Math.min(written, (System.nanoTime() - start) * track.getSampleRate() / 1000000000L);
				while (period > 0 && nextPosition <= head)
				{
					post(eventNewPos);
					nextPosition += period;
				}
				if (!markerPosted && marker > 0 && head >= marker)
				{
					markerPosted = true;
					post(eventMarker);
				}
				// Ends once everything written has played and the marker is posted, unset, or
				// beyond what was written and so out of reach.
				if (head >= written && (markerPosted || marker <= 0 || marker > written))
				{
					break;
				}
				sleepUntil(System.nanoTime() + 5000000L);
			}
			synchronized (this)
			{
				// Cleared under the lock that writes take, so a write after this starts a new
				// playback thread.
				playback = null;
			}
		}

		private void post(int event)
		{
			// Goes through AudioTrack's own native event entry, so listeners are called as they
			// are for a native track.
			ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<AudioTrack>(track)),
					ClassParameter.from(int.class, event),
					ClassParameter.from(int.class, 0),
					ClassParameter.from(int.class, 0),
					ClassParameter.from(Object.class, null));
		}
	}
}
