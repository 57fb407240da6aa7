package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteOrganization;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.servicedesk.cli.objects.RemoteRequest;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.ArrayList;
import java.util.Collections;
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

/** Helper class to manage organizations. */
public class OrganizationHelper extends Helper {

	public OrganizationHelper(ServicedeskClient client) {
		super(client);
	}

	/*********************************/
	/* Add and remove organizations. */
	/*********************************/

	/**
	 * Add organization either globally or for (optional) project. Returns message to print with
	 * message on what was done.
	 *
	 * @param organization An organization name or id.
	 * @param project An (optional) service desk id or key to add the organization to.
	 * @param request Not used.
	 * @param doContinue If true, then continue if organization already exists.
	 * @return Message to print with message on what was done.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public String addOrganization(
			String organization, String project, String request, boolean doContinue)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Every branch either assigns this or throws, so the returned value is never null.
		String completionString;

		// A blank project means a global add; any other value must name an existing service desk
		// or getRemoteProject throws.
		if (StringUtils.isNotBlank(project)) {
			RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project);
			// The organization must already exist globally; this lookup throws if it does not, so
			// a project add never creates one.
			RemoteOrganization remoteOrganization = getOrganization(organization, true);
			// When doContinue is false, an existing membership is an error rather than a silent
			// no-op.
			if (isOrganizationInProject(remoteOrganization, remoteProject)) {
				completionString =
						"Organization '"
								+ remoteOrganization.getName()
								+ "' already belongs to "
								+ remoteProject.getProjectKey()
								+ ".";
				if (!doContinue) throw new CliClient.ClientException(completionString);
				completionString = completionString + " Ignored.";
			} else {
				addOrganizationToProject(remoteOrganization, remoteProject);
				completionString =
						"Organization '"
								+ remoteOrganization.getName()
								+ "' added to "
								+ remoteProject.getProjectKey()
								+ ".";
			}
		} else {

			// Global request. Error if the organization is already there.
			RemoteOrganization remoteOrganization = getOrganization(organization, false);

			// Null here only means not found, because the lookup above was asked not to throw.
			if (remoteOrganization == null) {
				// Creating the organization happens only on this path; an existing name is
				// reported below instead.
				remoteOrganization = addOrganizationGlobal(organization);
				completionString =
						"Organization '"
								+ remoteOrganization.getName()
								+ "' added with id "
								+ remoteOrganization.getId();
			} else {
				completionString = "Organization '" + remoteOrganization.getName() + "' already exists.";
				if (!doContinue) throw new CliClient.ClientException(completionString);
				completionString = completionString + " Ignored.";
			}
		}
		return completionString;
	}

	/**
	 * Check if organization is already part of project.
	 *
	 * @param remoteOrganization A RemoteOrganization object for the organization.
	 * @param remoteProject A RemoteProject object for the project.
	 * @return True if organization is already part of project, else false.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	protected boolean isOrganizationInProject(
			RemoteOrganization remoteOrganization, RemoteProject remoteProject)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Fetches every page of the project's organizations (limit Integer.MAX_VALUE) and matches
		// by id string, so a renamed organization is still detected.
		return (null
				!= RemoteOrganization.find(
						remoteOrganization.getIdString(),
						getRemoteOrganizationList(remoteProject, Integer.MAX_VALUE, null)));
	}

	/**
	 * Add a global organization. Global method cannot return anything other than a non-null
	 * object.
	 *
	 * @param organization An organization name.
	 * @return A non-null RemoteOrganization object.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public RemoteOrganization addOrganizationGlobal(String organization)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		JSONObject jsonObject = new JSONObject();
		// The body holds only the name; the server assigns the id reported back to the caller.
		jsonObject.put("name", organization);
		client.getRemoteHelper()
				.restRequest(
						DefaultRemoteHelper.RequestType.POST,
						DefaultRemoteHelper.RequestContentType.JSON,
						client.getRemoteHelper().getStandardRequest(RemoteOrganization.getRequestBase()),
						"",
						jsonObject.toString());

		// Built from the response of the POST just made, so no other REST call may run between the
		// request and this read.
		return new RemoteOrganization(client.getRemoteHelper().getResponseJson());
	}

	/**
	 * Add organization (must exist) to project.
	 *
	 * @param remoteOrganization An organization.
	 * @param remoteProject The RemoteProject for the project.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public void addOrganizationToProject(
			RemoteOrganization remoteOrganization, RemoteProject remoteProject)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		JSONObject jsonObject = new JSONObject();
		// The id is sent as a string, taken from getIdString.
		jsonObject.put("organizationId", remoteOrganization.getIdString());
		client.getRemoteHelper()
				.restRequest(
						DefaultRemoteHelper.RequestType.POST,
						DefaultRemoteHelper.RequestContentType.JSON,
						client.getRemoteHelper().getStandardRequest(remoteProject.getRequestForOrganization()),
						"",
						jsonObject.toString());
	}

	/**
	 * Adds an organization (must exist) to a request. Request and organization MUST have already
	 * been checked by caller.
	 *
	 * @param remoteOrganization An organization.
	 * @param remoteRequest A non-null RemoteRequest object.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public void addOrganizationToRequest(
			RemoteOrganization remoteOrganization, RemoteRequest remoteRequest)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		JSONObject jsonObject = new JSONObject();
		// This request-share body uses the key "organisationId", which differs from the
		// "organizationId" key used by the project calls.
		jsonObject.put("organisationId", remoteOrganization.getIdString());
		client.getRemoteHelper()
				.restRequest(
						DefaultRemoteHelper.RequestType.POST,
						DefaultRemoteHelper.RequestContentType.JSON,
						client
								.getRemoteHelper()
								.getStandardRequest(
										remoteRequest.getProject().getRequestForShare(remoteRequest.getKey())),
						"",
						jsonObject.toString());
	}

	/**
	 * Remove organization either globally or for (optional) project. Returns message to print with
	 * message on what was done.
	 *
	 * @param organization An organization name or id.
	 * @param project An (optional) service desk id or key to remove the organization from.
	 * @param request Not used.
	 * @param doContinue If true, then continue if organization is not found or does not belong to
	 *     the project.
	 * @return Message to print with message on what was done.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public String removeOrganization(
			String organization, String project, String request, boolean doContinue)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String completionString;

		// Same project/global split as addOrganization; project removal requires the organization
		// to exist globally.
		if (StringUtils.isNotBlank(project)) {
			RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project);
			RemoteOrganization remoteOrganization = getOrganization(organization, true);
			// When doContinue is false, removing an organization that is not in the project throws
			// with this message.
			if (!isOrganizationInProject(remoteOrganization, remoteProject)) {
				completionString =
						"Organization '"
								+ remoteOrganization.getName()
								+ "' does not belong to "
								+ remoteProject.getProjectKey()
								+ ".";
				if (!doContinue) throw new CliClient.ClientException(completionString);
				completionString = completionString + " Ignored.";
			} else {
				removeOrganizationFromProject(remoteOrganization, remoteProject);
				completionString =
						"Organization '"
								+ remoteOrganization.getName()
								+ "' removed from "
								+ remoteProject.getProjectKey()
								+ ".";
			}
		} else {

			// Global request.
			RemoteOrganization remoteOrganization = getOrganization(organization, !doContinue);
			// Reached only when doContinue is true, because the lookup throws otherwise; the
			// message echoes the input, since no name is known.
			if (remoteOrganization == null) {
				completionString = "Organization '" + organization + "' not found. Ignored.";
			} else {
				// Deletes the organization itself, not just a project membership; the DELETE
				// carries no body.
				client.getRemoteHelper()
						.restRequest(
								DefaultRemoteHelper.RequestType.DELETE,
								DefaultRemoteHelper.RequestContentType.JSON,
								client.getRemoteHelper().getStandardRequest(remoteOrganization.getRequest()),
								"",
								null);
				completionString = "Organization '" + remoteOrganization.getName() + "' removed.";
			}
		}
		return completionString;
	}

	/**
	 * Removes an organization from a project.
	 *
	 * @param remoteOrganization A RemoteOrganization object.
	 * @param remoteProject A RemoteProject object.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public void removeOrganizationFromProject(
			RemoteOrganization remoteOrganization, RemoteProject remoteProject)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		JSONObject jsonObject = new JSONObject();
		// The body matches the one built by addOrganizationToProject, with the same key and the
		// same id; only the method differs: DELETE removes what POST added.
		jsonObject.put("organizationId", remoteOrganization.getIdString());
		client.getRemoteHelper()
				.restRequest(
						DefaultRemoteHelper.RequestType.DELETE,
						DefaultRemoteHelper.RequestContentType.JSON,
						client.getRemoteHelper().getStandardRequest(remoteProject.getRequestForOrganization()),
						"",
						jsonObject.toString());
	}

	/**
	 * Remove an organization from a request. Request and organization MUST have already been checked
	 * by caller.
	 *
	 * @param remoteOrganization A RemoteOrganization object.
	 * @param remoteRequest A RemoteRequest object.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public void removeOrganizationFromRequest(
			RemoteOrganization remoteOrganization, RemoteRequest remoteRequest)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("organisationId", remoteOrganization.getIdString());
		client.getRemoteHelper()
				.restRequest(
						DefaultRemoteHelper.RequestType.DELETE,
						DefaultRemoteHelper.RequestContentType.JSON,
						client
								.getRemoteHelper()
								.getStandardRequest(
										remoteRequest.getProject().getRequestForShare(remoteRequest.getKey())),
						"",
						jsonObject.toString());
	}

	/************************************/
	/* For getting remote organizations */
	/************************************/

