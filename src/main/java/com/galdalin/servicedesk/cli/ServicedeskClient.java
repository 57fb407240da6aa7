/*
 * Runs the command-line client for a service desk REST API: it turns an action name and parsed
 * options into one call on a lazily created helper (project, request type, request, participant or
 * organization) and returns that call's text result. handleRequest is the dispatcher. It resolves
 * the action, checks that a server and password are set, validates the license for most actions,
 * and then routes to a helper or to a batch runner. Server details come from the service's /info
 * endpoint, possibly merged with extra data from getGaldalinRemoteHelper. They are cached in
 * serverInfo, and a child client shares this cache with a ServicedeskClient parent. The cloud
 * flag, release checks and license messages all read from that cache, so the first lookup of
 * server info triggers the remote calls.
 */
package com.galdalin.servicedesk.cli;

import com.galdalin.servicedesk.cli.helpers.OrganizationHelper;
import com.galdalin.servicedesk.cli.helpers.ParticipantHelper;
import com.galdalin.servicedesk.cli.helpers.ProjectHelper;
import com.galdalin.servicedesk.cli.helpers.RemoteHelper;
import com.galdalin.servicedesk.cli.helpers.RequestHelper;
import com.galdalin.servicedesk.cli.helpers.RequestTypeHelper;
import com.galdalin.servicedesk.cli.objects.RemoteProject;
import com.galdalin.upm.cli.UpmClient;

import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.ServerInfo;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.jira.cli.JiraClient;

/**
 * Each helper and sub-client is created on first use and then reused, so one client instance
 * issues all of its REST calls through the same helper objects.
 */
public class ServicedeskClient extends DefaultRemoteClient {

	/**
	 * Cached server details. It stays null until the first getRemoteServerInfo call fills it. When
	 * the parent client is a ServicedeskClient, setRemoteServerInfo writes to the parent instead,
	 * so this field can stay null in a child.
	 */
	protected ServerInfo serverInfo = null;
	
	/**
	 * Created lazily by getJiraClient and used only for license validation in handleRequest.
	 */
	protected JiraClient jiraClient;
	/**
	 * Created lazily by getUpmClient and used to build the cloud license message.
	 */
	protected UpmClient upmClient = null;

	// -----------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------

	public ServicedeskClient() {
	}

	/**
	 * Builds a client that copies its settings from another client through cloneClient, as
	 * getNewClient does.
	 */
	public ServicedeskClient(CliClient client) {
		cloneClient(client);
	}
	
	/**
	 * Stores the new helper in the remoteHelper field as well as returning it, so later code that
	 * reads the field sees the same instance.
	 */
	@Override
	protected RemoteHelper getNewRemoteHelper() {
		remoteHelper = new RemoteHelper(this);
		return remoteHelper;
	}

	/**
	 * The default REST base path, DEFAULT_SERVICE, defined at the end of the class.
	 */
	public String getDefaultServiceExtension() {
		return DEFAULT_SERVICE;
	}

	@Override
	public String getLicenseAddonKey() {
		return "org.swift.jira.cli";
	}
	
	/**
	 * Appends the client name to the parent's license path. For example, a parent path of P
	 * becomes P/servicedesk.
	 */
	@Override
	public String getLicenseRestRequest() {
		return super.getLicenseRestRequest() + "/" + getClientName();
	}

	/**
	 * Created once and then reused. The parsed options and verbose flag are copied in at creation
	 * only, so later changes to this client's options do not reach it.
	 */
	public UpmClient getUpmClient() {
		if (upmClient == null) {
			upmClient = new UpmClient();
			upmClient.setJsapResult(getJsapResult());
			upmClient.setVerbose(getVerbose());
		}
		return upmClient;
	}

	// -----------------------------------------------------------------
	// main - entry point
	// -----------------------------------------------------------------

	public static void main(String[] args) {
		if (args == null || args.length == 0) {
			args = new String[] { "--help" };
		}

		// The exit code returned by doWork becomes the process exit status.
		ExitCode code = new ServicedeskClient().doWork(args);
		System.exit(code.value());
	}

	/**
	 * Built on first use with this client's parsed options. This client is registered as its
	 * license client, which is then used by the validateLicense calls in handleRequest.
	 */
	public JiraClient getJiraClient() throws ClientException {
		if (jiraClient == null) {
			jiraClient = new JiraClient();
			jiraClient.setJsapResult(jsapResult);
			jiraClient.setLicenseClient(this);
		}
		return jiraClient;
	}

