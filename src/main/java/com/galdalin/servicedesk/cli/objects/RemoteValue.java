/*
 * Holds a field value paired with a display label, with an optional list of child values, and
 * writes it out as a CSV row or as formatted lines. Static helpers join the values or labels of a
 * list into one string. Other static helpers look up an entry by internal value first and then by
 * label.
 */
package com.galdalin.servicedesk.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * A class to represent field values that have an internal value and label
 */
public class RemoteValue {
    // the internal value
    protected Object value;
    protected String label;
    /**
     * Neither constructor sets this, so it stays null until setChildren is called.
     */
    protected List<RemoteValue> children;


    public RemoteValue(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * The value is taken from the JSON object as is, while the label is read through
     * JsonUtils.getString.
     */
    RemoteValue(JSONObject json) {
        this(json.get("value"),JsonUtils.getString(json,"label"));
    }


    /**
     * The column order here must match appendCsv, which writes the value before the label.
     */
    public static void appendCsvHeader(final StringBuilder sb) {
        sb.append("\"Value\",\"Label\"");
    }

    /**
     * The value column ends with a comma and the label closes the row; a null value is written as
     * an empty quoted string.
     */
    public void appendCsv(final StringBuilder sb) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(sb,getValueAsString());
        CliUtils.appendDoubleQuoteString(sb,getLabel());
    }

    public void appendFormattedOutput(final StringBuilder sb) throws CliClient.ClientException {

        // This passes the raw value object, not the string from getValueAsString.
        PrettyUtils.appendLine(sb,"Value",getValue());
        PrettyUtils.appendLine(sb,"Label",getLabel());
    }

    /**
     * Entries keep list order, and a null value becomes an empty string in the joined result.
     */
    public static String getValueListAsString(final List<RemoteValue> remoteValues) {
        List<String> list = new ArrayList<>();
        for (RemoteValue remoteValue : remoteValues) {
            list.add(remoteValue.getValueAsString());
        }
        return CliUtils.listToSeparatedString(list,null);
    }

    public static String getLabelListAsString(final List<RemoteValue> remoteValues) {
        List<String> list = new ArrayList<>();
        for (RemoteValue remoteValue : remoteValues) {
            list.add(remoteValue.getLabel());
        }
        return CliUtils.listToSeparatedString(list,null);
    }

    /**
     * A match on internal value wins over a match on label; for example, with Integer values, the
     * string "2" finds no value match and then falls back to an entry labelled "2".
     */
    public static RemoteValue find(final Object value, final List<? extends RemoteValue> values) {
        RemoteValue returnVal = findByInternalValue(value,values);
        if (returnVal == null) {
            returnVal = findByLabel(value,values);
        }
        return returnVal;
    }

    public static RemoteValue findByInternalValue(final Object value, final List<? extends RemoteValue> values) {
        if (values != null) {
            for (RemoteValue lookupValue : values) {
                // Equality is checked on the given value, so callers must pass a non-null value
                // whenever the list has entries.
                if (value.equals(lookupValue.getValue())) {
                    return lookupValue;
                }
            }
        }
        return null;
    }

    public static RemoteValue findByLabel(final Object value, List<? extends RemoteValue> values) {
        // Only non-blank strings are compared with labels; any other input returns null without
        // scanning the list.
        if (values != null && value instanceof String && StringUtils.isNotBlank((String) value)) {
            for (RemoteValue lookupValue : values) {
                if (value.equals(lookupValue.getLabel())) {
                    return lookupValue;
                }
            }
        }
        return null;
    }

    public String getValueAsString() {
        // A null value yields an empty string, not the text null.
        return value == null ? "" : getValue().toString();
    }

    public Object getValue() {
        return value;
    }

    /**
     * Although the field holds any Object, this setter only accepts a String.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<RemoteValue> getChildren() {
        return children;
    }

    public void setChildren(List<RemoteValue> children) {
        this.children = children;
    }
}
