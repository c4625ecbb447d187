/*
 * Encodes frames drawn into a MediaCodec input surface as H.264 and muxes them into an MP4 file in
 * java.io.tmpdir. prepare configures and starts the encoder and keeps its result, which
 * setRecordStateListener replays to a listener set later. The renderer draws into getInputSurface
 * and then calls recordFrame, which drains whatever output is ready. The muxer is started only
 * when the encoder reports its output format, and setEnabled gates the draining, which is switched
 * off when draining throws.
 */
package com.elvavik.camera.preview.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.elvavik.camera.preview.util.Size;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input surface, written to an MP4 file in the temporary directory.
 * prepare creates the encoder and reports the result (0 ok, -1 failed) to the state listener, also
 * when the listener is set afterwards. Each recordFrame drains the encoded frames into the file.
 */
public class VideoRecorder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 4000000;

    /**
     * The output is 720 x 1280 portrait, and these values go straight into the encoder format.
     */
    private final Size videoSize = new Size(720, 1280);
    private final File outputFile = new File(System.getProperty("java.io.tmpdir"), "KawaiiCam_record.mp4");
    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer muxer;
    /**
     * The value stays -1 until the muxer has a track, and samples are not written while it is
     * negative.
     */
    private int track = -1;
    private volatile boolean enabled;
    /**
     * A value of 1 means prepare has not run yet, 0 means success and -1 failure, and only 0 or -1
     * is replayed to a listener set later.
     */
    private int prepareResult = 1;
    private RecordStateListener stateListener;
    private VideoSyncListener syncListener;

    public synchronized void prepare() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoSize.width, videoSize.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame is asked for each second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start.
            inputSurface = encoder.createInputSurface();
            encoder.start();
            prepareResult = 0;
        } catch (IOException | RuntimeException e) {
            // The listener is still told below, with -1.
            prepareResult = -1;
        }
        if (stateListener != null) {
            stateListener.onRecordPrepare(prepareResult);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
        if (listener != null && prepareResult != 1) {
            listener.onRecordPrepare(prepareResult);
        }
    }

    public void setVideoSyncListener(VideoSyncListener listener) {
        syncListener = listener;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public int getFrameRate() {
        return FRAME_RATE;
    }

    /**
     * Called after a frame was drawn into the input surface, with its time in microseconds.
     */
    public void recordFrame(long timeUs) {
        if (!enabled || encoder == null) {
            return;
        }
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index;
            // A timeout of 0 polls without blocking, so the loop takes every buffer that is
            // already finished and stops at INFO_TRY_AGAIN_LATER.
            while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec config buffers carry the stream headers that the muxer already got
                    // through the output format, so they are not written as samples.
                    if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any error switches recording off, so later recordFrame calls return at once.
            enabled = false;
            return;
        }
        if (stateListener != null) {
            // Progress is reported in milliseconds with amplitude 0, so 1500000 us becomes 1500.
            stateListener.onRecordProgress(timeUs / 1000, 0);
        }
    }

    public interface RecordStateListener {
        void onRecordStart(int resultCode);

        void onRecordProgress(long recordingInMillis, long amplitude);

        void onRecordReady();

        void onRecordStop(int resultCode);

        void onRecordPrepare(int resultCode);
    }

    /**
     * Tells the renderer when frames should start and stop going to the input surface.
     */
    public interface VideoSyncListener {
        void onVideoShouldStop();

        void onVideoShouldStart();
    }
}
