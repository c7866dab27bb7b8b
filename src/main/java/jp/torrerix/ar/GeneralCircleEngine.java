/*
 * Circle engine that puts every detected ellipse in one class and derives its angle from the
 * display rotation. Results are plain CircleEngine.Result objects.
 */
package jp.torrerix.ar;

import android.view.Display;
import android.view.Surface;

import jp.torrerix.math.Ellipse2;
import jp.torrerix.math.Matrix4x4;

public class GeneralCircleEngine extends CircleEngine<CircleEngine.Result> {
    public GeneralCircleEngine(Display display, CameraProperty property) {
        super(display, property);
    }

    @Override
    protected ClassificationResult classifyCircle(Ellipse2 ellipse, Image colorImage) {
        // The base angle follows the display rotation: 0 gives π/2, 90 gives 0 and 270 gives π.
        // 180 or any other value gives 3π/2, since default falls through to that case.
        int rotation = getDisplay().getRotation();
        double baseAngle;
        switch (rotation) {
        case Surface.ROTATION_0:
            baseAngle = Math.PI / 2;
            break;
        case Surface.ROTATION_90:
            baseAngle = 0;
            break;
        case Surface.ROTATION_270:
            baseAngle = Math.PI;
            break;
        default:
        case Surface.ROTATION_180:
            baseAngle = 3 * Math.PI / 2;
        }
        
        // Example: rotation 90 with an ellipse orientation of π/4 gives an angle of -π/4.
        double angle = baseAngle - ellipse.getOrientation();
        return new ClassificationResult(0, angle, 1.0);
    }

    @Override
    protected Result createResult(Integer id, Matrix4x4 transformation, CameraProperty property,
            Ellipse2 ellipse, int order) {
        return new Result(this, id, transformation, property, ellipse);
    }
}