	/**
	 * Returns a RemoteOrganization if it exists, else throws an exception with the necessary
	 * information for finding the organization.
	 *
	 * @param organization An organization name or id.
	 * @param throwException True if exception should be thrown if organization does not exist.
	 * @return A RemoteOrganization object, a non-null object if throwException is true.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public RemoteOrganization getOrganization(String organization, boolean throwException)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Searches the global organization list, because no project is given.
		return getOrganization(organization, throwException, null);
	}

	/**
	 * Returns a RemoteOrganization if it exists, else throws an exception with the necessary
	 * information for finding the organization.
	 *
	 * @param organization An organization name or id.
	 * @param throwException True if exception should be thrown if organization does not exist.
	 * @param remoteProject A RemoteProject object for the project.
	 * @return A RemoteOrganization object, a non-null object if throwException is true.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public RemoteOrganization getOrganization(
			String organization, boolean throwException, RemoteProject remoteProject)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		// Pulls the whole list (all pages) on every call and lets find match the input as a name
		// or an id.
		RemoteOrganization remoteOrganization =
				(RemoteOrganization) RemoteOrganization.find(
						organization, getRemoteOrganizationList(remoteProject, Integer.MAX_VALUE, null));

		// When throwException is false, a miss returns null and the caller must handle it.
		if (throwException && (remoteOrganization == null)) {
			throw new CliClient.ClientException(
					"Organization '"
							+ organization
							+ "' not found"
							+ ((remoteProject == null) ? "." : " for project " + remoteProject.getName()));
		}

		return remoteOrganization;
	}

	/*******************************************/
	/* Get, print, and run from a organization list */
	/*******************************************/

