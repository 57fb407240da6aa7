/*
 * Runs getServerInfo and validateLicense through the full argument handling with TestSupport.run
 * and withServer, then checks the exit code and the printed text. Some tests restart the server
 * with an edited seed: a cloud platform version, no info data, or a login that fails. Each failure
 * is expected as a FAILURE exit code with its message on standard error.
 */
package com.galdalin.servicedesk.cli;

import static com.galdalin.servicedesk.cli.TestSupport.err;
import static com.galdalin.servicedesk.cli.TestSupport.out;
import static com.galdalin.servicedesk.cli.TestSupport.run;
import static com.galdalin.servicedesk.cli.TestSupport.server;
import static com.galdalin.servicedesk.cli.TestSupport.withServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient.ExitCode;

/** getServerInfo and validateLicense as main runs them, against the server stand-in. */
class ServerInfoTest extends ServerTest {

	@Test
	void getServerInfoInBothFormats() throws Exception {
		// --dateFormat shapes the build date in the one-line output.
		assertEquals(ExitCode.SUCCESS, run(withServer("--action", "getServerInfo", "--dateFormat", "yyyy/MM/dd")));
		assertEquals("JIRA Service Desk version: 3.5.0, platform version: 7.5.0, build: a1b2c3d4, build date: 2017/10/02, url: "
				+ "http://127.0.0.1:" + server.getPort(), out.trim());

		// Output format 2 gives one labelled line for each property.
		assertEquals(ExitCode.SUCCESS, run(withServer("--action", "getServerInfo", "--outputFormat", "2")));
		assertTrue(out.contains("Version: 3.5.0\nPlatform version: 7.5.0\n"), out);
		assertTrue(out.contains("Cloud: No\n"), out);
		assertTrue(out.contains("License: Not available\n"), out);
	}

	@Test
	void cloudServerInfoCarriesTheLicenceRefusal() throws Exception {
		// With this platform version, the output reports the server as Cloud.
		TestSupport.startServer(seed -> ((JSONObject) seed.get("info")).put("platformVersion", "1001.0.0"));
		assertEquals(ExitCode.SUCCESS, run(withServer("--action", "getServerInfo", "--outputFormat", "2")));
		assertTrue(out.contains("Cloud: Yes\n"), out);
		// The licence refusal becomes the License line, and the action itself still succeeds.
		assertTrue(out.contains("License: License for add-on org.swift.jira.cli is not valid."), out);
	}

	@Test
	void validateLicenseIsRefused() throws Exception {
		assertEquals(ExitCode.FAILURE, run(withServer("--action", "validateLicense")));
		// The error names the add-on key and the licence REST path that was checked.
		assertTrue(err.contains("org.swift.jira.cli") && err.contains("/rest/license/1.0/servicedesk"), err);
	}

	@Test
	void serverWithoutInfoNeedsServiceDesk32() throws Exception {
		// Without info data, the error names the URL that returned nothing and the minimum version
		// required.
		TestSupport.startServer(seed -> seed.remove("info"));
		assertEquals(ExitCode.FAILURE, run(withServer("--action", "getServerInfo")));
		assertTrue(err.startsWith("Service Desk 3.2 or higher is required to be installed on the JIRA server. The following "
				+ "did not return data: http://127.0.0.1:" + server.getPort() + "/rest/servicedeskapi/info."), err);
	}

	@Test
	void serverErrorMessageReachesTheUser() throws Exception {
		// With a wrong password, the server's message is relayed with its 401 status.
		assertEquals(ExitCode.FAILURE, run(withServer("--action", "getServerInfo", "--user", "admin", "--password", "wrong")));
		assertTrue(err.startsWith("Remote error: Authentication failed: unknown user or wrong password. (401 from"), err);
	}
}
