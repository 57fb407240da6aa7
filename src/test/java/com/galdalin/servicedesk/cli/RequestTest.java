/*
 * Tests creating requests in several ways (plain options, "--fields" as id:value pairs or as JSON,
 * numbered field and value pairs, components, participants and --forUser), reading a request back,
 * and listing "my requests" by user, project, type, regex and columns. It also covers the
 * validation errors, adding and removing participants, and the CSV and text output of a
 * RemoteRequest parsed straight from sparse JSON. createRequest and getMyRequestList are reused by
 * BatchTest.
 */
package com.galdalin.servicedesk.cli;

import static com.galdalin.servicedesk.cli.TestSupport.capture;
import static com.galdalin.servicedesk.cli.TestSupport.client;
import static com.galdalin.servicedesk.cli.TestSupport.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.ParameterClientException;

import com.galdalin.servicedesk.cli.objects.RemoteRequest;

/** Requests and their participants, called behind the licence check as handleRequest calls them. */
class RequestTest extends ServerTest {

	/** createRequest as handleRequest calls it. */
	static String createRequest(String... args) throws Exception {
		// The project argument is resolved to a remote project first; project and type are
		// required, so leaving either out throws.
		ServicedeskClient c = client(args);
		return c.getRequestHelper().createRequest(c.getProjectHelper().getRemoteProject(c.getRequiredString("project")),
				c.getRequiredString("type"), c.getString("forUser"), c.getString("participants"), null);
	}

	static String getMyRequestList(ServicedeskClient c) throws Exception {
		// Every filter comes from the client's options, so each test sets them through arguments
		// alone; --outputFormat selects the wider list.
		return c.getRequestHelper().getMyRequestList(c.getString("project"), c.getString("type"), c.getLimitParameter(),
				c.getRegexPattern(), c.getInteger("outputFormat"));
	}

	@Test
	void createRequestThenGetRequest() throws Exception {
		// The escaped "\\n" reaches the client as backslash-n and comes back as a real line break;
		// the components mix a name, Network, and an id, 10301, and both resolve to Network,Email.
		assertEquals("Request created with key ITH-1.", createRequest("--project", "ITH", "--type", "Get IT help", "--summary",
				"Printer broken", "--description", "Line 1\\nLine 2", "--fields", "customfield_10010:High", "--components",
				"Network,10301", "--participants", "bob,carol"));
		// The key is accepted in lower case; the heading repeats it as given, while Key shows
		// ITH-1.
		String request = client().getRequestHelper().getRequest("ith-1");
		assertTrue(request.startsWith("Data for request ith-1\nKey: ITH-1\n"), request);
		assertTrue(request.contains("\nSummary: Printer broken\nReporter: admin\nReporter name: Administrator\n"), request);
		assertTrue(request.contains("\nParticipants: bob,carol\nParticipant names: Bob Baker,Carol Cole\nFields\n"
				+ "    Id: components\n        Label: Components\n        Value: Network,Email\n"
				+ "    Id: customfield_10010\n        Label: Impact\n        Value: High\n"
				+ "    Id: description\n        Label: Description\n        Value: Line 1\nLine 2\n"), request);
	}

	@Test
	void createRequestWithNumberedFieldsJsonFieldsAndForUser() throws Exception {
		// The project and the type are given by ids, 1 and 10; {quote} markers come back as double
		// quotes, 10201 comes back as Low, and --forUser makes alice the reporter.
		createRequest("--project", "1", "--type", "10", "--field1", "summary", "--value1", "Say {quote}hi{quote}", "--field2",
				"customfield_10010", "--value2", "10201", "--forUser", "alice");
		// --fields also takes a JSON object of field ids and values.
		createRequest("--project", "HR", "--type", "Ask HR", "--fields", "{\"summary\": \"Holiday\", \"description\": \"When?\"}",
				"--forUser", "alice");
		// Logging in as alice lists the requests reported for her.
		String list = getMyRequestList(client("--user", "alice", "--password", "alice", "--outputFormat", "2"));
		// The CSV output doubles each embedded quote, so Say "hi" appears as "Say ""hi""".
		assertTrue(list.contains("\n\"ITH-1\",\"1000\",\"ITH\",\"IT Help\",\"1\",\"Get IT help\",\"10\",\"Say \"\"hi\"\"\",\"alice\","
				+ "\"Alice Able\","), list);
		assertTrue(list.contains(",\"\",\"\",\"\",\"\",\"Low\"\n"), list);
		assertTrue(list.contains("\n\"HR-1\",\"1001\",\"HR\",\"Human Resources\",\"2\",\"Ask HR\",\"20\",\"Holiday\",\"alice\","), list);
	}

