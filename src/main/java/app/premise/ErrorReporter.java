/*
 * Exposes one shared reporter, created when the class loads and returned by getInstance.
 */
package app.premise;

import androidx.annotation.NonNull;

public class ErrorReporter {
    public static ErrorReporter instance = new ErrorReporter();

    @NonNull
    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(@NonNull Throwable t) {
    }
}
