/*
 * Runs text through each formatter in the fixed FORMATTERS array in order, each one receiving the
 * previous one's output.
 */
package com.zenrilor.messaging.utils.formatter;

public class FormatterFactory {
    private static final Formatter[] FORMATTERS = {new NumberToContactFormatter()};

    public static String format(String text) {
        for (Formatter formatter : FORMATTERS) {
            text = formatter.format(text);
        }
        return text;
    }
}
