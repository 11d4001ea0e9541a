/*
 * Defines the contract for pan/tilt control: directional moves, patrol and preset points. It also
 * holds the small value types used with those calls.
 */
package utility.Interface;

public interface IPTCtrl {
   /**
    * Direction codes run clockwise from UP (1) to LEFT_UP (8), with NONE as 0.
    */
   public class DIR
   {
	   public static final int NONE = 0;
	   public static final int UP = 1;
	   public static final int RIGHT_UP = 2;
	   public static final int RIGHT = 3;
	   public static final int RIGHT_DOWN = 4;
	   public static final int DOWN = 5;
	   public static final int LEFT_DOWN = 6;
	   public static final int LEFT = 7;
	   public static final int LEFT_UP = 8;
   }
   public class POINT
   {
     public float X = 0.0f;
     public float Y = 0.0f;
     public POINT(float x, float y){ X = x; Y = y; }
   }
   /**
    * One preset as returned by GetPresetList: a name and integer coordinates.
    */
   public class PtProfile 
   {
     public String name = null;
     public int  x = 0;
     public int  y = 0;
   }
   public void PTAction(int nAction); 
   public boolean HasPatrol();
   public void PTPatrol();
   public void PresetPoint(int nIndex);
   public PtProfile[] GetPresetList();
   public boolean PresetAlready();
}
