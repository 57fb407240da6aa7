// Stand-in for the helper of the maker's server add-on, which the server stand-in does not have:
// it holds the server info it is given and formats it.
package org.swift.common.cli.helpers;

import org.swift.common.cli.CliUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.cli.ServerInfo;

public class GaldalinRemoteHelper {

	protected ServerInfo serverInfo;

	public boolean isServerInfoAvailable() {
		return false;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/** The held info, one line an item. */
	public String getServerInfoWithFormat() {
		StringBuilder builder = new StringBuilder();
		PrettyUtils.appendLine(builder, "Product", serverInfo.getProduct());
		PrettyUtils.appendLine(builder, "Version", serverInfo.getVersion());
		PrettyUtils.appendLine(builder, "Platform version", serverInfo.getPlatformVersion());
		PrettyUtils.appendLine(builder, "Build", serverInfo.getBuild());
		PrettyUtils.appendLine(builder, "Build date", serverInfo.getBuildDate());
		PrettyUtils.appendLine(builder, "Base URL", serverInfo.getBaseUrl());
		PrettyUtils.appendLine(builder, "Cloud", CliUtils.getYesNo(serverInfo.isCloud()));
		PrettyUtils.appendLine(builder, "Product licensed", serverInfo.getProductIsLicensed());
		PrettyUtils.appendLine(builder, "License", serverInfo.getLicenseMessage());
		PrettyUtils.appendLine(builder, "Connector available", CliUtils.getYesNo(serverInfo.getConnectorAvailable()));
		PrettyUtils.appendLine(builder, "Response time (ms)", serverInfo.getResponseTime());
		return builder.toString();
	}
}
