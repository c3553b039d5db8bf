/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package quavivo.maqraafatima;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "quavivo.maqraafatima.permission.C2D_MESSAGE";
    }
}
