package tech.renlefen.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogUtils {

    /**
     * The log file, in the folder that java.io.tmpdir names: the app's cache folder on Android.
     */
    private static final File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "renlefen.log");

    /**
     * Appends one line to the log file; a line that cannot be written is dropped.
     */
    public static synchronized void file(String tag, String message) {
        try (FileWriter writer = new FileWriter(LOG_FILE, true)) {
            writer.write(System.currentTimeMillis() + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            // 日志写入失败不影响调用方
        }
    }

    public static String getErrorInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * One " name=value" part of a log line.
     */
    public static String buildField(String name, Object value) {
        return " " + name + "=" + value;
    }
}
