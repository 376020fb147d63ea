/*
 * Turns the logged video fragments into an MP4. Each logged frame is composed to an image, scaled
 * to the even-sized output and H.264-encoded by FrameEncoder; then an optional splash frame is
 * added, and the fragments' WAV sounds are resampled by readSound and laid onto one PCM track.
 * Time is counted in ticks of 1/25 s, so normal frames take two ticks and speaking frames one.
 * Progress advances once per encoded frame toward the logged frame total computed in the
 * constructor. The result reaches the listener through onDone, or onCancel when cancelled or
 * failing.
 */
package com.bridetro.talkingsmeshariki.video.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bridetro.talkingsmeshariki.util.Log;
import com.bridetro.talkingsmeshariki.video.share.Share;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the video (H.264 frames and a PCM sound track in an MP4 file) on a background thread;
 * callbacks reach the listener on the UI thread.
 */
public class GenerateVideoTask extends AsyncTask<Void, Integer, Void> {

    private final static String TAG = GenerateVideoTask.class.getSimpleName();

    /** One tick of the video timeline is 40 ms, the engine's speaking frame delay. */
    private static final int TICKS_PER_SECOND = 25;
    /** Frames last 80 ms, speaking frames 40 ms, as the engine shows them. */
    private static final int FRAME_TICKS = 2;
    private static final int SPEAKING_FRAME_TICKS = 1;
    /** The video splash closes the video for 2 s. */
    private static final int SPLASH_TICKS = 2 * TICKS_PER_SECOND;
    /** The speech rate: 8 kHz mono 16-bit. */
    private static final int SAMPLE_RATE = 8000;
    /**
     * 8000 / 25 = 320 samples per tick, so a normal frame of two ticks covers 640 samples.
     */
    private static final int SAMPLES_PER_TICK = SAMPLE_RATE / TICKS_PER_SECOND;

    public interface GenerateVideoTaskListener {

        public void onProgress(int currentProgress, int maxProgress);

        public void onDone(Share share, String outputFile);

        public void onCancel(Share share, String outputFile);
    }

    private int mProgress;
    private final int mMaxProgress;

    private final Share mShare;
    private final VideoFragment[] mVideoFragments;
    private final String mOutputPath;
    private GenerateVideoTaskListener mListener;
    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    private final String mSplashPath;

