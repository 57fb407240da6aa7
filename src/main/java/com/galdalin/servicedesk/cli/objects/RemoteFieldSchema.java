/*
 * Holds a field's schema as three strings (type, item type and system field), built either
 * directly or from a JSON object, and writes them as one CSV row or as labelled lines. The static
 * header and appendCsv emit the same three columns in the same order, so a caller pairs them to
 * get aligned output.
 */
package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteFieldSchema {
    protected String type;
    protected String itemType;
    protected String system;

    public RemoteFieldSchema(String type, String itemType, String system) {
        this.type = type;
        this.itemType = itemType;
        this.system = system;
    }

    /**
     * Package-private; the JSON key "items" feeds itemType, while "type" and "system" map by name.
     */
    RemoteFieldSchema(JSONObject jsonObject) {
        this(JsonUtils.getString(jsonObject, "type"),
            JsonUtils.getString(jsonObject, "items"),
            JsonUtils.getString(jsonObject, "system"));
    }

    public static void appendCsvHeader(StringBuilder output) {
        output.append("\"Type\",\"Item Type\",\"System Field\"");
    }

    /**
     * The last column uses the variant without a trailing comma, so the row ends after it and the
     * caller decides what follows.
     */
    public void appendCsv(StringBuilder output) {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getType());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getItemType());
        CliUtils.appendDoubleQuoteString(output, this.getSystem());
    }

    public void appendFormattedOutput(StringBuilder output) {
        PrettyUtils.appendLine(output, "Type", this.getType());
        PrettyUtils.appendLine(output, "Item type", this.getItemType());
        PrettyUtils.appendLine(output, "System field", this.getSystem());
    }

    public String getFormattedOutput() {
        StringBuilder output = new StringBuilder();
        this.appendFormattedOutput(output);
        return output.toString();
    }

    /**
     * Writes to standard output with an extra newline, leaving a blank line between consecutive
     * dumps.
     */
    public void debugLog() {
        System.out.println(this.getFormattedOutput() + "\n");
    }

    // Getters and setters.
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
