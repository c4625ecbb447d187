/*
 * Feeds rendered camera frames into a VideoRecorder's input surface, drawing each accepted frame
 * at the video size and stamping it with a presentation time. The constructor sets up the
 * recorder, whose prepare callback stores the input surface and video size; prepare() later wraps
 * that surface for EGL. The recorder's sync callbacks toggle isRecording, add or remove this
 * object as an output receiver of the engine given to setPipeline, and reset timing state on
 * start. copyFrame snapshots a content texture into a private framebuffer, and the next render
 * uses that snapshot once, remaps the timestamp, throttles, encodes and swaps.
 */
package com.elvavik.camera.preview.core.output;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.constant.GlConstants;
import com.elvavik.camera.preview.record.TimeMapper;
import com.elvavik.camera.preview.record.VideoRecorder;
import com.elvavik.camera.preview.util.GlBuffers;
import com.elvavik.camera.preview.util.Size;
import com.elvavik.camera.preview.core.FrameBufferPool;
import com.elvavik.camera.preview.core.FrameData;
import com.elvavik.camera.preview.core.GlPrograms;
import com.elvavik.camera.preview.core.RenderEngine;
import com.elvavik.camera.preview.core.render.CaptureInfo;
import com.elvavik.camera.preview.core.render.PingPongFrameBuffer;
import com.elvavik.camera.preview.core.render.PreviewLayout;
import com.elvavik.camera.preview.gles.EglCore;
import com.elvavik.camera.preview.gles.EglWindowSurface;
import com.elvavik.camera.preview.gles.GlProgram;
import com.elvavik.library.log.Logger;

import java.nio.FloatBuffer;

