/*
 * Callback receiving a size and two horizontal/vertical field-of-view pairs.
 */
package camera;

public interface SceneHost {
    void onFovChanged(int w, int h, float hFovDeg, float vFovDeg,
                      float viewHFovGl,
                      float viewVFovGl);
}
