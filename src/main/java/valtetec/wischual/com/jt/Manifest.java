/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package valtetec.wischual.com.jt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "buildconstruct.wischual.com.jt.permission.C2D_MESSAGE";
    }
}
