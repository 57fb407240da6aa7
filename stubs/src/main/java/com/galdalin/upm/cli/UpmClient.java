// Stand-in for the client of the server's add-on licence manager. The licence server can't be had
// here, so the licence message is always a refusal.
package com.galdalin.upm.cli;

import com.martiansoftware.jsap.JSAPResult;

public class UpmClient {

	protected JSAPResult jsapResult;
	protected boolean verbose;

	public void setJsapResult(JSAPResult jsapResult) {
		this.jsapResult = jsapResult;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public AddonHelper getAddonHelper() {
		return new AddonHelper();
	}

	public static class AddonHelper {
		/** A refusal, whatever testing says. */
		public String getCloudLicenseMessage(String addonKey, boolean testing) {
			return "License for add-on " + addonKey + " is not valid.";
		}
	}
}
