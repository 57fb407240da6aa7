/*
 * Tests the batch runners, each against the seeded server: a script file, a comma list, a CSV
 * file, an SQL query, and the project, organization and "my request" lists. Each test builds a
 * client with batchClient and then calls one run method directly with three flags. Judged by the
 * expected output, the first flag matches --continue, the second true pairs with --quiet, and the
 * third true prints each action as "Simulate: ..." instead of sending it. Placeholders such as
 * @entry@, @Key@ or @NAME@ in the --common template or script are replaced per entry, row or item.
 * The printed text is read back from TestSupport.out and err after capture.
 */
package com.galdalin.servicedesk.cli;

import static com.galdalin.servicedesk.cli.TestSupport.capture;
import static com.galdalin.servicedesk.cli.TestSupport.client;
import static com.galdalin.servicedesk.cli.TestSupport.err;
import static com.galdalin.servicedesk.cli.TestSupport.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.CliClient.ClientException;

/** The batch actions, called behind the licence check as handleRequest calls them. */
class BatchTest extends ServerTest {

	/**
	 * JUnit gives each test a new empty directory here and removes it afterwards, so files from
	 * one test never reach another.
	 */
	@TempDir
	File dir;

	/**
	 * Writes the text into a new file in the test's directory and returns that file; a second call
	 * with the same name overwrites the first.
	 */
	File file(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Sets the client up as handleRequest does for a batch action. */
	static ServicedeskClient batchClient(String... args) throws Exception {
		// Parses the arguments with the server URL and the admin user added by TestSupport.client.
		ServicedeskClient c = client(args);
		c.runFromSetUp();
		return c;
	}

	@Test
	void runSkipsCommentsAndBlankLines() throws Exception {
		// Only the two --action lines count as actions; the "#" line, the blank line and the "//"
		// line are skipped, which gives "2 actions were successful".
		File script = file("script.txt", "# a comment\n\n--action getClientInfo\n// another\n--action getServerInfo --dateFormat yyyy\n");
		ServicedeskClient c = batchClient("--file", script.getPath());
		// All flags false: stop on the first error, echo each line as "Run: ...", and really run
		// the actions.
		assertEquals("Run completed successfully. 2 actions were successful.", capture(() -> c.run(false, false, false)));
		// The URL ends with the server's port, which is read at run time because the server is
		// started on a free port.
		assertEquals("Run: --action getClientInfo\nClient: servicedesk, version: 1.0.0\nRun: --action getServerInfo --dateFormat yyyy\n"
				+ "JIRA Service Desk version: 3.5.0, platform version: 7.5.0, build: a1b2c3d4, build date: 2017, url: http://127.0.0.1:"
				+ TestSupport.server.getPort() + "\n", out);
	}

	@Test
	void failedLineStopsTheRestUnlessContinue() throws Exception {
		// The first line needs the server and is refused by the licence check; the second,
		// getClientInfo, needs no server and succeeds whenever it is reached.
		File script = file("script.txt", "--action getProjectList\n--action getClientInfo\n");
		ServicedeskClient stop = batchClient("--file", script.getPath(), "--quiet");
		// Without continue, the first failure ends the run, so the second line never runs; any
		// error makes run throw with the summary as its message.
		assertEquals("Run completed with 1 errors and 0 successful actions.",
				assertThrows(ClientException.class, () -> capture(() -> stop.run(false, true, false))).getMessage());
		// With --quiet nothing reaches standard output, not even the "Run:" echo, while the
		// refusal still goes to standard error.
		assertEquals("", out);
		assertTrue(err.startsWith("License for add-on org.swift.jira.cli is not valid"), err);

		ServicedeskClient go = batchClient("--file", script.getPath(), "--quiet", "--continue");
		// With continue, the second line runs after the failure, giving 1 error and 1 success, but
		// the run still throws because an error occurred.
		assertEquals("Run completed with 1 errors and 1 successful actions.",
				assertThrows(ClientException.class, () -> capture(() -> go.run(true, true, false))).getMessage());
		assertEquals("Client: servicedesk, version: 1.0.0\n", out);
	}

	@Test
	void runFromListWithClearFileBeforeAppend() throws Exception {
		// The file starts with one old line; --clearFileBeforeAppend empties it before the first
		// append, so only the two action results remain rather than three lines.
		File output = file("out.txt", "old\n");
		// @entry@ takes 2001 and then 2002, giving two actions; the path is quoted so that a path
		// with spaces stays one argument.
		ServicedeskClient c = batchClient("--list", "2001,2002", "--clearFileBeforeAppend", "--common",
				"--action getServerInfo --dateFormat @entry@ --file \"" + output.getPath() + "\" --append");
		assertEquals("Run completed successfully. 2 actions were successful.", capture(() -> c.runFromList(false, true, false)));
		assertEquals(2, Files.readAllLines(output.toPath()).size());
		// The first entry's text appears in the file after "build date: ", showing that the entry
		// was substituted into --dateFormat.
		assertTrue(Files.readString(output.toPath()).contains("build date: 2001"));
	}

	@Test
	void runFromCsvFillsColumns() throws Exception {
		// The header row names the placeholders @Key@ and @Summary@; the quoted field keeps its
		// comma, so "Broken, again" stays one value.
		File csv = file("data.csv", "Key,Summary\nITH,\"Broken, again\"\nHR,Holiday\n");
		ServicedeskClient c = batchClient("--file", csv.getPath(), "--common",
				"--action createRequest --project @Key@ --summary \"@Summary@\"");
		assertEquals("Run completed successfully. 2 actions were successful.", capture(() -> c.runFromCsv(false, false, true)));
		assertEquals("Simulate: --action createRequest --project ITH --summary \"Broken, again\"\n"
				+ "Simulate: --action createRequest --project HR --summary \"Holiday\"\n", out);
	}

	@Test
	void runFromSqlFillsColumns() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
		// the client's own connection still finds the table.
		String url = "jdbc:h2:mem:batch;DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url)) {
			// H2 stores unquoted identifiers in upper case, so the column label is NAME and the
			// template must use @NAME@.
			connection.createStatement().execute("create table people(name varchar(20)); insert into people values ('bob'), ('carol')");
		}
		// "order by name" fixes the action order as bob and then carol, which the expected output
		// relies on.
		ServicedeskClient c = batchClient("--url", url, "--sql", "select name from people order by name", "--common",
				"--action addParticipants --request ITH-1 --participants @NAME@");
		assertEquals("Run completed successfully. 2 actions were successful.",
				capture(() -> c.runFromSql(c.getDatabaseParameters(), false, false, true)));
		assertEquals("Simulate: --action addParticipants --request ITH-1 --participants bob\n"
				+ "Simulate: --action addParticipants --request ITH-1 --participants carol\n", out);
	}

	@Test
	void runFromProjectListWithScript() throws Exception {
		// The "#" line is skipped even though it holds a placeholder; the other two lines use
		// values of each listed project.
		File script = file("script.txt", "--action getRequestTypeList --project @projectKey@\n# @serviceDesk@\n"
				+ "--action getClientInfo --reference @serviceDeskId@-@projectId@\n");
		// Of the seed projects HR and ITH, --regex IT.* keeps ITH alone, so each of the two script
		// lines runs once.
		ServicedeskClient c = batchClient("--file", script.getPath(), "--regex", "IT.*");
		assertEquals("Run completed successfully. 2 actions were successful.", capture(() -> c.getProjectHelper()
				.runFromProjectList(false, false, true, c.getLimitParameter(), c.getRegexPattern())));
		// @serviceDeskId@ and @projectId@ are 1 and 10000 for ITH, joined here by the literal
		// hyphen from the script.
		assertEquals("Simulate: --action getRequestTypeList --project ITH\nSimulate: --action getClientInfo --reference 1-10000\n", out);
	}

	@Test
	void runFromOrganizationList() throws Exception {
		// No file is given, so --common is the only template; it runs once for each seed
		// organization, Acme with id 1 and Globex with id 2.
		ServicedeskClient c = batchClient("--common", "--action getOrganizationUserList --organization @organizationId@ --reference @organization@");
		assertEquals("Run completed successfully. 2 actions were successful.", capture(() -> c.getOrganizationHelper()
				.runFromOrganizationList("", false, false, true, c.getLimitParameter(), c.getRegexPattern())));
		assertEquals("Simulate: --action getOrganizationUserList --organization 1 --reference Acme\n"
				+ "Simulate: --action getOrganizationUserList --organization 2 --reference Globex\n", out);
	}

	@Test
	void runFromMyRequestList() throws Exception {
		// Both requests are created as admin so that they appear in admin's own request list;
		// their ids, 1000 and 1001, follow creation order.
		RequestTest.createRequest("--project", "ITH", "--type", "Get IT help", "--summary", "One");
		RequestTest.createRequest("--project", "HR", "--type", "Ask HR", "--summary", "Two");
		ServicedeskClient c = batchClient("--common", "--action getRequest --request @request@ --reference @requestId@");
		// The two empty strings leave the project and the request type unfiltered.
		assertEquals("Run completed successfully. 2 actions were successful.", capture(() -> c.getRequestHelper()
				.runFromMyRequestList("", "", false, false, true, c.getLimitParameter(), c.getRegexPattern())));
		assertEquals("Simulate: --action getRequest --request ITH-1 --reference 1000\n"
				+ "Simulate: --action getRequest --request HR-1 --reference 1001\n", out);
	}
}