	@Test
	void getMyRequestList() throws Exception {
		createRequest("--project", "ITH", "--type", "Get IT help", "--summary", "First");
		createRequest("--project", "HR", "--type", "Ask HR", "--summary", "Second", "--participants", "bob");
		// The third request is for bob, so admin sees two (First and Second), and bob sees two
		// (Second as participant, Third as reporter).
		createRequest("--project", "HR", "--type", "Ask HR", "--summary", "Third", "--forUser", "bob");
		assertTrue(getMyRequestList(client()).startsWith("2 requests in list\n\"Request\",\"Id\",\"Project\","));
		// Subtracting 2 from the line count removes the count line and the header.
		assertEquals(2, getMyRequestList(client("--user", "bob", "--password", "bob")).split("\n").length - 2);
		// The project and type filter leaves HR-1 only; a field id such as description can be a
		// column and is empty here.
		String list = getMyRequestList(client("--project", "HR", "--type", "Ask HR", "--outputFormat", "2", "--columns",
				"Request,Summary,description"));
		assertEquals("1 requests in list\n\"Request\",\"Summary\",\"description\"\n\"HR-1\",\"Second\",\"\"", list);
		// F.* matches only the request summarised "First".
		assertEquals("1 requests in list", getMyRequestList(client("--regex", "F.*", "--columns", "Request")).split("\n")[0]);
	}

	@Test
	void typeFilterNeedsProject() throws Exception {
		// A type without a project is refused as a parameter error.
		assertEquals("Request to filter by request type requires the project also be provided.",
				assertThrows(ParameterClientException.class, () -> getMyRequestList(client("--type", "Ask HR"))).getMessage());
	}

	@Test
	void missingRequiredFieldsAndInvalidValues() throws Exception {
		// No summary is given, and summary is required for this type.
		assertEquals("summary is a required field for this request type.",
				assertThrows(ClientException.class, () -> createRequest("--project", "ITH", "--type", "Get IT help")).getMessage());
		// Medium is not among the allowed values of this field.
		assertEquals("The value for field customfield_10010 is not valid.", assertThrows(ClientException.class,
				() -> createRequest("--project", "ITH", "--type", "Get IT help", "--summary", "s", "--fields", "customfield_10010:Medium"))
				.getMessage());
		// The problems are collected first: a warning for the unknown field and one message for
		// each missing required field, then a single exception with the count.
		assertEquals("Request not created as 2 errors were detected. See above messages for details.",
				assertThrows(ClientException.class, () -> capture(() -> createRequest("--project", "ITH", "--type",
						"Request new hardware", "--fields", "other:x"))).getMessage());
		// The warning and both field messages go to standard output, before the exception.
		assertEquals("Warning. The following 1 fields were provided but ignored as they are not defined for this request type: other\n"
				+ "description is a required field for this request type.\nsummary is a required field for this request type.\n",
				out);
	}

	@Test
	void participants() throws Exception {
		createRequest("--project", "ITH", "--type", "Get IT help", "--summary", "Shared", "--participants", "bob");
		ServicedeskClient c = client();
		// true adds the listed users and false removes them.
		assertEquals("Participants added.", c.getParticipantHelper().addOrRemoveParticipants("ITH-1", "carol,alice", true));
		assertEquals("Participants removed.", c.getParticipantHelper().addOrRemoveParticipants("ITH-1", "bob", false));
		// The request is named by its id, 1000, which lists the same participants as ITH-1, in the
		// order they were added.
		assertEquals("2 participants in list\n\"Request\",\"User\",\"Name\",\"Email\"\n\"ITH-1\",\"carol\",\"Carol Cole\","
				+ "\"carol@example.com\"\n\"ITH-1\",\"alice\",\"Alice Able\",\"alice@example.com\"",
				c.getParticipantHelper().getParticipantList("1000", c.getLimitParameter(), null));
		// A limit of 1 cuts the list to one participant.
		assertEquals("1 participants in list", c.getParticipantHelper().getParticipantList("ITH-1", 1, null).split("\n")[0]);
		// The server's message about the unknown user reaches the caller.
		assertTrue(assertThrows(Exception.class, () -> c.getParticipantHelper().addOrRemoveParticipants("ITH-1", "nobody", true))
				.getMessage().contains("The user 'nobody' does not exist."));
	}

	@Test
	void requestWithoutServiceDeskReporterOrFieldValues() throws Exception {
		// The JSON has no service desk, project, reporter or field values, so those parts of the
		// output must come out empty.
		RemoteRequest request = new RemoteRequest((JSONObject) JSONValue.parse(
				"{\"issueKey\": \"ITH-9\", \"requestType\": {\"id\": 10, \"name\": \"Get IT help\"}, \"currentStatus\": {\"status\": \"Open\"}}"));
		StringBuilder csv = new StringBuilder();
		// Each missing value is written as an empty quoted string, so the column count stays the
		// same.
		request.appendCsv(csv, null);
		assertEquals("\"ITH-9\",\"\",\"\",\"\",\"\",\"Get IT help\",\"10\",\"\",\"\",\"\",\"\",\"Open\",\"\",\"\",\"\"", csv.toString());
		assertTrue(request.getFormattedOutput(null, null).startsWith("Key: ITH-9\nId: \nProject: \nService desk name: \n"));
		csv.setLength(0);
		// The request type is built from the nested requestType object, so only its id, 10, and
		// its name are known.
		request.getRequestType().appendCsv(csv);
		assertEquals("\"\",\"\",\"\",\"10\",\"Get IT help\",\"\",\"\",\"\"", csv.toString());
		assertTrue(request.getRequestType().getFormattedOutput().startsWith("Service desk id: \nProject key: \nProject id: \nId: 10\n"));
	}
}
