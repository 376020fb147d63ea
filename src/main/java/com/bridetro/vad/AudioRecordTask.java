/*
 * Records 8000 Hz mono 16-bit microphone audio on a background thread in 160-sample frames and
 * uses the Speex wrapper to find where speech starts and ends. execute starts the thread, whose
 * run method prepares the shared static AudioRecord, loops in doAudioReading until stop sets
 * isStopped, and then stops or releases the recorder. Each frame goes through process, which moves
 * between noise measuring, waiting for speech (VAD) and RECORDING, copies frames into
 * recordedDataQueue and reports events to the listener. Release requests made while the thread
 * reads are deferred through flags checked under the object's lock and carried out once the loop
 * ends.
 */
package com.bridetro.vad;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bridetro.speex.Speex;
import com.bridetro.talkingsmeshariki.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioRecordTask implements Runnable
{
	private static final String TAG = AudioRecordTask.class.getSimpleName();
	
	private LinkedList<short[]> bufferedDataQueue;

	private LinkedBlockingQueue<short[]> readBufferQueue;
	/**
	 * Holds copies of frames: noise frames while measuring, the speech run while in VAD, then
	 * every frame while recording; it is filled on the read thread.
	 */
	private LinkedList<short[]> recordedDataQueue;
	private AudioRecordStateListener recordStateListener;
	
	public static final int SAMPLE_RATE_IN_HZ = 8000;
	/**
	 * Speex is initialised with this frame size in the constructor, so each read buffer passed to
	 * update or preprocess is one Speex frame.
	 */
	public static final int READ_BUFFER_SIZE = 160;    		// 20ms at 8000Hz
	private static final int BUFFER_READ_INTERVAL = 20;		
	private static final int CURRENT_NOISE_THRESHOLD_NOT_SET = -1;

	/**
	 * Static, so one recorder is shared by every instance; prepareAudioReading creates it only
	 * when it is null, and releaseAudioRecord nulls it so the next run builds a new one.
	 */
	private static AudioRecord audioRecord;
	
	private short currentNoiseThreshold = CURRENT_NOISE_THRESHOLD_NOT_SET;
	/**
	 * Counts consecutive non-speech frames while recording; reset by a speech frame and by resume.
	 */
	private int sampleCounter = 0;
	
	/**
	 * Noise measuring ends when the queue holds twice this many frames: 100 frames of 20 ms, two
	 * seconds of audio.
	 */
	private int SILENCE_FRAME_COUNT = 50;
	
	//all this flags should be volatile as they used in multiple threads
	private volatile boolean isStopped = false;
	private volatile boolean isPaused;
	/**
	 * True from the start of run until the read loop ends; the release methods read it under the
	 * lock to choose between releasing at once and leaving it to afterAudioReadingStopped.
	 */
	private volatile boolean performingAudioRead = false;
	private volatile boolean releaseAudioRecordLater;
	private volatile boolean releaseSpeexLibLater;
	private volatile RecordState recordState;
	
	/**
	 * run does its work only when called on this thread, so calling run directly from another
	 * thread does nothing.
	 */
	private Thread readAudioThread;
	
	private boolean noiseMeasuringNeeded;
	private short[] sampleCopyBuffer;
	
	private Speex mSpeexLib;
	
	/**
	 * A null listener is rejected because every state change is reported to it; Speex is set up
	 * for 8000 Hz with 160-sample frames before the state is reset.
	 */
	public AudioRecordTask(AudioRecordStateListener listener)
	{
		if(listener == null)
		{
			throw new IllegalArgumentException("listener can't be null");
		}
		
		recordStateListener = listener;
		noiseMeasuringNeeded = false;
		
		mSpeexLib = new Speex();
		mSpeexLib.init(SAMPLE_RATE_IN_HZ, READ_BUFFER_SIZE);
		
		setupInitialState();
	}
	
	private void setupInitialState()
	{
		// Record state must be set to IDLE before the read state, because goToAudioReadState
		// throws an Error when moving to IDLE unless the record state is already IDLE. New lists
		// replace the queues, so a list handed out earlier by getAudioDataQueue no longer receives
		// frames.
		releaseAudioRecordLater = false;
		releaseSpeexLibLater = false;
		
		goToRecordState(RecordState.IDLE);
		goToAudioReadState(AudioReadState.IDLE);
		
		recordedDataQueue = new LinkedList<short[] >();
		bufferedDataQueue = new LinkedList<short[] >();
		isStopped = true;
		isPaused = false;
		readBufferQueue = new LinkedBlockingQueue<short[]>();
	}
	
	/**
	 * Returns the queue of recorded audio samples.
	 * 
	 * @return list of recorded audio samples
	 * */
	public List<short[]> getAudioDataQueue() 
	{
		// Returns the live list, not a copy; process and resume clear it and setupInitialState
		// replaces it.
		return recordedDataQueue;
	}
	
	protected void prepareAudioReading()
	{
		// Runs on the read thread before the loop; after an error it stops the task and reports to
		// the listener.
		Log.v(TAG, "prepareAudioReading");
		
		int minBufferSize;
		
		minBufferSize = 
			AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // After an error no AudioRecord is made; the stopped task leaves its read loop at once.
        if(minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR)
        {
        	Log.e(TAG, "prepareAudioReading: Error getting min buffer size=%d", minBufferSize);
        	recordStateListener.onInitializationError();
        	stop();
        	return;
        }
        
        // getMinBufferSize gives bytes; e.g. a minimum of 640 becomes a 3200-byte recorder buffer.
        minBufferSize *= 5;//for audioRecord we use bigger minBufferSize
        
        Log.v(TAG, "prepareAudioReading: AudioRecord buffer size=%d", minBufferSize);
        
        // A recorder left by an earlier run that was stopped but not released is reused as is.
        if(audioRecord == null)
        {
        	Log.v(TAG, "prepareAudioReading: creating record state");
        	audioRecord = new AudioRecord(
        		MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, 
        		AudioFormat.CHANNEL_IN_MONO,
        		AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        }
        
        if(audioRecord == null)
        {
        	Log.w(TAG, "prepareAudioReading: audioRecord null");
        	recordStateListener.onInitializationError();
        	stop();
        }
	}
	
	protected void doAudioReading() throws AudioRecordException
	{
		// Each pass either starts a recorder that is not recording or reads and handles one
		// 160-sample frame; the loop ends only when isStopped is set or an AudioRecordException
		// escapes.
		Log.v(TAG, "doInBackground");
		
		short[] sampleReadBuffer = new short[READ_BUFFER_SIZE];
		Log.v(TAG, "doInBackground: read buffer size=%d", sampleReadBuffer.length);
		
    	while(!isStopped)
    	{
    		if(AudioRecordTask.audioRecord != null)
    		{
    			if(AudioRecordTask.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
    			{
    				if(AudioRecordTask.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        			{
    					Log.v(TAG, "doInBackground: starting recording noiseMeasuringNeeded=%b", noiseMeasuringNeeded);
    					
    					try
    					{
    						// If startRecording throws, stop plus continue makes the loop exit at
    						// its next check.
    						AudioRecordTask.audioRecord.startRecording();
    					}
    					catch(Exception e) 
    					{
							Log.w(TAG, "doAudioReading: ", e);
							stop();
							continue;
						}

        				// Only a recorder that really started recording goes on to VAD; one that
        				// did not start stops the task.
        				if(AudioRecordTask.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
        				{
        		        	goToRecordState(RecordState.VAD);
        		        	
        		        	// MEASURING_NOISE needs record state VAD, which is set just above;
        		        	// goToAudioReadState throws an Error otherwise.
        		        	if(noiseMeasuringNeeded)
        		        	{
        		        		//put record state to AudioReadState.MEASURING_NOISE
        		        		//and after it's finished go to VAD
        		        		goToAudioReadState(AudioReadState.MEASURING_NOISE);
        		        	}
        		        	else
        		        	{
        		        		goToAudioReadState(AudioReadState.VAD);
        		        	}
        		        	
        					Log.v(TAG, "doInBackground: state=%s", recordState.toString());
        				}
        				else
        				{
        					Log.w(TAG, "doInBackground: we did NOT manage to start recorded");
        					stop();
        				}
        			}
        			else
        			{
		            	// The two error codes are thrown as AudioRecordException; run logs them
		            	// and still runs the cleanup.
		            	int shortsRead = AudioRecordTask.audioRecord.read(sampleReadBuffer, 0, sampleReadBuffer.length);
		            	
		            	if(shortsRead == AudioRecord.ERROR_BAD_VALUE)
		            	{
		            		throw new AudioRecordException("ERROR_BAD_VALUE audioRecord.read");
		            	}
		            	
		            	if(shortsRead == AudioRecord.ERROR_INVALID_OPERATION)
		            	{
		            		throw new AudioRecordException("ERROR_INVALID_OPERATION audioRecord.read");
		            	}
		            	
		            	if(shortsRead == 0)
		                {
		            		Log.w(TAG, "doInBackground: we have zero data");
		                	continue;
		                }
		            	
		            	// Nothing is queued and no listener is called while paused.
		            	if(isPaused)
						{
							//we read data but don't process it.
							//However we use this for noise detection
							mSpeexLib.update(sampleReadBuffer);
							continue;
						}

		    			// The same buffer is reused for every read, so process must copy any frame
		    			// it keeps.
		    			process(sampleReadBuffer);
        			}
    			}
    			else
    			{
    				Log.v(TAG, "doInBackground: Record NOT initialized");

		        	Log.w(TAG, "doInBackground: we were started but not yet initialized!!!");
		        	stop();
		        	recordStateListener.onInitializationError();
    			}
    		}// if(AudioRecordTask.audioRecord != null)
    	}// while(!isStopped)
    	
    	Log.v(TAG, "doInBackground: finished. isCancelled=" + isStopped);
	}
	
	protected void afterAudioReadingStopped()
	{
		// Runs on the read thread after the loop: a release requested during the read is done
		// here; otherwise the recorder is only stopped so a later execute can reuse it. An
		// IllegalStateException from stop is logged and dropped.
		Log.v(TAG, "afterAudioReadingStopped: stopping");

		if(releaseAudioRecordLater)
		{
			releaseAudioRecord();
		}
		else
		{
			if(audioRecord != null)
			{		
				try
				{
					audioRecord.stop();
					Log.v(TAG, "afterAudioReadingStopped: stopped");
				}
				catch (IllegalStateException e)
				{
					Log.w(TAG, "afterAudioReadingStopped: ", e);
				}
			}
		}
		
		if(releaseSpeexLibLater)
		{
			releaseSpeexLib();
		}
	}

	public void stopAndReleaseAudioRecord()
	{
		// If the read thread is inside its loop, the release is deferred to
		// afterAudioReadingStopped; otherwise it happens here on the caller's thread.
		stop();
		
		synchronized(this)
		{
			if(performingAudioRead)
			{
				releaseAudioRecordLater = true;
			}
		}
		
		if(!releaseAudioRecordLater)
		{
			releaseAudioRecord();
		}
	}
	
	private synchronized void releaseAudioRecord()
	{		
		// Synchronized so the caller and the read thread don't release at the same time.
		Log.v(TAG, "releaseAudioRecord");

		if(audioRecord != null) 
		{
			audioRecord.release();
		}
		
		audioRecord = null;
	}
	
	private void putSampleToQueue(short[] sample)
	{
		// The copy is needed because the read loop reuses one buffer; without it every queued
		// entry would be the same array.
		sampleCopyBuffer = new short[sample.length];
		System.arraycopy(sample, 0, this.sampleCopyBuffer, 0, sample.length);
		recordedDataQueue.add(sampleCopyBuffer);
		sampleCopyBuffer = null;
	}

	/**
	 * Returns the largest absolute sample value, e.g. {3, -7, 5} gives 7; an empty array gives 0.
	 */
	public static short getMax(short[] samples) 
	{
	    short max = 0;

    	for(short abs : samples) 
    	{
    	    abs = (short) Math.abs(abs);
    	    if (abs > max) {
    	        max = abs;
    	    }
    	}
	    
	    return max;
	}

	public void stop()
	{
		// Only sets flags; the loop exits after its current pass, which may be blocked in read.
		// Clearing isPaused lets a later execute start unpaused.
		isStopped = true;
		isPaused = false;
	}
	
	/**
	 * Phase of frame handling: process ignores frames in IDLE, collects noise frames in
	 * MEASURING_NOISE and runs speech detection in VAD.
	 */
	private enum AudioReadState
	{
		IDLE,
		MEASURING_NOISE,//after recording is started, but yet not started processing data
		VAD
	}
	
	/**
	 * VAD waits for a run of speech frames; RECORDING queues frames until speech ends.
	 */
	private enum RecordState
	{
		RECORDING,
		VAD,//voice activity detection ...
		IDLE,
		PAUSED
	}
	
	private AudioReadState audioReadState = AudioReadState.IDLE;
	
	private void goToAudioReadState(AudioReadState state)
	{	
		// The state is assigned before the checks, so callers must set the record state first; a
		// bad pair throws an Error.
		Log.v(TAG, "goToAudioReadState: %s", state);
		
		audioReadState = state;
		
		if(audioReadState == AudioReadState.MEASURING_NOISE)
		{
			if(recordState != RecordState.VAD)
			{
				throw new Error("Invalid state transition to MEASURING_NOISE in goToAudioReadState, " +
						"recordState was " + recordState);
			}
		}
		
		if(audioReadState == AudioReadState.IDLE)
		{
			if(recordState != RecordState.IDLE)
			{
				throw new Error("Invalid state transition to IDLE in goToAudioReadState, " +
						"recordState was " + recordState);
			}
		}
	}
	
	private void goToRecordState(RecordState aState)
	{
		Log.v(TAG, "goToRecordState: %s", aState);
		recordState = aState;
	}
	
	private void process(short[] audioSample) throws AudioRecordException
	{
		// Frames pass through unhandled while the record state is IDLE or the read state is IDLE.
		if(recordState == RecordState.IDLE)
		{
			//do nothing
		}
		else if(audioReadState == AudioReadState.MEASURING_NOISE)
		{
			    mSpeexLib.update(audioSample);

	            putSampleToQueue(audioSample);
	            
	            // At 100 frames the queue is cleared, so noise frames are never handed out as
	            // speech.
	            if(recordedDataQueue.size() == 2 * SILENCE_FRAME_COUNT)
	            {
	            	Log.v(TAG, "process: noise recording finished");
	            	
					recordedDataQueue.clear();
	            	
	            	//if we have enough data we can finish the measurement
					goToAudioReadState(AudioReadState.VAD);
					
					recordStateListener.onNoiseMeasuringFinished();
	            }
		}
		else if(audioReadState != AudioReadState.IDLE)
		{
			//Voice activity detection: detect start and end of speech
			boolean recordingMustBeStopped = false;
				
			if(recordState == RecordState.VAD)
			{
					boolean isSpeech = mSpeexLib.preprocess(audioSample, SAMPLE_RATE_IN_HZ);
					
					//if speech was NOT detected then clear the queue and exit
					//together with samples that we collected we remove old samples from the queue
					if(!isSpeech)
					{			
						// Any non-speech frame drops the collected run, so recording starts only
						// after an unbroken run of speech frames.
						recordedDataQueue.clear();
						return;
					}
					
					//collect a number of consecutive speech samples before the recording is started
					if(recordedDataQueue.size() < 20)
					{
						//put sample to queue and exit
						putSampleToQueue(audioSample);
						return;
					}
					
					// Reached on the 21st consecutive speech frame: the first 20 were queued
					// above, and this one is queued below after the switch, giving 21 queued
					// frames.
					goToRecordState(RecordState.RECORDING);
					
					// If a pause arrives first, the state still changes but the listener is not
					// told that speech began.
					if(!isPaused)
					{
						recordStateListener.onSpeechStarted();
					}
				
					Log.v(TAG, "process: state=%s", recordState.toString());
					
					//further samples are added to the audio queue until end of speech is detected
			}// if(recordState == RecordState.VAD)
			else if(recordState == RecordState.RECORDING)
			{				
				// A pause during recording ends the speech segment on this frame.
				if(isPaused)
				{
					recordingMustBeStopped = true;
				}
				else
				{
					boolean isSpeech = mSpeexLib.preprocess(audioSample, AudioRecordTask.SAMPLE_RATE_IN_HZ);
					
					if(isSpeech)
					{
						recordingMustBeStopped = false;
						sampleCounter = 0;
					}
					else
					{
						// Counter values 0 to 10 are incremented, so the 12th consecutive silent
						// frame (240 ms) ends the segment; a speech frame in between resets the
						// count.
						if(sampleCounter > 10)
						{
							recordingMustBeStopped = true;
						}
						else
						{
							recordingMustBeStopped = false;
							sampleCounter++;
						}
					}
				}
				
				if(recordingMustBeStopped)
				{
					Log.v(TAG, "process: end of speech reached");
					
					// Returning to VAD and pausing means later frames only feed update until
					// resume.
					goToRecordState(RecordState.VAD);
					
					pause();
				}
			}//if(recordState == RecordState.RECORDING) 
				
			// Reached in VAD only by the frame that starts recording, and in RECORDING by every
			// frame, including the one that ends the segment.
			putSampleToQueue(audioSample);
			
			if(recordingMustBeStopped)
			{
				//notify the listener that speech has finished
				Log.v(TAG, "process: recordedDataQueue.size=%d", recordedDataQueue.size());
				// The queue is left filled for the listener to read; resume clears it.
				recordStateListener.onSpeechFinished(recordedDataQueue.size() > 0);
			}
		}//else if(audioReadState != AudioReadState.IDLE)
	}

	public void execute(boolean noiseMeasuringNeeded)
	{
		// Without noise measuring all state and queues are reset and VAD starts at once; with it,
		// the earlier state is kept and MEASURING_NOISE is chosen when the recorder starts.
		this.noiseMeasuringNeeded = noiseMeasuringNeeded;
		stop();
		
		Log.v(TAG, "execute: measuringNeeded=%b", noiseMeasuringNeeded);
		
		if(!this.noiseMeasuringNeeded)
		{
			//without noise measuring start from a fresh state directly in VAD mode
			setupInitialState();
			goToAudioReadState(AudioReadState.VAD);
		}
		
		isStopped = false;
		
		readAudioThread = new Thread(this, "AudioRecordTask read audio thread");
		readAudioThread.start();
	}

	@Override
	public void run()
	{
		// performingAudioRead is set under the lock before preparation and cleared after the loop,
		// so release requests in that window are deferred; cleanup runs even when the loop ends
		// with an AudioRecordException.
		if(Thread.currentThread().getId() == readAudioThread.getId())
		{
			synchronized (this)
			{
				performingAudioRead = true;
			}
			
			prepareAudioReading();
			
			try
			{
				doAudioReading();
			}
			catch (AudioRecordException e)
			{
				Log.w(TAG, "run: ", e);
			}
			
			synchronized (this)
			{
				performingAudioRead = false;
			}
			
			afterAudioReadingStopped();
		}
	}

	public void resume()
	{
		Log.v(TAG, "resume");

		// Only acts when paused. Outside noise measuring the queues are cleared, discarding the
		// finished segment, so the listener must read it before calling resume.
		if(isPaused)
		{
			if(audioReadState != AudioReadState.MEASURING_NOISE)
			{
				bufferedDataQueue.clear();
				recordedDataQueue.clear();
			}
			
			sampleCounter = 0;
			
			// Record state and counter are reset before isPaused is cleared, so the read thread
			// sees the new state on the next frame it processes.
			goToRecordState(RecordState.VAD);
            isPaused = false;
		}
	}
	
	public void pause()
	{
		Log.v(TAG, "pause");
		// The read thread keeps reading and feeding Speex but stops calling process.
		isPaused = true;
	}
	
	public boolean isPaused()
	{
		return isPaused;
	}
	
	public boolean isStopped()
	{
		return isStopped;
	}
	
	public void stopAndReleaseEverything()
	{
		Log.v(TAG, "stopAndReleaseEverything");
		
		// Defers the Speex release to the read thread when a read is in progress, as
		// stopAndReleaseAudioRecord does for the recorder; otherwise both are released here.
		synchronized (this)
		{
			if(performingAudioRead)
			{
				releaseSpeexLibLater = true;
			}
		}
		
		stopAndReleaseAudioRecord();
		
		if(!releaseSpeexLibLater)
		{
			releaseSpeexLib();
		}
	}
	
	/**
	 * Synchronized and null-checked; the constructor is the only place that creates mSpeexLib, so
	 * after this it stays null.
	 */
	private synchronized void releaseSpeexLib()
	{
		Log.v(TAG, "stopAndReleaseEverything");
		
		if(mSpeexLib != null)
		{
			mSpeexLib.destroy();
		}
		
		mSpeexLib = null;
	}
}