	/**
	 * Helpers keyed to this client. Each one except remoteHelper is created by its getter below
	 * when first needed.
	 */
	protected RemoteHelper remoteHelper;
	protected ProjectHelper projectHelper;
	protected RequestHelper requestHelper;
	protected RequestTypeHelper requestTypeHelper;
	protected ParticipantHelper participantHelper;
	protected OrganizationHelper organizationHelper;
	
	public ProjectHelper getProjectHelper() {
		if (projectHelper == null) {
			projectHelper = new ProjectHelper(this);
		}
		return projectHelper;
	}

	public RequestTypeHelper getRequestTypeHelper() {
		if (requestTypeHelper == null) {
			requestTypeHelper = new RequestTypeHelper(this);
		}
		return requestTypeHelper;
	}

	public RequestHelper getRequestHelper() {
		if (requestHelper == null) {
			requestHelper = new RequestHelper(this);
		}
		return requestHelper;
	}

	public ParticipantHelper getParticipantHelper() {
		if (participantHelper == null) {
			participantHelper = new ParticipantHelper(this);
		}
		return participantHelper;
	}
	
	public OrganizationHelper getOrganizationHelper() {
		if (organizationHelper == null) {
			organizationHelper = new OrganizationHelper(this);
		}
		return organizationHelper;
	}
	
	/**
	 * Used to make a fresh sibling client that carries this client's settings over through
	 * cloneClient.
	 */
	@Override
	public CliClient getNewClient() {
		ServicedeskClient client = new ServicedeskClient();
		client.cloneClient(this);
		return client;
	}

	public String getClientName() {
		return "servicedesk";
	}
	
	@Override
	protected String getCloudLicenseMessage() {
		boolean doTesting = server.contains("/acmetest") && getString("reference").equals("@LICENSE_TEST");
		String message = getUpmClient().getAddonHelper().getCloudLicenseMessage("org.swift.jira.cli", doTesting);
		return message;
	}

	/**
	 * Adds one help entry per Action value, in declaration order, by looking each one up by its
	 * enum name.
	 */
	protected void addActionHelp(List<ActionHelp> list) {
		for (Action action : Action.values()) {
			list.add(getActionHelp(action.toString()));
		}
	}

	/**
	 * Resolves the name with Action.toAction, which is case-sensitive, so this expects the
	 * upper-case enum name.
	 */
	protected ActionHelp getActionHelp(String action) {
		return getActionHelp(Action.toAction(action));
	}

	/**
	 * Upper-cases the name first, so "getRequest" and "GETREQUEST" are both accepted.
	 */
	public boolean isValidAction(String action) {
		return Action.toAction(action.toUpperCase()) != Action.NOTFOUND;
	}

	// -----------------------------------------------------------------
	// setUp and workhorse methods
	// -----------------------------------------------------------------

	public enum Action {
		// System Information
		GETCLIENTINFO, GETSERVERINFO, VALIDATELICENSE, RENDERREQUEST,
		// Batch operations
		RUN, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, RUNFROMORGANIZATIONLIST, RUNFROMPROJECTLIST, RUNFROMMYREQUESTLIST,
		// Service Desk Projects
		GETPROJECTLIST,
		// Request Types
		ADDREQUESTTYPE, GETREQUESTTYPE, GETREQUESTTYPELIST, GETFIELDLIST,
		// Requests
		GETREQUEST, CREATEREQUEST, GETMYREQUESTLIST,
		// Request participants
		ADDPARTICIPANTS, REMOVEPARTICIPANTS, GETPARTICIPANTLIST,
		// Organizations
		ADDORGANIZATION, REMOVEORGANIZATION, ADDORGANIZATIONUSERS, REMOVEORGANIZATIONUSERS, GETORGANIZATIONLIST, GETORGANIZATIONUSERLIST,
		/**
		 * Sentinel returned for any name that does not match a constant, so callers can compare
		 * against it instead of catching exceptions.
		 */
		NOTFOUND;

		/**
		 * valueOf matches the exact constant name. An unknown name throws IllegalArgumentException
		 * and a null name throws NullPointerException, and the catch turns both into NOTFOUND.
		 */
		public static Action toAction(String string) {
			try {
				return valueOf(string);
			} catch (Exception e) {
				return NOTFOUND;
			}
		}
	}

