package com.zenrilor.messaging.utils.formatter;

/**
 * One rewriting step for message text shown to the user; FormatterFactory chains them.
 */
public interface Formatter {
    String format(String text);
}
