// Stand-in for the platform: a logger; messages take {} placeholders, a trailing Throwable is printed with its trace.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
