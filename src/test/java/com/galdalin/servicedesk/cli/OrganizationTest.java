/*
 * Tests adding, removing and listing organizations site-wide and within a project, and adding,
 * removing and listing organization members, through an OrganizationHelper. The seed holds Acme
 * (id 1) and Globex (id 2), and Acme already belongs to ITH. The error tests check that each
 * conflict throws unless the last argument is true, in which case it returns the same message
 * ending in "Ignored.".
 */
package com.galdalin.servicedesk.cli;

import static com.galdalin.servicedesk.cli.TestSupport.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient.ClientException;

import com.galdalin.servicedesk.cli.helpers.OrganizationHelper;

/** Organizations, called behind the licence check as handleRequest calls them. */
class OrganizationTest extends ServerTest {

	/**
	 * Both fields are rebuilt by setUp before each test, against that test's new server.
	 */
	ServicedeskClient c;
	OrganizationHelper helper;

	@BeforeEach
	void setUp() throws Exception {
		c = client();
		// The seeded version, 3.5.0, passes this 3.3 minimum; the last test shows the same call
		// failing for an older version.
		c.validateServiceDeskRelease("3.3", true, null);
		helper = c.getOrganizationHelper();
	}

	/**
	 * An empty project lists every site organization; the client's --limit applies and no regex is
	 * used.
	 */
	String list(String project) throws Exception {
		return helper.getOrganizationList(project, c.getLimitParameter(), null);
	}

	@Test
	void addAndRemoveSiteWide() throws Exception {
		// The first organization the server creates gets id 1000.
		assertEquals("Organization 'Initech' added with id 1000", helper.addOrganization("Initech", "", "", false));
		// The site-wide list is in name order, with Organization and Id columns only.
		assertEquals("3 organizations in list\n\"Organization\",\"Id\"\n\"Acme\",\"1\"\n\"Globex\",\"2\"\n\"Initech\",\"1000\"", list(""));
		// Removal here identifies the organization by its id, "1000", rather than by name.
		assertEquals("Organization 'Initech' removed.", helper.removeOrganization("1000", "", "", false));
		assertEquals("2 organizations in list", list("").split("\n")[0]);
	}

	@Test
	void addAndRemoveInProject() throws Exception {
		// Adding to a project reports the project instead of a new id, and the project listing
		// gains a Project column.
		assertEquals("Organization 'Globex' added to ITH.", helper.addOrganization("Globex", "ITH", "", false));
		assertEquals("2 organizations in list\n\"Project\",\"Organization\",\"Id\"\n\"ITH\",\"Acme\",\"1\"\n\"ITH\",\"Globex\",\"2\"", list("ITH"));
		// Removing from a project only detaches the organization: the site-wide count below stays
		// at 2.
		assertEquals("Organization 'Acme' removed from ITH.", helper.removeOrganization("Acme", "ITH", "", false));
		assertEquals("1 organizations in list\n\"Project\",\"Organization\",\"Id\"\n\"ITH\",\"Globex\",\"2\"", list("ITH"));
		assertEquals("2 organizations in list", list("").split("\n")[0]);
	}

	@Test
	void existingOrMissingOrganizationWithAndWithoutContinue() throws Exception {
		// The name match ignores case: "acme" finds Acme, and the message uses the stored
		// spelling.
		assertEquals("Organization 'Acme' already exists.",
				assertThrows(ClientException.class, () -> helper.addOrganization("acme", "", "", false)).getMessage());
		// With the last argument true, the same conflict is returned as a message ending in
		// "Ignored." instead of being thrown.
		assertEquals("Organization 'Acme' already exists. Ignored.", helper.addOrganization("acme", "", "", true));
		assertEquals("Organization 'Acme' already belongs to ITH.",
				assertThrows(ClientException.class, () -> helper.addOrganization("Acme", "ITH", "", false)).getMessage());
		assertEquals("Organization 'Acme' already belongs to ITH. Ignored.", helper.addOrganization("Acme", "ITH", "", true));
		assertEquals("Organization 'Acme' does not belong to HR.",
				assertThrows(ClientException.class, () -> helper.removeOrganization("Acme", "HR", "", false)).getMessage());
		assertEquals("Organization 'Acme' does not belong to HR. Ignored.", helper.removeOrganization("Acme", "HR", "", true));
		assertEquals("Organization 'Nope' not found.",
				assertThrows(ClientException.class, () -> helper.removeOrganization("Nope", "", "", false)).getMessage());
		assertEquals("Organization 'Nope' not found. Ignored.", helper.removeOrganization("Nope", "", "", true));
		// With a project given, a missing organization still throws even when the last argument is
		// true.
		assertEquals("Organization 'Nope' not found.",
				assertThrows(ClientException.class, () -> helper.addOrganization("Nope", "HR", "", true)).getMessage());
	}

	@Test
	void organizationUsers() throws Exception {
		// The organization is given by name here and by its id "1" on the next line; true adds the
		// users and false removes them.
		assertEquals("Users added to organization 'Acme'.", helper.addOrRemoveUsers("Acme", "carol,bob", true));
		assertEquals("Users removed from organization 'Acme'.", helper.addOrRemoveUsers("1", "alice", false));
		// bob is listed before carol although carol was added first, and the removed alice is
		// gone.
		assertEquals("2 users in list\n\"Organization\",\"Organization Id\",\"User\",\"Name\",\"Email\"\n"
				+ "\"Acme\",\"1\",\"bob\",\"Bob Baker\",\"bob@example.com\"\n\"Acme\",\"1\",\"carol\",\"Carol Cole\",\"carol@example.com\"",
				helper.getUserList("Acme", c.getLimitParameter(), null));
		// The pattern c.* keeps one of the two members.
		assertEquals("1 users in list", helper.getUserList("Acme", c.getLimitParameter(), java.util.regex.Pattern.compile("c.*"))
				.split("\n")[0]);
	}

	@Test
	void olderServiceDeskRefusesOrganizationActions() throws Exception {
		// The seed is edited to version 3.2.1 and a new server is started; client() is built
		// afterwards, so it uses the new server's port.
		TestSupport.startServer(seed -> ((JSONObject) seed.get("info")).put("version", "3.2.1"));
		assertEquals("JIRA Service Desk 3.3 or higher is required.",
				assertThrows(ClientException.class, () -> client().validateServiceDeskRelease("3.3", true, null)).getMessage());
	}
}
