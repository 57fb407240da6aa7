/*
 * Represents a service desk read from JSON: the inherited id is the service desk id and the name
 * comes from "projectName", while the underlying project's key and numeric id are kept separately.
 * Besides CSV and labelled output, it builds the "/servicedesk" REST paths from the service desk
 * id. It also offers a lookup that resolves user input to a project from a list, and a comparator
 * ordering by project key.
 */
package com.galdalin.servicedesk.cli.objects;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteProject extends RemoteEntity {
    protected String projectKey;
    protected Long projectId;

    /**
     * No description is read; an empty one is passed to the superclass.
     */
    public RemoteProject(JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
            JsonUtils.getString(jsonObject, "projectName"),
            "");
        projectKey = JsonUtils.getString(jsonObject, "projectKey");
        projectId = JsonUtils.getLongOrNull(jsonObject, "projectId");
    }

    @Override
    public void appendFormattedOutput(StringBuilder output) throws CliClient.ClientException {
        PrettyUtils.appendLine(output, "Id", this.getId());
        PrettyUtils.appendLine(output, "Project key", this.getProjectKey());
        PrettyUtils.appendLine(output, "Project id", this.getProjectId());
        PrettyUtils.appendLine(output, "Name", this.getName());
        PrettyUtils.appendLine(output, "Description", this.getDescription());
    }

    public static void appendCsvHeader(StringBuilder output) {
        output.append("\"Id\",\"Project Key\",\"Project Id\",\"Name\",\"Description\"");
    }

    @Override
    public void appendCsv(StringBuilder output) {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProjectKey());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getProjectId());
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getName());
        CliUtils.appendDoubleQuoteString(output, this.getDescription());
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public static String getRequestBase() {
        return "/servicedesk";
    }

    /**
     * Uses the service desk id, not projectId, so id 5 gives "/servicedesk/5".
     */
    public String getRequest() {
        return getRequestBase() + '/' + this.getIdString();
    }

    public String getRequestForOrganization() {
        return this.getRequest() + "/organization";
    }

    /**
     * With service desk id 5 and key "SD-1" this yields
     * "/servicedesk/5/customer/participants/SD-1/share".
     */
    public String getRequestForShare(String requestKey) {
        return this.getRequest() + "/customer/participants/" + requestKey + "/share";
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectIdString() {
        return Long.toString(projectId);
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Returns null for a null list, a blank key or no match. The first pass checks each project in
     * list order for an exact match of the upper-cased input against the project key, or a
     * case-insensitive match against the name. So "abc" matches key "ABC", and a name hit on an
     * earlier project wins over a key hit on a later one. Only if that pass fails and the input is
     * numeric does a second pass compare it with the service desk id string.
     */
    public static RemoteProject findProject(String projectKey, List<? extends RemoteProject> projectList) {
        if ((projectList != null) && (StringUtils.isNotBlank(projectKey))) {
            for (RemoteProject project : projectList) {
                if (projectKey.toUpperCase().equals(project.getProjectKey())) {
                    return project;
                } else if (projectKey.equalsIgnoreCase(project.getName())) {
                    return project;
                }
            }

            if (CliUtils.isNumeric(projectKey)) {
                for (RemoteProject project : projectList) {
                    if (projectKey.equals(project.getIdString())) {
                        return project;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Plain String ordering of project keys, so it is case-sensitive; the comparator below
     * delegates here.
     */
    public int compareTo(RemoteProject object) {
        return (this.getProjectKey()).compareTo(object.getProjectKey());
    }

    public static Comparator<RemoteProject> comparator = new Comparator<RemoteProject>() {
        @Override
        public int compare(RemoteProject p1, RemoteProject p2) {
            return p1.compareTo(p2);
        }
    };
}
