package com.fenrovo.testutils.commons.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtils {

    /**
     * Named after the calling class, so a class holds LOG = LoggerUtils.getLogger().
     */
    public static Logger getLogger() {
        // getCallerClass needs RETAIN_CLASS_REFERENCE or throws, and it must be called directly
        // from the class that wants the logger.
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

}
