package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * Creates the loggers of the utility classes, backed by java.util.logging
 */
public class IpuLoggerFactory {

    /**
     * Creates a logger named after the class; error messages are logged at SEVERE.
     *
     * @param clazz the class that logs
     * @return ILogger
     */
    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return message -> logger.severe(message);
    }
}
