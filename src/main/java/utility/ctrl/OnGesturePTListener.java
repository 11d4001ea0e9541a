/*
 * Turns a fling into one of eight compass directions and posts it to a Handler as an empty message
 * whose what field is the direction code. Only onFling does any work; the other callbacks return
 * false or do nothing. DetectDirection first rejects short moves, then sorts the move by the ratio
 * of its vertical distance to its horizontal distance.
 */
package utility.ctrl;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnGesturePTListener implements GestureDetector.OnGestureListener {
	public final static int 		GESTURE_UNKNOWN 	= 0;
	public final static int 		GESTURE_UP		 	= 1;
	public final static int 		GESTURE_RIGHT_UP 	= 2;
	public final static int 		GESTURE_RIGHT	 	= 3;
	public final static int 		GESTURE_RIGHT_DOWN 	= 4;
	public final static int 		GESTURE_DOWN 		= 5;	
	public final static int 		GESTURE_LEFT_DOWN 	= 6;		
	public final static int 		GESTURE_LEFT 		= 7;		
	public final static int 		GESTURE_LEFT_UP 	= 8;	
	
	/**
	 * These are tan 22.5° and tan 67.5°. A ratio |dy|/|dx| below the first counts as horizontal,
	 * above the second as vertical, and in between as diagonal, which gives eight 45° sectors.
	 */
	private final float SLOPE_225 = 0.41421f;
	private final float SLOPE_675 = 2.41421f;
    /**
     * Moves shorter than this, in MotionEvent coordinate units, give GESTURE_UNKNOWN; for example
     * dx 20 and dy 20 is about 28.3 long and is rejected.
     */
    private final float FLING_MIN_DISTANCE = 30;
    private Handler m_GesturePThandler = null;
    
    public OnGesturePTListener(Handler GesturePThandler)
	{
    	m_GesturePThandler =GesturePThandler;
	}
    
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) 				
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) 
	{
		// With no handler the direction is never worked out. Returning false leaves the event
		// unconsumed.
		if(m_GesturePThandler!=null)
			m_GesturePThandler.sendEmptyMessage(DetectDirection(e1,e2));
		return false;
	}
	
	/**
	 * Screen Y grows downward, so a positive dy maps to DOWN. Example: dx 50, dy 60 is about 78
	 * long with ratio 1.2, between the two slopes, so it gives GESTURE_RIGHT_DOWN; dx 100, dy -30
	 * has ratio 0.3 and gives GESTURE_RIGHT.
	 */
	private int DetectDirection(MotionEvent e1, MotionEvent e2) 
	{
		int direction = GESTURE_UNKNOWN;

		float MovementX = e2.getX() - e1.getX();
		float MovementY = e2.getY() - e1.getY();
		
		if(Math.sqrt(Math.pow(MovementX, 2) + Math.pow(MovementY, 2)) < FLING_MIN_DISTANCE)
		{
			direction = GESTURE_UNKNOWN;
		}
		else if (MovementX == 0)
		{
			if (MovementY == 0)
			{
				direction = GESTURE_UNKNOWN;
			}
			else if (MovementY > 0)
			{
				direction = GESTURE_DOWN;
			}
			else
			{
				direction = GESTURE_UP;
			}
		}
		else
		{
			// MovementX is non-zero on this branch, so the division is defined.
			float dividingLine = Math.abs(MovementY) / Math.abs(MovementX);
			if( MovementX > 0 )
			{
				if(MovementY == 0) 
				{
					direction = GESTURE_RIGHT;
				}
				else if(MovementY > 0)
				{
					if (dividingLine < SLOPE_225)
					{
						direction = GESTURE_RIGHT;
					}
					else if (dividingLine > SLOPE_675)
					{
						direction = GESTURE_DOWN;
					}
					else
					{
						direction = GESTURE_RIGHT_DOWN; 
					}
				}
				else
				{
					
					if (dividingLine < SLOPE_225)
					{
						direction = GESTURE_RIGHT;
					}
					else if (dividingLine > SLOPE_675)
					{
						direction = GESTURE_UP;
					}
					else
					{
						direction = GESTURE_RIGHT_UP;
					}
				}
			}
			else
			{
				if(MovementY == 0) 
				{
					direction = GESTURE_LEFT;
				}
				else if(MovementY > 0)
				{
					if (dividingLine < SLOPE_225)
					{
						direction = GESTURE_LEFT;
					}
					else if (dividingLine > SLOPE_675)
					{
						direction = GESTURE_DOWN;
					}
					else
					{
						direction = GESTURE_LEFT_DOWN;
					}						
				}
				else
				{
					if (dividingLine < SLOPE_225)
					{
						direction = GESTURE_LEFT;
					}
					else if (dividingLine > SLOPE_675)
					{
						direction = GESTURE_UP;
					}
					else
					{
						direction = GESTURE_LEFT_UP;
					}			
				}
			}
		}
		return direction;
	}
}