	public String handleRequest(String actionString) throws ClientException, RemoteRestException {
		// Action names are upper-cased before the lookup, as in isValidAction, so any case
		// resolves. An unknown name becomes NOTFOUND.
		Action action = Action.toAction(actionString.toUpperCase());
		// The client-info action is answered before the server and password checks, so it works
		// without any connection options.
		if (action.equals(Action.GETCLIENTINFO)) {
			return getClientInfo();
		}
		// From here on every action, including an unknown one, needs a server and password. An
		// unknown action still passes these checks and the license check before the default case
		// below rejects it.
		verifyRequiredServer();
		verifyRequiredPassword();
		switch(action) {
		
		// Do not verify license on validateLicense and getServerInfo
		case VALIDATELICENSE:
		case GETSERVERINFO:
			break;
		default:
			// License validation receives true when the action name, in lower case, starts with
			// "run", as the batch actions do. For example, "runFromCsv" passes true and
			// "getRequest" passes false.
			getJiraClient().validateLicense(actionString.toLowerCase().startsWith("run"));
			break;
		}

		switch (action) {
		
		// License validation
		case VALIDATELICENSE:
			return (getJiraClient().validateLicense(true));

		// System Information
		case GETSERVERINFO:
			return (getServerInfo());

		// Batch operations
		case RUN:
			// Each batch action calls runFromSetUp before the runner. The continue, quiet and
			// simulate flags are true only when the user gave them on the command line.
			runFromSetUp();
			return (run(jsapResult.userSpecified("continue"), 
					jsapResult.userSpecified("quiet"), 
					jsapResult.userSpecified("simulate")));
		
		case RUNFROMSQL:
			runFromSetUp();
			return (runFromSql(getDatabaseParameters(), 
					jsapResult.userSpecified("continue"), 
					jsapResult.userSpecified("quiet"), 
					jsapResult.userSpecified("simulate")));
			
		case RUNFROMCSV:
			runFromSetUp();
			return (runFromCsv(jsapResult.userSpecified("continue"), 
					jsapResult.userSpecified("quiet"), 
					jsapResult.userSpecified("simulate")));
		
		case RUNFROMLIST:
			runFromSetUp();
			return (runFromList(jsapResult.userSpecified("continue"), 
					jsapResult.userSpecified("quiet"), 
					jsapResult.userSpecified("simulate")));
		
		case RUNFROMPROJECTLIST:
			runFromSetUp();
			return getProjectHelper().runFromProjectList(jsapResult.userSpecified("continue"),
					jsapResult.userSpecified("quiet"),
					jsapResult.userSpecified("simulate"),
					getLimitParameter(),
					getRegexPattern());
			
		case RUNFROMORGANIZATIONLIST:
			runFromSetUp();
			return getOrganizationHelper().runFromOrganizationList(getString("project"),
					jsapResult.userSpecified("continue"),
					jsapResult.userSpecified("quiet"),
					jsapResult.userSpecified("simulate"),
					getLimitParameter(),
					getRegexPattern());
			
			
		case RUNFROMMYREQUESTLIST:
			runFromSetUp();
			return getRequestHelper().runFromMyRequestList(getString("project"), 
					getString("type"), 
					jsapResult.userSpecified("continue"),
					jsapResult.userSpecified("quiet"),
					jsapResult.userSpecified("simulate"),
					getLimitParameter(),
					getRegexPattern());

		// Service Desk Projects
		case GETPROJECTLIST:
			// The limit defaults to Integer.MAX_VALUE when not given, so the list is uncapped
			// unless the user sets it.
			return getProjectHelper().getProjectList(jsapResult.getInt("limit"), getRegexPattern());

		// Request Types
		case ADDREQUESTTYPE:
			return getRequestTypeHelper().addRequestType(getRequiredString("project"), 
					getRequiredString("name"), 
					getRequiredString("issueType"), 
					getString("description"), 
					getString("helpText"));
		case GETREQUESTTYPE:
			return getRequestTypeHelper().getRequestType(getRequiredString("project"), getRequiredString("type"));
		case GETREQUESTTYPELIST:
			return getRequestTypeHelper().getRequestTypeList(getRequiredString("project"), 
					jsapResult.getInt("limit"), getRegexPattern());
		case GETFIELDLIST:
			return getRequestTypeHelper().getFieldList(getString("project"), 
					getString("type"), 
					jsapResult.getInt("limit"), 
					getRegexPattern());

		// Requests
		case GETREQUEST:
			return getRequestHelper().getRequest(getRequiredString("request"));
		case CREATEREQUEST:
			// The project option is resolved to a project object first, so an unknown project
			// fails before any request is created. The participants argument is passed as a raw
			// string and the final argument is null.
			RemoteProject remoteProject = getProjectHelper().getRemoteProject(getRequiredString("project"));
			return getRequestHelper().createRequest(remoteProject,
					getRequiredString("type"), 
					getString("forUser"),
					getString("participants"),
					null);
		case GETMYREQUESTLIST:
			return getRequestHelper().getMyRequestList(getString("project"), 
					getString("type"), 
					jsapResult.getInt("limit"), 
					getRegexPattern(),
					getInteger("outputFormat"));

		// Request participants
		case ADDPARTICIPANTS:
			// The add and remove actions share one helper method, and the boolean selects the
			// operation: true adds, false removes.
			return getParticipantHelper().addOrRemoveParticipants(getRequiredString("request"), getRequiredString("participants"), true);
		case REMOVEPARTICIPANTS:
			return getParticipantHelper().addOrRemoveParticipants(getRequiredString("request"), getRequiredString("participants"), false);
		case GETPARTICIPANTLIST:
			return getParticipantHelper().getParticipantList(getRequiredString("request"), jsapResult.getInt("limit"), getRegexPattern());

		// Organizations
		case GETORGANIZATIONLIST:
			// Every organization action first requires release 3.3 or higher. With throwException
			// true and no segment, an older release stops the action with "JIRA Service Desk 3.3
			// or higher is required.".
			validateServiceDeskRelease("3.3", true, null);
			return getOrganizationHelper().getOrganizationList(getString("project"), jsapResult.getInt("limit"), getRegexPattern());

		case ADDORGANIZATION:
			validateServiceDeskRelease("3.3", true, null);
			return getOrganizationHelper().addOrganization(getRequiredString("organization", "name"), 
					getString("project"), 
					getString("request"),
					jsapResult.userSpecified("continue"));

		case REMOVEORGANIZATION:
			validateServiceDeskRelease("3.3", true, null);
			return getOrganizationHelper().removeOrganization(getRequiredString("organization", "name"), 
					getString("project"), 
					getString("request"),
					jsapResult.userSpecified("continue"));

		case ADDORGANIZATIONUSERS:
			validateServiceDeskRelease("3.3", true, null);
			return getOrganizationHelper().addOrRemoveUsers(getRequiredString("organization"), getRequiredString("participants"), true);
		case REMOVEORGANIZATIONUSERS:
			validateServiceDeskRelease("3.3", true, null);
			return getOrganizationHelper().addOrRemoveUsers(getRequiredString("organization"), getRequiredString("participants"), false);
		case GETORGANIZATIONUSERLIST:
			validateServiceDeskRelease("3.3", true, null);
			return getOrganizationHelper().getUserList(getRequiredString("organization"), jsapResult.getInt("limit"), getRegexPattern());

		default:
			// This case handles NOTFOUND and any other value without a case above, echoing the
			// name exactly as the user typed it.
			throw new InvalidActionClientException("Invalid action specified: " + actionString // NOSONAR
					+ ".  Use --help for more information.");
		}
	}

