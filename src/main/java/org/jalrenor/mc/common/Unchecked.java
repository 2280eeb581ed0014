package org.jalrenor.mc.common;

import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

/**
 * Runs code that throws checked exceptions where only unchecked ones may pass. A checked exception
 * comes out as the cause of a new instance of the given unchecked exception class, built through
 * its (Throwable) constructor, which may be package-private.
 */
public final class Unchecked {

    /**
     * Code that returns nothing and may throw a checked exception.
     */
    @FunctionalInterface
    public interface CheckedRunnable {
        void run() throws Exception;
    }

    private Unchecked() {
    }

    public static <T, E extends RuntimeException> T call(Callable<T> callable, Class<E> exceptionClass) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrap(e, exceptionClass);
        }
    }

    public static <E extends RuntimeException> void run(CheckedRunnable runnable, Class<E> exceptionClass) {
        call(() -> {
            runnable.run();
            return null;
        }, exceptionClass);
    }

    private static <E extends RuntimeException> E wrap(Exception cause, Class<E> exceptionClass) {
        try {
            Constructor<E> constructor = exceptionClass.getDeclaredConstructor(Throwable.class);
            constructor.setAccessible(true);
            return constructor.newInstance(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(String.format("Cannot wrap %s in %s", cause, exceptionClass), e);
        }
    }
}
