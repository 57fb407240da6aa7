// Stand-in for the command-line framework's DefaultRemoteHelper: REST calls over HttpURLConnection
// with Basic authentication and JSON in and out.
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;

public class DefaultRemoteHelper {

	public enum RequestType {
		GET, POST, PUT, DELETE
	}

	public enum RequestContentType {
		JSON
	}

	protected DefaultRemoteClient client;
	protected List<String> errors = new ArrayList<>();
	protected int responseCode;
	protected String responseUrl;
	protected String responseBody;

	public DefaultRemoteHelper(DefaultRemoteClient client) {
		this.client = client;
	}

	/** The server, the client's service path and the request, with a "/" put in where it lacks one. */
	public String getStandardRequest(String request) {
		return client.getServer() + client.getDefaultServiceExtension() + (request.startsWith("/") ? "" : "/") + request;
	}

	public void restRequest(RequestType type, RequestContentType contentType, String url, Map<String, String> query, String body)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		List<String> parts = new ArrayList<>();
		if (query != null) {
			for (Map.Entry<String, String> entry : query.entrySet()) {
				parts.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
			}
		}
		restRequest(type, contentType, url, StringUtils.join(parts, "&"), body);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Sends the request; a response that is not 2xx gives its body to setErrorMessages, then a
	 * RemoteRestException with the collected messages.
	 */
	public void restRequest(RequestType type, RequestContentType contentType, String url, String query, String body)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		errors.clear();
		responseUrl = url + (StringUtils.isBlank(query) ? "" : "?" + query);
		responseCode = 0;
		responseBody = "";
		if (client.getVerbose()) {
			client.getOut().println(type + " " + responseUrl + (body == null ? "" : " " + body));
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(responseUrl).openConnection();
			connection.setRequestMethod(type.name());
			setConnectionProperties(connection);
			if (StringUtils.isNotEmpty(body)) {
				connection.setDoOutput(true);
				try (OutputStream output = connection.getOutputStream()) {
					output.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			responseCode = connection.getResponseCode();
			boolean good = responseCode >= 200 && responseCode < 300;
			try (InputStream input = good ? connection.getInputStream() : connection.getErrorStream()) {
				responseBody = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (!good) {
				setErrorMessages(responseBody);
				if (errors.isEmpty()) {
					addError(responseCode + " " + connection.getResponseMessage());
				}
				throw new CliClient.RemoteRestException("Remote error: " + StringUtils.join(errors, " ") + " (" + responseCode
						+ " from " + responseUrl + ")");
			}
		} catch (IOException | IllegalArgumentException exception) {
			throw new CliClient.RemoteRestException("Unable to reach " + responseUrl + ": " + exception);
		}
	}

	/** Basic authentication from --user and --password, and JSON content. */
	public void setConnectionProperties(URLConnection con) throws CliClient.ClientException, CliClient.RemoteRestException {
		String credentials = client.getUser() + ":" + client.getPassword();
		con.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Accept", "application/json");
	}

	/** Subclasses collect the messages of an error body with addError. */
	protected void setErrorMessages(String errorStream) {
	}

	/** A blank message is ignored. */
	public void addError(String error) {
		if (StringUtils.isNotBlank(error)) {
			errors.add(error);
		}
	}

	/** The response body as a JSON object; an empty one for an empty body. */
	public JSONObject getResponseJson() throws CliClient.RemoteRestException {
		return responseBody.isBlank() ? new JSONObject() : client.getJsonWithVerboseLogging(responseBody);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseUrl() {
		return responseUrl;
	}
}
