package com.ai.ipu.basic.doc;

/**
 * Marks a public member that is left out of the published API documentation.
 */
public @interface NonJavaDoc {
}
