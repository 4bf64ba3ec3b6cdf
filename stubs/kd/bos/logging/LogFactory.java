// Stand-in for the host platform's LogFactory (kd.bos): loggers handed on to java.util.logging, "{}" placeholders filled.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives each name a Log that writes through java.util.logging: each "{}" is filled in order from
 * the arguments, placeholders left over stay as text, and a Throwable left over as the last
 * argument is logged as the exception instead of being printed.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        private JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String message, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            String text = String.valueOf(message);
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            logger.log(level, sb.toString(), thrown);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public void info(String message) {
            log(Level.INFO, message, null);
        }

        @Override
        public void info(String message, Object... args) {
            log(Level.INFO, message, args);
        }

        @Override
        public void warn(String message) {
            log(Level.WARNING, message, null);
        }

        @Override
        public void warn(String message, Object... args) {
            log(Level.WARNING, message, args);
        }

        @Override
        public void error(String message) {
            log(Level.SEVERE, message, null);
        }

        @Override
        public void error(String message, Object... args) {
            log(Level.SEVERE, message, args);
        }

        @Override
        public void error(String message, Throwable t) {
            log(Level.SEVERE, message, new Object[] {t});
        }

        @Override
        public void error(Throwable t) {
            log(Level.SEVERE, t == null ? null : t.getMessage(), new Object[] {t});
        }
    }
}
