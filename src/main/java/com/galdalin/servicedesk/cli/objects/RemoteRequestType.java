/*
 * Represents a request type within a service desk. Id, name, description and help text come from
 * JSON, while the owning service desk is supplied by the caller rather than read from the JSON. It
 * writes a CSV row or labelled lines that start with the service desk's id, project key and
 * project id, and builds the "/servicedesk/<id>/requesttype" REST paths. The group list starts
 * empty and nothing here fills it, so output reports groups as an empty cell or "Not available".
 */
package com.galdalin.servicedesk.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

// A request type.
public class RemoteRequestType extends RemoteEntity {
    /**
     * Owning service desk; it may be null, for example when RemoteRequest parses a type without a
     * service desk, and then the three service desk columns are null.
     */
    protected RemoteProject project;
    protected String helpText;
    protected List<RemoteRequestTypeGroup> requestTypeGroupList;

    public RemoteRequestType(RemoteProject project, JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
            JsonUtils.getString(jsonObject, "name"),
            JsonUtils.getString(jsonObject, "description"));
        // Stores the caller's reference, so later changes to that project object show through
        // here.
        this.project = project;
        helpText = JsonUtils.getString(jsonObject, "helpText");
        // Groups are not filled in from this response.
        requestTypeGroupList = new ArrayList<RemoteRequestTypeGroup>();
    }

    public static void appendCsvHeader(StringBuilder output) {
        output.append("\"Service Desk Id\",\"Project Key\",\"Project Id\",\"Id\",\"Name\",\"Description\",\"Help Text\",\"Request Type Groups\"");
    }

    @Override
    public void appendCsv(StringBuilder output) {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProject() == null ? null : this.getProject().getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProject() == null ? null : this.getProject().getProjectKey());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProject() == null ? null : this.getProject().getProjectId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getName());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getHelpText());
        // The groups column is always an empty quoted string, keeping eight columns to match the
        // header.
        CliUtils.appendDoubleQuoteString(output, "");
    }

    @Override
    public void appendFormattedOutput(StringBuilder output) throws CliClient.ClientException {
        PrettyUtils.appendLine(output, "Service desk id", this.getProject() == null ? null : this.getProject().getId());
        PrettyUtils.appendLine(output, "Project key", this.getProject() == null ? null : this.getProject().getProjectKey());
        PrettyUtils.appendLine(output, "Project id", this.getProject() == null ? null : this.getProject().getProjectId());
        PrettyUtils.appendLine(output, "Id", this.getId());
        PrettyUtils.appendLine(output, "Name", this.getName());
        PrettyUtils.appendLine(output, "Description", this.getDescription());
        PrettyUtils.appendLine(output, "Help text", this.getHelpText());
        PrettyUtils.appendLine(output, "Request Type Groups", "Not available");
    }

    public String getFormattedOutput() throws CliClient.ClientException {
        StringBuilder output = new StringBuilder();
        this.appendFormattedOutput(output);
        return output.toString();
    }

    /**
     * A formatting exception is caught and dropped, so nothing is printed when formatting fails.
     */
    public void debugLog() {
        try {
            System.out.println(this.getFormattedOutput());
        } catch (CliClient.ClientException ex) {
        }
    }

    // Getters and setters.
    public RemoteProject getProject() {
        return project;
    }

    public void setProject(RemoteProject project) {
        this.project = project;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public List<RemoteRequestTypeGroup> getRequestTypeGroupList() {
        return requestTypeGroupList;
    }

    public void setRequestTypeGroupList(List<RemoteRequestTypeGroup> requestTypeGroupList) {
        this.requestTypeGroupList = requestTypeGroupList;
    }

    public static String getRequestBase() {
        return "/servicedesk";
    }

    /**
     * Takes the service desk id as text, so "3" gives "/servicedesk/3/requesttype".
     */
    public static String getRequest(String projectId) {
        return getRequestBase() + '/' + projectId + "/requesttype";
    }

    /**
     * Uses the service desk id from the project, so desk 3 and type 12 yield
     * "/servicedesk/3/requesttype/12"; the project must be set.
     */
    public String getRequest() {
        return getRequest(Long.toString(this.getProject().getId())) + "/" + this.getId();
    }
}
