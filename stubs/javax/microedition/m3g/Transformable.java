/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Transformable, written for this
 * project's own calls; it is not any vendor's code. It keeps translation T, orientation R (as a
 * unit quaternion) and scale S, and getCompositeTransform returns T * R * S as in JSR 184.
 * setOrientation replaces R; preRotate composes R' = R_new * R; getOrientation returns the angle
 * (degrees) and unit axis of the composite rotation, with angle 0 and a zero axis for no rotation.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float tx;
    private float ty;
    private float tz;
    private float sx = 1.0F;
    private float sy = 1.0F;
    private float sz = 1.0F;
    /** Orientation quaternion (w, x, y, z), kept normalised. */
    private double qw = 1.0;
    private double qx;
    private double qy;
    private double qz;

    Transformable() {
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        double[] q = quaternion(angle, ax, ay, az);
        qw = q[0];
        qx = q[1];
        qy = q[2];
        qz = q[3];
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        double[] a = quaternion(angle, ax, ay, az);
        // q' = a * q (Hamilton product), so the new rotation applies after the current one.
        double w = a[0] * qw - a[1] * qx - a[2] * qy - a[3] * qz;
        double x = a[0] * qx + a[1] * qw + a[2] * qz - a[3] * qy;
        double y = a[0] * qy - a[1] * qz + a[2] * qw + a[3] * qx;
        double z = a[0] * qz + a[1] * qy - a[2] * qx + a[3] * qw;
        double n = Math.sqrt(w * w + x * x + y * y + z * z);
        qw = w / n;
        qx = x / n;
        qy = y / n;
        qz = z / n;
    }

    public void getOrientation(float[] angleAxis) {
        double w = qw;
        double x = qx;
        double y = qy;
        double z = qz;
        if (w < 0.0) {
            w = -w;
            x = -x;
            y = -y;
            z = -z;
        }
        double s = Math.sqrt(x * x + y * y + z * z);
        if (s < 1e-12) {
            angleAxis[0] = 0.0F;
            angleAxis[1] = 0.0F;
            angleAxis[2] = 0.0F;
            angleAxis[3] = 0.0F;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.atan2(s, w));
        angleAxis[1] = (float) (x / s);
        angleAxis[2] = (float) (y / s);
        angleAxis[3] = (float) (z / s);
    }

    public void scale(float sx, float sy, float sz) {
        this.sx *= sx;
        this.sy *= sy;
        this.sz *= sz;
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    public void getTranslation(float[] xyz) {
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    /** Stores T * R * S in transform. */
    public void getCompositeTransform(Transform transform) {
        double w = qw;
        double x = qx;
        double y = qy;
        double z = qz;
        float[] m = transform.m;
        m[0] = (float) ((1.0 - 2.0 * (y * y + z * z)) * sx);
        m[1] = (float) ((2.0 * (x * y - w * z)) * sy);
        m[2] = (float) ((2.0 * (x * z + w * y)) * sz);
        m[3] = tx;
        m[4] = (float) ((2.0 * (x * y + w * z)) * sx);
        m[5] = (float) ((1.0 - 2.0 * (x * x + z * z)) * sy);
        m[6] = (float) ((2.0 * (y * z - w * x)) * sz);
        m[7] = ty;
        m[8] = (float) ((2.0 * (x * z - w * y)) * sx);
        m[9] = (float) ((2.0 * (y * z + w * x)) * sy);
        m[10] = (float) ((1.0 - 2.0 * (x * x + y * y)) * sz);
        m[11] = tz;
        m[12] = 0.0F;
        m[13] = 0.0F;
        m[14] = 0.0F;
        m[15] = 1.0F;
    }

    /** Unit quaternion (w, x, y, z) for angle degrees about (ax, ay, az). */
    private static double[] quaternion(float angle, float ax, float ay, float az) {
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (angle == 0.0F) {
            return new double[] {1.0, 0.0, 0.0, 0.0};
        }
        double half = Math.toRadians(angle) * 0.5;
        double s = Math.sin(half) / len;
        return new double[] {Math.cos(half), ax * s, ay * s, az * s};
    }
}
