package app.providers;

import androidx.annotation.n1_2;

@n1_2
public interface Provider {

    <T> T provide(ValueSource<T> source);

    /**
     * Supplies a value lazily; provide decides when, or whether, get is called.
     */
    interface ValueSource<T> {
        T get();
    }
}
