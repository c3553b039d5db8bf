/*
 * Rotates the image shown in an ImageView or ImageButton by a number of degrees about its top-left
 * corner. It does this by switching the view to matrix scaling and installing a rotation matrix.
 */
package quavivo.maqraafatima.utils;

import android.graphics.Matrix;
import android.widget.ImageButton;
import android.widget.ImageView;

public class UiUtils {
    public static void rotateImageByAngle(ImageView imageView, float angle) {
        Matrix matrix = new Matrix();
        // Without MATRIX scaling the view ignores the image matrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);// required
        matrix.postRotate(angle, 0, 0);
        imageView.setImageMatrix(matrix);
    }
    public static void rotateImageByAngle(ImageButton imageButton, float angle) {
        Matrix matrix = new Matrix();
        imageButton.setScaleType(ImageView.ScaleType.MATRIX);// required
        matrix.postRotate(angle, 0, 0);
        imageButton.setImageMatrix(matrix);
    }
}