	/**
	 * Returns null for any action without a case, NOTFOUND included. The run and license entries
	 * come from shared methods in the parent class.
	 */
	protected ActionHelp getActionHelp(Action action) {
		// The optional field and value parameter names listed in the createRequest help. They
		// match the field1..field8 and value1..value8 options registered in addParameters.
		final String excerpt = "fields, field1, value1, field2, value2, field3, value3, field4, value4, field5, value5, field6, value6, field7, value7, field8, value8";
		switch (action) {

		// System Information
		case VALIDATELICENSE:
			return actionHelpForValidateLicense();
		case GETSERVERINFO:
			return new ActionHelp("getServerInfo", "Get information about the JIRA and Service Desk server.",
					"",
					"outputFormat, dateFormat, file, append, encoding",
					"1 - basic, 2 - detail");

		// Batch operations
		case RUN:
			return actionHelpForRun();
		case RUNFROMSQL:
			return actionHelpForRunFromSql();
		case RUNFROMCSV:
			return actionHelpForRunFromCsv();
		case RUNFROMLIST:
			return actionHelpForRunFromList();
		case RUNFROMPROJECTLIST:
			return new ActionHelp("runFromProjectList", 
					"Run actions for each project from a list based on selection criteria similar to getProjectList. Available replacement variables are serviceDesk, serviceDeskId, projectKey, projectId.",
					"",
					"common, continue, simulate, limit, regex, clearFileBeforeAppend, file, encoding");
		case RUNFROMORGANIZATIONLIST:
			return new ActionHelp("runFromOrganizationList", 
					"Run actions for each organization from a list based on selection criteria similar to getOrganizationList. Available replacement variables are organization, organizationId.",
					"",
					"project, common, continue, simulate, limit, regex, clearFileBeforeAppend, file, encoding");
		case RUNFROMMYREQUESTLIST:
			return new ActionHelp("runFromMyRequestList", 
					"Run actions for each request from a list based on selection criteria similar to getMyRequestList. Available replacement variables are request and requestId.",
					"",
					"project, type, common, continue, simulate, limit, regex, clearFileBeforeAppend, file, encoding");

		// Service Desk Projects
		case GETPROJECTLIST:
			return new ActionHelp("getProjectList",
					"List service desk projects with optional filtering by regex on project key.", "",
					"regex, file, columns, encoding");

		// Request Types
		case ADDREQUESTTYPE:
			return new ActionHelp("addRequestType",
					"Add request type. The JIRA issue type id must be valid for the project.",
					"project, name, issueType",
					"description, helpText");
		case GETREQUESTTYPE:
			return new ActionHelp("getRequestType", "Get request type.",
					"project, type", "");
		case GETREQUESTTYPELIST:
			return new ActionHelp("getRequestTypeList",
					"List project's request types with optional filtering by regex on name.",
					"project", "regex, file, columns, encoding");
		case GETFIELDLIST:
			return new ActionHelp("getFieldList",
					"List fields with optional filtering by regex on field name. Specify specific project and/or type to filter selections, otherwise they default to @all.",
					"", "project, type, regex, file, columns, encoding");

		// Requests
		case GETREQUEST:
			return new ActionHelp("getRequest", "Get a request by key or id.", "request", "file, encoding");
		case CREATEREQUEST:
			return new ActionHelp("createRequest", "Create a request for a service desk project.",
					"project, type",
					"summary, description, " + excerpt);
		case GETMYREQUESTLIST:
			return new ActionHelp("getMyRequestList",
					"List requests the user is the reporter or a participatant with optional regex filtering on summary. You can also filter by service desk project and request type.",
					"",
					"project, type, regex, limit, outputFormat, file, columns, encoding",
					"2 - fields");

		// Request participants
		case ADDPARTICIPANTS:
			return new ActionHelp("addParticipants", "Add one or more participants to a request.",
					"request, participants", "");
		case REMOVEPARTICIPANTS:
			return new ActionHelp("removeParticipants",
					"Remove one or more participants from a request.",
					"request, participants", "");			
		case GETPARTICIPANTLIST:
			return new ActionHelp("getParticipantList",
					"List a request's participants with optional filtering by regex on name.",
					"request", "regex, limit, file, columns, encoding");			
			
		// Organizations
		case ADDORGANIZATION:
			return new ActionHelp("addOrganization",
					"Cloud only. Experimental. Add a new organization to the site or add an existing organization to a project.",
					"organization",
					"project, continue");
		case REMOVEORGANIZATION:
			return new ActionHelp("removeOrganization",
					"Cloud only. Experimental. Remove an organization from the site or from a project.",
					"organization",
					"project, continue");
		case GETORGANIZATIONLIST:
			return new ActionHelp("getOrganizationList",
					"Cloud only. Experimental. List site organizations or project specific organizations with optional filtering by regex on name.",
					"",
					"project, regex, limit, file, columns, encoding");			
		case ADDORGANIZATIONUSERS:
			return new ActionHelp("addOrganizationUsers",
					"Cloud only. Experimental. Add uses to an organization.",
					"organization, participants",
					"");
		case REMOVEORGANIZATIONUSERS:
			return new ActionHelp("removeOrganizationUsers",
					"Cloud only. Experimental. Remove users from an organization.",
					"organization, participants",
					"");
		case GETORGANIZATIONUSERLIST:
			return new ActionHelp("getOrganizationUserList",
					"Cloud only. Experimental. List site organizations or project specific organizations with optional filtering by regex on user id.",
					"organization",
					"regex, limit, file, columns, encoding");			

			
		// System information
		case GETCLIENTINFO:
			return actionHelpForGetClientInfo();

		default:
			break;
		}
		return null;
	}

