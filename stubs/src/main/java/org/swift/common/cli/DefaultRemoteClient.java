// Stand-in for the command-line framework's DefaultRemoteClient: a client of a remote server's REST API.
package org.swift.common.cli;

import org.json.simple.JSONObject;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.helpers.GaldalinRemoteHelper;

public abstract class DefaultRemoteClient extends CliClient {

	protected DefaultRemoteHelper remoteHelper;
	protected GaldalinRemoteHelper galdalinRemoteHelper;

	protected abstract DefaultRemoteHelper getNewRemoteHelper();

	/** The path of the REST API under the server URL. */
	public String getDefaultServiceExtension() {
		return "";
	}

	public DefaultRemoteHelper getRemoteHelper() {
		if (remoteHelper == null) {
			remoteHelper = getNewRemoteHelper();
		}
		return remoteHelper;
	}

	public void verifyRequiredServer() throws ParameterClientException {
		if (server.isEmpty()) {
			throw new ParameterClientException("--server is required for this action.");
		}
	}

	public void verifyRequiredPassword() throws ParameterClientException {
		if (password.isEmpty()) {
			throw new ParameterClientException("--password is required for this action.");
		}
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getServer() {
		return server;
	}

	/** Parses a JSON object, printing the text first when verbose. */
	public JSONObject getJsonWithVerboseLogging(String text) throws RemoteRestException {
		if (verbose) {
			getOut().println("JSON: " + text);
		}
		JSONObject json = JsonUtils.getJsonOrNull(text);
		if (json != null) {
			return json;
		}
		throw new RemoteRestException("Response is not a JSON object: " + text);
	}

	/**
	 * The helper for the maker's add-on on the server. The server stand-in does not have that
	 * add-on, so the helper only holds the server info it is given.
	 */
	public GaldalinRemoteHelper getGaldalinRemoteHelper() {
		if (galdalinRemoteHelper == null) {
			galdalinRemoteHelper = new GaldalinRemoteHelper();
		}
		return galdalinRemoteHelper;
	}

	/** The add-on is not on the server stand-in. */
	public boolean okToTryGaldalinClient() {
		return false;
	}
}
