// Stand-in for the host API: loggers that write to stderr. The level is the system property
// "calx.log": info (default), warn, error or off.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        /**
         * Messages below the level named by the system property calx.log are dropped, and the
         * property is read again at each call, so changing it takes effect at once; any other
         * value acts as info.
         */
        private static int level() {
            String l = System.getProperty("calx.log", "info");
            return "error".equals(l) ? 3 : "warn".equals(l) ? 2 : "off".equals(l) ? 4 : 1;
        }

        private void print(int level, String tag, String format, Object[] args) {
            if (level < level()) {
                return;
            }
            String m = String.valueOf(format);
            Throwable t = null;
            for (Object a : args) {
                if (a instanceof Throwable && a == args[args.length - 1]) {
                    t = (Throwable) a;
                } else if (m.contains("{}")) {
                    m = m.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
            }
            System.err.println(tag + " " + name + ": " + m);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        @Override
        public void info(String format, Object... args) {
            print(1, "INFO", format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            print(2, "WARN", format, args);
        }

        @Override
        public void error(String format, Object... args) {
            print(3, "ERROR", format, args);
        }

        @Override
        public void error(Throwable t) {
            print(3, "ERROR", String.valueOf(t), new Object[]{t});
        }
    }
}