    public GenerateVideoTask(Context context, int width, int height, Share share,
            VideoFragment[] videoFragments, String splashPath, String outputPath) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        mShare = share;
        mVideoFragments = videoFragments;
        mOutputPath = outputPath;
        // Computed once from the fragments given here; it counts every logged frame, speaking ones
        // included, matching one increment per encoded frame.
        mMaxProgress = getMaxProgress(mVideoFragments);
        mSplashPath = splashPath;

    }

    private int getMaxProgress(VideoFragment[] videoFragments) {
        int max = 0;
        for (VideoFragment videoFragment : videoFragments) {
            max += videoFragment.getFramesCount();
        }
        return max;
    }

    @Override
    protected void onCancelled() {
        Log.v(TAG, "onCancel");
        if (mListener != null) {
            mListener.onCancel(mShare, mOutputPath);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.v(TAG, "onPostExecute");
        if (mListener != null) {
            mListener.onDone(mShare, mOutputPath);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.v(TAG, "onProgressUpdate");
        if (mListener != null) {
            mListener.onProgress(mProgress, mMaxProgress);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A failed video is reported as cancelled, so no missing or broken file is shared.
        if (generateVideo(mVideoFragments, mContext, mWidth, mHeight, mSplashPath, mOutputPath) != 0) {
            // AsyncTask then calls onCancelled instead of onPostExecute, so the listener hears
            // onCancel.
            cancel(false);
        }
        return null;
    }

    /**
     * Encodes every logged frame (FramesSet.createComposition) in order, 80 ms each or 40 ms in
     * speaking fragments, then the video splash. Each fragment's sound starts with its first frame
     * and is cut where the next fragment starts, as in the replay. Returns 0 when the file is
     * written; when cancelled or failing it leaves no file and returns -1.
     */
    private int generateVideo(VideoFragment[] videoFragments, Context context, int width,
            int height, String splash_path, String outputPath) {
        File output = new File(outputPath);
        SeekableByteChannel channel = null;
        boolean written = false;
        try {
            channel = NIOUtils.writableChannel(output);
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            // Masks both sizes down to even numbers, e.g. 481x321 becomes 480x320, because YUV
            // 4:2:0 halves chroma in each direction.
            FrameEncoder video = new FrameEncoder(muxer, width & ~1, height & ~1);

            // Parallel lists: sound k starts at tick soundStarts[k], and its path may be null.
            List<String> sounds = new ArrayList<String>();
            List<Integer> soundStarts = new ArrayList<Integer>();
            int tick = 0;
            for (VideoFragment fragment : videoFragments) {
                FramesSet[] framesSets = fragment.getFramesSetsArray();
                // Like the replay, a fragment without frames changes no sound.
                if (framesSets.length == 0) {
                    continue;
                }
                sounds.add(fragment.getSoundPath());
                soundStarts.add(tick);
                // Example: a fragment of 3 frames starting at tick 10 puts its frames at ticks 10,
                // 11, 12 when speaking and at 10, 12, 14 otherwise.
                int ticks = fragment.isSpeaking() ? SPEAKING_FRAME_TICKS : FRAME_TICKS;
                for (FramesSet framesSet : framesSets) {
                    for (int i = framesSet.getStartFrameIndex(); i <= framesSet.getFinishFrameIndex(); i++) {
                        if (isCancelled()) {
                            return -1;
                        }
                        // Each frame is written to the shared tmp.jpg and read straight back, so
                        // frames must be composed one at a time; a null path or failed decode
                        // reaches encode as null and ends the run with an IOException.
                        video.encode(BitmapFactory.decodeFile(framesSet.createComposition(context, i)),
                                tick, ticks);
                        tick += ticks;
                        incrementProgress();
                    }
                }
            }
            // The audio ends with the last logged frame; the splash gets no sound.
            int framesEnd = tick;
            if (splash_path != null && new File(splash_path).isFile()) {
                video.encode(BitmapFactory.decodeFile(splash_path), tick, SPLASH_TICKS);
            }

            // The track spans only the frames, e.g. 100 ticks give 32000 samples.
            short[] track = new short[framesEnd * SAMPLES_PER_TICK];
            int trackEnd = 0;
            for (int k = 0; k < sounds.size(); k++) {
                short[] samples = sounds.get(k) == null ? null : readSound(sounds.get(k));
                if (samples != null) {
                    int start = soundStarts.get(k) * SAMPLES_PER_TICK;
                    // Each sound is cut at the next fragment's start, or at the end of the frames
                    // for the last one. Example: starts at ticks 0 and 20 and a first sound of
                    // 8000 samples give end = 20 * 320 = 6400, so only 6400 samples are copied.
                    int end = (k + 1 < sounds.size() ? soundStarts.get(k + 1) : framesEnd) * SAMPLES_PER_TICK;
                    int length = Math.min(samples.length, end - start);
                    System.arraycopy(samples, 0, track, start, length);
                    // Start ticks only increase, so the last sound placed ends furthest; the track
                    // is trimmed there and trailing silence is left out.
                    trackEnd = start + length;
                }
            }
            // With no readable sound the file gets no audio track at all.
            if (trackEnd > 0) {
                // Two bytes per 16-bit sample, in little-endian order to match MONO_S16_LE.
                ByteBuffer pcm = ByteBuffer.allocate(trackEnd * 2).order(ByteOrder.LITTLE_ENDIAN);
                pcm.asShortBuffer().put(track, 0, trackEnd);
                muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(SAMPLE_RATE)).addSamples(pcm);
            }
            // Checked again so that a cancel during the audio work still leaves no file.
            if (isCancelled()) {
                return -1;
            }
            muxer.finish();
            written = true;
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "generateVideo: %s", e);
            return -1;
        } finally {
            // Runs on every return path; written stays false after a cancel, an error or an
            // exception, so the partial file is deleted.
            NIOUtils.closeQuietly(channel);
            if (!written) {
                output.delete();
            }
        }
    }

    /**
     * The samples of a 16-bit PCM WAV file as 8 kHz mono, or null when the file is not one.
     */
    private static short[] readSound(String path) {
        try {
            ByteBuffer wav = NIOUtils.fetchFromFile(new File(path)).order(ByteOrder.LITTLE_ENDIAN);
            // "RIFF" ... "WAVE", then chunks of a 4-byte id and a 4-byte size
            if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
                Log.w(TAG, "readSound: not a WAV file %s", path);
                return null;
            }
            // These defaults apply when no fmt chunk comes before the data chunk; format 0 and
            // bits 0 then fail the PCM check.
            int format = 0, channels = 1, rate = SAMPLE_RATE, bits = 0;
            wav.position(12);
            while (wav.remaining() >= 8) {
                int id = wav.getInt();
                // The size is clamped to the bytes left, so a truncated file cannot make reads run
                // past the end.
                int size = Math.min(wav.getInt(), wav.remaining());
                int at = wav.position();
                if (id == 0x20746d66 && size >= 16) { // "fmt "
                    format = wav.getShort(at);
                    channels = wav.getShort(at + 2);
                    rate = wav.getInt(at + 4);
                    bits = wav.getShort(at + 14);
                } else if (id == 0x61746164) { // "data"
                    if (format != 1 || bits != 16 || channels < 1 || rate < 1) {
                        break;
                    }
                    // Channels are averaged to mono, and the rate is converted by taking the
                    // nearest earlier source frame. Example: 22050 Hz stereo with 88200 data bytes
                    // gives 22050 frames and 22050 * 8000 / 22050 = 8000 samples; output sample 1
                    // reads frame 1 * 22050 / 8000 = 2. The long arithmetic keeps these products
                    // from overflowing.
                    int frames = size / (2 * channels);
                    short[] samples = new short[(int) ((long) frames * SAMPLE_RATE / rate)];
                    for (int i = 0; i < samples.length; i++) {
                        int frame = (int) ((long) i * rate / SAMPLE_RATE);
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += wav.getShort(at + (frame * channels + c) * 2);
                        }
                        samples[i] = (short) (sum / channels);
                    }
                    return samples;
                }
                // Chunks are padded to an even length, so an odd size skips one extra byte; the
                // position is clamped to the limit.
                wav.position(Math.min(at + size + (size & 1), wav.limit()));
            }
            Log.w(TAG, "readSound: no 16-bit PCM in %s", path);
        } catch (IOException e) {
            Log.w(TAG, "readSound: " + path, e);
        }
        return null;
    }

    /**
     * Turns bitmaps into H.264 frames of the video track, each lasting the given ticks.
     */
    private static class FrameEncoder {
        private final H264Encoder mEncoder = H264Encoder.createH264Encoder();
        private final Transform mToYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
        private final MuxerTrack mTrack;
        private final int mWidth;
        private final int mHeight;
        private final Picture mRgb;
        private final Picture mYuv;
        private final int[] mPixels;
        private final ByteBuffer mBuffer;
        private int mFrameNo;

        FrameEncoder(MP4Muxer muxer, int width, int height) {
            mWidth = width;
            mHeight = height;
            mRgb = Picture.create(width, height, ColorSpace.RGB);
            mYuv = Picture.create(width, height, ColorSpace.YUV420J);
            mPixels = new int[width * height];
            // The output buffer is sized once and cleared before each frame, which works because
            // every frame has the same size.
            mBuffer = ByteBuffer.allocate(mEncoder.estimateBufferSize(mYuv));
            mTrack = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
        }

        void encode(Bitmap bitmap, int tick, int ticks) throws IOException {
            if (bitmap == null) {
                throw new IOException("frame image missing");
            }
            Bitmap frame = bitmap;
            // Frames of another size are scaled to the video size; the input bitmap is recycled in
            // either case, so callers must not use it afterwards.
            if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
                frame = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
                bitmap.recycle();
            }
            frame.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
            frame.recycle();
            // jcodec keeps samples as signed bytes, 128 below the pixel value
            byte[] rgb = mRgb.getPlaneData(0);
            // Three bytes per pixel, interleaved R, G, B in one plane; alpha is dropped.
            for (int i = 0, j = 0; i < mPixels.length; i++) {
                int pixel = mPixels[i];
                rgb[j++] = (byte) (((pixel >> 16) & 0xff) - 128);
                rgb[j++] = (byte) (((pixel >> 8) & 0xff) - 128);
                rgb[j++] = (byte) ((pixel & 0xff) - 128);
            }
            mToYuv.transform(mRgb, mYuv);
            mBuffer.clear();
            VideoEncoder.EncodedFrame encoded = mEncoder.encodeFrame(mYuv, mBuffer);
            // Timestamp and duration are in ticks with a timescale of 25, e.g. tick 10 with 2
            // ticks spans 0.4 s to 0.48 s; mFrameNo numbers frames in encode order.
            mTrack.addFrame(Packet.createPacket(encoded.getData(), tick, TICKS_PER_SECOND, ticks,
                    mFrameNo++, encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER,
                    null));
        }
    }

    public void setGenerateVideoTaskListener(GenerateVideoTaskListener listener) {
        mListener = listener;
    }

    /**
     * Called on the worker thread; publishProgress passes the update to onProgressUpdate on the UI
     * thread, which reads mProgress rather than the value passed.
     */
    public void incrementProgress() {
        mProgress++;
        publishProgress(mProgress);
    }

}
