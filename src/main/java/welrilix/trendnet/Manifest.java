/*
 * Holds the app's custom permission name as a string constant.
 */
package welrilix.trendnet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "welrilix.trendnet.permission.C2D_MESSAGE";
    }
}
