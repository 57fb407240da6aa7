/*
 * Manages service desk customers through REST calls. It creates customers globally, adds or
 * removes them on a project's customer list, exports a project's customers as CSV, and runs the
 * run-from-list command lines once for each listed customer. Every remote call goes through the
 * client's remote helper, which also holds the last response JSON that the list paging reads.
 * addCustomer creates the customer before adding them to the project. Both list methods share one
 * paged lookup.
 */
package com.galdalin.servicedesk.cli.helpers;

import static org.swift.common.cli.CliUtils.appendDoubleQuoteStringWithComma;
import static org.swift.common.cli.CliUtils.quoteString;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteInvalidRequestException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper.RequestContentType;
import org.swift.common.cli.helpers.DefaultRemoteHelper.RequestType;
import org.swift.common.cli.objects.TrackingCounts;

public class CustomerHelper extends Helper {
    public CustomerHelper(ServicedeskClient client) {
        super(client);
    }

    /**
     * With a blank project, only the global customer is created, and its message is returned.
     * Otherwise the project-add message is returned, and the global-create message is printed
     * first unless an existing customer was tolerated.
     */
    public String addCustomer(
            String customer,
            String name,
            String project,
            boolean doNoError)
            throws ClientException, RemoteRestException {
        RemoteProject remoteProject = StringUtils.isBlank(project)
                ? null
                : client.getProjectHelper().getRemoteProject(project);
        // A project makes an existing customer a tolerated result, so the customer can still be
        // added to the project.
        String out = addCustomerGlobal(customer, name, doNoError || remoteProject != null);
        if (remoteProject != null) {
            // addCustomerGlobal appends "Ignore." only when it tolerated an existing customer, so
            // that case prints nothing and only the project message reaches the caller.
            if (!out.contains("Ignore")) {
                client.getOut().println(out);
            }
            out = addOrRemoveCustomer(customer, remoteProject, true);
        }
        return out;
    }

    /**
     * Returns an "added" message on success. Returns an "already exists ... Ignore." message only
     * when the duplicate is tolerated.
     */
    public String addCustomerGlobal(String customer, String name, boolean doNoError) throws ClientException, RemoteRestException {
        JSONObject body = new JSONObject();
        body.put("email", customer);
        // A blank name falls back to the customer string, so the display name is never left empty.
        body.put("displayName", StringUtils.isNotBlank(name) ? name : customer);
        String out;
        try {
            client.getRemoteHelper().restRequest(RequestType.POST, RequestContentType.JSON,
                    client.getRemoteHelper().getStandardRequest("/customer"), "", body.toString());
            out = "Customer " + quoteString(customer) + " added.";
        } catch (RemoteInvalidRequestException e) {
            out = "Customer " + quoteString(customer) + " already exists.";
            // An invalid request is tolerated only when doNoError is set and the error message
            // contains "already exists". Every other invalid request is rethrown, and the message
            // built above is discarded.
            if (doNoError && e.getMessage().contains("already exists")) {
                out += " Ignore.";
            } else {
                throw e;
            }
        }
        return out;
    }

