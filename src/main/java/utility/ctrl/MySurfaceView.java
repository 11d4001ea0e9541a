/*
 * Shows camera frames on a SurfaceView with pinch zoom and drag panning. SetCamCtrl takes the
 * CamCtrl's bitmap vector and registers this view with it; surfaceCreated then starts a thread
 * whose run loop calls Draw every 25 ms until surfaceDestroyed clears m_bHasSurface and joins it.
 * Touch events go through DetectMultiTouch, which updates g_fpScale and movePoint; Draw adds
 * movePoint into the pan offset, clamps it, and then zeroes it. Draw pops the oldest queued frame
 * and keeps it as m_bmVideoSnapshot, so the last frame is redrawn while the queue is empty.
 * SetBlenk and SetErrorMessage draw directly on the caller's thread.
 */
package utility.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.weldevo.dv12.MsgData;

import java.util.Vector;

import welrilix.trendnet.R;

import utility.misc.G;
import utility.misc.Misc;
import utility.text.TextUtil;

public class MySurfaceView extends SurfaceView implements Runnable,
	SurfaceHolder.Callback, View.OnTouchListener
{
    final int THRESHOLD = 60;	
    /**
     * Shared with the CamCtrl given to SetCamCtrl; Draw removes index 0 on each frame that finds
     * it non-empty.
     */
    Vector<Bitmap> bmImageVector;
    SurfaceHolder holder;
    /**
     * Written by the surface callbacks and read by the run loop on the draw thread, so volatile
     * makes the cleared flag visible and ends the loop.
     */
    volatile boolean m_bHasSurface = false;
    Thread th = null;
    CamCtrl m_camCtrl = null;
    /**
     * Zoom factor, kept between 1 and 4 by DetectMultiTouch; Draw resets it to 1 while the camera
     * status is 1.
     */
    float g_fpScale = 1.0F;
    private PTCtrl.POINT m_MouseDown;
    PTCtrl.POINT m_MouseDown2;    
    private int m_cx = 0;
    private int m_cy = 0;
    
    /**
     * A value of -1 means no pinch is in progress; the first two-finger event sets a positive
     * baseline here.
     */
    private float m_FirsttimeTwofingerDistance = -1.0F;
    private float m_LasttimeTwofingerDistance = -1.0F;    
    boolean bIsZooming = false;
    /**
     * movePoint is the pending drag delta that Draw applies once; move is the pan offset in canvas
     * pixels that it accumulates and clamps.
     */
    PTCtrl.POINT movePoint;
    PTCtrl.POINT move = new PTCtrl.POINT(0.0F, 0.0F);
    PTCtrl.POINT midPoint;
    
    /**
     * Last frame drawn; it lets Draw repaint when no new frame is queued, and it is cleared when
     * the surface goes.
     */
    Bitmap m_bmVideoSnapshot = null;
    
    public boolean onTouch(View v, MotionEvent event)
    {
    	// Gesture state is updated here; the event is never consumed
    	this.DetectMultiTouch(event);
    	return false;
	}

	
	/**
	 * Draw calls this on every frame. Status 1 removes the listener, status 3 leaves it as it is,
	 * and any other status installs it.
	 */
	public void SetZoom(boolean bZoomable) {
		if (bZoomable) {
			this.setOnTouchListener(this);
		} else {
			this.setOnTouchListener(null);
		}
	}
	
    /**
     * Returns true for two-finger events, for three or more pointers, and for the single-pointer
     * event that ends a pinch; other single-pointer events return false.
     */
    private boolean DetectMultiTouch(MotionEvent event)
    {
    	boolean bShouldConsumeEvent = true;
    	if(1 == event.getPointerCount())
    	{
    		switch(event.getAction())
    		{
	    		case MotionEvent.ACTION_DOWN:
	    		{
	    			m_MouseDown2 =  new PTCtrl.POINT( event.getX(), event.getY());
	    			break;
	    		}
	    		case MotionEvent.ACTION_UP:
	    		{
	    			// Clears any pending delta when the finger lifts, so Draw applies no stale
	    			// pan.
	    			movePoint = new PTCtrl.POINT(0.0F, 0.0F);
	    			break;
	    		}

	    		
	    		
	    		case MotionEvent.ACTION_MOVE:
	    		{
	    			if (m_FirsttimeTwofingerDistance > 0)	// a pinch just ended: start the drag here
	    				m_MouseDown2 = new PTCtrl.POINT(event.getX(), event.getY());
	    			float nScreenSize = (float)Math.pow(m_cx * m_cx + m_cy * m_cy, 0.5);
	    			Misc.log(1, "scr = %f", nScreenSize);
	    			// The delta is doubled. A 15 px move to the right gives movePoint.X = 30; the
	    			// next line rebases the anchor, so each move is measured from the previous
	    			// event.
	    			movePoint = new PTCtrl.POINT((event.getX()- m_MouseDown2.X)*2.0F, (event.getY() - m_MouseDown2.Y)*2.0F  );
	    			Misc.log(1, "movePoint %f,%f", movePoint.X, movePoint.Y);
	    			m_MouseDown2 =  new PTCtrl.POINT( event.getX(), event.getY());
	    			break;
	    		}
	    		default:
	    			break;
    		}
    	}
    	if(2 == event.getPointerCount())
    	{    		
    		PTCtrl.POINT point1 = new PTCtrl.POINT(event.getX(0), event.getY(0));
    		PTCtrl.POINT point2 = new PTCtrl.POINT(event.getX(1), event.getY(1));    		
    		
    		// The first two-finger event records the baseline distance. Later events compare
    		// against this baseline, not against the previous event.
    		if(m_FirsttimeTwofingerDistance < 0)
    		{
    			m_FirsttimeTwofingerDistance = distance(point1, point2);
    			m_LasttimeTwofingerDistance = m_FirsttimeTwofingerDistance;
    			midPoint = MidPoint(point1, point2);
    			Misc.log(1, "is this 1");
    		}
    		else
    		{    			
    			m_LasttimeTwofingerDistance = distance(point1, point2);
    			Misc.log(1, "is this 2 multi distance is %f", g_fpScale);
    			// Each event adds (current − baseline)/5000, so a held spread keeps growing the
    			// scale. Baseline 200 and current 450 add 0.05 per event; from 3.98 the sum is
    			// 4.03, which clamps to 4. Any sum at or below 1 clamps to 1.
    			if((g_fpScale + (m_LasttimeTwofingerDistance-m_FirsttimeTwofingerDistance)/5000) >= 4)
    			{
    				g_fpScale = 4;
    			}
    			else if((g_fpScale + (m_LasttimeTwofingerDistance-m_FirsttimeTwofingerDistance)/5000) <= 1)
    			{
    				g_fpScale = 1;
    			}
    			else 
    			{
    				g_fpScale = g_fpScale + (m_LasttimeTwofingerDistance-m_FirsttimeTwofingerDistance)/5000;
    			}
    			if(g_fpScale != 1)
    			{
    				bIsZooming = true;
    			}
    			else 
    			{
    				bIsZooming = false;
				}
     		}
    		
    	}
    	else if(event.getPointerCount() < 3)
    	{
    		if((2 != event.getPointerCount()))
    		{
    			if(m_FirsttimeTwofingerDistance > 0)
	    		{
	    			if(m_FirsttimeTwofingerDistance > m_LasttimeTwofingerDistance)
	    			{

	    			}
	    			else
	    			{

	    			}
	    			// Resetting the baseline makes the next two-finger contact start a fresh
	    			// pinch.
	    			m_FirsttimeTwofingerDistance = -1;
	    			if(null != m_MouseDown)
	    			{
		    			m_MouseDown.X = -1.0F;
		    			m_MouseDown.Y = -1.0F;	    				
	    			}
	    		}
    			else
    			{
    				bShouldConsumeEvent = false;
    			}
    		}
    		else
    		{
    			bShouldConsumeEvent = false;
    		}
    	}
    	
    	// No branch clears the flag when there are three or more pointers, so those events report
    	// true.
    	return bShouldConsumeEvent;
    }
    
    /**
     * Euclidean distance; (0,0) and (30,40) give 50.
     */
    private static float distance(PTCtrl.POINT point1, PTCtrl.POINT point2)
    {
    	return (float)Math.pow(Math.pow(point1.X - point2.X, 2) +  Math.pow(point1.Y - point2.Y, 2), 0.5);
    }
    
    private static PTCtrl.POINT MidPoint(PTCtrl.POINT point1, PTCtrl.POINT point2)
    {
    	// Averages the coordinates; the abs only matters if a sum is negative.
    	return new PTCtrl.POINT(Math.abs(point2.X + point1.X) / 2.0F, Math.abs(point2.Y + point1.Y)/2.0F);
    }
    
	/**
	 * Draw does nothing until this is called. SetView hands this view to the CamCtrl, and frames
	 * it adds to the shared vector are then drawn.
	 */
	public void SetCamCtrl(CamCtrl camCtrl) {
		m_camCtrl = camCtrl;
		bmImageVector = camCtrl.GetVector();
		camCtrl.SetView(this);
	}
	
	public MySurfaceView(Context context) {
		super(context);
		Init();
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	/**
	 * movePoint must be non-null before the first Draw, which reads it even if no touch has
	 * happened yet.
	 */
	public void Init() {
		m_bHasSurface = false;
		holder = getHolder();
		holder.addCallback(this);
		movePoint = new PTCtrl.POINT(0,0);
		g_fpScale = 1;
	}

	/**
	 * Creates a new thread on each call; surfaceCreated calls it once per surface lifetime.
	 */
	public void Start() {
		th = new Thread(this);
		th.start();
	}
	
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height){
		Misc.log(1, "surface changed");   
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Misc.log(1, "surface created");
		// The flag is set before Start, so the new thread's loop does not exit at once.
		m_bHasSurface = true;
		Start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Misc.log(1, "surface destroyed");
		// Clearing the flag must come before the join; otherwise the run loop never ends and the
		// join blocks.
		m_bHasSurface = false;
		// The draw thread finishes its frame before the snapshot goes and a new surface comes.
		try {if (th != null) th.join();} catch (InterruptedException e) {e.printStackTrace();}
		m_bmVideoSnapshot = null;
	}

	/**
	 * Each pass is a draw plus a 25 ms sleep, which caps the rate at about 40 frames per second.
	 */
	public void run() {
		while (m_bHasSurface) {
			Draw();
			SystemClock.sleep(25);
		}
	}
	
	void Draw() {
		if (null == m_camCtrl)
			return;
		switch (m_camCtrl.GetStatus()) {
		// Status 1 disables gestures, resets the zoom and draws nothing; status 3 only skips
		// drawing.
		case 1:
			SetZoom(false);
			g_fpScale = 1.0F;
			return;
		case 3:
			return;
		default:
			SetZoom(true);			
			break;
		}

		// Returns before lockCanvas, so nothing is locked when there is neither a queued frame nor
		// an earlier snapshot.
		if ((null == bmImageVector || bmImageVector.isEmpty())
				&& (null == m_bmVideoSnapshot))
			return;
		Canvas canvas = holder.lockCanvas();
		if (null == canvas)
			return;
		try {
			canvas.drawColor(Color.BLACK);
			if (!((null == bmImageVector) || bmImageVector.isEmpty())) {
				m_bmVideoSnapshot = bmImageVector.remove(0);
			}
			Matrix needleTransMatrix = new Matrix();
			move.X += movePoint.X;
			move.Y += movePoint.Y;

			// The scaled image's left edge is −W(s−1)/2 + move.X, so move.X stays within
			// ±W(s−1)/2. With W = 1000 and s = 2, a move.X of 700 clamps to 500 and one of −800
			// clamps to −500. At s = 1 it is forced to 0.
			if (0.0F - canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F + move.X > 0.0F) {
				move.X = canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F;
			} else if (canvas.getWidth()
					- (0.0F - canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F + move.X) > canvas
					.getWidth() * 1.0F * g_fpScale) {
				move.X = -canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F;
			}

			// In portrait the frame is fitted to the canvas width and centred vertically. If its
			// zoomed height exceeds the canvas, move.Y is clamped so that the top stays at or
			// above 0 and the bottom at or below H; otherwise it is centred. For example, with W =
			// 1080, H = 1920, a 640×480 frame and s = 3, the top is −255 + move.Y, so move.Y stays
			// within ±255.
			if (IsPortrait()) {
				float portraitHeight = ((canvas.getWidth() * m_bmVideoSnapshot.getHeight() * 1.0F) / m_bmVideoSnapshot
						.getWidth())
						* 1.0F * g_fpScale;

				if (portraitHeight > canvas.getHeight()) {
					if ((canvas.getHeight() * 1.0F / 2.0F)
							- (canvas.getWidth()
									* m_bmVideoSnapshot.getHeight() * 1.0F / m_bmVideoSnapshot
										.getWidth()) / 2.0F
							- (canvas.getWidth()
									* m_bmVideoSnapshot.getHeight()
									* 1.0F
									/ m_bmVideoSnapshot.getWidth()
									* (g_fpScale - 1.0F) / 2.0F) + this.move.Y > 0.0F) {
						Misc.log(1, "why 1 %f, %f  %f", (canvas.getHeight() * canvas.getWidth() * 1.0F / m_bmVideoSnapshot.getWidth())
								* 1.0F * g_fpScale,canvas.getHeight()*1.0F, (canvas.getWidth() * 1.0F / m_bmVideoSnapshot.getWidth()) * 1.0F * g_fpScale);
						move.Y = -((canvas.getHeight() * 1.0F / 2.0F)
								- (canvas.getWidth()
										* m_bmVideoSnapshot.getHeight() * 1.0F / m_bmVideoSnapshot
											.getWidth()) / 2.0F - (canvas
									.getWidth()
									* m_bmVideoSnapshot.getHeight()
									* 1.0F
									/ m_bmVideoSnapshot.getWidth()
									* (g_fpScale - 1.0F) / 2.0F));
					} else if (canvas.getHeight()
							- ((canvas.getHeight() * 1.0F / 2.0F)
									- (canvas.getWidth()
											* m_bmVideoSnapshot.getHeight()
											* 1.0F / m_bmVideoSnapshot
												.getWidth()) / 2.0F
									- (canvas.getWidth()
											* m_bmVideoSnapshot.getHeight()
											* 1.0F / m_bmVideoSnapshot
												.getWidth()) * (g_fpScale - 1.0F)
									/ 2.0F + this.move.Y) > (canvas.getWidth()
							* m_bmVideoSnapshot.getHeight() * 1.0F / m_bmVideoSnapshot
								.getWidth())
							* 1.0F
							* g_fpScale) {
						Misc.log(1, "why 2 ");
						move.Y = (canvas.getHeight() * 1.0F / 2.0F)
								- (canvas.getWidth()
										* m_bmVideoSnapshot.getHeight() * 1.0F / m_bmVideoSnapshot
											.getWidth()) / 2.0F
								- (canvas.getWidth()
										* m_bmVideoSnapshot.getHeight() * 1.0F / m_bmVideoSnapshot
											.getWidth()) * (g_fpScale - 1.0F) / 2.0F;
					}
				} else {
					this.move.Y = 0.0F;
				}
			} else if (0.0F - canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F + move.Y > 0.0F) {
				move.Y = canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F;
			} else if (canvas.getHeight()
					- (0.0F - canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F + move.Y) > canvas.getHeight() * 1.0F * g_fpScale) {
				Misc.log(1, "%f , %f, %f", canvas.getHeight() * 1.0F,
						canvas.getHeight() * 1.0F * g_fpScale,
						0.0F - canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F
								+ move.Y);
				move.Y = canvas.getHeight() + canvas.getWidth()
						* (g_fpScale - 1.0F) / 2.0F - canvas.getHeight()
						* 1.0F * g_fpScale;
			}
			// Portrait scales both axes by W/w·s, which keeps the aspect ratio. Landscape scales
			// each axis separately to fill the canvas.
			if (IsPortrait()) {
				needleTransMatrix.postScale(
						((canvas.getWidth() * 1.0F / m_bmVideoSnapshot
								.getWidth()) * 1.0F * g_fpScale), (canvas
								.getWidth() * 1.0F / m_bmVideoSnapshot
								.getWidth())
								* 1.0F * g_fpScale);
				needleTransMatrix.postTranslate(0.0F - canvas.getWidth()
						* (g_fpScale - 1.0F) / 2.0F + move.X, (canvas
						.getHeight()
						* 1.0F
						/ 2.0F
						- (canvas.getWidth()
								* m_bmVideoSnapshot.getHeight() * 1.0F / m_bmVideoSnapshot
								.getWidth()) / 2.0F - (canvas.getWidth()
						* m_bmVideoSnapshot.getHeight() * 1.0F
						/ m_bmVideoSnapshot.getWidth() * (g_fpScale - 1.0F) / 2.0F))
						+ this.move.Y);
			} else {
				needleTransMatrix.postScale(
						(canvas.getWidth() * 1.0F / m_bmVideoSnapshot
								.getWidth())
								* 1.0F * g_fpScale, (canvas.getHeight()
								* 1.0F / m_bmVideoSnapshot.getHeight())
								* 1.0F * g_fpScale);
				needleTransMatrix.postTranslate(0.0F - canvas.getWidth()
						* (g_fpScale - 1.0F) / 2.0F + move.X, 0.0F
						- canvas.getWidth() * (g_fpScale - 1.0F) / 2.0F
						+ move.Y);
			}
			// Zeroed here so that each drag delta moves the image only once.
			movePoint = new PTCtrl.POINT(0.0F, 0.0F);
			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);

			canvas.drawBitmap(m_bmVideoSnapshot, needleTransMatrix, paint2);
			// In relay mode in portrait, text is drawn below the image. m_nTotal_duration picks
			// the message: −1 gives the full-relay text, 120 gives 2 minutes, 150 gives 2 minutes
			// and 30 seconds, and 45 gives 45 seconds. A plural "s" is added for any count other
			// than 1.
			if ((m_camCtrl.isRelay) && (IsPortrait())) {
				Paint paint3 = new Paint();
				Rect bound = new Rect();
				int font_size2 = this.getResources().getDimensionPixelSize(R.dimen.font_size2);
				paint3.setTextSize(font_size2);
				paint3.getTextBounds("abcE", 0, 4, bound);
				String strError = null;
				if (m_camCtrl.m_nTotal_duration == -1) {
					strError = getResources().getString(
							R.string.IDS_ERROR_MESSAGE_N04_FULLRELAY);
				} else if ((m_camCtrl.m_nTotal_duration / 60 != 0)
						&& (m_camCtrl.m_nTotal_duration % 60 == 0)) {
					strError = String.format(getResources().getString(R.string.IDS_ERROR_MESSAGE_N04_MINUTES),
							new Object[] {
							Integer.valueOf(m_camCtrl.m_nTotal_duration / 60),
							m_camCtrl.m_nTotal_duration / 60 != 1 ? "s" : "" });
				} else if ((m_camCtrl.m_nTotal_duration / 60 != 0)
						&& (m_camCtrl.m_nTotal_duration % 60 != 0)) {
					strError = String
							.format(getResources()
									.getString(
											R.string.IDS_ERROR_MESSAGE_N04_MINUTES_SECONDS),
									new Object[] {
											Integer.valueOf(m_camCtrl.m_nTotal_duration / 60),
											(m_camCtrl.m_nTotal_duration / 60) != 1 ? "s" : "",
											Integer.valueOf(m_camCtrl.m_nTotal_duration % 60),
											(m_camCtrl.m_nTotal_duration % 60) != 1 ? "s" : "" });
				} else {
					strError = String
							.format(getResources().getString(
									R.string.IDS_ERROR_MESSAGE_N04_SECONDS),
									new Object[] { Integer.valueOf(m_camCtrl.m_nTotal_duration),
									(m_camCtrl.m_nTotal_duration % 60) != 1 ? "s" : "" });
				}
				// x = 10, y = H/2 plus half the fitted (unzoomed) image height, using integer
				// division, so the text starts just under the centred frame.
				TextUtil text = new TextUtil(strError, 10,
						(canvas.getHeight() / 2)
								+ ((canvas.getWidth()
										* m_bmVideoSnapshot.getHeight() / m_bmVideoSnapshot
										.getWidth()) / 2), canvas.getWidth()
								- 10, canvas.getHeight(), Color.BLACK,
						Color.WHITE, 255, font_size2);
				text.InitText();
				text.DrawText(canvas);

				// A red second line is drawn when lmi.Duration is under 60 and not −1. It sits the
				// first block's line count times its line height, plus 20 px, further down.
				if ((MsgData.lmi.Duration != -1) && (MsgData.lmi.Duration < 60)) {
					String availableSecond = String.format(this.getResources().getString(R.string.IDS_N04AVAILABLE_FORMAT), new Object[] {
							Integer.valueOf(MsgData.lmi.Duration),
							MsgData.lmi.Duration != 1 ? "s" : "" });

					TextUtil text2 = new TextUtil(
							availableSecond,
							10,
							(canvas.getHeight() / 2)
									+ ((canvas.getWidth()
											* m_bmVideoSnapshot.getHeight() / m_bmVideoSnapshot
											.getWidth()) / 2)
									+ text.GetTextLine() * text.GetTextHeight()
									+ 20, canvas.getWidth() - 10, canvas
									.getHeight(), Color.BLACK, Color.RED, 255,
							font_size2);
					text2.InitText();
					text2.DrawText(canvas);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		holder.unlockCanvasAndPost(canvas);
	}
	
	boolean IsPortrait()
    {
    	DisplayMetrics metric = new DisplayMetrics();
    	G.g_windowManager.getDefaultDisplay().getMetrics(metric);
		// Both sides are multiplied by the same density, so this is in effect width < height; a
		// square display counts as landscape.
		return (int) Math.ceil(metric.widthPixels * metric.density) < (int) Math
				.ceil(metric.heightPixels * metric.density);
    }    
	
    /**
     * Paints the surface black once. The draw loop paints over it on its next frame if a frame or
     * snapshot is still available.
     */
    public void SetBlenk() {
		if (m_bHasSurface)
		{
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.BLACK);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public void SetErrorMessage(String strText) {
		Canvas canvas = null;
		try {
			if (m_bHasSurface) {
				canvas = holder.lockCanvas();
				Rect r = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				Rect bound = new Rect();
				Paint paint = new Paint();
				int font_size = getResources().getDimensionPixelSize(
						R.dimen.font_size);
				paint.setTextSize(font_size);
				paint.getTextBounds(strText, 0, strText.length(), bound);
				int textwidth = bound.width();
				int textheight = bound.height();
				paint.setColor(Color.WHITE);
				canvas.drawColor(Color.BLACK);
				Misc.log(1, "textwidth = %d, canvas width = %d", strText
						.length()
						* textwidth, canvas.getWidth() - 20);
				TextUtil text;
				// Text wider than the canvas starts at x = 10; otherwise it is centred. With a
				// canvas 1080 wide and text 400 wide, it starts at x = 340.
				if (textwidth > canvas.getWidth()) {
					text = new TextUtil(strText, 10, 10, canvas.getWidth() - 10,
							canvas.getHeight(), Color.BLACK, Color.WHITE, 255,
							font_size);
				} else {
					text = new TextUtil(strText,
							(canvas.getWidth() - textwidth) / 2, 10, canvas
									.getWidth() - 10, canvas.getHeight(),
							Color.BLACK, Color.WHITE, 255, font_size);
				}
				text.InitText();
				text.DrawText(canvas);
			}
		} catch (Throwable e) {
			// Failures are only logged at level 5, and any locked canvas is still posted in the
			// finally block.
			Misc.log(5,
					"IPcamImageView::setImageResource() failed to set imageresource");
			Misc.log(5, e.getMessage());
		} finally {
			// A locked canvas is posted even when drawing throws, as in Draw.
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
	}
	public void setImageResourceOriAndText(int resId, String msg, int type) 
	{
		
	}

}