@TargetApi(18)
public class VideoRecordRenderer extends RenderPipeline implements
        FrameData.RenderCallback {

    private static final String TAG = "b";

    /**
     * This engine supplies the programs, the latest frame and the framebuffer pool. setPipeline
     * must set it before the sync callbacks or copyFrame run, because getPipeline returns it as
     * is.
     */
    private RenderEngine pipeline;

    private EglWindowSurface windowSurface;
    private Logger logger = LogcatLogger.getInstance();

    private VideoRecorder recorder;

    /**
     * Content orientation passed to drawTexture, where it is combined with the layout orientation
     * to choose a rotation matrix.
     */
    private int rotationDegrees = 90;

    private Surface inputSurface;
    /**
     * When set, render uses it instead of dividing by speed: timestamps outside its range are
     * dropped and the rest are remapped.
     */
    private TimeMapper timeMapper;

    /**
     * When true, render makes the surface current and reports success without drawing or encoding.
     */
    private boolean skipFrame = false;
    private Size videoSize;

    /**
     * Selects FLIP_TEXTURE_MATRIX instead of TEXTURE_MATRIX in drawTexture.
     */
    private boolean flipped;
    private SurfaceTexture surfaceTexture;

    /**
     * Nanoseconds, measured after remapping, that are cut from the start of the recording and
     * subtracted from every later timestamp.
     */
    private long startOffset = 0;

    /**
     * -1 means no zero point yet. The first frame rendered after each start becomes time zero.
     */
    private long firstTimestamp = -1;

    /**
     * Mapped timestamp of the last encoded frame, compared against frameInterval to throttle.
     */
    private float lastTime;

    private float frameInterval;

    private boolean useWatermark = false;

    private FloatBuffer watermarkVertices = null;

    /**
     * Written from recorder callbacks and read by copyFrame; volatile makes the write visible
     * across threads.
     */
    private volatile boolean isRecording;

    /**
     * Divisor for timestamps when no TimeMapper is set. At 2.0, a frame 1,000,000,000 ns in is
     * stamped 500,000,000 ns.
     */
    private float speed = 1.0f;

    /**
     * The copy texture and framebuffer belong to copyFrame. An id of 0 means not allocated, and
     * the stored width and height detect size changes.
     */
    private int textureId = 0;
    private int textureWidth = 0;
    private int textureHeight = 0;

    private int framebufferId = 0;
    /**
     * True after copyFrame has drawn a copy that render has not yet consumed.
     */
    private boolean hasPendingTexture = false;

    @TargetApi(18)
    public VideoRecordRenderer() {
        initRecorder();
    }

    /**
     * 生成水印的顶点坐标，corner 为 0-3 的角落位置
     */
    private FloatBuffer createWatermarkVertices(int corner,
                                                Size textureSize, Size videoSize, boolean flipped) {
        // Watermark size in normalized device coordinates, where the full video spans 2 units. A
        // 160-pixel texture on 640-pixel video gives 0.5.
        float realWidth = (float) (textureSize.width) / videoSize.width * 2;
        float realHeight = (float) (textureSize.height) / videoSize.height * 2;

        // Flipping moves the corner diagonally: 0 and 2 swap, and 1 and 3 swap, through the
        // modulo.
        if (flipped) {
            corner += 2;
            corner = corner % 4;
        }

        float startX = 0;
        float startY = 0;

        // Corners 0 and 2 start at the left edge -1. Corners 1 and 3 start so that they end at the
        // right edge 1. Any value outside 0..3 throws.
        switch (corner) {
            case 0: // 左上
            case 2: // 左下
                startX = -1;
                break;
            case 1: // 右上
            case 3: // 右下
                startX = 1 - realWidth;
                break;
            default:
                throw new RuntimeException("invalid water mark position");
        }

        // Corners 0 and 1 end at the top edge 1, and corners 2 and 3 start at the bottom edge -1.
        switch (corner) {
            case 0: // 左上
            case 1: // 右上
                startY = 1 - realHeight;
                break;
            case 2: // 左下
            case 3: // 右下
                startY = -1;
                break;
            default:
                throw new RuntimeException("invalid water mark position");
        }

        float endX = startX + realWidth;
        float endY = startY + realHeight;

        // Vertex order is bottom-left, bottom-right, top-left, top-right of the watermark
        // rectangle.
        float[] watermarkVertices = new float[]{
                // x, y
                startX, startY, endX, startY, startX, endY, endX, endY,};

        return GlBuffers.toFloatBuffer(watermarkVertices);
    }

    /**
     * 绘制一个 texture 到当前 viewport
     *
     * @param flipped           是否使用翻转的纹理矩阵
     * @param inputTextureId    输入纹理，如果为0，则使用 sourceFramebuffer 的第二个纹理
     * @param contentWidth      content的像素尺寸
     * @param contentHeight     content的像素尺寸
     * @param rotationDegrees   content的朝向
     * @param sourceFramebuffer 为0时提供纹理的framebuffer
     */
    private void drawTexture(GlProgram program, boolean flipped,
                             int inputTextureId, int contentWidth, int contentHeight,
                             int rotationDegrees, PingPongFrameBuffer sourceFramebuffer,
                             int surfaceOrientation) {
        // The viewport covers the whole content size, which render sets to the video dimensions.
        GLES20.glViewport(0, 0, contentWidth, contentHeight);

        int textureId = inputTextureId;

        float[] texMatrix = flipped ? GlConstants.FLIP_TEXTURE_MATRIX
                : GlConstants.TEXTURE_MATRIX;

        // A zero input means there is no fresh copy, so the framebuffer's second texture is drawn
        // instead.
        if (textureId == 0) {
            textureId = sourceFramebuffer.getTextureB();
        }

        int[] textureIds = {textureId};

        // The relative rotation is folded into 0..359 and indexed by quarter turns. Content at 90
        // on a surface at 270 gives (90-270+360)%360 = 180, which is matrix index 2.
        int degree = (rotationDegrees - surfaceOrientation + 360) % 360;

        program.draw(GlConstants.VERTICES, GlConstants.TEXTURE_COORDS,
                textureIds, GLES20.GL_TEXTURE_2D, 0, texMatrix,
                GlConstants.ROTATION_MVP_MATRICES[degree / 90]);
    }

    private void initRecorder() {
        recorder = new VideoRecorder();
        // The recorder is prepared here, but its input surface only becomes known through
        // onRecordPrepare with result code 0.
        recorder.prepare();
        recorder.setEnabled(true);
        recorder.setRecordStateListener(new VideoRecorder.RecordStateListener() {
            @Override
            public void onRecordStart(int resultCode) {
                logger.log("onRecordStart", Logger.LogLevel.DEBUG);
            }

            @Override
            public void onRecordProgress(long recordingInMillis, long amplitude) {

            }

            @Override
            public void onRecordReady() {

            }

            @Override
            public void onRecordStop(int resultCode) {
                logger.log("onRecordStop", Logger.LogLevel.DEBUG);
            }

            @Override
            public void onRecordPrepare(int resultCode) {
                logger.log("onRecordPrepare", Logger.LogLevel.DEBUG);
                // Only result code 0 stores the surface and size. On any other code inputSurface
                // stays as it was, so while it is still null both sync callbacks return early.
                if (resultCode == 0) {
                    inputSurface = recorder.getInputSurface();
                    videoSize = recorder.getVideoSize();
                }
            }

        });
        recorder.setVideoSyncListener(new VideoRecorder.VideoSyncListener() {

            @Override
            public void onVideoShouldStop() {
                logger.log("onVideoShouldStop", Logger.LogLevel.DEBUG);

                if (inputSurface == null) {
                    return;
                }
                // Cleared before removal so copyFrame stops copying frames at once.
                isRecording = false;
                getPipeline().postRemoveOutputReceiver(VideoRecordRenderer.this);
            }

            @Override
            public void onVideoShouldStart() {
                logger.log("onVideoShouldStart", Logger.LogLevel.DEBUG);

                if (inputSurface == null) {
                    return;
                }

                // Resetting the zero point makes the new recording's timestamps start from its own
                // first rendered frame.
                firstTimestamp = -1;

                RenderEngine p = getPipeline();

                CaptureInfo frame = p.getLatestFrame();

                Size textureSize = frame == null ? null : frame.getSize();

                int rotation = frame == null ? 0 : frame.getRotation();

                // The latest frame's rotation is passed as the corner index. With the watermark
                // disabled or no latest frame, the vertices are cleared.
                if (useWatermark && textureSize != null) {
                    watermarkVertices = createWatermarkVertices(rotation,
                            textureSize, videoSize, false);
                } else {
                    watermarkVertices = null;
                }

                // Recording is flagged before the receiver is added, so copyFrame accepts frames
                // from the moment this object is attached.
                isRecording = true;
                p.postAddOutputReceiver(VideoRecordRenderer.this);

                int frameRate = recorder.getFrameRate();

                // A frame rate of zero or below falls back to 24.
                if (frameRate <= 0) {
                    frameRate = 24;
                }

                // 帧间隔，单位纳秒
                // At 30 fps the interval is about 33,333,333 ns.
                frameInterval = (1f / frameRate) * 1000000000f;
                // Starting one unit more than an interval below zero lets the first frame, at time
                // 0, pass the throttle: 0 - (-interval - 1) = interval + 1.
                lastTime = -frameInterval - 1;
            }
        });
    }

    private RenderEngine getPipeline() {
        return pipeline;
    }

    @Override
    public void onSurfaceTextureDestroyed() {
    }

    private void deleteTextures() {
        // Each id is deleted only when nonzero and then set to 0, so a second call deletes
        // nothing.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        // Clearing the size forces the next copyFrame to allocate again.
        textureWidth = 0;
        textureHeight = 0;
        hasPendingTexture = false;
    }

    /**
     * Stores the SurfaceTexture whose timestamps render turns into presentation times.
     */
    @Override
    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * Copies contentTexture into a private texture the size of the frame buffer, reallocating when
     * nothing is allocated or the size has changed. The copy is flagged for the next render. This
     * needs a current GL context and a pipeline that has been set.
     */
    public void copyFrame(PingPongFrameBuffer frameBuffer,
                          int contentTexture) {
        if (!isRecording) {
            return;
        }

        // One scratch array holds each generated id in turn and is zeroed between uses.
        int[] ids = new int[1];

        if (textureId == 0 || framebufferId == 0 || textureWidth != frameBuffer.getWidth()
                || textureHeight != frameBuffer.getHeight()) {

            deleteTextures();

            textureWidth = frameBuffer.getWidth();
            textureHeight = frameBuffer.getHeight();

            GlBuffers.createTexture(ids, textureWidth,
                    textureHeight);
            textureId = ids[0];
            ids[0] = 0;

            GLES20.glGenFramebuffers(1, ids, 0);
            framebufferId = ids[0];
            ids[0] = 0;

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

            // On failure, hasPendingTexture stays false, so render uses the framebuffer's texture
            // instead, and the next call allocates again.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                logger.log("bind mFrameBuffer error", Logger.LogLevel.ERROR);
                deleteTextures();
                return;
            }
        }

        // The same array now passes the content texture as the draw input.
        ids[0] = contentTexture;

        GlProgram program = getPipeline().getPrograms().getTextureProgram();
        // Drawing into framebufferId with the framebuffer MVP fills the private texture with the
        // content.
        program.draw(GlConstants.VERTICES, GlConstants.TEXTURE_COORDS, ids,
                GLES20.GL_TEXTURE_2D, framebufferId, GlConstants.TEXTURE_MATRIX,
                GlConstants.FRAMEBUFFER_MVP_MATRIX);

        hasPendingTexture = true;

    }

    public void setPipeline(RenderEngine pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * Returns false when the surface cannot be made current, the frame buffer width is 0, or the
     * SurfaceTexture timestamp is missing. Frames that are deliberately dropped still return true.
     */
    @Override
    public boolean render(RenderEngine engine, PreviewLayout layout,
                          FrameData.FrameSlot frame, int texture) {
        if (!windowSurface.makeCurrent()) {
            logger.log("onOutputTexture makeCurrent failed!", Logger.LogLevel.ERROR);
            return false;
        }

        if (skipFrame) {
            return true;
        }

        // Needs a SurfaceTexture from onSurfaceTextureCreated with a nonzero timestamp. Otherwise
        // render logs and returns false.
        if (surfaceTexture != null
                && surfaceTexture.getTimestamp() != 0) {

            if (frame.frameBuffer.getWidth() == 0) {
                logger.log("texture not yet inited",
                        Logger.LogLevel.WARN);
                return false;
            }

            long frameTime = surfaceTexture.getTimestamp();

            // A negative timestamp is replaced by wall-clock milliseconds scaled to nanoseconds.
            if (frameTime < 0) {
                frameTime = System.currentTimeMillis() * 1000000;
            }

            if (firstTimestamp < 0) {
                firstTimestamp = frameTime;
            }

            // Timestamps become relative to the first frame, so the first frame is at 0.
            frameTime -= firstTimestamp;

            if (timeMapper != null) {
                if (!timeMapper.isInRange(frameTime)) {
                    return true;
                }
                frameTime = timeMapper.map(frameTime);
            } else {
                frameTime = (long) (frameTime / speed);
            }

            // Frames before startOffset are dropped but still count as handled.
            if (frameTime < startOffset) {
                return true;
            }


            frameTime -= startOffset;

            // 加速或使用 timeMapper 时，丢弃间隔小于一帧的画面
            if ((speed > 1.01f || timeMapper != null) && frameTime - lastTime < frameInterval) {
                return true;
            }

            lastTime = frameTime;

            int textureId = 0;
            // The frame copy is used at most once. Otherwise drawTexture falls back to the
            // framebuffer's texture.
            if (hasPendingTexture) {
                textureId = this.textureId;
            }

            hasPendingTexture = false;

            GlPrograms programs = engine.getPrograms();

            GlProgram output = programs.getOutputProgram();

            // drawTexture draws into framebuffer 0, which is the recorder's window surface made
            // current above.
            drawTexture(programs.getTextureProgram(), flipped, textureId,
                    videoSize.width, videoSize.height, rotationDegrees,
                    frame.frameBuffer, layout.getOrientation());

            FrameBufferPool pool = engine.getFrameBuffers();
            // Without a framebuffer pool there are no watermark textures, so the overlay is
            // skipped.
            int[] recordTextures = pool == null ? null : pool.getTextureIdArray();

            if (useWatermark && recordTextures != null) {
                GLES20.glViewport(0, 0, videoSize.width, videoSize.height);

                GLES20.glEnable(GLES20.GL_BLEND);
                // ONE, ONE_MINUS_SRC_ALPHA blending lays the pool's textures over the frame at the
                // watermark vertices. Blending is disabled afterwards so later draws are
                // unaffected.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                output.draw(watermarkVertices, GlConstants.TEXTURE_COORDS,
                        recordTextures, GLES20.GL_TEXTURE_2D, 0,
                        GlConstants.TEXTURE_MATRIX, GlConstants.WATERMARK_MVP_MATRIX);

                GLES20.glDisable(GLES20.GL_BLEND);
            }

            // The window surface receives the nanosecond value, while recordFrame below receives
            // it divided by 1000, which is microseconds.
            windowSurface.setPresentationTime(frameTime);

            // 开始 encode
            recorder.recordFrame(frameTime / 1000);

            // Swapping submits the drawn frame to the recorder's input surface.
            windowSurface.swapBuffers();
        } else {
            logger.log("invalid surface texture timestamp", Logger.LogLevel.ERROR);
            return false;
        }

        return true;
    }

    @Override
    public void prepare(EglCore eglCore, Object surface) {

        // The surface argument is ignored and the recorder's input surface is wrapped instead, so
        // onRecordPrepare must already have succeeded.
        windowSurface = new EglWindowSurface(eglCore, inputSurface, false);
        logger.log("[EGLLifecycle] Surface mVideoWindowSurface create:" + windowSurface,
                Logger.LogLevel.WARN);

        windowSurface.makeCurrent();

    }

    /**
     * Does nothing. The window surface stays until releaseGlResources.
     */
    @Override
    public void pause() {
    }

    @Override
    public void releaseGlResources() {
        logger.log("onReleaseGlResources", Logger.LogLevel.DEBUG);
        // Frees the copy texture and framebuffer before the window surface. Because windowSurface
        // is dereferenced, prepare must have run first.
        deleteTextures();
        windowSurface.release();
        windowSurface = null;
    }


}
