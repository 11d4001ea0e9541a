/*
 * Stands in for the display surface of android.view.SurfaceView (the renderer). Robolectric's own
 * SurfaceView shadow gives a holder whose lockCanvas() returns null, so utility.ctrl.MySurfaceView
 * would draw nothing. This shadow (it extends that one) gives each SurfaceView a holder backed by
 * a Bitmap of the view's size: lockCanvas() returns a Canvas on the back bitmap,
 * unlockCanvasAndPost() copies it to the front bitmap (the "screen"). Once the view is attached
 * and laid out with a size, the callbacks get surfaceCreated and surfaceChanged (again on a size
 * change); on detach they get surfaceDestroyed. The view itself draws the front bitmap, so a
 * screenshot of the window (root.draw(canvas)) shows what was last posted.
 *
 * Tests and the start read what was drawn with lastFrame(view) (or lastFrame() for the surface
 * that posted last) and can count posts with postedFrames(view).
 */
package welrilix.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewHolder extends ShadowSurfaceView {

	@RealObject
	private SurfaceView surfaceView;

	private final BitmapHolder bitmapHolder = new BitmapHolder();
	private ViewTreeObserver observer;
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayout;
	private final View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View v) {
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			onDetach();
		}
	};

	private static volatile WeakReference<BitmapHolder> lastPosted = new WeakReference<BitmapHolder>(null);
	/** Holders that have callbacks but whose surface was never created (weakly held) -> since when. */
	private static final Map<BitmapHolder, Long> PENDING = new WeakHashMap<BitmapHolder, Long>();
	/** A view still without a surface this long after its callback came is not waited for. */
	static final long PENDING_MAX_AGE_MILLIS = 10_000;

	/**
	 * Whether some SurfaceView got a callback less than 10 s ago and still waits for its first
	 * surface (its activity is being created and not yet laid out).
	 */
	public static boolean surfacePending() {
		long now = System.currentTimeMillis();
		synchronized (PENDING) {
			for (Long since : PENDING.values())
				if (now - since < PENDING_MAX_AGE_MILLIS)
					return true;
			return false;
		}
	}

	/**
	 * Waits (at most maxMillis, never on the main thread, which makes the surfaces) until no
	 * SurfaceView waits for its first surface. The cloud stand-in calls it so that, as on a phone,
	 * the video surface exists before a network answer (and an error message drawn on it) comes.
	 */
	public static void awaitPendingSurfaces(long maxMillis) {
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
			return;
		long end = System.currentTimeMillis() + maxMillis;
		while (surfacePending() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	// ------------------------------------------------------------------ for tests and the start

	/** A copy of what the view's surface showed last (the last posted canvas), or null. */
	public static Bitmap lastFrame(SurfaceView view) {
		return holderOf(view).copyFront();
	}

	/** A copy of what the surface that posted last shows, or null. */
	public static Bitmap lastFrame() {
		BitmapHolder h = lastPosted.get();
		return h == null ? null : h.copyFront();
	}

	/** How many canvases the view's surface has posted. */
	public static long postedFrames(SurfaceView view) {
		return holderOf(view).posted;
	}

	/** Whether the view's surface exists (between surfaceCreated and surfaceDestroyed). */
	public static boolean hasSurface(SurfaceView view) {
		return holderOf(view).created;
	}

	private static BitmapHolder holderOf(SurfaceView view) {
		ShadowSurfaceViewHolder s = Shadow.extract(view);
		return s.bitmapHolder;
	}

	// ------------------------------------------------------------------ shadowed methods

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return bitmapHolder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		// As in Robolectric's shadow, no real surface is made; the surface appears with the layout.
		ViewTreeObserver vto = surfaceView.getViewTreeObserver();
		if (observer != null && observer.isAlive())
			observer.removeOnGlobalLayoutListener(layoutListener);
		observer = vto;
		vto.addOnGlobalLayoutListener(layoutListener);
		surfaceView.removeOnAttachStateChangeListener(detachListener);
		surfaceView.addOnAttachStateChangeListener(detachListener);
		if (surfaceView.isLaidOut())
			surfaceView.post(this::onLayout);
	}

	/** The view draws its surface's picture (what a screenshot of the window would show). */
	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		bitmapHolder.drawFrontOn(canvas, surfaceView.getWidth(), surfaceView.getHeight());
	}

	// ------------------------------------------------------------------ surface life cycle

	private void onLayout() {
		int w = surfaceView.getWidth(), h = surfaceView.getHeight();
		if (w <= 0 || h <= 0 || !surfaceView.isAttachedToWindow())
			return;
		BitmapHolder bh = bitmapHolder;
		if (!bh.created) {
			bh.create(w, h);
			for (SurfaceHolder.Callback cb : bh.callbacks)
				cb.surfaceCreated(bh);
			for (SurfaceHolder.Callback cb : bh.callbacks)
				cb.surfaceChanged(bh, bh.format, bh.width, bh.height);
		} else if (!bh.fixedSize && (w != bh.width || h != bh.height)) {
			bh.resize(w, h);
			for (SurfaceHolder.Callback cb : bh.callbacks)
				cb.surfaceChanged(bh, bh.format, bh.width, bh.height);
		}
	}

	private void onDetach() {
		if (observer != null && observer.isAlive())
			observer.removeOnGlobalLayoutListener(layoutListener);
		observer = null;
		BitmapHolder bh = bitmapHolder;
		bh.notPending();
		if (bh.created) {
			for (SurfaceHolder.Callback cb : bh.callbacks)
				cb.surfaceDestroyed(bh);
			bh.created = false;
		}
	}

	// ------------------------------------------------------------------ the holder

	/** A SurfaceHolder whose surface is a pair of Bitmaps. */
	public static final class BitmapHolder implements SurfaceHolder {
		final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		final Semaphore lock = new Semaphore(1);
		final Object frontLock = new Object();
		volatile boolean created, fixedSize, everCreated;
		volatile int width, height, format = PixelFormat.RGBA_8888;
		volatile long posted;
		private Bitmap back, front;
		private volatile boolean locked;
		private static final Paint COPY = new Paint();
		static {
			COPY.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}

		synchronized void create(int w, int h) {
			if (!fixedSize) {
				width = w;
				height = h;
			}
			allocate();
			created = true;
			everCreated = true;
			notPending();
		}

		void notPending() {
			synchronized (PENDING) {
				PENDING.remove(this);
			}
		}

		synchronized void resize(int w, int h) {
			width = w;
			height = h;
			if (created)
				allocate();
		}

		private void allocate() {
			boolean got = false;
			try {
				got = lock.tryAcquire(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			try {
				Bitmap b = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
				b.eraseColor(Color.BLACK);
				Bitmap f = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
				f.eraseColor(Color.BLACK);
				synchronized (frontLock) {
					back = b;
					front = f;
				}
			} finally {
				if (got)
					lock.release();
			}
		}

		Bitmap copyFront() {
			synchronized (frontLock) {
				return posted == 0 || front == null ? null : front.copy(Bitmap.Config.ARGB_8888, false);
			}
		}

		void drawFrontOn(Canvas canvas, int w, int h) {
			synchronized (frontLock) {
				if (posted == 0 || front == null || w <= 0 || h <= 0)
					return;
				canvas.drawBitmap(front, null, new Rect(0, 0, w, h), null);
			}
		}

		@Override
		public void addCallback(Callback callback) {
			if (callback != null && !callbacks.contains(callback))
				callbacks.add(callback);
			if (!everCreated)
				synchronized (PENDING) {
					PENDING.putIfAbsent(this, System.currentTimeMillis());
				}
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int w, int h) {
			fixedSize = true;
			resize(w, h);
		}

		@Override
		public void setSizeFromLayout() {
			fixedSize = false;
		}

		@Override
		public void setFormat(int f) {
			format = f;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		/** A Canvas on the back bitmap, or null when there is no surface (or it stays locked 1 s). */
		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			if (!created)
				return null;
			try {
				if (!lock.tryAcquire(1, TimeUnit.SECONDS))
					return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			Bitmap b;
			synchronized (frontLock) {
				b = back;
			}
			if (!created || b == null) {
				lock.release();
				return null;
			}
			locked = true;
			Canvas c = new Canvas(b);
			if (dirty != null)
				c.clipRect(dirty);
			return c;
		}

		@Override
		public Canvas lockHardwareCanvas() {
			return lockCanvas(null);
		}

		/** Shows what was drawn: the back bitmap is copied to the front one. */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			if (!locked)
				return;
			try {
				synchronized (frontLock) {
					if (back != null && front != null) {
						Canvas fc = new Canvas(front);
						fc.drawBitmap(back, 0, 0, COPY);
						posted++;
					}
				}
				lastPosted = new WeakReference<BitmapHolder>(this);
			} finally {
				locked = false;
				lock.release();
			}
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, width, height);
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