	/**
	 * The name is upper-cased before lookup. For example, "getFieldList" becomes GETFIELDLIST and
	 * returns "service_desk_id,field_id". Any action not listed, or an unknown one, returns an
	 * empty string.
	 */
	protected String getDefaultDbTableKeys(String action) {
		switch(Action.toAction(action.toUpperCase())) {
		case GETPROJECTLIST:
		case GETREQUESTTYPELIST:
		case GETORGANIZATIONUSERLIST:
			return "id";
		case GETFIELDLIST:
			return "service_desk_id,field_id";
		case GETPARTICIPANTLIST:
			return "request";
		case GETCLIENTINFO:
			return "client,version,name";
		default:
			return "";
		}
	}

	/**
	 * Registers the service desk options after the parent's options. Because the limit default is
	 * Integer.MAX_VALUE, getInt("limit") always has a value even when the user omits it.
	 */
	@Override
	protected void addParameters() {
		super.addParameters();
		addOption("project", "Service desk project name, key, or id. Also known as a service desk.");
		addOption("name", "Name.");
		addOption("request", "Request key or id.");
		addOption("type", "Request type name or id.");
		addOption("issueType", "JIRA issue type id.");
		// Called with an empty prefix, so these descriptions are registered unchanged.
		addServiceDeskUniqueParameters("");
		addOption("regex", "Regular expression for including matching content. For example, used to subset a request list.");
		addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);

