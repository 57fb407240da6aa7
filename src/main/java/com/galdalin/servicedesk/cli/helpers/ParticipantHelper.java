package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;
import com.galdalin.servicedesk.cli.objects.RemoteRequest;
import com.galdalin.servicedesk.cli.objects.RemoteUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

/** Helper class for manipulating participants. */
public class ParticipantHelper extends Helper {

	public ParticipantHelper(ServicedeskClient client) {
		super(client);
	}

	/*************************************************/
	/* Add/remove request participants */
	/*************************************************/

	/**
	 * For adding or removing request participants.
	 *
	 * @param requestKey The request id or key.
	 * @param users A list of users.
	 * @param doAdd True add, false to remove.
	 * @return String message of process.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public String addOrRemoveParticipants(String requestKey, String users, boolean doAdd)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		// The request must exist; the lookup throws otherwise, so nothing is posted for an unknown
		// key.
		RemoteRequest remoteRequest = client.getRequestHelper().getRemoteRequest(requestKey, true);
		JSONObject jsonObject = new JSONObject();
		// The comma-separated users are sent as a JSON array under "usernames".
		jsonObject.put("usernames", CsvUtilities.csvDataAsJsonArray(users));

		// Add and remove share one endpoint and body; only POST or DELETE differs.
		client
				.getRemoteHelper()
				.restRequest(
						doAdd
								? DefaultRemoteHelper.RequestType.POST
								: DefaultRemoteHelper.RequestType.DELETE,
						DefaultRemoteHelper.RequestContentType.JSON,
						client.getRemoteHelper().getStandardRequest(remoteRequest.getRequestForParticipants()),
						"",
						jsonObject.toString());

		return "Participants " + (doAdd ? "added." : "removed.");
	}

	/**
	 * Returns a complete list of participants for a request in a CSV format string.
	 *
	 * @param requestKey The request (key) or id to get participants for.
	 * @param limit Maximum number of participants to print.
	 * @param nameMatch An (optional) regular expression to further define list selection.
	 * @return A string giving the list of participants.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public String getParticipantList(String requestKey, int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		// Throws for an unknown request before any paging happens.
		RemoteRequest remoteRequest = client.getRequestHelper().getRemoteRequest(requestKey, true);
		List<RemoteUser> remoteParticipantList = getParticipantList(remoteRequest, limit, nameMatch);
		StringBuilder sb = new StringBuilder();

		if (!client.isExistingFileWithAppend()) {
			// The Request column is included in both the header and every row, so the columns stay
			// aligned; the header is skipped when appending.
			sb.append("\"Request\",");
			RemoteUser.appendCsvHeader(sb);
			sb.append("\n");
		}

		for (RemoteUser remoteParticipant : remoteParticipantList) {
			// The key comes from the resolved request, so rows show the key even when the input
			// was an id.
			CliUtils.appendDoubleQuoteStringWithComma(sb, remoteRequest.getKey());
			remoteParticipant.appendCsv(sb);
			sb.append("\n");
		}

		String message = remoteParticipantList.size() + " participants in list";
		return client.standardFinishNew(message, (remoteParticipantList.size() > 0), sb);
	}

	/**
	 * Returns a complete list of participants for a request.
	 *
	 * @param remoteRequest A RemoteRequest object to get listing from.
	 * @param limit Maximum number of participants to get.
	 * @param nameMatch An (optional) regular expression to further define list selection.
	 * @return A list of RemoteUser objects for the participants.
	 * @throws CliClient.ClientException An exception in the client.
	 * @throws CliClient.RemoteRestException An exception in the remote REST call.
	 */
	public List<RemoteUser> getParticipantList(
			RemoteRequest remoteRequest, int limit, Pattern nameMatch)
			throws CliClient.ClientException, CliClient.RemoteRestException {

		List<RemoteUser> remoteUserList = new ArrayList<>();

		// A limit of zero or less returns an empty list without any REST call.
		if (limit > 0) {
			Map<String, String> queryMap = new HashMap<>();
			queryMap.put("limit", Integer.toString(CHUNK_SIZE));
			int start = 0;

			while (true) {
				// Example: with limit 150, pages at start 0 and 100 are read, and reading stops at
				// 150 matches.
				queryMap.put("start", Integer.toString(start));
				client
						.getRemoteHelper()
						.restRequest(
								DefaultRemoteHelper.RequestType.GET,
								DefaultRemoteHelper.RequestContentType.JSON,
								client
										.getRemoteHelper()
										.getStandardRequest(remoteRequest.getRequestForParticipants()),
								queryMap,
								null);

				JSONArray array =
						JsonUtils.getJsonArray(
								JsonUtils.getString(client.getRemoteHelper().getResponseJson(), "values"));

				// An empty page ends paging even if isLastPage is not set.
				if (array.size() == 0) break;

				for (Object obj : array) {
					if (obj instanceof JSONObject) {
						RemoteUser remoteUser = new RemoteUser((JSONObject) obj);
						// Filtering happens on the client side with a full-string match on the
						// user id.
						if ((nameMatch == null) || nameMatch.matcher(remoteUser.getUserId()).matches())
							remoteUserList.add(remoteUser);
					}
					if (remoteUserList.size() >= limit) break;
				}

				// Stops at the limit or when the server reports the last page; the list keeps
				// server order and is not sorted.
				if ((remoteUserList.size() >= limit)
						|| (JsonUtils.getBoolean(client.getRemoteHelper().getResponseJson(), "isLastPage")))
					break;
				start += CHUNK_SIZE;
			}
		}
		return remoteUserList;
	}
}
