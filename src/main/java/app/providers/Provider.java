/*
 * Lets a caller pass a deferred value source and receive the value it produces.
 */
package app.providers;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface Provider {

    <T> T provide(ValueSource<T> source);

    interface ValueSource<T> {
        T get();
    }
}
