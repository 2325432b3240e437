/*
 * Stand-in for the JSR 184 (M3G) class javax.microedition.m3g.SkinnedMesh, written for this
 * project's own calls; it is not any vendor's code. The game finds it by a class name ending in
 * "SkinnedMesh" and reads its skeleton group; the constructor is used by Loader's placeholder.
 */
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {

    private final Group skeleton;

    public SkinnedMesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance, Group skeleton) {
        super(vertices, submesh, appearance);
        this.skeleton = skeleton;
    }

    public Group getSkeleton() {
        return skeleton;
    }
}
