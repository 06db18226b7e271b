/*
 * Sets up Logback from Configs values through its Configurator hook. configure resets the context,
 * sets the root level, attaches a console appender, an asynchronous rolling file appender and an
 * asynchronous mail appender as their enabled flags allow, then applies per-logger levels. Each
 * appender reads its own required keys only when enabled, and those reads fail through
 * Configs.getRequiredProperty when a key is absent.
 */
package com.fenrovo.testutils.commons.log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.net.SMTPAppender;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.CyclicBufferTracker;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.util.FileSize;

import com.fenrovo.testutils.commons.config.Configs;
import com.fenrovo.testutils.commons.utils.TypeUtils;

import java.io.File;
import java.nio.charset.Charset;

public class LoggerConfigurer extends ContextAwareBase implements Configurator {

  public static final String LOG_LEVEL_PREFIX = "fenrovo.log.levels.";

  public void configure(LoggerContext loggerContext) {

    // Reset first so appenders and levels from any earlier configuration do not stay attached
    // alongside the new ones.
    loggerContext.reset();

    StatusManager sm = loggerContext.getStatusManager();
    if (sm != null) {
      sm.add(new InfoStatus("Setting configuration from " + getClass().getName(),
              loggerContext));
    }

    Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
    configureRootLogger(rootLogger);

    // Levels from fenrovo.log.levels.* are applied after the root level, so they set their own
    // loggers while everything else inherits the root level.
    configureAppenders(loggerContext, rootLogger);

    configureCustomLogLevels(loggerContext);
  }

  private void configureRootLogger(Logger rootLogger) {
    String rootLoggerLevel = Configs.getRequiredProperty("fenrovo.log.root.level");
    // Level.toLevel falls back to DEBUG when the text is not a known level name.
    Level rootLevel = Level.toLevel(rootLoggerLevel);
    rootLogger.setLevel(rootLevel);
  }

  private void configureCustomLogLevels(LoggerContext loggerContext) {
    // Iterates every merged key, including those supplied by system properties or environment
    // variables.
    for (String prop : Configs.getAll().keySet()) {
      if (prop.startsWith(LOG_LEVEL_PREFIX)) {
        // The key suffix is the logger name, for example fenrovo.log.levels.com.foo gives logger
        // com.foo.
        String packageName = prop.substring(LOG_LEVEL_PREFIX.length());
        Level level = Level.toLevel(Configs.getRequiredProperty(prop));
        loggerContext.getLogger(packageName).setLevel(level);
      }
    }
  }

