// Stand-in for the command-line framework's ActionHelp: the help entry of one action.
package org.swift.common.cli.objects;

public class ActionHelp {
	protected String name;
	protected String description;
	protected String required;
	protected String optional;
	protected String outputFormats;

	public ActionHelp(String name, String description, String required, String optional) {
		this(name, description, required, optional, "");
	}

	public ActionHelp(String name, String description, String required, String optional, String outputFormats) {
		this.name = name;
		this.description = description;
		this.required = required;
		this.optional = optional;
		this.outputFormats = outputFormats;
	}

	/** The name and description, then the parameters and output formats that are given. */
	public String getHelp() {
		StringBuilder builder = new StringBuilder(name).append("\n    ").append(description);
		if (!required.isEmpty()) {
			builder.append("\n    Required parameters: ").append(required);
		}
		if (!optional.isEmpty()) {
			builder.append("\n    Optional parameters: ").append(optional);
		}
		if (!outputFormats.isEmpty()) {
			builder.append("\n    Output formats: ").append(outputFormats);
		}
		return builder.toString();
	}
}
