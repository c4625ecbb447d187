/*
 * Wraps one OpenGL ES 2.0 shader program that draws an input texture onto an indexed quad. init()
 * reads the vertex and fragment shader sources from the overridable getters and queues the GL work
 * (texture loading, then program linking) on a draw queue. No GL call happens until the first
 * draw() on the GL thread drains that queue. Each draw() then uses the program, sets subclass
 * uniforms, binds the position buffer, texture-coordinate buffer and input texture, draws the
 * indices and disables the attributes. Subclasses hook in through onProgramLinked, onSetUniforms,
 * bindTextureCoords, bindInputTexture and onDrawFinished, and supply shaders through
 * getVertexShader and getFragmentShader.
 */
package com.elvavik.camera.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.elvavik.camera.filter.utils.ShaderUtils;
import com.elvavik.camera.filter.utils.TextureRotationUtils;
import com.elvavik.camera.filter.utils.TextureUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class BaseFilter {

    private static final String TAG = "d";

    private Context context;
    /**
     * Zero until the queued link task runs on the first draw, and stays zero if linking fails.
     */
    protected int programId;

    /**
     * Guarded by synchronizing on the list itself; runPendingOnInit drains it after glUseProgram.
     */
    private final LinkedList<Runnable> initQueue;
    /**
     * Holds GL work queued from any thread; runPendingOnDraw runs it in FIFO order at the start of
     * the next draw, before glUseProgram.
     */
    private final LinkedList<Runnable> drawQueue;
    private String vertexShaderSource = null;
    private String fragmentShaderSource = null;

    protected int positionAttrib;
    protected int textureCoordAttrib;
    protected int textureUniform;

    protected int inputWidth;
    protected int inputHeight;

    /**
     * Render target size; subclasses divide by these in onSetUniforms, so setOutputSize must be
     * called before the first draw.
     */
    protected int outputWidth;
    protected int outputHeight;

    private ShortBuffer indexBuffer;
    protected float intensity = 1f;
    /**
     * Null until the texture-loading task queued by init runs; holds the GL ids that destroy
     * deletes.
     */
    protected ArrayList<Integer> textureIds = null;

    /**
     * Makes no GL calls, so it can run off the GL thread. The index buffer is direct and in native
     * byte order at two bytes per short, and its position is reset to 0 after filling so
     * drawIndices reads from the first index.
     */
    public BaseFilter(Context context) {
        this.context = context;

        initQueue = new LinkedList<>();
        drawQueue = new LinkedList<>();

        // Setup the draw order for the filter
        indexBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.DRAW_INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) indexBuffer.put(TextureRotationUtils.DRAW_INDICES)).position(0);
    }

    /* ========== Public methods ========== */
    public void init() {
        // Throws NullPointerException here, on the caller's thread, if either shader getter
        // returns null or empty, before anything is queued.
        loadShaderSources();
        // Queued before the link task, so on the first draw the textures are loaded before
        // onProgramLinked runs.
        loadTextures(getTexturePaths());
        createProgram();
    }

    protected void onProgramLinked(final int program) {
    }
    /* ========== End ========== */


    /* ========== Draw methods ========== */
    public void setInputSize(int width, int height) {
        this.inputWidth = width;
        this.inputHeight = height;
    }

    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void draw(final int inputTexture, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {
        // Must come before glUseProgram: on the first frame this runs the link task that sets
        // programId.
        runPendingOnDraw();
        GLES20.glUseProgram(programId);
        runPendingOnInit();
        // Called after glUseProgram because glUniform calls apply to the program in use.
        onSetUniforms();
        bindPositionBuffer(vertexBuffer);
        bindTextureCoords(textureBuffer);
        bindInputTexture(inputTexture);
        // Draw the square
        drawIndices();
        onDrawFinished();
    }

    /**
     * Must run on the GL thread with the context current. The Integer list is copied into an int
     * array because glDeleteTextures takes a primitive array, and clearing it afterward leaves
     * nothing for a later destroy to delete.
     */
    public void destroy() {
        GLES20.glDeleteProgram(programId);
        if(textureIds != null && !textureIds.isEmpty()) {
            int[] ids = new int[textureIds.size()];
            for(int i = 0; i < textureIds.size(); i ++) {
                ids[i] = textureIds.get(i);
            }
            GLES20.glDeleteTextures(textureIds.size(), ids, 0);
            textureIds.clear();
        }
    }

    /**
     * Null runnables are dropped; the lock lets other threads queue work while the GL thread
     * drains the queue.
     */
    protected void runOnDraw(Runnable runnable) {
        if (runnable != null) {
            synchronized (drawQueue) {
                drawQueue.addLast(runnable);
            }
        }
    }

    protected void bindTextureCoords(final FloatBuffer textureBuffer) {
        // Pass in the texture information
        ((Buffer) textureBuffer).position(0);
        // The position is reset first because the Buffer overload reads from the buffer's current
        // position; size 2 with stride 8 means two 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(textureCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordAttrib);
    }
    /* ========== End ========== */


    /* ========= Private methods =========*/
    private void loadShaderSources() {
        // TextUtils.isEmpty treats null and "" alike, and the base getters return null, so a
        // subclass must override both getters or init throws here.
        if (TextUtils.isEmpty(getVertexShader())) {
            throw new NullPointerException(TAG + " getVertShaderPath() is empty, check your vert is corrected?");
        }
        if (TextUtils.isEmpty(getFragmentShader())) {
            throw new NullPointerException(TAG + " getFragShaderPath() is empty, check your frag is corrected?");
        }

        vertexShaderSource = getVertexShader();
        fragmentShaderSource = getFragmentShader();
    }

    private void createProgram() {
        // Runs on the GL thread during the first draw; if these checks fail, the exception
        // surfaces from draw() rather than init().
        runOnDraw(() -> {
            if (TextUtils.isEmpty(vertexShaderSource)) {
                throw new NullPointerException(TAG + " mVertexShader == null");
            }
            if (TextUtils.isEmpty(fragmentShaderSource)) {
                throw new NullPointerException(TAG + " mFragmentShader == null");
            }
            programId = ShaderUtils.linkProgram(vertexShaderSource, fragmentShaderSource);
            // On link failure the location lookups and onProgramLinked are skipped, leaving
            // programId 0 and the location fields at their default of 0.
            if (programId == 0) {
                return;
            }
            // These names must match the shader source; a missing name yields -1, and GL ignores
            // glUniform calls on location -1.
            positionAttrib = GLES20.glGetAttribLocation(programId, "position");
            textureCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
            textureUniform = GLES20.glGetUniformLocation(programId, "srcTexture");

            onProgramLinked(programId);
        });
    }

    protected void bindPositionBuffer(FloatBuffer vertexBuffer) {
        // Pass in the position information
        ((Buffer) vertexBuffer).position(0);
        // Size 3 with stride 12 reads three floats (x, y, z) per vertex, so the vertex buffer must
        // hold tightly packed triples.
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
    }

    protected void onSetUniforms() {
    }

    protected void onDrawFinished() {
        // Disable the position and texture attributes
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(textureCoordAttrib);
        // Reset the bound texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void drawIndices() {
        if (indexBuffer != null) {
            // Draws GL_TRIANGLES over every index in the buffer; the count comes from capacity, so
            // it does not depend on the buffer's position.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    protected void bindInputTexture(int inputTexture) {
        // An input of -1 skips binding and leaves whatever texture and sampler value were already
        // set; otherwise the sampler is pointed at unit 0.
        if (inputTexture != -1) {
            // Set the active texture and bind it.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);

            GLES20.glUniform1i(textureUniform, 0);
        }
    }
    /* ========== End ========== */

    protected ArrayList<String> getTexturePaths() {
        // Subclasses return asset paths to have textures loaded on the first draw; null or an
        // empty list loads nothing.
        return null;
    }

    private void loadTextures(final ArrayList<String> paths) {
        if (paths != null && !paths.isEmpty()) {
            runOnDraw(() -> {
                // Ids are added in the same order as paths, so index i of textureIds matches
                // paths.get(i).
                textureIds = new ArrayList<>();
                for(String path : paths) {
                    textureIds.add(TextureUtils.loadTexture(getContext(), path));
                }
            });
        }
    }

    //============== Override for build shaders ============= //
    public String getVertexShader() {
        return null;
    }

    public String getFragmentShader() {
        return null;
    }

    public Context getContext() {
        return this.context;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Moves every queued task into a local list under the lock, then runs them outside it, so GL
     * work never blocks runOnDraw callers; a task queued while these run waits for the next draw.
     */
    protected void runPendingOnDraw() {
        LinkedList<Runnable> tasks = null;
        synchronized (drawQueue) {
            if(!drawQueue.isEmpty()) {
                tasks = new LinkedList<>();
                while(!drawQueue.isEmpty()) {
                    tasks.add(drawQueue.poll());
                }
            }
        }
        if(tasks != null) {
            while(!tasks.isEmpty()){
                tasks.poll().run();
            }
        }
    }

    /**
     * Uses the same drain-then-run pattern as runPendingOnDraw, but for initQueue, and is called
     * after glUseProgram so its tasks act on this program.
     */
    protected void runPendingOnInit() {
        LinkedList<Runnable> tasks = null;
        synchronized (initQueue) {
            if(!initQueue.isEmpty()) {
                tasks = new LinkedList<>();
                while(!initQueue.isEmpty()) {
                    tasks.add(initQueue.poll());
                }
            }
        }
        if(tasks != null) {
            while(!tasks.isEmpty()){
                tasks.poll().run();
            }
        }
    }
}
