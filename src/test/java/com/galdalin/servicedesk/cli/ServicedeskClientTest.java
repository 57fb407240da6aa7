/*
 * Runs doWork without a server to check the help text, getClientInfo and the order in which the
 * argument checks fail. Help is checked against every action, so a new action with help text must
 * appear in the --help output.
 */
package com.galdalin.servicedesk.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.galdalin.servicedesk.cli.TestSupport.err;
import static com.galdalin.servicedesk.cli.TestSupport.out;
import static com.galdalin.servicedesk.cli.TestSupport.run;

import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient.ExitCode;

/** The client as main runs it, without a server. */
class ServicedeskClientTest {

	@Test
	void helpListsEveryActionWithHelp() throws Exception {
		assertEquals(ExitCode.SUCCESS, run("--help"));
		ServicedeskClient client = new ServicedeskClient();
		for (ServicedeskClient.Action action : ServicedeskClient.Action.values()) {
			// Actions whose help is null are skipped; every other help text must start a line of
			// the output.
			if (client.getActionHelp(action) != null) {
				assertTrue(out.contains("\n" + client.getActionHelp(action).getHelp()), action.toString());
			}
		}
		assertTrue(out.contains("--outputFormat"));
	}

	@Test
	void getClientInfoNeedsNoServer() throws Exception {
		// getClientInfo succeeds with no --server at all.
		assertEquals(ExitCode.SUCCESS, run("--action", "getClientInfo"));
		assertEquals("Client: servicedesk, version: 1.0.0", out.trim());
	}

	@Test
	void actionsNeedAServerThenTheLicence() throws Exception {
		// A missing --server is the first error reported.
		assertEquals(ExitCode.FAILURE, run("--action", "getProjectList"));
		assertTrue(err.contains("--server is required"), err);
		// Once a server and credentials are given, the reported error is the licence refusal.
		assertEquals(ExitCode.FAILURE, run("--action", "getProjectList", "--server", "http://localhost:1", "--user", "u",
				"--password", "p"));
		assertTrue(err.contains("License for add-on org.swift.jira.cli is not valid"), err);
		// An unknown action is named in the error.
		assertEquals(ExitCode.FAILURE, run("--action", "noSuchAction"));
		assertTrue(err.contains("Invalid action specified: noSuchAction"), err);
	}
}
