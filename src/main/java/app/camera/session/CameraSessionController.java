/*
 * Contract for a controller that also receives camera presence updates. It holds an integer state,
 * notifies registered listeners of state changes, maps camera ids, and keeps a list of camera
 * infos alongside groups of camera selectors.
 */
package app.camera.session;

import androidx.annotation.RestrictTo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.InternalCameraPresenceListener;
import androidx.camera.core.CameraInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CameraSessionController extends InternalCameraPresenceListener {

    /**
     * States are plain ints rather than an enum, so setState accepts any int value; the
     * source-only State marker adds no runtime check.
     */
    int STATE_IDLE = 0;

    int STATE_ACTIVE = 1;

    int STATE_LOCKED = 2;

    /** Source-only marker for the state values above. */
    @Retention(RetentionPolicy.SOURCE)
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @interface State {
    }

    void shutdown();

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    void setState(int state);

    int getState();

    String mapCameraId(String cameraId);

    void setConfigs(List<CameraInfo> configs);

    List<List<CameraSelector>> getCaptureBundles();

    /** Does nothing unless overridden. */
    default void applyOptions(CameraRepository options) {

    }

    List<CameraInfo> getConfigs();

    interface StateListener {
        void onStateChanged(int oldState, int newState);
    }
}
