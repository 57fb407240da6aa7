/*
 * Builds a service desk request from a JSON response, parsing the nested service desk, request
 * type, reporter, status, participants and field values into this package's objects, then renders
 * it as a CSV row or as labelled text. Nested objects are pulled out as strings and parsed again,
 * so an absent optional object leaves its reference null, while both lists are always created,
 * possibly empty. Summary and description are not stored but looked up among the field values. CSV
 * output is driven by a caller-supplied field list: the header and every row must be given the
 * same list so the extra field columns line up.
 */
package com.galdalin.servicedesk.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

// A request issue.
public class RemoteRequest extends RemoteSimpleEntity {
    /**
     * Issue key such as "SD-1"; it is upper-cased again when a REST path is built from it.
     */
    protected String key;
    protected RemoteProject project;
    protected RemoteRequestType requestType;
    protected RemoteUser reporter;
    protected String createdDate;
    protected String status;
    protected String statusDate;
    /**
     * Users from the nested participants object; empty rather than null after JSON construction.
     */
    protected List<RemoteUser> participantList;
    /**
     * Raw values keyed by field id; also the source for getSummary and getDescription.
     */
    protected List<RemoteFieldValue> fieldValueList;

    /**
     * Package-private; leaves every field null, including both lists, unlike the JSON constructor,
     * which always creates them.
     */
    RemoteRequest() {
    }

