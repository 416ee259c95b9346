/*
 * Host part (stand-in for the phone's surface compositor): Robolectric never creates a
 * SurfaceView's surface. This shadow does what the system does: once the view is attached, shown
 * and laid out it creates the surface and calls surfaceCreated and surfaceChanged, when it goes
 * away it calls surfaceDestroyed, and lockCanvas hands out a Canvas backed by a Bitmap of the
 * view's size. What was last posted is drawn where the view is, so a screenshot shows it.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowView {
	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();
	private boolean attached;

	public static SurfaceHost of(SurfaceView view) {
		return (SurfaceHost) Shadow.extract(view);
	}

	@Implementation
	protected void onAttachedToWindow() {
		attached = true;
	}

	@Implementation
	protected void onDetachedFromWindow() {
		attached = false;
		updateSurface();
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Creates, resizes or destroys the surface to match the view, as the system would. */
	@Implementation
	protected void updateSurface() {
		boolean shown = attached && view.getWindowVisibility() == View.VISIBLE
				&& view.getVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0;
		if (shown)
			holder.show(view.getWidth(), view.getHeight());
		else
			holder.destroy();
	}

	/** Takes the surface away and gives a new one, as when the page goes to the background and back. */
	public void recreate() {
		holder.destroy();
		updateSurface();
	}

	/** Draws what was last posted to the surface (a SurfaceView skips draw and dispatches). */
	@Implementation
	public void draw(Canvas canvas) {
		dispatchDraw(canvas);
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		synchronized (holder) {
			if (holder.front != null)
				canvas.drawBitmap(holder.front, 0, 0, null);
		}
	}

	public boolean isCreated() {
		return holder.back != null;
	}

	class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<Callback>();
		private int format = PixelFormat.OPAQUE;
		private final Paint copyPaint = new Paint();
		private Bitmap back, front;

		Holder() {
			copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}

		void show(int w, int h) {
			boolean created = back != null;
			if (created && back.getWidth() == w && back.getHeight() == h)
				return;
			synchronized (this) {
				back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				front = null;
			}
			for (Callback c : new ArrayList<Callback>(callbacks)) {
				if (!created)
					c.surfaceCreated(this);
				c.surfaceChanged(this, format, w, h);
			}
		}

		void destroy() {
			if (back == null)
				return;
			for (Callback c : new ArrayList<Callback>(callbacks))
				c.surfaceDestroyed(this);
			synchronized (this) { // a page kept alive by its timers holds no buffers
				back = null;
				front = null;
			}
		}

		public void addCallback(Callback callback) {
			if (!callbacks.contains(callback))
				callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
			this.format = format;
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public synchronized Canvas lockCanvas() {
			return back == null ? null : new Canvas(back);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			canvas.setBitmap(null); // as on the phone, a posted canvas no longer holds the buffer
			if (back == null)
				return;
			// One front bitmap per surface, reused: the posted frame is copied into it.
			if (front == null)
				front = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
			new Canvas(front).drawBitmap(back, 0, 0, copyPaint);
		}

		public synchronized Rect getSurfaceFrame() {
			return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
