/*
 * Rotates a view about its vertical axis for 350 ms while pushing it back in depth, with the angle
 * and depth chosen by a direction code. A Camera created in initialize turns each frame's angle
 * and depth into the transformation matrix, so applyTransformation depends on initialize having
 * run first.
 */
package ui.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    private final float pivotX;
    private final float pivotY;
    private final int direction;
    private Camera camera;

    public FlipAnimation(float pivotX, float pivotY, int direction) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.direction = direction;
        setDuration(350);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees;
        float z;
        final float maxZ = 400.0f;

        // 1 and 3 turn the view away from the front, 0 and 2 turn it back
        switch (direction) {
            case 3:
                // At interpolatedTime 0.5, direction 3 gives z = 200 and 45 degrees; direction 0
                // gives the same values at that point but falls to 0 and 0 at time 1.
                z = maxZ * interpolatedTime;
                degrees = 90.0f * interpolatedTime;
                break;
            case 0:
                z = maxZ * (1.0f - interpolatedTime);
                degrees = 90.0f * (1.0f - interpolatedTime);
                break;
            case 1:
                z = maxZ * interpolatedTime;
                degrees = -90.0f * interpolatedTime;
                break;
            case 2:
                z = maxZ * (1.0f - interpolatedTime);
                degrees = -90.0f * (1.0f - interpolatedTime);
                break;
            default:
                z = 0.0f;
                degrees = 0.0f;
                break;
        }

        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's translation and rotation from piling up on the shared
        // camera.
        camera.save();
        camera.translate(0.0f, 0.0f, z);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // about (pivotX, pivotY) instead of its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
}