    public String removeCustomer(String customer, String project) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project);
        return addOrRemoveCustomer(customer, remoteProject, false);
    }

    protected String addOrRemoveCustomer(
            String customer,
            RemoteProject project,
            boolean doAdd)
            throws ClientException, RemoteRestException {
        JSONObject body = new JSONObject();
        // The customer argument is parsed as CSV, so "a,b" sends two usernames in one request. The
        // returned message still quotes the raw string.
        JSONArray array =  CsvUtilities.csvDataAsJsonArray(customer);
        body.put("usernames", array);
        // Adding and removing hit the same project customer endpoint with the same body, and only
        // the HTTP method differs.
        client.getRemoteHelper().restRequest(doAdd ? RequestType.POST : RequestType.DELETE, RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(project.getRequestForCustomer()), "",
                body.toString());
        return "Customer " + quoteString(customer) + (doAdd ? " added to" : " removed from") + " project "
                + project.getProjectKey() + ".";
    }

    public String getCustomerList(String project, int limitUserCount, Pattern pattern) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project);
        List<RemoteUser> userList = getCustomerList(remoteProject, limitUserCount, pattern);
        StringBuilder out = new StringBuilder();
        // The header row is skipped when appending to an existing file, so repeated exports do not
        // repeat the header.
        if (!client.isExistingFileWithAppend()) {
            out.append("\"Project\",");
            RemoteUser.appendCsvHeader(out);
            out.append("\n");
        }
        for (RemoteUser remoteUser : userList) {
            // Each row starts with the project key, which fills the "Project" column written in
            // the header.
            appendDoubleQuoteStringWithComma(out, remoteProject.getProjectKey());
            remoteUser.appendCsv(out);
            out.append("\n");
        }
        String message = userList.size() + " customers in list";
        // The flag tells the client whether any rows were produced. An empty list still returns
        // the "0 customers in list" message.
        return client.standardFinishNew(message, userList.size() > 0, out);
    }

    /**
     * Returns at most limitUserCount matching customers. A limit of zero or less returns an empty
     * list without making any request. The pattern, if given, must match the whole user id.
     */
    public List<RemoteUser> getCustomerList(
            RemoteProject remoteProject,
            int limitUserCount,
            Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteUser> userList = new ArrayList<RemoteUser>();
        if (limitUserCount > 0) {
            // Page through the customers until the limit or the last page is reached
            Map<String, String> parameterMap = new HashMap<String, String>();
            // Customers are fetched in pages of 50. For example, a limit of 120 with no pattern
            // requests start 0, 50 and 100, and stops after 20 users of the third page.
            int paramLimit = 50;
            parameterMap.put("limit", Integer.toString(paramLimit));
            int paramStart = 0;
            while (true) {
                parameterMap.put("start", Integer.toString(paramStart));
                client.getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON,
                        client.getRemoteHelper().getStandardRequest(remoteProject.getRequestForCustomer()), parameterMap,
                        null);
                JSONArray valuesArray = JsonUtils
                        .getJsonArray(JsonUtils.getString(client.getRemoteHelper().getResponseJson(), "values"));
                // An empty page ends paging even when the response never reports isLastPage.
                if (valuesArray.size() == 0) {
                    break;
                } else {
                    for (Object object :valuesArray) {
                        // Entries that are not JSON objects are skipped, but the limit is still
                        // checked after each one.
                        if (object instanceof JSONObject) {
                            RemoteUser user = new RemoteUser((JSONObject)object);
                            if (pattern == null || pattern.matcher(user.getUserId()).matches()) {
                                userList.add(user);
                            }
                        }
                        // Breaking here leaves the rest of the page unread. The check after the
                        // loop then ends paging too.
                        if (userList.size() >= limitUserCount) {
                            break;
                        }
                    }
                    if (userList.size() >= limitUserCount) {
                        break;
                    }
                    // A page with users that is flagged as last ends paging without requesting
                    // another, empty page.
                    if (JsonUtils.getBoolean(client.getRemoteHelper().getResponseJson(), "isLastPage")) {
                        break;
                    }
                }
                paramStart += paramLimit;
            }
        }
        return userList;
    }

    public String runFromCustomerList(
            String project,
            boolean doNoError,
            boolean doQuiet,
            boolean doSimulate,
            int limitUserCount,
            Pattern pattern)
            throws ClientException, RemoteRestException {
        TrackingCounts trackingCounts = new TrackingCounts();
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project);
        List<String> runFromLineList = client.getRunFromLineList();
        List<RemoteUser> userList = getCustomerList(remoteProject, limitUserCount, pattern);
        for (RemoteUser user : userList) {
            // Once any line has failed, later customers are skipped unless doNoError is set. The
            // current customer's remaining lines still run.
            if (trackingCounts.noBad() || doNoError) {
                // Each customer's id replaces the "customer" key before the lines are expanded, so
                // every line sees the id of the current user.
                client.getReplaceMap().put("customer", user.getUserId());
                for (String fromLine : runFromLineList) {
                    // Substitution runs before the action-line check, so that check sees the
                    // expanded text.
                    fromLine = client.findReplace(fromLine);
                    if (client.isActionLine(fromLine, doQuiet)) {
                        fromLine = client.updateLineWithCommon(fromLine);
                        // Substitution is applied again because updateLineWithCommon has changed
                        // the line since the first pass.
                        fromLine = client.findReplace(fromLine);
                        if (client.doSingleRunLine(fromLine, doQuiet, doSimulate)) {
                            trackingCounts.addGood();
                        } else {
                            trackingCounts.addBad();
                        }
                    }
                }
            }
        }
        // The completion message is built from the good and bad counts of every line that ran,
        // across all customers.
        return client.getRunActionCompletionMessage(trackingCounts, doQuiet);
    }
}
