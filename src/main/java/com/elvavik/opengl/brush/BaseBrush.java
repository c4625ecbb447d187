/*
 * Draws a textured quad with a GLES 2.0 program that subclasses shape through hook methods. The
 * constructor builds the index buffer through onInit. init() checks and caches the shader sources,
 * then queues program creation, which runs at the next draw on the thread holding the GL context.
 * Each draw drains that queue, makes the program current, and calls onSetup, the attribute
 * binders, onPreDraw and onDraw in a fixed order, so uniforms set in the hooks land on the current
 * program. drawToTarget wraps draw with framebuffer and viewport setup for an OffscreenBuffer.
 */
package com.elvavik.opengl.brush;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.elvavik.camera.filter.utils.TextureRotationUtils;
import com.elvavik.opengl.render.OffscreenBuffer;
import com.elvavik.opengl.utils.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

public class BaseBrush {

    /**
     * Filled by runOnDraw from any thread, guarded by locking the list itself, and drained at the
     * start of each draw.
     */
    private final LinkedList<Runnable> pendingTasks;
    private final LinkedList<Runnable> preDrawTasks;
    private Context context;
    protected ShortBuffer indexBuffer;
    protected int positionHandle;
    protected int texCoordHandle;
    private int programId;
    protected int textureId;
    protected int outputWidth;
    private String vertexShaderSource;
    private String fragmentShaderSource;
    protected int outputHeight;

    public BaseBrush(Context context) {
        this.context = context;
        this.preDrawTasks = new LinkedList<Runnable>();
        this.pendingTasks = new LinkedList<Runnable>();
        // onInit is overridable and runs before the subclass's field initializers, so a subclass
        // field with an explicit initializer would overwrite what its onInit assigned.
        onInit();
    }

    private void initProgram() {
        // Deferred so compilation happens on the drawing thread; until the first draw after init,
        // programId and both handles stay 0.
        runOnDraw(() -> {
            if (TextUtils.isEmpty(vertexShaderSource)) {
                throw new NullPointerException(getClass().getSimpleName() + " mVertexShader == null");
            }

            if (TextUtils.isEmpty(fragmentShaderSource)) {
                throw new NullPointerException(getClass().getSimpleName() + " mFragmentShader == null");
            }
            programId = ShaderUtils.createProgram(vertexShaderSource, fragmentShaderSource);
            // On compile or link failure the handles are not looked up and onProgramCreated is
            // skipped.
            if (programId == 0) return;
            positionHandle = GLES20.glGetAttribLocation(programId,
                    "position");
            texCoordHandle = GLES20.glGetAttribLocation(programId,
                    "texcoord");
            onProgramCreated(programId);
        });
    }

    protected void onInit() {
        // Two bytes per short index; rewinding to 0 makes glDrawElements read from the first
        // index.
        indexBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.DRAW_INDICES.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(TextureRotationUtils.DRAW_INDICES).position(0);
    }

    protected void onProgramCreated(int programId) {

    }

    public void setSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void draw(int srcTexID, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        textureId = srcTexID;
        // On the first draw after init this runs the queued program creation, so it has to come
        // before glUseProgram.
        runPendingTasks();
        GLES20.glUseProgram(programId);//在这里首次获取glprogram，采用glprogram
        runPreDrawTasks();
        // glUniform calls act on the current program, so onSetup must follow glUseProgram.
        onSetup();
        bindPosition(vertexBuffer);
        bindTexCoord(textureBuffer);
        onPreDraw();
        onDraw();
    }

    public void drawToTarget(OffscreenBuffer targetBuffer, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Renders into the target's back framebuffer at the target's size while sampling
        // getTexture(), then restores the default framebuffer 0 before passing the back texture to
        // swapIfResult.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetBuffer.getBackFrameBuffer());
        GLES20.glViewport(0, 0, targetBuffer.getWidth(), targetBuffer.getHeight());
        draw(targetBuffer.getTexture(), vertexBuffer, textureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        targetBuffer.swapIfResult(targetBuffer.getBackTexture());
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(runnable);
        }
    }

    protected void bindPosition(FloatBuffer vertexBuffer) {
        // glVertexAttribPointer reads a client buffer from its current position, so it is rewound;
        // 3 floats with a 12-byte stride (3 × 4) means tightly packed x, y, z.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12,
                vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
    }

    protected Context getContext() {
        return context;
    }

    protected void bindTexCoord(FloatBuffer textureBuffer) {
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
    }

    public String getVertexShader() {
        // GL sets uniforms to zero at link, so a program using this shader must upload u_Matrix or
        // every vertex lands at the origin.
        return "precision highp float;\n" +
                "uniform mat4 u_Matrix;\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 texcoord;\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = u_Matrix * position;\n" +
                "    v_TextureCoordinates = texcoord;\n" +
                "}";
    }

    public String getFragmentShader() {
        // Returning null makes loadShaderSources throw, so any drawable subclass overrides this.
        return null;
    }

    public void init() {
        loadShaderSources();
        initProgram();
    }

    protected void loadShaderSources() {
        if (TextUtils.isEmpty(getVertexShader())) {
            throw new NullPointerException(getClass().getSimpleName() + " getVertShaderPath() == null, check you have override it");
        }

        if (TextUtils.isEmpty(getFragmentShader())) {
            throw new NullPointerException(getClass().getSimpleName() + " getFragShaderPath() == null, check you have override it");
        }

        vertexShaderSource = getVertexShader();
        fragmentShaderSource = getFragmentShader();
    }

    protected int getProgram() {
        return programId;
    }

    protected void onPreDraw() {

    }

    protected void onDraw() {
        if (indexBuffer != null) {
            // The index count is the buffer's capacity, which covers every entry of DRAW_INDICES.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        }
        disableAttribs();
    }

    protected void onSetup() {

    }

    protected void disableAttribs() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        // Unbinds the 2D texture on whichever texture unit is active.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void runPendingTasks() {
        // Run any pending tasks that need to be run on the GL thread before drawing.
        LinkedList<Runnable> tasks = new LinkedList<Runnable>();
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                Runnable r = pendingTasks.removeFirst();
                tasks.add(r);
            }
        }

        while (!tasks.isEmpty()) {
            Runnable r = tasks.removeFirst();
            r.run();
        }
    }

    protected void runPreDrawTasks() {
        // Run any pending tasks that need to be run on the GL thread before drawing.
        LinkedList<Runnable> tasks = new LinkedList<Runnable>();
        synchronized (preDrawTasks) {
            while (!preDrawTasks.isEmpty()) {
                Runnable r = preDrawTasks.removeFirst();
                tasks.add(r);
            }
        }

        while (!tasks.isEmpty()) {
            Runnable r = tasks.removeFirst();
            r.run();
        }
    }
}
