package sky;

/**
 * Listener told by {@link RenderConfig#notifyListeners()} that the render settings changed.
 */
public interface Drawable2 {
    void update(RenderConfig config);
}