	/**
	 * Returns a string containing all organizations with limit from a specific service desk (optional).
	 *
	 * @param project An (optional) service desk id or key to get the organizations from. If blank,
	 *     get all organizations.
	 * @param limit Maximum number of organizations to print.
	 * @param nameMatch And (optional) regular expression to further define list selection.
	 * @return A string with CSV data giving all global organizations or for a specific service desk
	 *     (optional).
	 * @throws CliClient.ClientException An exception in the LocalClient.
	 * @throws CliClient.RemoteRestException An exception in the REST request/response.
	 */
	public String getOrganizationList(String project, int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// A blank project lists organizations globally; a non-blank one that matches no project
		// throws.
		RemoteProject remoteProject =
				StringUtils.isBlank(project)
						? null
						: client.getProjectHelper().getRemoteProject(project);
		List<RemoteOrganization> remoteOrganizationList =
				getRemoteOrganizationList(remoteProject, limit, nameMatch);
		StringBuilder sb = new StringBuilder();

		// The header is skipped when appending to an existing file, so that file keeps a single
		// header row.
		if (!client.isExistingFileWithAppend()) {
			// The extra Project column is added to the header and to every row only in project
			// mode, so columns stay aligned.
			if (remoteProject != null) sb.append("\"Project\",");
			RemoteOrganization.appendCsvHeader(sb);
			sb.append("\n");
		}
		for (RemoteOrganization remoteOrganization : remoteOrganizationList) {
			if (remoteProject != null)
				CliUtils.appendDoubleQuoteStringWithComma(sb, remoteProject.getProjectKey());
			remoteOrganization.appendCsv(sb);
			sb.append("\n");
		}

		String message = remoteOrganizationList.size() + " organizations in list";
		// The second argument tells standardFinishNew whether any rows were found.
		return client.standardFinishNew(message, (remoteOrganizationList.size() > 0), sb);
	}

