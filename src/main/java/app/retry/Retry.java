/*
 * Calls a function repeatedly, letting a combiner derive each next input from the previous result.
 */
package app.retry;

import com.google.android.datatransport.runtime.retries.Function;

public final class Retry {

    private Retry() {
        //not meant to be instantiated
    }

    public static <TInput, TResult, TException extends Throwable> TResult applyRepeatedly(
            int count,
            TInput input,
            Function<TInput, TResult, TException> function,
            Combiner<TInput, TResult> combiner
    ) throws TException {
        // With a count of zero or less, the function still runs once and the combiner is never
        // called.
        if (count < 1) return function.apply(input);

        TResult result;
        TInput tempInput;
        // A count of 3 allows at most three calls. The combiner still runs after the last call,
        // but its output is dropped and the last result is returned.
        do {
            result = function.apply(input);

            tempInput = combiner.combine(input, result);
            if (tempInput == null) break;

            input = tempInput;
        } while (--count >= 1);
        return result;
    }
}
