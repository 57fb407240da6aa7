/*
 * Represents an organization read from JSON (numeric id and name, empty description), renders it
 * as labelled lines or a two-column CSV row, and builds the REST paths for organization lookups.
 */
package com.galdalin.servicedesk.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteOrganization extends RemoteEntity {
    public RemoteOrganization(JSONObject jsonObject) {
        super(JsonUtils.getLongOrNull(jsonObject, "id"),
            JsonUtils.getString(jsonObject, "name"),
            "");
    }

    @Override
    public void appendFormattedOutput(StringBuilder output) throws CliClient.ClientException {
        PrettyUtils.appendLine(output, "Name", this.getName());
        PrettyUtils.appendLine(output, "Id", this.getId());
    }

    public static void appendCsvHeader(StringBuilder output) {
        output.append("\"Organization\",\"Id\"");
    }

    /**
     * Same two columns as appendCsvHeader, but with the id labelled "Organization Id", for when
     * these columns sit beside another entity's own id.
     */
    public static void appendFragmentCsvHeader(StringBuilder output) {
        output.append("\"Organization\",\"Organization Id\"");
    }

    @Override
    public void appendCsv(StringBuilder output) {
        CliUtils.appendDoubleQuoteStringWithComma(output, this.getName());
        CliUtils.appendDoubleQuoteString(output, this.getId());
    }

    public static String getRequestBase() {
        return "/organization";
    }

    public String getRequest() {
        return getRequestBase() + '/' + this.getId();
    }

    /**
     * Puts the project key where getRequest puts the numeric id, so "ABC" gives
     * "/organization/ABC".
     */
    public static String getRequestForProject(String projectKey) {
        return getRequestBase() + '/' + projectKey;
    }

    /**
     * With id 7 this yields "/organization/7/user".
     */
    public String getRequestForUser() {
        return getRequestBase() + '/' + this.getId() + "/user";
    }
}