	/**
	 * Run given actions from a service desk organization list.
	 *
	 * @param project Service desk to get organizations. Null if from all service desks.
	 * @param continueOnError Continue running actions even if there were previous errors.
	 * @param quiet Minimize logging.
	 * @param simulate Only simulate the actions.
	 * @param limit Limit on number of organizations to act on.
	 * @param nameMatch And (optional) regular expression to further define list selection.
	 * @return A completion message for the action.
	 * @throws CliClient.ClientException An exception in the LocalClient.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public String runFromOrganizationList(
			String project,
			boolean continueOnError,
			boolean quiet,
			boolean simulate,
			int limit,
			Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		TrackingCounts trackingCounts = new TrackingCounts();
		RemoteProject remoteProject =
				StringUtils.isBlank(project)
						? null
						: client.getProjectHelper().getRemoteProject(project);
		// With no file parameter this stays empty, so the split gives one empty line.
		String fileString = "";

		String fileParameter = client.getFileParameter();
		boolean isFile = !fileParameter.equals("");

		if (isFile) {
			fileString = client.getFileAsString(fileParameter, client.getString("encoding"));
		}
		// The script is split once and replayed for each organization.
		String[] scriptLines = fileString.split("\n");

		List<RemoteOrganization> remoteOrganizationList =
				getRemoteOrganizationList(remoteProject, limit, nameMatch);

		for (RemoteOrganization remoteOrganization : remoteOrganizationList) {
			// The error check runs once per organization, so after a failure all lines for the
			// current organization still run; only later organizations are skipped unless
			// continueOnError is set.
			if (trackingCounts.noBad() || continueOnError) {

				/* special replacement variable */
				client.getReplaceMap().put("organization", remoteOrganization.getName());
				client.getReplaceMap().put("organizationId", remoteOrganization.getIdString());

