/*
 * Flips a view about a vertical axis through a given centre over 350 ms, combining a Camera Y
 * rotation with a depth shift, and the direction code picks the angles. initialize creates the
 * Camera, so it must run before applyTransformation.
 */
package app.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CameraFlipAnimation extends Animation
{
    private final float centerX;
    private final float centerY;
    private Camera camera;
    private final int direction;

    public CameraFlipAnimation(float x, float y, int dir)
    {
        centerX = x;
        centerY = y;
        direction = dir;
        setDuration(350L);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // translateZ is the camera depth
        float endAngle = 0;
        float translateZ = 400.0F * interpolatedTime;
        float startAngle = 0.0F;
        // Directions 1 and 3 turn from 0 to -90 or 90 degrees while depth rises from 0 to 400;
        // directions 2 and 0 turn from -90 or 90 back to 0 while depth falls from 400 to 0; any
        // other code stays flat at angle 0 and depth 0.
        switch (direction)
        {
        default:
            startAngle = endAngle;
            endAngle = 0.0F;
            translateZ = 0;
            break;
        case 1:
            startAngle = 0.0F;
            endAngle = -90.0F;
            break;
        case 2:
            translateZ = 400.0F  * (1.0F - interpolatedTime);
            endAngle = 0.0F;
            startAngle = -90.0F;
            break;
        case 3:
            endAngle = 90.0F;
            startAngle = 0.0F;
            break;
        case 0:
            translateZ = 400.0F * (1.0F - interpolatedTime);
            endAngle = 0.0F;
            startAngle = 90.0F;
        }

        // Direction 1 at time 0.5 gives angle -45 and depth 200.
        float angle = startAngle + (endAngle - startAngle) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0.0F, 0.0F, translateZ);
        camera.rotateY(angle);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the centre to the origin first and back afterwards makes the rotation pivot on
        // (centerX, centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
}
