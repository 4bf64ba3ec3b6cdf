// Stand-in for the host platform's Log (kd.bos): the logging calls the project makes.
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}
