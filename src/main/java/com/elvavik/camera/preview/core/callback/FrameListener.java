/*
 * Callback interface that passes a RenderState to implementers through onFrame.
 */
package com.elvavik.camera.preview.core.callback;

import com.elvavik.camera.preview.core.render.RenderState;

public interface FrameListener {
	/**
	 * 传递当前的帧数据
	 *
	 * @param state 当前的帧数据
	 */
	void onFrame(RenderState state);
}
