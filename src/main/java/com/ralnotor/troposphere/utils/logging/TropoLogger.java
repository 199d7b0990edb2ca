/*
 * Configures Logback for Android and offers static, tag-keyed logging helpers that format messages
 * and send them through SLF4J. The static initializer applies the default Logcat configuration and
 * then calls reset. reset wipes the logger context, attaches a formatted Logcat appender to the
 * root logger only when debug is enabled, and re-attaches every appender registered through
 * addAppender. Registrations are kept in a shared map so that they survive each reset.
 */
package com.ralnotor.troposphere.utils.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.BasicLogcatConfigurator;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

import org.slf4j.LoggerFactory;

public class TropoLogger {

    /**
     * Maps a logger tag to an appender class name. A tag holds one entry, so registering it again
     * keeps only the latest class for future resets.
     */
    private static final HashMap<String, String> APPENDERS = new HashMap<String, String>();

    static {
        BasicLogcatConfigurator.configureDefaultContext();
        // reset runs during class initialization, before any addAppender call can happen, so
        // addCustomAppenders finds an empty map at this point.
        reset();
    }

    public static void addAppender(String tag, String appenderClassName) {
        // The registration is stored before the appender is attached, so a later reset re-creates
        // the appender even if this attempt fails.
        APPENDERS.put(tag, appenderClassName);
        addCustomAppender(tag, appenderClassName);
    }

    private static void addCustomAppender(String tag, String appenderClassName) {
        try {
            LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
            // The class must extend UnsynchronizedAppenderBase and have a public no-argument
            // constructor. A failed lookup, instantiation or cast falls into the catch block and
            // is logged under the same tag.
            Class appenderClass = Class.forName(appenderClassName);
            UnsynchronizedAppenderBase appender = (UnsynchronizedAppenderBase)appenderClass.newInstance();
            Logger tagLogger = (Logger)LoggerFactory.getLogger(tag);
            // The tag logger is set to TRACE so that v() messages reach the custom appender
            // whatever level the root logger has.
            tagLogger.setLevel(Level.TRACE);
            appender.setContext(loggerContext);
            tagLogger.addAppender(appender);
            appender.start();
            // This message goes through the tag's logger, so the newly started appender receives
            // it too.
            d(tag, "Added appender: %s", appenderClassName);
        } catch (Exception e) {
            e(tag, "Unable to add appender: %s", appenderClassName);
            e.printStackTrace();
        }
    }

    private static void addCustomAppenders() {
        for (String tag: APPENDERS.keySet()) {
            addCustomAppender(tag, APPENDERS.get(tag));
        }
    }

    private static void addLogcatAppender(LoggerContext loggerContext) {

        // The anonymous subclass only delegates to LogcatAppender.append and does not change its
        // behaviour.
        LogcatAppender logcatAppender = new LogcatAppender() {
            @Override
            public void append(ILoggingEvent event) {
                super.append(event);
            }
        };

        // Logcat takes its tag from the logger name, abbreviated by %logger{12}, and its message
        // from the thread-prefixed pattern below.
        logcatAppender.setTagEncoder(getTagEncoder(loggerContext));
        logcatAppender.setEncoder(getEncoder(loggerContext));
        logcatAppender.start();

        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Level.ALL on the root logger lets every level reach Logcat while debug is enabled.
        rootLogger.setLevel(Level.ALL);
        rootLogger.addAppender(logcatAppender);
    }

    public static void d(String tag, String msg) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.debug(msg);
    }

    public static void d(String tag, String format, Object... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        // Utils.format runs before the level check, so the message is formatted even when debug
        // output is discarded.
        logger.debug(Utils.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.error(Utils.format(format, args));
    }

    public static void e(String tag, Throwable tr, String msg) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        // The throwable is passed separately so that SLF4J attaches its stack trace to the event.
        logger.error(msg, tr);
    }

    private static PatternLayoutEncoder getEncoder(LoggerContext loggerContext) {
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(loggerContext);
        logcatEncoder.setPattern("[%thread{5}] %msg");
        logcatEncoder.start();
        return logcatEncoder;
    }

    private static PatternLayoutEncoder getTagEncoder(LoggerContext loggerContext) {
        PatternLayoutEncoder tagEncoder = new PatternLayoutEncoder();
        tagEncoder.setContext(loggerContext);
        tagEncoder.setPattern("%logger{12}");
        tagEncoder.start();
        return tagEncoder;
    }

    public static void i(String tag, String format, Object... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        logger.info(Utils.format(format, args));
    }

    public static void reset() {
        LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
        // Resetting the context detaches all appenders and levels, which is why both the Logcat
        // appender and the registered appenders are added again afterwards.
        loggerContext.reset();
        if (Utils.isDebugEnabled()) {
            addLogcatAppender(loggerContext);
        }

        addCustomAppenders();
    }

    public static void v(String tag, String format, Object... args) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(tag);
        // v maps to SLF4J trace, the lowest level.
        logger.trace(Utils.format(format, args));
    }

}
