/*
 * Manages service desk request types and their fields through REST calls made with the client's
 * remote helper. Command-style methods resolve a project key to a RemoteProject, call a method
 * that returns objects or lists, and pass a message plus CSV or formatted text to
 * client.standardFinishNew. Request types are read page by page using start and limit options,
 * while the fields of one request type come from a single request and are sorted by field id. The
 * marker "@all", for a project, a request type or both, widens field listing by nesting the
 * per-project and per-type lookups. After each restRequest the code reads the result with the
 * argument-less getResponseJson, so each read must follow its own request with no other request
 * between them.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteField;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class RequestTypeHelper extends Helper {
    public RequestTypeHelper(ServicedeskClient client) {
        super(client);
    }

    /**
     * Command wrapper that creates the request type and reports its new id. The id is taken from
     * the server response, not from the arguments.
     */
    public String addRequestType(String projectKey, String name, String issueTypeId, String description, String helpText)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey);
        RemoteRequestType requestType = addRequestType(project, name, issueTypeId, description, helpText);
        String output = "Request type '" + name + "' added with id " + requestType.getId();

        return client.standardFinishNew(output, "");
    }

    public RemoteRequestType addRequestType(RemoteProject project, String name, String issueTypeId, String description,
                                            String helpText)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        // The expand value goes out as a query option, and the JSON sent as the body holds the
        // four user-supplied properties.
        Map<String, String> options = new HashMap<String, String>();
        options.put("expand", "serviceDesk,requestType");

        JSONObject input = new JSONObject();
        input.put("name", name);
        input.put("description", description);
        input.put("helpText", helpText);
        input.put("issueTypeId", issueTypeId);

        // POSTs to the request-type path of the service desk whose id is project.getIdString(),
        // the same path getRemoteRequestTypeList pages through with GET.
        client.getRemoteHelper().restRequest(
                DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(RemoteRequestType.getRequest(project.getIdString())),
                options, input.toString());

        // Wraps the response of the POST just made, so this read must come before any other
        // request through the remote helper.
        return new RemoteRequestType(project, client.getRemoteHelper().getResponseJson());
    }

    public String getRequestType(String projectKey, String requestTypeName)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey);
        RemoteRequestType requestType = getRemoteRequestType(project, requestTypeName, true);

        String message = "Data for request type " + requestTypeName;

        return client.standardFinishNew(message, requestType.getFormattedOutput());
    }

    /**
     * Fetches every request type of the project (no limit, no pattern) on each call and then
     * resolves the name with RemoteEntity-style find: a case-insensitive name match first, then a
     * numeric id match. With forceValid false a miss returns null, which lets callers scan many
     * projects; with true it throws ClientException.
     */
    public RemoteRequestType getRemoteRequestType(RemoteProject project, String requestTypeName, boolean forceValid)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        List<RemoteRequestType> requestTypeList = getRemoteRequestTypeList(project, Integer.MAX_VALUE, null);
        RemoteRequestType requestType = (RemoteRequestType) RemoteRequestType.find(requestTypeName, requestTypeList);

        if (forceValid && (requestType == null)) {
            throw new CliClient.ClientException(
                    "Request type '" + requestTypeName + "' not found for service desk " + project.getId()
                            + " for project " + project.getProjectKey() + ".");
        }

        return requestType;
    }

    public String getRequestTypeList(String projectKey, int maxResults, Pattern pattern)
            throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey);
        List<RemoteRequestType> requestTypeList = getRemoteRequestTypeList(project, maxResults, pattern);
        StringBuilder entireList = new StringBuilder();

        // When output is appended to an existing file, the header row is left out so it is not
        // repeated mid-file.
        if (!client.isExistingFileWithAppend()) {
            RemoteRequestType.appendCsvHeader(entireList);
            entireList.append("\n");
        }

        for (RemoteRequestType requestType : requestTypeList) {
            requestType.appendCsv(entireList);
            entireList.append("\n");
        }

        String output =  requestTypeList.size() + " request types in list";
        // The boolean tells standardFinishNew whether there is any data row, true only for a
        // non-empty list.
        return client.standardFinishNew(output, (requestTypeList.size() > 0), entireList);
    }

    /**
     * Pages through the project's request types and keeps those whose whole name matches the
     * pattern (matches, not find), or all of them when pattern is null. If maxResults is zero or
     * negative, no request is sent and an empty list comes back. maxResults counts kept entries
     * only, so with maxResults 2 and a pattern that rejects the first page entirely, paging
     * continues until two matches are found, a page is empty, or the server reports the last page.
     */
    public List<RemoteRequestType> getRemoteRequestTypeList(
            RemoteProject project, int maxResults, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteRequestType> requestTypeList = new ArrayList<RemoteRequestType>();

        if (maxResults > 0) {
            Map<String, String> options = new HashMap<String, String>();
            options.put("limit", Integer.toString(CHUNK_SIZE));

            int start = 0;
            do {
                options.put("start", Integer.toString(start));
                client.getRemoteHelper().restRequest(
                        DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                        client.getRemoteHelper().getStandardRequest(RemoteRequestType.getRequest(project.getIdString())),
                        options, "");

                JSONObject jsonObject = client.getRemoteHelper().getResponseJson();
                // The "values" member is read as text and parsed again into an array, and an empty
                // array ends paging at once.
                JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "values"));
                if (jsonArray.size() == 0) {
                    break;
                }

                for (Object object : jsonArray) {
                    if (object instanceof JSONObject) {
                        RemoteRequestType requestType = new RemoteRequestType(project, (JSONObject) object);
                        if (pattern == null) {
                            requestTypeList.add(requestType);
                        }
                        else {
                            Matcher matcher = pattern.matcher(requestType.getName());
                            if (matcher.matches()) {
                                requestTypeList.add(requestType);
                            }
                        }
                    }

                    // Checked after every element, including non-object ones, so the inner loop
                    // stops as soon as the limit is reached.
                    if (requestTypeList.size() >= maxResults) {
                        break;
                    }
                }

                // isLastPage comes from the same response as the page just processed, because no
                // request has been made since.
                if ((requestTypeList.size() >= maxResults) || JsonUtils.getBoolean(client.getRemoteHelper().getResponseJson(), "isLastPage")) {
                    break;
                }

                // start is an item offset that advances by one full chunk whatever number of
                // entries the pattern kept.
                start += CHUNK_SIZE;
            } while (true);
        }

        return requestTypeList;
    }

    public String getFieldList(String projectKey, String requestTypeName, int maxResults, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {

        // A blank project key or request type name is mapped to "@all", so leaving either option
        // out lists fields across all projects or all request types.
        if (StringUtils.isBlank(projectKey)) {
            projectKey = "@all";
        }

        if (StringUtils.isBlank(requestTypeName)) {
            requestTypeName = "@all";
        }

        List<RemoteField> fieldList = getRemoteFieldList(projectKey, requestTypeName, maxResults, pattern);
        StringBuilder entireList = new StringBuilder();

        if (!client.isExistingFileWithAppend()) {
            RemoteField.appendCsvHeader(entireList);
            entireList.append("\n");
        }

        for (RemoteField field : fieldList) {
            field.appendCsv(entireList);
            entireList.append("\n");
        }

        String output =  fieldList.size() + " fields in list";
        return client.standardFinishNew(output, (fieldList.size() > 0), entireList);
    }

    public List<RemoteField> getRemoteFieldList(
            String projectKey, String requestTypeName, int maxResults, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteField> fieldList;

        if (projectKey.equalsIgnoreCase("@all")) {
            if (requestTypeName.equalsIgnoreCase("@all")) {
                fieldList = getAllRemoteFieldList(maxResults, pattern);
            }
            else {
                // Lists every project with no limit and no pattern, so maxResults and the pattern
                // are applied only to fields.
                List<RemoteProject> projectList = client.getProjectHelper().getRemoteProjectList(Integer.MAX_VALUE, null);
                fieldList = new ArrayList<RemoteField>();

                for (RemoteProject project : projectList) {
                    // forceValid is false, so a project without this request type is skipped.
                    RemoteRequestType requestType = getRemoteRequestType(project, requestTypeName, false);
                    if (requestType != null) {
                        // maxResults limits each request type's field list separately, so the
                        // combined list can hold more than maxResults entries.
                        fieldList.addAll(getRemoteFieldList(requestType, maxResults, pattern));
                    }
                }
            }
        }
        else {
            RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey);

            if (requestTypeName.equalsIgnoreCase("@all")) {
                fieldList = getAllRemoteFieldList(project, maxResults, pattern);
            }
            else {
                // forceValid is true here, so a missing request type in a named project raises
                // ClientException instead of giving an empty list.
                RemoteRequestType requestType = getRemoteRequestType(project, requestTypeName, true);
                fieldList = getRemoteFieldList(requestType, maxResults, pattern);
            }
        }

        return fieldList;
    }

    /**
     * Collects the fields of every request type in every project, applying the limit per request
     * type.
     */
    public List<RemoteField> getAllRemoteFieldList(int maxResults, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteField> fieldList = new ArrayList<RemoteField>();
        List<RemoteProject> projectList = client.getProjectHelper().getRemoteProjectList(Integer.MAX_VALUE, null);

        for (RemoteProject project : projectList) {
            fieldList.addAll(getAllRemoteFieldList(project, maxResults, pattern));
        }

        return fieldList;
    }

    public List<RemoteField> getAllRemoteFieldList(
            RemoteProject project, int maxResults, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteField> fieldList = new ArrayList<RemoteField>();
        // Uses the client's request type helper, not this instance directly, to list all request
        // types of the project without limit.
        List<RemoteRequestType> requestTypeList =
                client.getRequestTypeHelper().getRemoteRequestTypeList(project, Integer.MAX_VALUE, null);

        for (RemoteRequestType requestType : requestTypeList) {
            fieldList.addAll(client.getRequestTypeHelper().getRemoteFieldList(requestType, maxResults, pattern));
        }

        return fieldList;
    }

    /**
     * Fields are read in one GET with no paging. The pattern has to match the whole field name.
     * With maxResults 0 or less, no request is sent. Truncation happens in server order before the
     * sort by field id, so with maxResults 2 the result is the first two matches returned, ordered
     * by id, not the two lowest ids.
     */
    public List<RemoteField> getRemoteFieldList(
            RemoteRequestType requestType, int maxResults, Pattern pattern) throws CliClient.ClientException,
            CliClient.RemoteRestException {
        List<RemoteField> fieldList = new ArrayList<RemoteField>();

        if (maxResults > 0) {
            client.getRemoteHelper().restRequest(
                    DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                    client.getRemoteHelper().getStandardRequest(RemoteField.getRequest(requestType)),
                    "", null);

            JSONObject jsonObject = client.getRemoteHelper().getResponseJson();
            // Fields arrive in the "requestTypeFields" member, which is read as text and parsed
            // into an array.
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "requestTypeFields"));

            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    RemoteField field = new RemoteField(requestType, (JSONObject) object);
                    if (pattern == null) {
                        fieldList.add(field);
                    }
                    else {
                        Matcher matcher = pattern.matcher(field.getName());
                        if (matcher.matches()) {
                            fieldList.add(field);
                        }
                    }
                }

                if (fieldList.size() >= maxResults) {
                    break;
                }
            }
        }

        Collections.sort(fieldList, RemoteField.comparator);
        return fieldList;
    }
}