    public RemoteRequest(JSONObject jsonObject) {
        // The id comes from "issueId", not "id", so the superclass JSON constructor is not used.
        this.setId(JsonUtils.getLongOrNull(jsonObject, "issueId"));
        key = JsonUtils.getString(jsonObject, "issueKey");
        createdDate = JsonUtils.getString(jsonObject, "createdDate", "jira");

        // serviceDesk can be missing.
        JSONObject tempJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "serviceDesk"));
        if (tempJson != null) {
            this.project = new RemoteProject(tempJson);
        }

        // The request type is linked to the service desk parsed above, which is null when that
        // object was absent, so this step must stay after the project is set.
        tempJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "requestType"));
        if (tempJson != null) {
            this.requestType = new RemoteRequestType(project, tempJson);
        }

        tempJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "reporter"));
        if (tempJson != null) {
            this.reporter = new RemoteUser(tempJson);
        }

        // The status and its date both come from the nested currentStatus object.
        tempJson = JsonUtils.getJson(JsonUtils.getString(jsonObject, "currentStatus"));
        status = JsonUtils.getString(tempJson, "status");
        statusDate = JsonUtils.getString(tempJson, "statusDate", "jira");

        // Empty if no participants.
        participantList = new ArrayList<RemoteUser>();
        tempJson = JsonUtils.getJsonOrNull(JsonUtils.getString(jsonObject, "participants"));
        if (tempJson != null) {
            // Participant users sit in the "values" array inside the nested object; entries that
            // are not JSON objects are skipped.
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(tempJson, "values"));
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    if (object instanceof JSONObject) {
                        participantList.add(new RemoteUser((JSONObject) object));
                    }
                }
            }
        }

        // Empty if no fields.
        fieldValueList = new ArrayList<RemoteFieldValue>();
        // Each object entry becomes a RemoteFieldValue; entries that are not JSON objects are
        // dropped without notice.
        JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "requestFieldValues"));
        if (jsonArray != null) {
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    fieldValueList.add(new RemoteFieldValue((JSONObject) object));
                }
            }
        }
    }

    /**
     * Writes the fixed fifteen columns, then one quoted column per unique field id from fieldList,
     * with "summary" dropped because the fixed Summary column already holds it. For example, ids
     * [summary, cf1, cf1, cf2] add the columns "cf1","cf2".
     */
    public static void appendCsvHeader(StringBuilder output, List<RemoteField> fieldList) {
        output.append("\"Request\",\"Id\",\"Project\",\"Service Desk Name\",\"Service Desk Id\","
            + "\"Type Name\",\"Type Id\",\"Summary\",\"Reporter\",\"Reporter Name\",\"Created\",\"Status\","
            + "\"Status Date\",\"Participants\",\"Participant Names\"");

        if ((fieldList != null) && (fieldList.size() > 0)) {
            for (RemoteField remoteField : getUniqueFieldList(fieldList, true)) {
                output.append(",");
                CliUtils.appendDoubleQuoteString(output, remoteField.getId());
            }
        }
    }

    /**
     * Fills the same fifteen fixed columns as appendCsvHeader in the same order, writing null for
     * each part of a missing service desk, request type or reporter.
     */
    public void appendCsv(StringBuilder output, List<RemoteField> fieldList) {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getKey());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProject() == null ? null : this.getProject().getProjectKey());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProject() == null ? null : this.getProject().getName());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProject() == null ? null : this.getProject().getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getRequestType() == null ? null : this.getRequestType().getName());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getRequestType() == null ? null : this.getRequestType().getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getSummary());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getReporter() == null ? null : this.getReporter().getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getReporter() == null ? null : this.getReporter().getDisplayName());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getCreatedDate());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getStatus());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getStatusDate());
        // Participants collapse into two cells: one with user ids and one with display names.
        CliUtils.appendDoubleQuoteStringWithComma(output, RemoteUser.getUserListAsUserIdString(this.getParticipantList()));
        CliUtils.appendDoubleQuoteString(output, RemoteUser.getUserListAsDisplayNameString(this.getParticipantList()));

        // Add any fields.
        if ((fieldList != null) && (fieldList.size() > 0)) {
            // Excluding the summary because it's already technically a full field and
            // here it's only a certain value on the RemoteRequest level.
            for (RemoteField remoteField : getUniqueFieldList(fieldList, true)) {
                RemoteFieldValue remoteFieldValue = (RemoteFieldValue) RemoteFieldValue.find(remoteField.getId(), fieldValueList);
                // The comma comes first because the fixed columns end without one.
                output.append(",");
                if (remoteFieldValue != null) {
                    // Not the actual object value(s) which are not always the required values!
                    // So use field which has the required functionality.
                    CliUtils.appendDoubleQuoteString(output, remoteField.getStringValue(remoteFieldValue, false, null));
                } else {
                    // An empty quoted cell keeps the later columns in place when this request has
                    // no value for the field.
                    output.append("\"\"");
                }
            }
        }
    }

    // fieldList could be provided up the chain, not necessarily loaded up the chain.
    public void appendFormattedOutput(StringBuilder output, List<RemoteField> fieldList, PrintStream debugOut) {
        PrettyUtils.appendLine(output, "Key", this.getKey());
        PrettyUtils.appendLine(output, "Id", this.getId());
        PrettyUtils.appendLine(output, "Project", this.getProject() == null ? null : this.getProject().getProjectKey());
        PrettyUtils.appendLine(output, "Service desk name", this.getProject() == null ? null : this.getProject().getName());
        PrettyUtils.appendLine(output, "Service desk id", this.getProject() == null ? null : this.getProject().getId());
        PrettyUtils.appendLine(output, "Type name", this.getRequestType() == null ? null : this.getRequestType().getName());
        PrettyUtils.appendLine(output, "Type id", this.getRequestType() == null ? null : this.getRequestType().getId());
        PrettyUtils.appendLine(output, "Summary", this.getSummary());
        PrettyUtils.appendLine(output, "Reporter", this.getReporter() == null ? null : this.getReporter().getUserId());
        PrettyUtils.appendLine(output, "Reporter name", this.getReporter() == null ? null : this.getReporter().getDisplayName());
        PrettyUtils.appendLine(output, "Created", this.getCreatedDate());
        PrettyUtils.appendLine(output, "Status", this.getStatus());
        PrettyUtils.appendLine(output, "Status date", this.getStatusDate());
        PrettyUtils.appendLine(output, "Participants", RemoteUser.getUserListAsUserIdString(this.getParticipantList()));
        PrettyUtils.appendLine(output, "Participant names", RemoteUser.getUserListAsDisplayNameString(this.getParticipantList()));
        // The Fields heading is written even when fieldList is null or empty.
        output.append("\n").append("Fields");

        // Summary is kept here, and a field with no value on this request is left out entirely
        // rather than shown blank.
        if ((fieldList != null) && (fieldList.size() > 0)) {
            // Not excluding the summary because it's already technically a full field in this function.
            for (RemoteField remoteField : getUniqueFieldList(fieldList, false)) {
                RemoteFieldValue remoteFieldValue = (RemoteFieldValue) RemoteFieldValue.find(remoteField.getId(), fieldValueList);
                if (remoteFieldValue != null) {
                    // Not the actual object value(s) which are not always the required values!
                    // So use field which has the required functionality.
                    PrettyUtils.appendLine(output, "Id", remoteFieldValue.getId(), 1);
                    PrettyUtils.appendLine(output, "Label", remoteFieldValue.getName(), 2);
                    // debugOut is passed on only here; the CSV path passes null.
                    PrettyUtils.appendLine(output, "Value", remoteField.getStringValue(remoteFieldValue, false, debugOut), 2);
                }
            }
        }
    }

    /**
     * Keeps the first field for each id and preserves list order; with excludeSummary the id
     * "summary" is seeded into the seen set so it is never added. For example, [summary, cf1, cf1,
     * cf2] gives [cf1, cf2] with the flag and [summary, cf1, cf2] without it.
     */
    protected static List<RemoteField> getUniqueFieldList(List<RemoteField> remoteFieldList, boolean excludeSummary) {
        List<RemoteField> uniqueFieldList = new ArrayList<RemoteField>();

        Set<String> fieldIdSet = new HashSet<String>();
        if (excludeSummary) {
            fieldIdSet.add("summary");
        }
        for (RemoteField field : remoteFieldList) {
            // Skip if already added.
            if (!fieldIdSet.contains(field.getId())) {
                fieldIdSet.add(field.getId());
                uniqueFieldList.add(field);
            }
        }

        return uniqueFieldList;
    }

    public String getFormattedOutput(List<RemoteField> fieldList, PrintStream debugOut) {
        StringBuilder output = new StringBuilder();
        this.appendFormattedOutput(output, fieldList, debugOut);
        return output.toString();
    }

    // Getters and setters.
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public RemoteProject getProject() {
        return project;
    }

    public void setProject(RemoteProject project) {
        this.project = project;
    }

    public RemoteRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RemoteRequestType requestType) {
        this.requestType = requestType;
    }

    public RemoteUser getReporter() {
        return reporter;
    }

    public void setReporter(RemoteUser reporter) {
        this.reporter = reporter;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public List<RemoteUser> getParticipantList() {
        return participantList;
    }

    public void setParticipantList(List<RemoteUser> participantUserList) {
        this.participantList = participantUserList;
    }

    public List<RemoteFieldValue> getFieldValueList() {
        return fieldValueList;
    }

    public void setFieldValueList(List<RemoteFieldValue> fieldValueList) {
        this.fieldValueList = fieldValueList;
    }

    /**
     * Summary and description come from the field values looked up by id, not from separate
     * properties; null when the request has no such value.
     */
    public String getSummary() {
        RemoteFieldValue fieldValue = (RemoteFieldValue) RemoteFieldValue.find("summary", this.getFieldValueList());
        return fieldValue == null ? null : fieldValue.getStringValue();
    }

    public String getDescription() {
        RemoteFieldValue fieldValue = (RemoteFieldValue) RemoteFieldValue.find("description", this.getFieldValueList());
        return fieldValue == null ? null : fieldValue.getStringValue();
    }

    public static String getRequestBase() {
        return "/request";
    }

    /**
     * Upper-cases the key, so "sd-1" gives "/request/SD-1".
     */
    public static String getRequest(String requestKey) {
        return getRequestBase() + "/" + requestKey.toUpperCase();
    }

    /**
     * With key "SD-1" this yields "/request/SD-1/participant".
     */
    public String getRequestForParticipants() {
        return getRequest(this.getKey()) + "/participant";
    }
}
