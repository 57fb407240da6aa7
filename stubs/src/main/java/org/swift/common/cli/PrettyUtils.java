// Stand-in for the command-line framework's PrettyUtils: one labelled line of formatted output.
package org.swift.common.cli;

public class PrettyUtils {

	public static void appendLine(StringBuilder builder, String label, Object value) {
		appendLine(builder, label, value, 0);
	}

	/** Starts a new line (none before the first), indented four spaces a level. */
	public static void appendLine(StringBuilder builder, String label, Object value, int indent) {
		if (builder.length() > 0) {
			builder.append('\n');
		}
		builder.append("    ".repeat(indent)).append(label).append(": ").append(value == null ? "" : value);
	}
}
