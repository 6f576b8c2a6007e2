// Stand-in for the platform: loggers that print to stderr.
package kd.bos.logging;

import java.time.LocalTime;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        /**
         * Prints every level, debug included, with no level setting, unlike the platform's
         * logging, which can filter messages by a configured level.
         */
        private void print(String level, String msg, Object[] args) {
            Throwable t = null;
            int n = args == null ? 0 : args.length;
            if (n > 0 && args[n - 1] instanceof Throwable) {
                t = (Throwable) args[n - 1];
                n--;
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(msg);
            int from = 0;
            int i = 0;
            int at;
            while (i < n && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println(LocalTime.now() + " " + level + " " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace();
            }
        }

        public void debug(String msg, Object... args) {
            print("DEBUG", msg, args);
        }

        public void info(String msg, Object... args) {
            print("INFO", msg, args);
        }

        public void info(String msg, Throwable t) {
            print("INFO", msg, new Object[] {t});
        }

        public void warn(String msg, Object... args) {
            print("WARN", msg, args);
        }

        public void warn(String msg, Throwable t) {
            print("WARN", msg, new Object[] {t});
        }

        public void error(String msg, Object... args) {
            print("ERROR", msg, args);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg, new Object[] {t});
        }

        public void error(Throwable t) {
            print("ERROR", String.valueOf(t.getMessage()), new Object[] {t});
        }
    }
}