				for (String row : scriptLines) {
					// Placeholders are replaced before isActionLine, so a line made only of
					// placeholders is judged after it is filled in.
					row = client.findReplace(row.trim());
					if (client.isActionLine(row, quiet, !isFile)) {
						row = client.updateLineWithCommon(row);
						// Runs a second time so that any placeholders introduced by
						// updateLineWithCommon are also filled in.
						row = client.findReplace(row);
						if (client.doSingleRunLine(row, quiet, simulate)) {
							trackingCounts.addGood();
						} else {
							trackingCounts.addBad();
						}
					}
				}
			}
		}
		return client.getRunActionCompletionMessage(trackingCounts, quiet);
	}

	/**
	 * Returns list of organizations.
	 *
	 * @param remoteProject An (optional) RemoteProject for getting organizations for a service desk
	 *     project.
	 * @param limit Limit on the number of organizations.
	 * @param nameMatch And (optional) regular expression to further define list selection.
	 * @return A list of organizations.
	 * @throws CliClient.ClientException An exception in the LocalClient.
	 * @throws CliClient.RemoteRestException An exception in the REST request/response.
	 */
	public List<RemoteOrganization> getRemoteOrganizationList(
			RemoteProject remoteProject, int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteOrganization> remoteOrganizationList = new ArrayList<>();
		// The same paging loop serves both the global list and a project's list; only the endpoint
		// differs.
		String request =
				(remoteProject == null)
						? RemoteOrganization.getRequestBase()
						: remoteProject.getRequestForOrganization();

		// A limit of zero or less returns an empty list without making any REST call.
		if (limit > 0) {
			Map<String, String> queryMap = new HashMap<>();
			queryMap.put("limit", Integer.toString(CHUNK_SIZE));
			int start = 0;

			while (true) {
				// Example: with limit 250, pages are requested at start 0, 100 and 200, and
				// collection stops once 250 matches are held.
				queryMap.put("start", Integer.toString(start));
				client
						.getRemoteHelper()
						.restRequest(
								DefaultRemoteHelper.RequestType.GET,
								DefaultRemoteHelper.RequestContentType.JSON,
								client.getRemoteHelper().getStandardRequest(request),
								queryMap,
								null);

				JSONArray array =
						JsonUtils.getJsonArray(
								JsonUtils.getString(client.getRemoteHelper().getResponseJson(), "values"));

				// An empty page ends the loop even when isLastPage is missing or false.
				if (array.size() == 0) break;

				for (Object obj : array) {
					if (obj instanceof JSONObject) {
						RemoteOrganization remoteOrganization = new RemoteOrganization((JSONObject) obj);
						// matches() requires the pattern to cover the whole name, not just a
						// substring.
						if ((nameMatch == null)
								|| nameMatch.matcher(remoteOrganization.getName()).matches())
							remoteOrganizationList.add(remoteOrganization);
					}
					// The limit check runs after every element, so the list never holds more than
					// limit entries.
					if (remoteOrganizationList.size() >= limit) break;
				}

				// Paging also stops when the server reports the last page, which saves one empty
				// request.
				if ((remoteOrganizationList.size() >= limit)
						|| (JsonUtils.getBoolean(client.getRemoteHelper().getResponseJson(), "isLastPage")))
					break;
				start += CHUNK_SIZE;
			}
		}
		// The list keeps server order; unlike the user and project lists, it is not sorted.
		return remoteOrganizationList;
	}

	/**********************/
	/* Organization users */
	/**********************/

	/**
	 * Add or remove a list of users from a specific organization.
	 *
	 * @param organization An organization name or id.
	 * @param users A list of users.
	 * @param doAdd True to add the users, false to remove them.
	 * @return A string message giving the results of the action.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public String addOrRemoveUsers(String organization, String users, boolean doAdd)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		// Throws if the organization does not exist, so no request is sent for an unknown
		// organization.
		RemoteOrganization remoteOrganization = getOrganization(organization, true);
		JSONObject jsonObject = new JSONObject();
		// The comma-separated users are sent as a JSON array under "usernames".
		jsonObject.put("usernames", CsvUtilities.csvDataAsJsonArray(users));

		// Adding and removing use the same endpoint and body; only the HTTP method changes, and
		// DELETE carries the body.
		client
				.getRemoteHelper()
				.restRequest(
						doAdd
								? DefaultRemoteHelper.RequestType.POST
								: DefaultRemoteHelper.RequestType.DELETE,
						DefaultRemoteHelper.RequestContentType.JSON,
						client.getRemoteHelper().getStandardRequest(remoteOrganization.getRequestForUser()),
						"",
						jsonObject.toString());

		// The message reports the action only; it does not name the users or confirm each one.
		return "Users "
				+ (doAdd ? "added to" : "removed from")
				+ " organization '"
				+ remoteOrganization.getName()
				+ "'.";
	}

	/**
	 * Returns a string containing all users with user limit from a specific organization as a CSV
	 * format string.
	 *
	 * @param organization An organization name or id.
	 * @param limit Maximum number of users to print.
	 * @param nameMatch An (optional) regular expression to further define list selection.
	 * @return A string with CSV data for CSV file with the header and zero or more users.
	 * @throws CliClient.ClientException An exception in the LocalClient.
	 * @throws CliClient.RemoteRestException An exception in the REST request/response.
	 */
	public String getUserList(String organization, int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		// An unknown organization throws here, before any user paging starts.
		RemoteOrganization remoteOrganization = getOrganization(organization, true);
		List<RemoteUser> remoteUserList = getUserList(remoteOrganization, limit, nameMatch);

		StringBuilder sb = new StringBuilder();

		// As with the organization list, the header is omitted when appending to an existing file.
		if (!client.isExistingFileWithAppend()) {
			RemoteOrganization.appendFragmentCsvHeader(sb);
			sb.append(",");
			RemoteUser.appendCsvHeader(sb);
			sb.append("\n");
		}

		for (RemoteUser remoteUser : remoteUserList) {
			// Each user row starts with the organization's own CSV fields.
			remoteOrganization.appendCsv(sb);
			sb.append(",");
			remoteUser.appendCsv(sb);
			sb.append("\n");
		}

		String message = remoteUserList.size() + " users in list";
		return client.standardFinishNew(message, (remoteUserList.size() > 0), sb);
	}

	/**
	 * Returns a list of users from a specific organization.
	 *
	 * @param remoteOrganization A RemoteOrganization object to get users from.
	 * @param limit Limit on the number of users.
	 * @param nameMatch An (optional) regular expression to further define list selection.
	 * @return A list of users.
	 * @throws CliClient.ClientException An exception in the LocalClient.
	 * @throws CliClient.RemoteRestException An exception in the REST request/response.
	 */
	public List<RemoteUser> getUserList(
			RemoteOrganization remoteOrganization, int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Same paging scheme as getRemoteOrganizationList: pages of CHUNK_SIZE, a limit of zero or
		// less returns empty, and an empty page or isLastPage ends the loop.
		List<RemoteUser> remoteUserList = new ArrayList<>();
		String request = remoteOrganization.getRequestForUser();

		if (limit > 0) {
			Map<String, String> queryMap = new HashMap<>();
			queryMap.put("limit", Integer.toString(CHUNK_SIZE));
			int start = 0;

			while (true) {
				queryMap.put("start", Integer.toString(start));
				client
						.getRemoteHelper()
						.restRequest(
								DefaultRemoteHelper.RequestType.GET,
								DefaultRemoteHelper.RequestContentType.JSON,
								client.getRemoteHelper().getStandardRequest(request),
								queryMap,
								null);

				JSONArray array =
						JsonUtils.getJsonArray(
								JsonUtils.getString(client.getRemoteHelper().getResponseJson(), "values"));

				if (array.size() == 0) break;

				for (Object obj : array) {
					if (obj instanceof JSONObject) {
						RemoteUser remoteUser = new RemoteUser((JSONObject) obj);
						// The pattern is matched against the full user id, not the display name.
						if ((nameMatch == null) || nameMatch.matcher(remoteUser.getUserId()).matches())
							remoteUserList.add(remoteUser);
					}
					if (remoteUserList.size() >= limit) break;
				}

				if ((remoteUserList.size() >= limit)
						|| (JsonUtils.getBoolean(client.getRemoteHelper().getResponseJson(), "isLastPage")))
					break;
				start += CHUNK_SIZE;
			}
		}
		// Sorting happens after the limit is applied, so the result is the first limit matches in
		// server order, then sorted.
		Collections.sort(remoteUserList, RemoteUser.comparator);
		return remoteUserList;
	}
}
