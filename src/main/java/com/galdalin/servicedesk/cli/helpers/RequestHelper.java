/*
 * Reads, lists, creates and batch-processes service desk requests through the client's shared
 * remote helper. Listing pages through the request endpoint with start and limit parameters and
 * can filter by project (sent as serviceDeskId), by request type and by a summary regex. That list
 * feeds both the CSV output and the batch run, which replays the file parameter's action lines
 * once per request with request and requestId set in the client's replace map. Creation merges
 * field options, validates them against the request type's fields, then posts. Each REST call is
 * followed at once by reading the remote helper's response JSON, because that response belongs to
 * the shared helper and not to the call.
 */
package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteField;
import com.galdalin.servicedesk.cli.objects.RemoteOrganization;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequest;
import com.galdalin.servicedesk.cli.objects.RemoteRequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * Concerned with request manipulation
 */
public class RequestHelper extends Helper
{
    public RequestHelper(ServicedeskClient client)
    {
        super(client);
    }

    /**
     * Fetches the request, then loads all fields of its request type with no count limit and no
     * filter, so the formatted output can include them. The client's output stream reaches the
     * formatter only in debug mode.
     */
    public String getRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteRequest remoteRequest = getRemoteRequest(request, true);

        // get fields as always need request type
        List<RemoteField> remoteFields = client.getRequestTypeHelper().getRemoteFieldList(
                remoteRequest.getRequestType(), Integer.MAX_VALUE, null);
        String message = "Data for request " + request;
        return client.standardFinishNew(message,
                remoteRequest.getFormattedOutput(remoteFields, client.getDebug() ? client.getOut() : null));
    }

    public RemoteRequest getRemoteRequest(String request, boolean throwException) throws CliClient.ClientException,
            CliClient.RemoteRestException
    {
        // These are the same limit and expand parameters the list call sends, so a single request
        // carries the same service desk, request type and participant detail.
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("limit", Integer.toString(CHUNK_SIZE));
        parameterMap.put("expand", "serviceDesk,requestType,participant");

        DefaultRemoteHelper remote = client.getRemoteHelper();

        String requestOperation = RemoteRequest.getRequest(request);
        String getRequest = remote.getStandardRequest(requestOperation);

        remote.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                getRequest, parameterMap, null);

        // The response is taken from the shared remote helper immediately after restRequest,
        // before any other call can replace it.
        return new RemoteRequest(remote.getResponseJson());
    }

    /**
     * A blank key means requests from all service desks. Output format 1 skips the field lookup
     * and hands null field lists to the CSV writers. The status is good only when at least one
     * request is listed.
     */
    public String getMyRequestList(String key, String type, int max, Pattern pattern, int outputFormat)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteProject remoteProject = null;
        Long projectId = null;
        if (StringUtils.isNotBlank(key))
        {
            remoteProject = client.getProjectHelper().getRemoteProject(key);
            projectId = remoteProject.getId();
        }
        else
        {
            // The "@all" marker replaces a blank key, and below a missing type, so the field
            // lookup receives it instead of an empty value.
            key = "@all";
        }

        // This throws when a type is given without a project, before any request is fetched. A
        // null result means no type filter.
        Long requestTypeId = getRequestTypeId(remoteProject, type);
        if (requestTypeId == null)
        {
            type = "@all";
        }

        List<RemoteRequest> remoteRequestList = getMyRemoteRequestList(projectId, requestTypeId, max, pattern);

        List<RemoteField> remoteFields = outputFormat == 1 ? null
                : client.getRequestTypeHelper().getRemoteFieldList(key, type, Integer.MAX_VALUE, null);

        StringBuilder sb = new StringBuilder();

        // Add header
        if (!client.isExistingFileWithAppend())
        {
            // The header row is skipped when appending to an existing file, so appended output
            // does not repeat it.
            RemoteRequest.appendCsvHeader(sb, remoteFields);
            sb.append("\n");
        }

        // Add each requests
        for (RemoteRequest remoteRequest : remoteRequestList)
        {
            remoteRequest.appendCsv(sb, remoteFields);
            sb.append("\n");
        }

        String message = remoteRequestList.size() + " requests in list";
        // For example, a pattern matching no summary gives the message "0 requests in list" with
        // goodResult false.
        boolean goodResult = remoteRequestList.size() > 0;
        return client.standardFinishNew(message, goodResult, sb);
    }

    /**
     * A blank type yields null, meaning no filter. A type without a project raises a
     * ParameterClientException. Otherwise the type is resolved within the project and its numeric
     * id is returned.
     */
    protected Long getRequestTypeId(RemoteProject remoteProject, String type) throws CliClient.ClientException,
            CliClient.RemoteRestException
    {
        Long result = null;
        if (StringUtils.isNotBlank(type))
        {
            if (remoteProject == null)
            {
                throw new CliClient.ParameterClientException(
                        "Request to filter by request type requires the project also be provided.");
            }
            else
            {
                result = client.getRequestTypeHelper().getRemoteRequestType(remoteProject, type, true).getId();
            }
        }
        return result;
    }

    /**
     * For every listed request, this sets request and requestId in the replace map, runs each
     * action line from the file parameter, and counts each line as good or bad. With no file
     * parameter, lines stays "" and split gives a single empty line, which isActionLine judges
     * with its third argument true.
     */
    public String runFromMyRequestList(String keyString, String requestTypeString, boolean continueOnError, boolean quiet,
                                       boolean simulate, int max, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        TrackingCounts trackingCounts = new TrackingCounts();
        // As in getMyRequestList, a blank project means requests of every service desk.
        RemoteProject remoteProject = StringUtils.isBlank(keyString) ? null
                : client.getProjectHelper().getRemoteProject(keyString);

        // get lines to run from file
        String lines = "";
        String fileParameter = client.getFileParameter();

        boolean fileMode = !fileParameter.equals("");
        if (fileMode)
        {
            lines = client.getFileAsString(fileParameter, client.getString("encoding"));
        }

        String[] linesSplit = lines.split("\n");

        // The request type check is evaluated as an argument before the listing call, so a type
        // given without a project fails before any request is fetched.
        List<RemoteRequest> remoteRequestList = getMyRemoteRequestList(remoteProject == null ? null : remoteProject.getId(),
                getRequestTypeId(remoteProject, requestTypeString), max, pattern);
        for (RemoteRequest remoteRequest : remoteRequestList)
        {
            // Once a failure has been counted and continueOnError is off, all later requests are
            // skipped. The check runs per request, so the remaining lines of the current request
            // still execute.
            if (!trackingCounts.noBad() && !continueOnError)
            {
                continue;
            }

            // set request key for substitution
            client.getReplaceMap().put("request", remoteRequest.getKey());
            // These values stay in the replace map after the loop, holding the last processed
            // request.
            client.getReplaceMap().put("requestId", remoteRequest.getIdString());
            for (String line : linesSplit)
            {
                line = line.trim();
                // Replacement runs before the action-line check so the check sees substituted
                // text. It runs again after updateLineWithCommon so that placeholders in the text
                // added there are replaced too.
                line = client.findReplace(line);

                if (!client.isActionLine(line, quiet, !fileMode))
                {
                    continue;
                }

                line = client.updateLineWithCommon(line);

                line = client.findReplace(line);

                // The simulate flag is passed through, so every line is still counted from
                // doSingleRunLine's result.
                boolean itemSuccess = client.doSingleRunLine(line, quiet, simulate);

                if (itemSuccess)
                {
                    trackingCounts.addGood();
                }
                else
                {
                    trackingCounts.addBad();
                }
            }
        }

        return client.getRunActionCompletionMessage(trackingCounts, quiet);
    }

    /**
     * This pages through the request endpoint CHUNK_SIZE items at a time and keeps requests whose
     * summary fully matches the pattern (matches, not find). Paging stops on an empty page, when
     * isLastPage is true, or once max requests are kept. For example, with max equal to 2.5 times
     * CHUNK_SIZE and every summary matching, pages start at 0, CHUNK_SIZE and 2*CHUNK_SIZE, and
     * the third page stops halfway through. A max of zero or less returns an empty list without
     * any call.
     */
    public List<RemoteRequest> getMyRemoteRequestList(Long projectId, Long requestTypeId, int max, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        List<RemoteRequest> result = new ArrayList<>();

        if (max > 0)
        {
            Map<String, String> parameterMap = new HashMap<>();
            parameterMap.put("limit", Integer.toString(CHUNK_SIZE));
            parameterMap.put("expand", "serviceDesk,requestType,participant");

            int start = 0;

            // The label lets the max check inside the entry loop end paging mid-page.
            outerLoop:
            while (true)
            {
                // The same map is reused for every page, so only start changes between calls.
                parameterMap.put("start", Integer.toString(start));
                if (projectId != null)
                {
                    // remember that projects in JIRA are service desks in request api
                    parameterMap.put("serviceDeskId", Long.toString(projectId));
                    // The request type filter is sent only together with a project.
                    if (requestTypeId != null)
                    {
                        parameterMap.put("requestTypeId", Long.toString(requestTypeId));
                    }
                }

                DefaultRemoteHelper remote = client.getRemoteHelper();

                String requestOperation = RemoteRequest.getRequestBase();
                String getRequest = remote.getStandardRequest(requestOperation);

                remote.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                        getRequest, parameterMap, null);

                // The values array is read as text and parsed again into a JSONArray.
                JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(remote.getResponseJson(), "values"));
                if (jsonArray.size() == 0)
                {
                    break;
                }

                for (Object object : jsonArray)
                {
                    // Entries that are not JSON objects are skipped, but the max check below still
                    // runs after each entry.
                    if (object instanceof JSONObject)
                    {
                        RemoteRequest remoteRequest = new RemoteRequest((JSONObject) object);
                        if (pattern == null || pattern.matcher(remoteRequest.getSummary()).matches())
                        {
                            result.add(remoteRequest);
                        }
                    }

                    // check for max
                    if (result.size() >= max)
                    {
                        break outerLoop;
                    }
                }

                // check if this was last page
                if (result.size() >= max || JsonUtils.getBoolean(remote.getResponseJson(), "isLastPage"))
                {
                    break;
                }

                // The step must equal the "limit" or pages would overlap or skip items.
                start += CHUNK_SIZE;
            }
        }
        return result;
    }

    /**
     * After creation, the new key and id are stored in the replace map as request and requestId,
     * so later action lines in the same run can refer to the new request.
     */
    public String createRequest(RemoteProject remoteProject, String typeString, String forUser, String participants,
                                RemoteOrganization remoteOrganization)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        RemoteRequestType remoteRequestType = client.getRequestTypeHelper().getRemoteRequestType(remoteProject, typeString,
                true);
        RemoteRequest remoteRequest = createRemoteRequest(remoteRequestType, forUser, participants, remoteOrganization);

        // store requests id
        client.getReplaceMap().put("request", remoteRequest.getKey());
        client.getReplaceMap().put("requestId", remoteRequest.getIdString());

        return "Request created with key " + remoteRequest.getKey() + ".";
    }

    /**
     * The body carries serviceDeskId taken from the request type's project, requestTypeId, the
     * validated requestFieldValues, raiseOnBehalfOf only when a user is given, and the
     * participants CSV converted to a JSON array.
     */
    public RemoteRequest createRemoteRequest(RemoteRequestType remoteRequestType, String forUser, String participants,
                                             RemoteOrganization remoteOrganization)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String createRequest = client.getRemoteHelper().getStandardRequest("request");
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("expand", "serviceDesk,requestType");

        JSONObject inputJson = new JSONObject();
        inputJson.put("serviceDeskId", remoteRequestType.getProject().getIdString());
        inputJson.put("requestTypeId", remoteRequestType.getIdString());

        // get data for request
        JSONObject requestFieldValuesJson = getFieldValues(remoteRequestType);
        inputJson.put("requestFieldValues", requestFieldValuesJson);

        if (StringUtils.isNotBlank(forUser))
        {
            inputJson.put("raiseOnBehalfOf", forUser);
        }

        // Participants are sent even when none were given.
        inputJson.put("requestParticipants", CsvUtilities.csvDataAsJsonArray(participants));

        DefaultRemoteHelper remote = client.getRemoteHelper();
        remote.restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
                createRequest, parameterMap, inputJson.toString());

        return new RemoteRequest(remote.getResponseJson());
    }

    /**
     * This builds requestFieldValues by merging the fields option, the fieldN/valueN pairs and the
     * specified system options, then checks each request type field. A missing required field or a
     * value rejected by getValidValue becomes an error. Given names the type does not define
     * become one warning line. A single error is thrown as is. With several errors each is printed
     * and a summary exception is thrown, for example three lines followed by "Request not created
     * as 3 errors were detected".
     */
    protected JSONObject getFieldValues(RemoteRequestType remoteRequestType) throws CliClient.ClientException,
            CliClient.RemoteRestException
    {
        JSONObject jsonObject = new JSONObject();

        List<RemoteField> remoteFields = client.getRequestTypeHelper().getRemoteFieldList(remoteRequestType, Integer.MAX_VALUE,
                null);
        List<String> usedFields = new ArrayList<>();

        // get command line fields
        Map<String, Object> parameterMap = convertFieldParameters("", false);
        // System options are added last, so they overwrite entries of the same name from the
        // fields options.
        addSystemFieldValues(parameterMap);

        List<String> errorItems = new ArrayList<>();
        List<String> warningItems = new ArrayList<>();

        // get value from input
        for (RemoteField remoteField : remoteFields)
        {
            Object object = null;
            // Only the key's presence is checked, so a required field given with an empty value
            // passes here and is left to getValidValue.
            if (remoteField.isRequired() && !parameterMap.containsKey(remoteField.getId()))
            {
                errorItems.add(remoteField.getId() + " is a required field for this request type.");
            }
            else if (parameterMap.containsKey(remoteField.getId()))
            {
                object = parameterMap.get(remoteField.getId());
                object = remoteField.getValidValue(object, errorItems, false,
                        client.getDebug() ? client.getOut() : null);

                // Only string values get newline conversion and placeholder replacement. Values
                // such as JSON objects from the fields option go in untouched.
                if (object instanceof String)
                {
                    object = CliUtils.convertNewLine((String) object);
                    object = client.findReplace((String) object);
                }

                jsonObject.put(remoteField.getId(), object);

                usedFields.add(remoteField.getId());
            }
        }

        // A name given for a required field that failed validation was never added to usedFields,
        // so it is also listed in the warning.
        for (String field : parameterMap.keySet())
        {
            if (!usedFields.contains(field))
            {
                warningItems.add(field);
            }
        }

        if (!warningItems.isEmpty())
        {
            client.getOut().println("Warning. The following " + warningItems.size()
                    + " fields were provided but ignored as they are not defined " + "for this request type: "
                    + CliUtils.listToSeparatedString(warningItems));
        }

        if (!errorItems.isEmpty())
        {
            String extraMessage;
            if (errorItems.size() == 1)
            {
                extraMessage = errorItems.get(0);
            }
            else
            {
                for (String fieldMessage : errorItems)
                {
                    client.getOut().println(fieldMessage);
                }

                extraMessage = "Request not created as " + errorItems.size()
                        + " errors were detected. See above messages for details.";
            }
            throw new CliClient.ClientException(extraMessage);
        }

        return jsonObject;
    }

    protected void addSystemFieldValues(Map<String, Object> parameterMap)
    {
        addSystemFieldValue(parameterMap, "summary");
        addSystemFieldValue(parameterMap, "description");
        addSystemFieldValue(parameterMap, "components");
        addSystemFieldValue(parameterMap, "priority");
    }

    /**
     * Only options the user actually specified are added, so option defaults never reach the
     * request.
     */
    protected void addSystemFieldValue(Map<String, Object> parameterMap, String fieldName)
    {
        if (client.getJsapResult().userSpecified(fieldName))
        {
            parameterMap.put(fieldName, client.getString(fieldName));
        }
    }

    /**
     * If the fields option parses as a JSON object, its string keys and raw values are used with
     * no prefix and no lower-casing. Otherwise each quoted-stripped item is split on ':' and only
     * the first two parts are used, so "priority:High" maps priority to High and a bare name maps
     * to "". Then up to eight field/value option pairs are added, overwriting earlier entries of
     * the same name.
     */
    protected Map<String, Object> convertFieldParameters(String fieldPrefix, boolean lowerCaseKey)
            throws CliClient.ClientException, CliClient.RemoteRestException
    {
        Map<String, Object> result = new HashMap<>();

        // get text from fields option
        String fields = client.getString("fields");
        JSONObject fieldsJson = JsonUtils.getJsonOrNull(fields);
        if (fieldsJson != null)
        {
            for (Object key : fieldsJson.keySet())
            {
                if (key instanceof String)
                {
                    Object value = fieldsJson.get(key);
                    result.put((String) key, value);
                }
            }
        }
        else
        {
            List<String> fieldList = CsvUtilities.csvDataAsListWithSingleQuote(fields);
            for (String item : fieldList)
            {
                item = CliUtils.stripQuotes(item, '\'');
                List<String> valueList = CsvUtilities.csvDataAsListWithSingleQuote(item, ':');
                if (valueList.size() > 0)
                {
                    String fieldName = valueList.get(0);
                    String fieldValue = valueList.size() > 1 ? valueList.get(1) : "";

                    // The prefix is added only when missing. With the prefix "cf_", "10010"
                    // becomes "cf_10010" while "cf_10010" is kept. A null prefix adds nothing.
                    if (fieldPrefix != null && !fieldName.startsWith(fieldPrefix))
                    {
                        fieldName = fieldPrefix + fieldName;
                    }

                    if (lowerCaseKey)
                    {
                        fieldName = fieldName.toLowerCase();
                    }

                    result.put(fieldName, fieldValue);
                }
            }
        }

        // handle preset case
        for (int i = 1; i <= 8; i++)
        {
            // An empty field name skips its pair. Values get newline conversion, and the client's
            // special double-quote marker, applied as a regular expression by replaceAll, is
            // turned into a real quote.
            String rawFieldName = client.getString("field" + i);
            if (!rawFieldName.equals(""))
            {
                String fieldValue = CliUtils.convertNewLine(client.getString("value" + i)).replaceAll(
                        client.getSpecialDoubleQuote(), "\"");

                if (fieldPrefix != null && !rawFieldName.startsWith(fieldPrefix))
                {
                    rawFieldName = fieldPrefix + rawFieldName;
                }

                if (lowerCaseKey)
                {
                    rawFieldName = rawFieldName.toLowerCase();
                }

                result.put(rawFieldName, fieldValue);
            }
        }

        return result;
    }

    /**
     * Returns a JSONObject when the option's text parses as a JSON object, otherwise the raw
     * string.
     */
    protected Object getParameterValueWithJsonHandling(String key) throws CliClient.RemoteRestException
    {
        String stringValue = client.getString(key);
        JSONObject jsonObject = JsonUtils.getJsonOrNull(stringValue);
        return jsonObject == null ? stringValue : jsonObject;
    }

}
