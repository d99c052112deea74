package com.ai.ipu.basic.log;

/**
 * Logger used by the utility classes
 */
public interface ILogger {

    /**
     * Logs a message at error level
     *
     * @param message the message
     */
    void error(String message);
}
