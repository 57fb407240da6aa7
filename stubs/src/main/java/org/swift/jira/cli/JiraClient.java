// Stand-in for the Jira client that validates the add-on licence. The licence server can't be
// had here, so validateLicense always refuses.
package org.swift.jira.cli;

import org.swift.common.cli.CliClient;

import com.martiansoftware.jsap.JSAPResult;

public class JiraClient {

	protected JSAPResult jsapResult;
	protected CliClient licenseClient;

	public void setJsapResult(JSAPResult jsapResult) {
		this.jsapResult = jsapResult;
	}

	public void setLicenseClient(CliClient licenseClient) {
		this.licenseClient = licenseClient;
	}

	/** Always refuses, naming the add-on key and the licence resource of the licence client. */
	public String validateLicense(boolean batch) throws CliClient.ClientException {
		throw new CliClient.ClientException("License for add-on " + licenseClient.getLicenseAddonKey()
				+ " is not valid: the license resource " + licenseClient.getLicenseRestRequest() + " refused the request.");
	}
}
