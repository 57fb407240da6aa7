/*
 * Represents one field of a request type, built from the JSON members "fieldId", "name",
 * "required", "validValues" and "jiraSchema". It keeps a link back to its RemoteRequestType so CSV
 * and formatted output can include service desk, project and type columns. getValidValue turns
 * user input into a value ready to submit. For an array-schema field it splits a CSV string and
 * checks each item through a recursive call with doItem true. For a field with valid values it
 * replaces the value with an {"id": ...} object or adds an error. getStringValue goes the other
 * way and produces display text from a stored value, and fields are ordered by id.
 */
package com.galdalin.servicedesk.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteField {
    protected RemoteRequestType requestType;
    protected String id;
    protected String name;
    protected boolean required;
    protected List<RemoteValue> validValueList;
    protected RemoteFieldSchema schema;

    public RemoteField(RemoteRequestType requestType, JSONObject jsonObject) {
        this.requestType = requestType;
        id = JsonUtils.getString(jsonObject, "fieldId");
        name = JsonUtils.getString(jsonObject, "name");
        required = JsonUtils.getBoolean(jsonObject, "required");

        validValueList = new ArrayList<RemoteValue>();
        // A field without "validValues" leaves the list empty, and requiresValidValue then reports
        // false.
        JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "validValues"));

        if (jsonArray != null) {
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                   validValueList.add(new RemoteValue((JSONObject) object));
                }
            }
        }

        JSONObject schemaObject = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "jiraSchema"));

        // A missing or unparseable "jiraSchema" gives a schema built from three empty strings, so
        // getSchema() is never null for fields built here.
        if (schemaObject == null) {
            schema = new RemoteFieldSchema("", "", "");
        }
        else {
            schema = new RemoteFieldSchema(schemaObject);
        }
    }

    /**
     * Writes eight fixed columns, then the schema's columns, then "Values" and "Value Labels".
     * This order must match appendCsv, value by value.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Service Desk Id\",\"Project Key\",\"Project Id\",\"Type Id\",\"Type Name\",\"Field Id\"" +
                ",\"Name\",\"Required\",");
        RemoteFieldSchema.appendCsvHeader(builder);
        builder.append(",");
        builder.append("\"Values\",\"Value Labels\"");
    }

    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getRequestType().getProject().getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getRequestType().getProject().getProjectKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getRequestType().getProject().getProjectId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getRequestType().getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getRequestType().getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, isRequired());
        getSchema().appendCsv(builder);
        builder.append(",");
        // Valid values and their labels are each flattened into one string and fill the last two
        // columns.
        CliUtils.appendDoubleQuoteStringWithComma(builder, RemoteValue.getValueListAsString(validValueList));
        CliUtils.appendDoubleQuoteString(builder, RemoteValue.getLabelListAsString(validValueList));
    }

    public void appendFormattedOutput(StringBuilder builder, boolean suppressId)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        PrettyUtils.appendLine(builder, "Service desk id", getRequestType().getProject().getId());
        PrettyUtils.appendLine(builder, "Project key", getRequestType().getProject().getProjectKey());
        PrettyUtils.appendLine(builder, "Project id", getRequestType().getProject().getProjectId());
        PrettyUtils.appendLine(builder, "Type id", getRequestType().getId());
        PrettyUtils.appendLine(builder, "Type name", getRequestType().getName());
        PrettyUtils.appendLine(builder, "Field id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Required", CliUtils.getYesNo(isRequired()));

        getSchema().appendFormattedOutput(builder);
        // This line always reads "Not available", since no request type group data is kept.
        PrettyUtils.appendLine(builder, "Request Type Groups", "Not available");
    }

    /**
     * True when the server supplied at least one valid value. getValidValue then insists the input
     * maps to one of them.
     */
    public boolean requiresValidValue() {
        return ((validValueList != null) && !validValueList.isEmpty());
    }

    /**
     * Looks for an exact id match first and then an exact name match, both case-sensitive, by
     * calling equals on the argument. That argument must therefore be non-null whenever the list
     * is non-null, and a null list returns null.
     */
    public static RemoteField find(Object objectIdOrName, List<? extends RemoteField> list) {
        if (list != null) {
            for (RemoteField field : list) {
                if (objectIdOrName.equals(field.getId())) {
                    return field;
                }
            }

            for (RemoteField field : list) {
                if (objectIdOrName.equals(field.getName())) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * doItem false means a whole user value and true means one element of an array field. The
     * recursion passes true, so splitting happens only once and the schema debug log is printed
     * once per top-level call. Errors are added to errorList instead of being thrown, so callers
     * have to inspect that list.
     */
    @SuppressWarnings("unchecked")
    public Object getValidValue(Object value, List<String> errorList, boolean doItem, PrintStream debugOut) {
        if (!doItem) {
            debugLog(debugOut);
        }

        if (debugOut != null) {
            debugOut.println("field: " + getId() + ", name: " + getName() + ", value: " + value + ", doItem: " + doItem);
        }

        // Only String input to an array field is split. Input that is already non-string passes
        // through unchanged.
        if (!doItem && getSchema().getType().equals("array")) {
            JSONArray jsonArray = new JSONArray();

            if (value instanceof String) {
                // Items are split as CSV with single quotes allowed. If an item fails the lookup,
                // the recursive call adds an error and returns the raw item, which still goes into
                // the array.
                List<String> stringList = CsvUtilities.csvDataAsListWithSingleQuote((String) value);

                for (String item : stringList) {
                    Object validItemValue = getValidValue(item, errorList, true, debugOut);

                    if (validItemValue != null) {
                        jsonArray.add(validItemValue);
                    }
                }

                value = jsonArray;
            }
        }
        else {
            // Fields with no valid value list accept any value as given. Otherwise a matched value
            // becomes an object whose "id" is the matched RemoteValue's value.
            if (requiresValidValue()) {
                RemoteValue remoteValue = RemoteValue.find(value, getValidValueList());

                if (remoteValue == null) {
                    errorList.add("The value for field " + getId() + " is not valid.");
                }
                else {
                    JSONObject object = new JSONObject();
                    object.put("id", remoteValue.getValue());
                    value = object;

                    if (debugOut != null) {
                        debugOut.println("mapped value: " + value);
                    }
                }
            }
        }

        return value;
    }

    /**
     * For an array field, the elements are joined: a JSON object contributes its "name", a string
     * stays as it is, any other non-null element uses toString, and null elements are skipped. For
     * other fields, a JSON object value gives an empty string, and any other value gives the
     * RemoteFieldValue's string form.
     */
    public String getStringValue(RemoteFieldValue fieldValue, boolean doItem, PrintStream debugOut) {
        String value = "";

        if (!doItem) {
            debugLog(debugOut);
        }

        if (debugOut != null) {
            debugOut.println("field: " + getId() + ", name: " + getName() + ", doItem: " + doItem);
            if (fieldValue != null) {
                debugOut.println("value: " + fieldValue.getValue());
                if (fieldValue.getValue() != null) {
                    debugOut.println("class: " + fieldValue.getValue().getClass().getName());
                }
            }
        }

        if (!doItem && getSchema().getType().equals("array")) {
            List<String> valueList = new ArrayList<String>();

            if (fieldValue.getValue() instanceof JSONArray) {
                for (Object object : ((JSONArray) fieldValue.getValue())) {
                    if (debugOut != null) {
                        debugOut.println("object: " + object);
                    }
                    if (object instanceof JSONObject) {
                        valueList.add(JsonUtils.getString((JSONObject) object, "name"));
                    }
                    else if (object instanceof String) {
                        valueList.add((String) object);
                    }
                    else if (object != null) {
                        valueList.add(object.toString());
                    }
                }
            }

            value = CliUtils.listToSeparatedString(valueList);
        }
        else {
            if (!(fieldValue.getValue() instanceof JSONObject)) {
                value = fieldValue.getStringValue();
            }
        }

        return value;
    }

    /**
     * Logs nothing unless debugOut is non-null. The schema logs through its own argument-less
     * debugLog, and each valid value is printed here as a label and value pair.
     */
    public void debugLog(PrintStream debugOut) {
        if (debugOut != null) {
            getSchema().debugLog();

            for (RemoteValue validValue : getValidValueList()) {
                debugOut.println("label: " + validValue.getLabel() + ", value: " + validValue.getValueAsString());
            }
        }
    }

    public RemoteRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RemoteRequestType requestType) {
        this.requestType = requestType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<RemoteValue> getValidValueList() {
        return validValueList;
    }

    public void setValidValueList(List<RemoteValue> validValueList) {
        this.validValueList = validValueList;
    }

    public RemoteFieldSchema getSchema() {
        return schema;
    }

    public void setSchema(RemoteFieldSchema schema) {
        this.schema = schema;
    }

    /**
     * Orders by field id, so ids must be non-null. RemoteField does not implement Comparable, so
     * sorting goes through the static comparator.
     */
    public int compareTo(RemoteField entity) {
        return getId().compareTo(entity.getId());
    }

    public static Comparator<RemoteField> comparator = new Comparator<RemoteField>() {
        public int compare(RemoteField remoteField1, RemoteField remoteField2) {
            return remoteField1.compareTo(remoteField2);
        }
    };

    /**
     * Adds "/field" to the request type's REST path to form the field-list resource read by
     * RequestTypeHelper.
     */
    public static String getRequest(RemoteRequestType requestType) {
        return requestType.getRequest() + "/field";
    }
}
