package com.renreria.ink.rendering;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

/**
 * Drives the EGL surface of a {@link RenderingContext} from the surface events of a
 * {@link SurfaceView} or {@link TextureView}, once {@link #setup()} has registered for them.
 */
public abstract class RenderingSurfaceHandler {

	private final View view;
	private final RenderingContext renderingContext;

	/** True from the creation of a surface that is to be used until its destruction. */
	private boolean bSurfaceCreated;
	/** True once that surface has had its first size. */
	private boolean bSurfaceSized;

	public RenderingSurfaceHandler(View view, RenderingContext renderingContext) {
		this.view = view;
		this.renderingContext = renderingContext;
	}

	/**
	 * Registers for the surface events of the view.
	 */
	public void setup() {
		if (view instanceof SurfaceView) {
			((SurfaceView) view).getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					surfaceCreatedEvent(holder.getSurface(), holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					surfaceChangedEvent(width, height);
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					surfaceDestroyedEvent();
				}
			});
		} else if (view instanceof TextureView) {
			((TextureView) view).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					surfaceCreatedEvent(surface, width, height);
					surfaceChangedEvent(width, height);
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
					surfaceChangedEvent(width, height);
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					surfaceDestroyedEvent();
					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			});
		}
	}

	private void surfaceCreatedEvent(Object surface, int width, int height) {
		bSurfaceSized = false;
		bSurfaceCreated = onRenderingSurfaceCreate(surface, width, height);
	}

	private void surfaceChangedEvent(int width, int height) {
		if (!bSurfaceCreated) {
			return;
		}
		if (!bSurfaceSized) {
			bSurfaceSized = true;
			onRenderingSurfaceInitialize(width, height);
		}
		onRenderingSurfaceUpdate(width, height);
	}

	private void surfaceDestroyedEvent() {
		bSurfaceCreated = false;
		onRenderingSurfaceDestroy();
	}

	/**
	 * @return True while the EGL surface exists.
	 */
	public boolean isSurfaceInitialized() {
		return renderingContext.hasSurface();
	}

	/**
	 * Creates the EGL surface for the native surface and makes the context current on it.
	 */
	public void initializeEGLSurface(Object surface, int width, int height) {
		renderingContext.createSurface(surface);
	}

	public void destroyEGLSurface() {
		renderingContext.destroySurface();
	}

	/**
	 * Called when the view's surface is created.
	 * @return true if the surface is to be initialized once its size is known
	 */
	protected abstract boolean onRenderingSurfaceCreate(Object surface, int width, int height);

	/**
	 * Called with the first size of a created surface.
	 */
	public abstract void onRenderingSurfaceInitialize(int width, int height);

	/**
	 * Called with every size of the surface once it is initialized, and with its first size.
	 */
	public abstract void onRenderingSurfaceUpdate(int width, int height);

	/**
	 * Called when the view's surface is destroyed.
	 */
	protected abstract void onRenderingSurfaceDestroy();
}
