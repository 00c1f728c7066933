// Stand-in for the host API: a logger. "{}" marks take the arguments in turn; a trailing
// Throwable argument is printed with its stack.
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    void error(Throwable t);
}