		addOption("summary", "Summary of a request.");
		addOption("description", "Description of a request.");
		addOption("components", "Comma separated list of component names or ids.");

		addOption("priority", "Request priority - name or id.");
		addOption("fields", "Use to specify request fields. A comma separated list of key:value pairs. Single quote the key:value pair if it contains a comma (,) or line breaks. An alternative is to use a JSON formatted string to represent the list of key:value pairs.");
		addOption("field1", "Field name. Value is specified by the value1 parameter.");
		addOption("field2", "Field name. Value is specified by the value2 parameter.");
		addOption("field3", "Field name. Value is specified by the value3 parameter.");
		addOption("field4", "Field name. Value is specified by the value4 parameter.");
		addOption("field5", "Field name. Value is specified by the value5 parameter.");
		addOption("field6", "Field name. Value is specified by the value6 parameter.");
		addOption("field7", "Field name. Value is specified by the value7 parameter.");
		addOption("field8", "Field name. Value is specified by the value8 parameter.");

		addOption("value1", "Value corresponding to the field1 parameter name.");
		addOption("value2", "Value corresponding to the field2 parameter name.");
		addOption("value3", "Value corresponding to the field3 parameter name.");
		addOption("value4", "Value corresponding to the field4 parameter name.");
		addOption("value5", "Value corresponding to the field5 parameter name.");
		addOption("value6", "Value corresponding to the field6 parameter name.");
		addOption("value7", "Value corresponding to the field7 parameter name.");
		addOption("value8", "Value corresponding to the field8 parameter name.");
	}

	/**
	 * The prefix is put directly in front of each description. For example, a prefix of "X " makes
	 * the helpText description "X Help text.".
	 */
	protected void addServiceDeskUniqueParameters(String prefix) {
		addOption("helpText", prefix + "Help text.");
		addOption("participants", prefix + "A comma separated list of user ids for request participation or as organization members.");
		addOption("organization", prefix + "Organization name or id representing a grouping of users primarily for access permissions.");
		addOption("forUser", prefix + "Request is made on behalf of another user.");
	}

	/**
	 * Puts the service desk specific wording in front of the parent's description.
	 */
	@Override
	protected String getAppendParameterDescription() {
		return "Append values to existing values for version fields, components field, and custom fields supporting multiple values. " 
				+ super.getAppendParameterDescription();
	}
	
	/**
	 * Reads the same value as jsapResult.getInt("limit"), defaulting to Integer.MAX_VALUE.
	 */
	public int getLimitParameter() {
		return jsapResult.getInt("limit");
	}
	
	/**
	 * An outputFormat above 1 returns the formatted output from getGaldalinRemoteHelper. For cloud
	 * servers it first forces a fresh license check. Format 1 or lower builds a single summary
	 * line instead.
	 */
	public String getServerInfo() throws ClientException, RemoteRestException {
		ServerInfo info = getRemoteServerInfo();
		if (jsapResult.getInt("outputFormat") > 1) {
			if (isCloud()) {
				info.forceCloudLicenseCheck();
				info.checkAndSetLicenseMessage(server, this);
			}
			return getGaldalinRemoteHelper().getServerInfoWithFormat();
		}

		StringBuilder builder = new StringBuilder();
		// Each getRemoteServerInfo call here returns the info cached by the first call, so only
		// the first lookup can reach the server.
		builder.append("JIRA Service Desk version: ").append(getRemoteServerInfo().getVersion());
		builder.append(", platform version: ").append(getRemoteServerInfo().getPlatformVersion());
		builder.append(", build: ").append(getRemoteServerInfo().getBuild());
		builder.append(", build date: ").append(getDateFormatHelper().
				getJsonDateAsString(getRemoteServerInfo().getBuildDate(), true));
		builder.append(", url: ").append(getRemoteServerInfo().getBaseUrl());
		return standardFinishNew("", builder);
	}

	// Server info is cached and shared with the parent client when there is one
	public ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
		if (serverInfo == null) {
			// A child whose parent is a ServicedeskClient always delegates to the parent, so both
			// share one cached object. This return skips the license message step below, which the
			// parent's own call performs.
			if (parentClient != null && parentClient instanceof ServicedeskClient) {
				return (((ServicedeskClient)parentClient).getRemoteServerInfo());
			}
			// When okToTryGaldalinClient allows it, the helper's info is stored first.
			// getServerInfoAlternate then runs for its side effects: it assigns the serverInfo
			// field directly and pushes the same object to the helper, so the cached value
			// afterwards is the object it built.
			if (okToTryGaldalinClient()) {
				setRemoteServerInfo(getGaldalinRemoteHelper().getServerInfo());
				getServerInfoAlternate(); // update JIRA platform version
			} else {
				setRemoteServerInfo(getServerInfoAlternate());
			}
		}
		// Runs on every call that reaches here, not only when the info is first fetched.
		serverInfo.checkAndSetLicenseMessage(server, this);
		return serverInfo;
	}

	/**
	 * Writes to the parent when the parent is a ServicedeskClient, so that later
	 * getRemoteServerInfo calls in either client see the stored info.
	 */
	public void setRemoteServerInfo(ServerInfo info) {
		if (parentClient != null && parentClient instanceof ServicedeskClient) {
			((ServicedeskClient)parentClient).setRemoteServerInfo(info);
		} else {
			serverInfo = info;
		}
	}

	/**
	 * Fetches /info under the default service path and fills a new ServerInfo from the JSON
	 * response. The object is assigned to serverInfo straight away, before the request, so the
	 * isCloud call further down reads this object rather than starting another fetch.
	 */
	public ServerInfo getServerInfoAlternate() throws ClientException, RemoteRestException {
		serverInfo = new ServerInfo();
		String request = "/info";
		// Response time is measured only around the REST call, in milliseconds. A call that starts
		// at 1000 and returns at 1250 records 250.
		long responseTime = System.currentTimeMillis();
		try {
			getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, 
					getRemoteHelper().getStandardRequest(request), "", null);
		} catch (RemoteRestException exception) {
			// A 404 is reported as a ClientException that names the URL that returned no data. Any
			// other failure is rethrown unchanged.
			if (getRemoteHelper().getResponseCode() == 404) {
				throw new ClientException("Service Desk 3.2 or higher is required to be installed on the JIRA server. The following did not return data: " + getRemoteHelper().getResponseUrl() + ".");
			}
			throw exception;
		}
		responseTime = System.currentTimeMillis() - responseTime;
		JSONObject json = getRemoteHelper().getResponseJson();
		serverInfo.setProduct("JIRA Service Desk");
		serverInfo.setVersion(JsonUtils.getString(json, "version"));
		serverInfo.setPlatformVersion(JsonUtils.getString(json, "platformVersion"));
		// Stays null when the response has no isLicensedForUse value, because getBooleanOrNull is
		// used.
		serverInfo.setProductIsLicensed(JsonUtils.getBooleanOrNull(json, "isLicensedForUse"));
		serverInfo.setBuild(JsonUtils.getString(json, "buildChangeSet"));
		String buildDate = JsonUtils.getString(json, "buildDate");
		JSONObject buildDateJson = JsonUtils.getJsonOrNull(buildDate);
		serverInfo.setBuildDate(buildDateJson != null ? JsonUtils.getString(buildDateJson, "jira") : buildDate);
		// buildDate may be a simple string or an object; for an object, buildDate/jira is used.
		
		String self = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "_links")), "self");
		// The base URL is the part of the self link before "/rest/". For example,
		// "host/sd/rest/servicedeskapi/info" gives "host/sd". When "/rest/" is missing or at
		// position 0, the base URL is left unset.
		int index = self.indexOf("/rest/");
		if (index > 0) {
			serverInfo.setBaseUrl(self.substring(0, index));
		}
		
		// Cloud is set when the platform version passes checkJiraRelease against "1000". The next
		// line reads that flag back through isCloud.
		serverInfo.setCloud(checkJiraRelease("1000", serverInfo.getPlatformVersion()));
		serverInfo.setLicenseStatus(isCloud()); // forces cloud check
		// When the helper can supply its own server info, the connector, license, title and time
		// fields are copied from it. Otherwise the connector is marked unavailable and the license
		// message becomes "Not available", with " for this Cloud instance." added when the license
		// status is true.
		if (getGaldalinRemoteHelper().isServerInfoAvailable()) {
			ServerInfo galdalinServerInfo = getGaldalinRemoteHelper().getServerInfo();
			serverInfo.setConnectorAvailable(galdalinServerInfo.getConnectorAvailable());
			serverInfo.setLicenseMessage(galdalinServerInfo.getLicenseMessage());
			serverInfo.setConnectorVersion(galdalinServerInfo.getConnectorVersion());
			serverInfo.setTitle(galdalinServerInfo.getTitle());
			serverInfo.setTime(galdalinServerInfo.getTime());
		} else {
			serverInfo.setConnectorAvailable(false);
			serverInfo.setLicenseMessage("Not available" + (serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
		}
		serverInfo.setResponseTime(responseTime);
		// The finished object is also handed to the helper, so that later helper calls work with
		// this same info.
		getGaldalinRemoteHelper().setServerInfo(serverInfo);
		return serverInfo;
	}

	/**
	 * Returns true when the server's release meets the minimum. A below-minimum release either
	 * throws or returns false, depending on throwException. A missing version always throws,
	 * whatever throwException is.
	 */
	public boolean validateServiceDeskRelease(String minimumRelease, boolean throwException, String messageSegment) throws ClientException, RemoteRestException {
		String release = getRemoteServerInfo().getVersion();
		if (release == null) {
			throw new ClientException("Unexpected error retrieving the JIRA Service Desk version.");
		}
		if (!checkJiraRelease(minimumRelease, release)) {
			if (throwException) {
				// A non-null messageSegment is added after a space. For example, minimum "3.3" and
				// segment "for this action" give "JIRA Service Desk 3.3 or higher is required for
				// this action.".
				throw new ClientException("JIRA Service Desk " + minimumRelease + " or higher is required" 
						+ (messageSegment != null ? " " + messageSegment : "") + ".");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Delegates to CliUtils.compareSeparatedGreaterThanOrEqual, with the release from the server
	 * first, the minimum second and "." as the separator. In verbose mode it first prints the
	 * release being checked.
	 */
	protected boolean checkJiraRelease(String minimumRelease, String jiraRelease) {
		if (verbose) {
			getOut().println("check JIRA release: " + jiraRelease);
		}
		return CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, minimumRelease, ".");
	}
	
	/**
	 * Throws for any non-cloud server. The check goes through isCloud, so it may fetch server info
	 * first.
	 */
	protected void requiresCloud() throws ClientException, RemoteRestException {
		if (!isCloud()) {
			throw new ClientException("This action is only available for Cloud at this time.");
		}
	}
	
	/**
	 * Reads the cloud flag from the cached server info, which the first call fetches from the
	 * server.
	 */
	public boolean isCloud() throws ClientException, RemoteRestException {
		return getRemoteServerInfo().isCloud();
	}

	/**
	 * REST base path that getDefaultServiceExtension returns.
	 */
	static final String DEFAULT_SERVICE = "/rest/servicedeskapi";

}
