/*
 * Tests the project list (columns, regex, limit, an empty result, file output with append and
 * encoding), adding and reading request types, listing request type fields, and the errors for
 * unknown projects, request types and issue types. The seed has project ITH (service desk 1,
 * project id 10000) and HR (service desk 2, project id 10001). Each call goes through a helper
 * taken from a client built by TestSupport.client.
 */
package com.galdalin.servicedesk.cli;

import static com.galdalin.servicedesk.cli.TestSupport.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.ExitCode;
import org.swift.common.cli.CliClient.RemoteRestException;

/** Projects, request types and fields, called behind the licence check as handleRequest calls them. */
class ProjectAndRequestTypeTest extends ServerTest {

	/**
	 * Passes the client's own --limit and --regex so that each test controls the list through
	 * arguments alone.
	 */
	static String getProjectList(ServicedeskClient c) throws Exception {
		return c.getProjectHelper().getProjectList(c.getLimitParameter(), c.getRegexPattern());
	}

	@Test
	void getProjectList() throws Exception {
		// Both seed projects appear with HR first; their descriptions are empty strings.
		assertEquals("2 projects in list\n\"Id\",\"Project Key\",\"Project Id\",\"Name\",\"Description\"\n"
				+ "\"2\",\"HR\",\"10001\",\"Human Resources\",\"\"\n\"1\",\"ITH\",\"10000\",\"IT Help\",\"\"",
				getProjectList(client()));
		// --columns keeps only Project Key, and --regex IT.* or --limit 1 each leave ITH alone.
		assertEquals("1 projects in list\n\"Project Key\"\n\"ITH\"", getProjectList(client("--regex", "IT.*", "--columns", "Project Key")));
		assertEquals("1 projects in list\n\"Project Key\"\n\"ITH\"", getProjectList(client("--limit", "1", "--columns", "Project Key")));
	}

	@Test
	void listWithNoRowsEndsNonZero() throws Exception {
		ServicedeskClient c = client("--regex", "NONE");
		// An empty list still prints the count and the header row.
		assertEquals("0 projects in list\n\"Id\",\"Project Key\",\"Project Id\",\"Name\",\"Description\"", getProjectList(c));
		// A list with no rows sets the exit code to FAILURE.
		assertEquals(ExitCode.FAILURE, c.getExitCode());
	}

	@Test
	void listToFileWithAppendAndEncoding(@TempDir File dir) throws Exception {
		String file = new File(dir, "projects.csv").getPath();
		// The first write has no --append, so it creates the file with the header and the HR row.
		getProjectList(client("--regex", "HR", "--file", file, "--encoding", "UTF-16LE"));
		// The appending write adds the ITH row without a second header, and the returned text
		// names the file instead of holding the rows.
		assertEquals("1 projects in list written to file: " + file,
				getProjectList(client("--regex", "IT.*", "--file", file, "--append", "--encoding", "UTF-16LE")));
		// The file is read as UTF-16LE because both writes used that encoding.
		assertEquals("\"Id\",\"Project Key\",\"Project Id\",\"Name\",\"Description\"\n\"2\",\"HR\",\"10001\",\"Human Resources\",\"\"\n"
				+ "\"1\",\"ITH\",\"10000\",\"IT Help\",\"\"\n", Files.readString(new File(file).toPath(), StandardCharsets.UTF_16LE));
	}

	@Test
	void addRequestTypeThenGetRequestTypeAndList() throws Exception {
		ServicedeskClient c = client();
		// The arguments are project, name, issue type id, description and help text; the new
		// request type gets id 1000.
		assertEquals("Request type 'Password reset' added with id 1000",
				c.getRequestTypeHelper().addRequestType("HR", "Password reset", "10102", "Reset it.", "Your user name."));
		// The project key and the request type name both match without regard to case.
		assertTrue(c.getRequestTypeHelper().getRequestType("hr", "password reset")
				.endsWith("Id: 1000\nName: Password reset\nDescription: Reset it.\nHelp text: Your user name.\nRequest Type Groups: Not available"));
		// The project can also be named by its full name; the seed type Ask HR (id 20) is listed
		// before the new one.
		assertEquals("2 request types in list\n\"Service Desk Id\",\"Project Key\",\"Project Id\",\"Id\",\"Name\",\"Description\",\"Help Text\","
				+ "\"Request Type Groups\"\n\"2\",\"HR\",\"10001\",\"20\",\"Ask HR\",\"A question for HR.\",\"\",\"\"\n"
				+ "\"2\",\"HR\",\"10001\",\"1000\",\"Password reset\",\"Reset it.\",\"Your user name.\",\"\"",
				c.getRequestTypeHelper().getRequestTypeList("Human Resources", c.getLimitParameter(), null));
		// The request type can be given by its id as a string.
		assertTrue(c.getRequestTypeHelper().getFieldList("HR", "1000", c.getLimitParameter(), null).contains(
				"\"1000\",\"Password reset\",\"summary\",\"Summary\",\"true\""));
	}

	@Test
	void getFieldList() throws Exception {
		ServicedeskClient c = client();
		// Inside ITH the type is found by name; the components row lists the valid value ids and
		// names, each joined by commas.
		String list = c.getRequestTypeHelper().getFieldList("ITH", "Get IT help", c.getLimitParameter(), null);
		assertTrue(list.startsWith("4 fields in list\n"), list);
		assertTrue(list.contains("\n\"1\",\"ITH\",\"10000\",\"10\",\"Get IT help\",\"components\",\"Components\",\"false\",\"array\","
				+ "\"component\",\"components\",\"10300,10301\",\"Network,Email\"\n"), list);
		// An empty project and type list the fields of every request type in every project: 8 in
		// all.
		assertTrue(c.getRequestTypeHelper().getFieldList("", "", c.getLimitParameter(), null).startsWith("8 fields in list\n"));
		// The pattern Imp.* leaves one field.
		assertTrue(c.getRequestTypeHelper().getFieldList("", "", c.getLimitParameter(), java.util.regex.Pattern.compile("Imp.*"))
				.startsWith("1 fields in list\n"));
		// Only HR has this type; the listing over every project skips ITH.
		assertTrue(c.getRequestTypeHelper().getFieldList("", "Ask HR", c.getLimitParameter(), null).startsWith("2 fields in list\n"));
	}

	@Test
	void unknownProjectOrRequestType() throws Exception {
		ServicedeskClient c = client();
		// An unknown project fails before any request type is looked up.
		assertEquals("Service desk project 'NOPE' not found.",
				assertThrows(ClientException.class, () -> c.getRequestTypeHelper().getRequestType("NOPE", "Ask HR")).getMessage());
		// The message names the service desk id, 2, and the project key, HR.
		assertEquals("Request type 'Nope' not found for service desk 2 for project HR.",
				assertThrows(ClientException.class, () -> c.getRequestTypeHelper().getRequestType("HR", "Nope")).getMessage());
		// The server's own error text reaches the caller inside a RemoteRestException.
		assertTrue(assertThrows(RemoteRestException.class,
				() -> c.getRequestTypeHelper().addRequestType("HR", "X", "99", "", "")).getMessage().contains(
						"The issue type 99 is not valid for this project."));
	}
}
