/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Transform, written for this
 * project's own calls; it is not any vendor's code. A real 4x4 float matrix kept row-major
 * (m[row * 4 + col]); every post* operation multiplies on the right: this = this * X.
 */
package javax.microedition.m3g;

public class Transform {

    /** Row-major 4x4 matrix; package-private so Camera and Transformable can fill it. */
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    /** Copies the matrix into the first 16 elements of matrix, row by row. */
    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiplyRight(transform.m);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            int i = r * 4;
            m[i + 3] = (float) ((double) m[i] * tx + (double) m[i + 1] * ty + (double) m[i + 2] * tz + m[i + 3]);
        }
    }

    /** Right-multiplies a rotation of angle degrees (counter-clockwise) about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        float[] r = new float[16];
        rotationMatrix(Math.toRadians(angle), ax / len, ay / len, az / len, r);
        multiplyRight(r);
    }

    /** Writes the 4x4 rotation by angle radians about the unit axis (x, y, z) into r. */
    static void rotationMatrix(double angle, double x, double y, double z, float[] r) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1.0 - c;
        r[0] = (float) (t * x * x + c);
        r[1] = (float) (t * x * y - s * z);
        r[2] = (float) (t * x * z + s * y);
        r[3] = 0.0F;
        r[4] = (float) (t * x * y + s * z);
        r[5] = (float) (t * y * y + c);
        r[6] = (float) (t * y * z - s * x);
        r[7] = 0.0F;
        r[8] = (float) (t * x * z - s * y);
        r[9] = (float) (t * y * z + s * x);
        r[10] = (float) (t * z * z + c);
        r[11] = 0.0F;
        r[12] = 0.0F;
        r[13] = 0.0F;
        r[14] = 0.0F;
        r[15] = 1.0F;
    }

    /** this = this * b (b row-major). */
    void multiplyRight(float[] b) {
        float[] out = new float[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                double sum = 0.0;
                for (int k = 0; k < 4; k++) {
                    sum += (double) m[r * 4 + k] * b[k * 4 + c];
                }
                out[r * 4 + c] = (float) sum;
            }
        }
        System.arraycopy(out, 0, m, 0, 16);
    }
}
