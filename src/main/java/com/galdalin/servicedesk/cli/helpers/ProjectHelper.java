package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.TrackingCounts;

/** Helper class for manipulating projects. */
public class ProjectHelper extends Helper {

	public ProjectHelper(ServicedeskClient client) {
		super(client);
	}

	/********************/
	/* Get and list projects.  */
	/********************/

	/**
	 * Get a RemoteProject from a String projectKey.
	 *
	 * @param projectKey An id, key, or name for a Servicedesk project.
	 * @return A RemoteProject object.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public RemoteProject getRemoteProject(String projectKey)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		// Every call fetches the full project list (all pages) and leaves matching by id, key or
		// name to findProject.
		RemoteProject remoteProject =
				RemoteProject.findProject(projectKey, getRemoteProjectList(Integer.MAX_VALUE, null));
		// The instanceof test is false for null, so a project that is not found always throws
		// instead of returning null.
		if (remoteProject instanceof RemoteProject) {
			return remoteProject;
		} else {
			throw new CliClient.ClientException("Service desk project '" + projectKey + "' not found.");
		}
	}

	/**
	 * Returns all projects as a CSV format string.
	 *
	 * @param limit Maximum number of projects to print.
	 * @param nameMatch And (optional) regular expression to further define list selection.
	 * @return A string with a list of projects in CSV format.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public String getProjectList(int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		List<RemoteProject> remoteProjectList = getRemoteProjectList(limit, nameMatch);
		StringBuilder sb = new StringBuilder();

		// The header is skipped when appending to an existing file.
		if (!client.isExistingFileWithAppend()) {
			RemoteProject.appendCsvHeader(sb);
			sb.append("\n");
		}
		for (RemoteProject remoteProject : remoteProjectList) {
			remoteProject.appendCsv(sb);
			sb.append("\n");
		}

		String message = remoteProjectList.size() + " projects in list";
		return client.standardFinishNew(message, (remoteProjectList.size() > 0), sb);
	}

	/**
	 * Run given actions from a service desk project list.
	 *
	 * @param continueOnError Continue running actions even if there were previous errors.
	 * @param quiet Minimize logging.
	 * @param simulate Only simulate the actions.
	 * @param limit Limit of service desk projects to act on.
	 * @param nameMatch And (optional) regular expression to further define list selection.
	 * @return A completion message for the action.
	 * @throws CliClient.ClientException An exception in the LocalClient.
	 * @throws CliClient.RemoteRestException An exception in the REST request/response.
	 */
	public String runFromProjectList(
			boolean continueOnError, boolean quiet, boolean simulate, int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		TrackingCounts trackingCounts = new TrackingCounts();

		String fileString = "";

		String fileParameter = client.getFileParameter();
		// With no file parameter, fileString stays empty and the split below yields one empty
		// line.
		boolean isFile = !fileParameter.equals("");

		if (isFile) {
			fileString = client.getFileAsString(fileParameter, client.getString("encoding"));
		}
		String[] scriptLines = fileString.split("\n");

		List<RemoteProject> remoteProjectList = getRemoteProjectList(limit, nameMatch);

		for (RemoteProject remoteProject : remoteProjectList) {
			// The error check runs per project, so the remaining lines of the current project
			// still run after a failure; later projects are skipped unless continueOnError is set.
			if (trackingCounts.noBad() || continueOnError) {

				/* special replacement variables */
				client.getReplaceMap().put("serviceDesk", remoteProject.getName());
				client.getReplaceMap().put("serviceDeskId", remoteProject.getIdString());
				client.getReplaceMap().put("projectKey", remoteProject.getProjectKey());
				client.getReplaceMap().put("projectId", remoteProject.getProjectIdString());

				for (String row : scriptLines) {
					// The line is trimmed and filled in before isActionLine decides whether it
					// runs.
					row = client.findReplace(row.trim());
					if (client.isActionLine(row, quiet, !isFile)) {
						row = client.updateLineWithCommon(row);
						// A second replacement fills in placeholders that updateLineWithCommon may
						// have added.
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
	 * Returns a list of projects.
	 *
	 * @param limit Maximum number of projects to get.
	 * @param nameMatch And (optional) regular expression to further define list selection.
	 * @return A list of RemoteProject objects for a list of projects.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public List<RemoteProject> getRemoteProjectList(int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteProject> remoteProjectList = new ArrayList<>();

		// A limit of zero or less returns an empty list without any REST call.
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
								client.getRemoteHelper().getStandardRequest(RemoteProject.getRequestBase()),
								queryMap,
								"");

				JSONArray remoteProjectArray =
						JsonUtils.getJsonArray(
								JsonUtils.getString(client.getRemoteHelper().getResponseJson(), "values"));

				// This loop has no empty-page check, so paging ends only at the limit or when
				// isLastPage is true.
				for (Object obj : remoteProjectArray) {
					if (obj instanceof JSONObject) {
						RemoteProject remoteProject = new RemoteProject((JSONObject) obj);
						// The project is kept if the pattern fully matches either its key or its
						// name.
						if ((nameMatch == null)
								|| nameMatch.matcher(remoteProject.getProjectKey()).matches()
								|| nameMatch.matcher(remoteProject.getName()).matches())
							remoteProjectList.add(remoteProject);
					}
					// Checked after each element, so the list never exceeds limit.
					if (remoteProjectList.size() >= limit) break;
				}

				if ((remoteProjectList.size() >= limit)
						|| (JsonUtils.getBoolean(client.getRemoteHelper().getResponseJson(), "isLastPage")))
					break;
				start += CHUNK_SIZE;
			}
		}
		// Sorting happens after the limit is applied, so it orders the first limit matches in
		// server order rather than choosing which projects are kept.
		Collections.sort(remoteProjectList, RemoteProject.comparator);
		return remoteProjectList;
	}
}
