package com.bridetro.vad;

import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.utils.Complex;
import com.bridetro.utils.FFT;

public class AudioAnalizer
{
	private static final String TAG = AudioAnalizer.class.getSimpleName();
	
	public static native void init(int threshold);
	/**
	 * Returns a processed copy of the given PCM frame; the shown code never calls it.
	 */
	public static native short[] processAudioSample(short[] sample);
	public static native void deinit();
	public static native int putNoiseSample(short[] sample);
	
	static
	{
		// Loaded once when the class is first used, so the native methods above are bound before
		// any call.
		System.loadLibrary("MathUtils");
	}
	
	private static double maxMagnitude;
	private static double minMagnitude;
	private static double magnitudesSum;
	
	//frequency bins above the high index are filtered out
	private static final int LOW_FREQUENCY_INDEX_THRESHOLD = 0;
	/**
	 * Bins 0..23 are measured by isLoudEnough; bins above 23 get unit magnitude in
	 * voiceProcessLastSample.
	 */
	private static final int HIGH_FREQUENCY_INDEX_THRESHOLD = 23;
	
	private static Complex[] lastFFTSample;
	private static int DB_THRESHOLD = 90;
	
	/*
	* Transforms the given sample and keeps it for voiceProcessLastSample.
	* The loudness check currently always reports false.
	* */
	public static boolean isVoice(short[] sample)
	{
		lastFFTSample = FFT.fft(AudioAnalizer.buildComplexArray(sample));
		
		return isLoudEnough(lastFFTSample);
	}
	
	/*
	* Processes the last Fourier sample: bins above the high frequency threshold
	* are set to unit magnitude while keeping their phase.
	* @Return the inverse transform of the processed sample
	* */
	public static short[] voiceProcessLastSample()
	{
		// Modifies lastFFTSample in place; it must have been set by isVoice first, or this fails
		// on null.
		Complex[] fftSample = lastFFTSample;
		int origSampleLength = fftSample.length;
			
		// The lower half of the bins is walked; each changed bin's mirror in the upper half gets
		// the conjugate, so the spectrum stays that of a real signal.
		for (int i = 0; i < fftSample.length / 2; ++i) 
		{
			double frequencyAmp = 20 * Math.log10(fftSample[i].abs());
			
			if (i >= LOW_FREQUENCY_INDEX_THRESHOLD) 
			{
	            if(i > HIGH_FREQUENCY_INDEX_THRESHOLD) 
	            {
					double frequencyPhase = fftSample[i].phase();//angle
					// Amplitude 0 dB gives gain 10^0 = 1, so each bin keeps its phase with
					// magnitude 1.
					frequencyAmp = 0.0;
					
					double frequencyGain = Math.pow(10, 0.05 * frequencyAmp);
					double frequencyReal = frequencyGain * Math.cos(frequencyPhase);
					double frequencyImaginary = frequencyGain * Math.sin(frequencyPhase);
					
					fftSample [i] = new Complex(frequencyReal, frequencyImaginary);
					fftSample [origSampleLength - i] = new Complex(frequencyReal, -frequencyImaginary);
				}
			} 
		}
			
		Complex[] iFFTSample = FFT.ifft(fftSample);
		short[] result = new short[iFFTSample.length];
			
		for(int i = 0; i < iFFTSample.length; i++) 
		{
			// Rounds to the nearest integer, then narrows to short; values outside the short range
			// wrap.
			result[i] = (short) (int) Math.round(iFFTSample[i].re());
		}
		
		return result;
	}

	private static boolean isLoudEnough(Complex[] fftSample)
	{
		// min and max start at 0, so min only drops for bins under 0 dB and max only rises above 0
		// dB.
		double min = 0.0;
		double max = 0.0;
		double amplitudeSum = 0.0;
		long amplitudesCount = 0;
		
        for (int i = 0; i < fftSample.length / 2; i++)
        {
        	if (i >= LOW_FREQUENCY_INDEX_THRESHOLD )
            {
                if(i <= HIGH_FREQUENCY_INDEX_THRESHOLD)
                {
                	// A bin of magnitude 0 gives negative infinity, which then also makes the mean
                	// negative infinity.
                	double amplitude = 20 * Math.log10(fftSample[i].abs());
            		amplitudeSum+= amplitude;
            		
                	if(amplitude < min)
                	{
                		min = amplitude;
                	}
                	else if(amplitude > max)
                	{
                		max = amplitude;
                	}
                	amplitudesCount++;
                	
            		if(amplitude < min)
            		{
            			min = amplitude;
            		}
            		if(amplitude > max)
            		{
            			max = amplitude;
            		}
                }
            }
        }
        
        //mean amplitude
        amplitudeSum = amplitudeSum / amplitudesCount;
        Log.v(TAG, "isLoudEnough: mean ampl=%f", amplitudeSum);
       
		return false;
	}
	
	/**
	*	Builds a Complex Array from an Array of Short
	*
	* @param sample Raw PCM AudioSample
	* @return An Array of Complex

	**/
	public static Complex[] buildComplexArray(short[] sample) 
	{
	    // Each sample becomes a real value with zero imaginary part; an empty array gives an empty
	    // result.
	    Complex[] complexes = new Complex[sample.length];

	    for (int i = 0; i < sample.length; i++) 
	    {
	    	complexes[i] = new Complex(sample[i], 0);
	    }
	    
	    return complexes;
	}
}
