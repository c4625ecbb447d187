/*
 * Holds at most one BaseFilter and renders camera frames through it into a caller-supplied
 * framebuffer. The constructor fills a vertex buffer and a texture-coordinate buffer once, and
 * render passes both to the current filter's draw. setFilter swaps in a filter built by
 * FilterFactory, destroying the old filter and initialising the new one.
 */
package com.elvavik.camera.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.filter.utils.FilterFactory;
import com.elvavik.camera.filter.utils.Rotation;
import com.elvavik.camera.filter.utils.TextureRotationUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FilterRenderer {
    private BaseFilter filter = null;

    /**
     * Direct, native-order buffer at 4 bytes per float; BaseFilter reads it as three floats per
     * vertex.
     */
    private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.CUBE_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private FloatBuffer textureBuffer;

    public FilterRenderer() {
        ((Buffer) vertexBuffer.put(TextureRotationUtils.CUBE_VERTICES)).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtils.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) textureBuffer.put(TextureRotationUtils.createTextureCoords(Rotation.NORMAL, false, true))).position(0);
    }

    public int render(int texture, int fbo, int oesTextureId, int fboTexture, int width, int height) {
        if (filter == null) {
            // With no filter, the source texture is returned unchanged and no GL calls are made.
            return oesTextureId;
        }
        filter.setOutputSize(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glViewport(0, 0, width, height);
        filter.draw(oesTextureId, vertexBuffer, textureBuffer);
        // Restores the default framebuffer so later drawing does not land in fbo.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return fboTexture;
    }

    public BaseFilter getFilter() {
        return filter;
    }

    public void setFilter(Context context, Filter filter) {
        BaseFilter oldFilter = this.filter;
        // The new filter is created before the old one is destroyed. destroy issues GL calls
        // immediately, while the new filter's GL setup waits for its first draw.
        this.filter = FilterFactory.createFilter(context, filter);
        if (oldFilter != null) {
            oldFilter.destroy();
        }

        this.filter.init();
    }

    public void release() {
        if (this.filter != null) {
            this.filter.destroy();
            this.filter = null;
        }
    }
}