  private void configureAppenders(LoggerContext loggerContext, Logger rootLogger) {
    // parseBoolean yields false for a missing key, so each appender is off unless its flag is set
    // to true in any case.
    if (Boolean.parseBoolean(Configs.getProperty("fenrovo.log.console.enabled"))) {
      ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
      consoleAppender.setContext(loggerContext);
      consoleAppender.setName("fenrovo-log-console");
      consoleAppender.setEncoder(getEncoder(loggerContext));
      consoleAppender.start();

      rootLogger.addAppender(consoleAppender);
    }

    if (Boolean.parseBoolean(Configs.getProperty("fenrovo.log.file.enabled"))) {

      String logFileName = Configs.getRequiredProperty("fenrovo.log.file.fileName");
      String maxFileSize = Configs.getRequiredProperty("fenrovo.log.file.maxSize");
      String logPath = Configs.getRequiredProperty("fenrovo.log.file.path");

      // parseInt throws NumberFormatException for a non-numeric value, which aborts configuration.
      int maxHistory =
              Integer.parseInt(Configs.getRequiredProperty("fenrovo.log.file.maxHistory"));

      logPath = parseLogPath(logPath);
      logFileName = parseLogFileName(logFileName);

      RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
      rollingFileAppender.setContext(loggerContext);
      rollingFileAppender.setName("fenrovo-log-file");
      // Example: path ~/logs/ and file name /app give <home>/logs/app.log once both are
      // normalized.
      rollingFileAppender.setFile(logPath + File.separator + logFileName + ".log");
      rollingFileAppender.setEncoder(getEncoder(loggerContext));
      rollingFileAppender.setAppend(true);

      // Rolls daily and at the size limit; %i numbers the files rolled within one day.
      SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy =
              new SizeAndTimeBasedRollingPolicy<>();
      rollingPolicy.setContext(loggerContext);
      // The policy needs its parent appender to know which active file it rolls.
      rollingPolicy.setParent(rollingFileAppender);
      rollingPolicy.setFileNamePattern(
              logPath + File.separator + logFileName + "-%d{yyyy-MM-dd}.%i.log");
      // FileSize.valueOf accepts text such as 10MB or 512KB.
      rollingPolicy.setMaxFileSize(FileSize.valueOf(maxFileSize));
      // With the daily pattern, maxHistory counts days of rolled files to keep.
      rollingPolicy.setMaxHistory(maxHistory);
      rollingPolicy.start();

      rollingFileAppender.setRollingPolicy(rollingPolicy);

      String fileLogLevel = Configs.getRequiredProperty("fenrovo.log.file.level");

      ThresholdFilter thresholdFilter = new ThresholdFilter();
      thresholdFilter.setName("fenrovo-file-thresholdFilter");
      // The filter denies events below this level, so the file can be stricter than the root level
      // but never looser.
      thresholdFilter.setLevel(fileLogLevel);
      thresholdFilter.start();
      rollingFileAppender.addFilter(thresholdFilter);

      // Started after its rolling policy is set, which start requires.
      rollingFileAppender.start();

      AsyncAppender asyncAppender = new AsyncAppender();
      asyncAppender.setContext(loggerContext);
      asyncAppender.setName(rollingFileAppender.getName() + "-async");
      asyncAppender.addAppender(rollingFileAppender);
      // A discarding threshold of 0 makes the async queue block rather than drop lower-level
      // events when it fills.
      asyncAppender.setDiscardingThreshold(0);
      asyncAppender.start();

      rootLogger.addAppender(asyncAppender);
    }

    if (Boolean.parseBoolean(Configs.getProperty("fenrovo.log.mail.enabled"))) {
      String host = Configs.getRequiredProperty("fenrovo.mail.host");
      Integer port = Integer.valueOf(Configs.getRequiredProperty("fenrovo.mail.port"));
      String username = Configs.getRequiredProperty("fenrovo.mail.username");
      String password = Configs.getRequiredProperty("fenrovo.mail.password");
      String from = Configs.getRequiredProperty("fenrovo.log.mail.from");
      String subject = Configs.getRequiredProperty("fenrovo.log.mail.subject");

      HTMLLayout htmlLayout = new HTMLLayout();
      htmlLayout.setContext(loggerContext);
      htmlLayout.setTitle(subject);
      htmlLayout.start();

      SMTPAppender smtpAppender = new SMTPAppender();
      smtpAppender.setContext(loggerContext);
      smtpAppender.setName("fenrovo-log-mail");
      smtpAppender.setSMTPHost(host);
      smtpAppender.setSMTPPort(port);
      smtpAppender.setUsername(username);
      smtpAppender.setPassword(password);
      smtpAppender.setFrom(from);
      // Also required: fenrovo.mail.smtp.tls, whose value enables STARTTLS only when it is true.
      smtpAppender
              .setSTARTTLS(Boolean.parseBoolean(Configs.getRequiredProperty("fenrovo.mail.smtp.tls")));
      smtpAppender.setSubject(subject);
      smtpAppender.setLayout(htmlLayout);

      CyclicBufferTracker<ILoggingEvent> cyclicBufferTracker = new CyclicBufferTracker<>();
      // With a buffer of one, each mail holds only the event that triggered it, not the events
      // before it.
      cyclicBufferTracker.setBufferSize(1);
      smtpAppender.setCyclicBufferTracker(cyclicBufferTracker);

      // The filter passes events at or above this level; SMTPAppender's default evaluator still
      // sends mail only for ERROR events.
      String mailLogLevel = Configs.getRequiredProperty("fenrovo.log.mail.level");

      ThresholdFilter thresholdFilter = new ThresholdFilter();
      thresholdFilter.setName("fenrovo-mail-thresholdFilter");
      thresholdFilter.setLevel(mailLogLevel);
      thresholdFilter.start();
      smtpAppender.addFilter(thresholdFilter);

      String toEmails = Configs.getRequiredProperty("fenrovo.log.mail.to");

      if (TypeUtils.isNotEmpty(toEmails)) {
        // Example: a@x,b@y adds two recipients.
        String[] toEmailList = toEmails.split(",");

        for (String mail : toEmailList) {
          smtpAppender.addTo(mail);
        }
      }

      smtpAppender.start();

      AsyncAppender asyncAppender = new AsyncAppender();
      asyncAppender.setContext(loggerContext);
      asyncAppender.setName(smtpAppender.getName() + "-async");
      asyncAppender.addAppender(smtpAppender);
      asyncAppender.setDiscardingThreshold(0);
      asyncAppender.start();

      rootLogger.addAppender(asyncAppender);
    }
  }

  /**
   * Builds a fresh, started encoder on each call, so the console and file appenders never share
   * one.
   */
  private PatternLayoutEncoder getEncoder(LoggerContext loggerContext) {
    final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(loggerContext);
    encoder.setPattern(Configs.getRequiredProperty("fenrovo.log.pattern"));
    encoder.setCharset(Charset.forName("UTF-8"));
    encoder.start();
    return encoder;
  }

  /**
   * Strips one leading slash or backslash so joining with the separator does not double it, e.g.
   * /app becomes app.
   */
  private String parseLogFileName(String logFileName) {
    if (logFileName.startsWith("/") || logFileName.startsWith("\\")) {
      logFileName = logFileName.substring(1);
    }
    return logFileName;
  }

  /**
   * A leading ~ becomes the user.home value and one trailing slash or backslash is dropped, e.g.
   * ~/logs/ becomes <home>/logs.
   */
  private String parseLogPath(String logPath) {
    if (logPath.startsWith("~")) {
      logPath = logPath.replaceFirst("~", System.getProperty("user.home"));
    }
    if (logPath.endsWith("/") || logPath.endsWith("\\")) {
      logPath = logPath.substring(0, logPath.length() - 1);
    }
    return logPath;
  }
}
