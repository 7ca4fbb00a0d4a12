/*
 * Builds the next input from the last input and its result; Retry.applyRepeatedly stops when this
 * returns null.
 */
package app.retry;

import androidx.annotation.Nullable;

public interface Combiner<TInput, TResult> {

    @Nullable TInput combine(TInput input, TResult result);
}
