package de.vw.exam.server.shared.common.log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/** EXAM logger on java.util.logging: each message is prefixed by its log code and formatted with String.format. */
public final class ExamLogger {

	/** System property naming the directory of the activity log files. */
	private static final String LOG_DIR_PROPERTY = "de.vw.exam.server.logDir";

	private static final String GENERATOR_ACTIVITY_LOG_FILE = "generator-activity.log";

	private static final Map<ActivityLogFileKind, AtomicBoolean> LOG_ACTIVITY = new EnumMap<>(ActivityLogFileKind.class);

	static {
		for (ActivityLogFileKind kind : ActivityLogFileKind.values()) {
			LOG_ACTIVITY.put(kind, new AtomicBoolean(false));
		}
	}

	private final Logger logger;

	private ExamLogger(Logger logger) {
		this.logger = logger;
	}

	/** Returns a logger named after the class. */
	public static ExamLogger getLogger(Class<?> clazz) {
		return new ExamLogger(Logger.getLogger(clazz.getName()));
	}

	public boolean isVerbose() {
		return logger.isLoggable(Level.FINEST);
	}

	public void verbose(ILogCode code, String fmt, Object... args) {
		log(Level.FINEST, code, null, fmt, args);
	}

	public void debug(ILogCode code, String fmt, Object... args) {
		log(Level.FINE, code, null, fmt, args);
	}

	public void info(ILogCode code, String fmt, Object... args) {
		log(Level.INFO, code, null, fmt, args);
	}

	public void warn(ILogCode code, String fmt, Object... args) {
		log(Level.WARNING, code, null, fmt, args);
	}

	public void warn(ILogCode code, Throwable thrown, String fmt, Object... args) {
		log(Level.WARNING, code, thrown, fmt, args);
	}

	/** Logs an error; thrown may be null. */
	public void error(ILogCode code, Throwable thrown, String fmt, Object... args) {
		log(Level.SEVERE, code, thrown, fmt, args);
	}

	private void log(Level level, ILogCode code, Throwable thrown, String fmt, Object... args) {
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), null, code.code() + " " + format(fmt, args), thrown);
		}
	}

	/** Formats with String.format; on a bad format, returns the format followed by the arguments. */
	public static String format(String fmt, Object... args) {
		try {
			return String.format(fmt, args);
		} catch (IllegalFormatException e) {
			return fmt + " " + Arrays.toString(args);
		}
	}

	/** Tells whether activity logging of that kind is on. */
	public static boolean getLogActivity(ActivityLogFileKind kind) {
		return LOG_ACTIVITY.get(kind).get();
	}

	/** Switches activity logging of that kind on or off. */
	public static void setLogActivity(boolean active, ActivityLogFileKind kind) {
		LOG_ACTIVITY.get(kind).set(active);
	}

	/** Appends one line "timestamp;text" to the generator activity log file. */
	public static synchronized void generatorActivityDebug(String fmt, Object... args) {
		final String timestamp = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
		final String line = timestamp + ";" + format(fmt, args) + System.lineSeparator();
		final Path dir = Paths.get(System.getProperty(LOG_DIR_PROPERTY, "logs"));
		try {
			Files.createDirectories(dir);
			Files.write(dir.resolve(GENERATOR_ACTIVITY_LOG_FILE), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			Logger.getLogger(ExamLogger.class.getName()).log(Level.WARNING,
					"Could not write the generator activity log in " + dir.toAbsolutePath(), e);
		}
	}
}
