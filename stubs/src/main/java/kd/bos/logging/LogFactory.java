package kd.bos.logging;

/**
 * Stand-in for the host platform: loggers writing to standard error ({@code {}} placeholders
 * are filled); debug and info only when the system property {@code eafc.log.info} is true.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
                // Debug output is labelled INFO here, unlike a real logger's separate debug level.
                info(msg, args);
            }

            @Override
            public void info(String msg, Object... args) {
                if (Boolean.getBoolean("eafc.log.info")) {
                    print("INFO", msg, args, null);
                }
            }

            @Override
            public void warn(String msg, Object... args) {
                print("WARN", msg, args, null);
            }

            @Override
            public void warn(String msg, Throwable t) {
                print("WARN", msg, new Object[0], t);
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg, args, null);
            }

            @Override
            public void error(String msg, Throwable t) {
                print("ERROR", msg, new Object[0], t);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), new Object[0], t);
            }

            private void print(String level, String msg, Object[] args, Throwable t) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (Object a : args) {
                    int i = sb.indexOf("{}");
                    if (i < 0) {
                        if (a instanceof Throwable) {
                            t = (Throwable) a;
                        }
                        continue;
                    }
                    sb.replace(i, i + 2, String.valueOf(a));
                }
                // A throwable shows only as its toString, without the stack trace a platform
                // logger records.
                System.err.println(level + " " + name + " - " + sb + (t == null ? "" : " : " + t));
            }
        };
    }
}
