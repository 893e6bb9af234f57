// Stand-in for Google Play services' Tasks: not the real library. Listeners run on the main
// thread, after the call that adds them, as with the library.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    public static <T> Task<T> forResult(T result) {
        return new Concluida<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Concluida<>(null, e);
    }

    private static class Concluida<T> extends Task<T> {
        private final T result;
        private final Exception exception;

        Concluida(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
            if (exception == null) return result;
            if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
            throw new RuntimeException(exception);
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }
}
