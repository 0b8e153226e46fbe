package com.veldanix.promotion;

/**
 * The outcome of a download: Success with its data, Error, or TimeOut, each of the last two with
 * the exception that ended it.
 */
public abstract class Result<T> {
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public final T data;

        public Success(T _data) {
            data = _data;
        }
    }

    public static final class Error<T> extends Result<T> {
        public final Exception exception;

        public Error(Exception _exception) {
            exception = _exception;
        }
    }

    public static final class TimeOut<T> extends Result<T> {
        public final Exception exception;

        public TimeOut(Exception _exception) {
            exception = _exception;
        }
    }
}
