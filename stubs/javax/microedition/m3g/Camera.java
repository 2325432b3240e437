/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.Camera, written for this project's
 * own calls; it is not any vendor's code. setPerspective stores the parameters and getProjection
 * writes the JSR 184 perspective matrix (row-major), with h = tan(fovy / 2):
 *   [ 1/(aspect*h)  0    0                 0               ]
 *   [ 0             1/h  0                 0               ]
 *   [ 0             0    -(near+far)/(far-near)  -2*near*far/(far-near) ]
 *   [ 0             0    -1                0               ]
 * A new camera has the GENERIC projection with an identity matrix.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private float fovy;
    private float aspect;
    private float near;
    private float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
        this.projectionType = PERSPECTIVE;
    }

    public int getProjection(Transform transform) {
        float[] m = transform.m;
        if (projectionType == PERSPECTIVE) {
            double h = Math.tan(Math.toRadians(fovy) * 0.5);
            double n = near;
            double f = far;
            for (int i = 0; i < 16; i++) {
                m[i] = 0.0F;
            }
            m[0] = (float) (1.0 / (aspect * h));
            m[5] = (float) (1.0 / h);
            m[10] = (float) (-(n + f) / (f - n));
            m[11] = (float) (-2.0 * n * f / (f - n));
            m[14] = -1.0F;
        } else {
            transform.setIdentity();
        }
        return projectionType;
    }
}
