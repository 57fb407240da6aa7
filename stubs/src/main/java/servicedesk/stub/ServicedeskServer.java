// Stand-in for a Jira server's Service Desk REST API (/rest/servicedeskapi), which can't be had here.
// It listens on 127.0.0.1 only and keeps its state in memory, loaded from a seed file:
//   java -cp target/servicedesk-cli.jar servicedesk.stub.ServicedeskServer PORT stubs/servicedesk-data.json
package servicedesk.stub;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class ServicedeskServer {

	static final String BASE = "/rest/servicedeskapi";

	/** An error answer: the status code and {"errorMessage": ...}. */
	static class Failure extends RuntimeException {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	protected final HttpServer httpServer;
	protected final JSONObject info;
	protected final Map<String, JSONObject> users = new HashMap<>();
	protected final JSONArray desks;
	protected final JSONArray organizations;
	protected final JSONArray requests = new JSONArray();
	protected long nextId = 1000;

	public static void main(String[] args) throws Exception {
		ServicedeskServer server = new ServicedeskServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Service Desk server stand-in listening on http://127.0.0.1:" + server.getPort());
	}

	/** Starts on 127.0.0.1 at the port (0 for a free one) with the state of the seed file. */
	public ServicedeskServer(int port, String seedFile) throws IOException, ParseException {
		JSONObject seed;
		try (Reader reader = new FileReader(seedFile, StandardCharsets.UTF_8)) {
			seed = (JSONObject) new JSONParser().parse(reader);
		}
		info = (JSONObject) seed.get("info");
		for (Object user : (JSONArray) seed.get("users")) {
			users.put((String) ((JSONObject) user).get("name"), (JSONObject) user);
		}
		desks = (JSONArray) seed.get("servicedesks");
		organizations = (JSONArray) seed.get("organizations");
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext(BASE, this::handle);
		httpServer.start();
	}

	public int getPort() {
		return httpServer.getAddress().getPort();
	}

	public void stop() {
		httpServer.stop(0);
	}

	protected void handle(HttpExchange exchange) throws IOException {
		int code;
		Object body;
		try {
			synchronized (this) {
				String caller = authenticate(exchange);
				String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/|/$", "").split("/");
				boolean experimental = path[0].equals("organization") || (path[0].equals("servicedesk") && path.length == 3
						&& (path[2].equals("organization") || exchange.getRequestMethod().equals("POST")));
				if (experimental && !"opt-in".equals(exchange.getRequestHeaders().getFirst("X-ExperimentalApi"))) {
					throw new Failure(412, "This resource is experimental: send the header X-ExperimentalApi: opt-in.");
				}
				body = route(exchange.getRequestMethod(), path, query(exchange), readBody(exchange), caller);
				code = body == null ? 204 : exchange.getRequestMethod().equals("POST") ? 201 : 200;
			}
		} catch (RuntimeException exception) {
			boolean failure = exception instanceof Failure;
			code = failure ? ((Failure) exception).code : 400;
			body = object("errorMessage", failure ? exception.getMessage() : "Bad request: " + exception);
		}
		byte[] bytes = body == null ? new byte[0] : JSONObject.toJSONString((Map<?, ?>) body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body == null ? -1 : bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	/** Basic authentication against the seed's users; the caller's name. */
	protected String authenticate(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			JSONObject user = users.get(credentials[0]);
			if (user != null && credentials.length == 2 && credentials[1].equals(user.get("password"))) {
				return credentials[0];
			}
		}
		throw new Failure(401, "Authentication failed: unknown user or wrong password.");
	}

	protected Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	protected JSONObject readBody(HttpExchange exchange) throws IOException {
		try (InputStream input = exchange.getRequestBody()) {
			String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
			return text.isBlank() ? new JSONObject() : (JSONObject) new JSONParser().parse(text);
		} catch (ParseException | ClassCastException exception) {
			throw new Failure(400, "The body is not a JSON object.");
		}
	}

	protected Object route(String method, String[] path, Map<String, String> query, JSONObject body, String caller) {
		String resource = String.join("/", path).replaceAll("^servicedesk/[^/]+", "servicedesk/{id}")
				.replaceAll("^(request|organization)/[^/]+", "$1/{id}").replaceAll("requesttype/[^/]+/field$", "requesttype/{t}/field");
		String route = method + " " + resource;
		switch (route) {
		case "GET info":
			if (info == null) {
				throw new Failure(404, "No resource at /info.");
			}
			JSONObject result = new JSONObject(info);
			result.put("_links", object("self", "http://127.0.0.1:" + getPort() + BASE + "/info"));
			return result;
		case "GET servicedesk":
			return page(desks, query, this::deskJson);
		case "GET servicedesk/{id}/requesttype":
			return page((JSONArray) desk(path[1]).get("requestTypes"), query, this::typeJson);
		case "POST servicedesk/{id}/requesttype":
			return addRequestType(desk(path[1]), body);
		case "GET servicedesk/{id}/requesttype/{t}/field":
			JSONObject fields = object("requestTypeFields", requestType(desk(path[1]), path[3]).get("fields"));
			// Both flags are true for every caller in this stub, unlike Jira, which sets each
			// according to the caller's permissions on the service desk.
			fields.put("canRaiseOnBehalfOf", true);
			fields.put("canAddRequestParticipants", true);
			return fields;
		case "GET servicedesk/{id}/organization":
			return page(deskOrganizations(desk(path[1])), query, this::organizationJson);
		case "POST servicedesk/{id}/organization":
		case "DELETE servicedesk/{id}/organization":
			JSONArray deskOrganizations = deskOrganizations(desk(path[1]));
			String organizationId = organization(String.valueOf(body.get("organizationId"))).get("id").toString();
			deskOrganizations.remove(organizationId);
			if (method.equals("POST")) {
				deskOrganizations.add(organizationId);
			}
			return null;
		case "GET request":
			JSONArray visible = new JSONArray();
			for (Object request : requests) {
				JSONObject stored = (JSONObject) request;
				if ((caller.equals(stored.get("reporter")) || ((JSONArray) stored.get("participants")).contains(caller))
						&& matches(query.get("serviceDeskId"), stored.get("serviceDeskId"))
						&& matches(query.get("requestTypeId"), stored.get("requestTypeId"))) {
					visible.add(stored);
				}
			}
			return page(visible, query, this::requestJson);
		case "POST request":
			return createRequest(body, caller);
		case "GET request/{id}":
			return requestJson(request(path[1]));
		case "GET request/{id}/participant":
			return page((JSONArray) request(path[1]).get("participants"), query, this::userJson);
		case "POST request/{id}/participant":
		case "DELETE request/{id}/participant":
			JSONArray participants = (JSONArray) request(path[1]).get("participants");
			changeUsers(participants, body, method.equals("POST"));
			return page(participants, query, this::userJson);
		case "GET organization":
			return page(organizations, query, this::organizationJson);
		case "POST organization":
			String name = (String) body.get("name");
			if (name == null || name.isBlank()) {
				throw new Failure(400, "An organization name is required.");
			}
			JSONObject organization = object("id", Long.toString(nextId++));
			organization.put("name", name);
			organization.put("users", new JSONArray());
			organizations.add(organization);
			return organizationJson(organization);
		case "DELETE organization/{id}":
			JSONObject removed = organization(path[1]);
			organizations.remove(removed);
			for (Object desk : desks) {
				deskOrganizations((JSONObject) desk).remove(removed.get("id"));
			}
			return null;
		case "GET organization/{id}/user":
			return page((JSONArray) organization(path[1]).get("users"), query, this::userJson);
		case "POST organization/{id}/user":
		case "DELETE organization/{id}/user":
			changeUsers((JSONArray) organization(path[1]).get("users"), body, method.equals("POST"));
			return null;
		default:
			throw new Failure(404, "No resource for " + method + " " + BASE + "/" + String.join("/", path) + ".");
		}
	}

	protected boolean matches(String filter, Object value) {
		return filter == null || filter.equals(String.valueOf(value));
	}

	/** One page of the list: start and limit from the query. */
	protected JSONObject page(JSONArray list, Map<String, String> query, java.util.function.Function<Object, Object> toJson) {
		int start = Integer.parseInt(query.getOrDefault("start", "0"));
		int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
		JSONArray values = new JSONArray();
		for (int i = start; i < Math.min(list.size(), start + limit); i++) {
			values.add(toJson.apply(list.get(i)));
		}
		// A page here holds only values, size, start, limit and isLastPage, unlike Jira, whose
		// paged responses also carry a _links object.
		JSONObject page = object("values", values);
		page.put("size", values.size());
		page.put("start", start);
		page.put("limit", limit);
		page.put("isLastPage", start + limit >= list.size());
		return page;
	}

	protected static JSONObject object(String key, Object value) {
		JSONObject object = new JSONObject();
		object.put(key, value);
		return object;
	}

	protected static JSONObject copy(JSONObject source, String... keys) {
		JSONObject object = new JSONObject();
		for (String key : keys) {
			object.put(key, source.get(key));
		}
		return object;
	}

	protected Object deskJson(Object desk) {
		return copy((JSONObject) desk, "id", "projectId", "projectKey", "projectName");
	}

	protected Object typeJson(Object type) {
		return copy((JSONObject) type, "id", "name", "description", "helpText", "issueTypeId", "serviceDeskId");
	}

	protected Object organizationJson(Object organization) {
		return copy((JSONObject) (organization instanceof JSONObject ? organization : organization((String) organization)), "id", "name");
	}

	protected Object userJson(Object name) {
		JSONObject user = copy(users.get(name), "name", "displayName", "emailAddress");
		user.put("key", name);
		return user;
	}

	protected Object requestJson(Object request) {
		JSONObject stored = (JSONObject) request;
		JSONObject json = copy(stored, "issueId", "issueKey", "serviceDeskId", "requestTypeId", "createdDate", "currentStatus",
				"requestFieldValues");
		JSONObject desk = desk(stored.get("serviceDeskId").toString());
		json.put("serviceDesk", deskJson(desk));
		json.put("requestType", typeJson(requestType(desk, stored.get("requestTypeId").toString())));
		json.put("reporter", userJson(stored.get("reporter")));
		JSONArray participants = new JSONArray();
		for (Object name : (JSONArray) stored.get("participants")) {
			participants.add(userJson(name));
		}
		json.put("participants", object("values", participants));
		return json;
	}

	protected JSONObject find(JSONArray list, String key, String value, String what) {
		for (Object item : list) {
			if (value.equalsIgnoreCase(String.valueOf(((JSONObject) item).get(key)))) {
				return (JSONObject) item;
			}
		}
		throw new Failure(404, what + " " + value + " does not exist.");
	}

	protected JSONObject desk(String id) {
		return find(desks, "id", id, "Service desk");
	}

	protected JSONArray deskOrganizations(JSONObject desk) {
		return (JSONArray) desk.computeIfAbsent("organizations", key -> new JSONArray());
	}

	protected JSONObject requestType(JSONObject desk, String id) {
		return find((JSONArray) desk.get("requestTypes"), "id", id, "Request type");
	}

	protected JSONObject organization(String id) {
		return find(organizations, "id", id, "Organization");
	}

	protected JSONObject request(String keyOrId) {
		return find(requests, keyOrId.matches("\\d+") ? "issueId" : "issueKey", keyOrId, "Request");
	}

	protected String user(Object name) {
		if (!users.containsKey(name)) {
			throw new Failure(400, "The user '" + name + "' does not exist.");
		}
		return (String) name;
	}

	/** Adds or removes the known users of the body's "usernames". */
	protected void changeUsers(JSONArray list, JSONObject body, boolean add) {
		for (Object name : (JSONArray) body.getOrDefault("usernames", new JSONArray())) {
			list.remove(user(name));
			if (add) {
				list.add(name);
			}
		}
	}

	/** A new request type gets a required summary field and a description field. */
	protected Object addRequestType(JSONObject desk, JSONObject body) {
		String name = (String) body.get("name");
		if (name == null || name.isBlank()) {
			throw new Failure(400, "A request type name is required.");
		}
		if (!((JSONArray) desk.get("issueTypeIds")).contains(body.get("issueTypeId"))) {
			throw new Failure(400, "The issue type " + body.get("issueTypeId") + " is not valid for this project.");
		}
		JSONObject type = copy(body, "name", "description", "helpText", "issueTypeId");
		type.put("id", Long.toString(nextId++));
		type.put("serviceDeskId", desk.get("id"));
		JSONArray fields = new JSONArray();
		for (String field : new String[] { "summary", "description" }) {
			JSONObject json = new JSONObject();
			json.put("fieldId", field);
			json.put("name", field.substring(0, 1).toUpperCase() + field.substring(1));
			json.put("required", field.equals("summary"));
			json.put("validValues", new JSONArray());
			json.put("jiraSchema", object("type", "string"));
			((JSONObject) json.get("jiraSchema")).put("system", field);
			fields.add(json);
		}
		type.put("fields", fields);
		((JSONArray) desk.get("requestTypes")).add(type);
		return typeJson(type);
	}

	/**
	 * Checks the desk, the type, the fields (required ones given, values valid), the reporter and
	 * the participants, then stores the request with the next key of the project.
	 */
	protected Object createRequest(JSONObject body, String caller) {
		JSONObject desk = desk(String.valueOf(body.get("serviceDeskId")));
		JSONObject type = requestType(desk, String.valueOf(body.get("requestTypeId")));
		JSONObject values = (JSONObject) body.getOrDefault("requestFieldValues", new JSONObject());
		JSONArray fieldValues = new JSONArray();
		for (Object key : values.keySet()) {
			find((JSONArray) type.get("fields"), "fieldId", (String) key, "Field");
		}
		for (Object item : (JSONArray) type.get("fields")) {
			JSONObject field = (JSONObject) item;
			Object value = values.get(field.get("fieldId"));
			if (value == null || value.toString().isBlank()) {
				if (Boolean.TRUE.equals(field.get("required"))) {
					throw new Failure(400, "The field " + field.get("fieldId") + " is required.");
				}
				continue;
			}
			JSONObject fieldValue = copy(field, "fieldId");
			fieldValue.put("label", field.get("name"));
			if (value instanceof JSONArray) {
				JSONArray array = new JSONArray();
				for (Object element : (JSONArray) value) {
					array.add(validValue(field, element, true));
				}
				value = array;
			} else {
				value = validValue(field, value, false);
			}
			fieldValue.put("value", value);
			fieldValues.add(fieldValue);
		}
		String reporter = user(body.getOrDefault("raiseOnBehalfOf", caller));
		JSONArray participants = new JSONArray();
		for (Object name : (JSONArray) body.getOrDefault("requestParticipants", new JSONArray())) {
			participants.add(user(name));
		}
		// The key number counts only this desk's requests created since the server started, plus
		// one, so with projectKey "SD" the keys run SD-1, SD-2 and on. Jira instead takes the next
		// number of the project's issue counter, which other issues of the project also advance.
		int number = 1;
		for (Object request : requests) {
			number += desk.get("id").equals(((JSONObject) request).get("serviceDeskId")) ? 1 : 0;
		}
		JSONObject request = object("issueId", Long.toString(nextId++));
		request.put("issueKey", desk.get("projectKey") + "-" + number);
		request.put("serviceDeskId", desk.get("id"));
		request.put("requestTypeId", type.get("id"));
		request.put("reporter", reporter);
		request.put("participants", participants);
		request.put("requestFieldValues", fieldValues);
		request.put("createdDate", date());
		// Every new request starts in this fixed status in this stub, unlike Jira, where the first
		// status comes from the workflow of the request type's issue type.
		JSONObject status = object("status", "Waiting for support");
		status.put("statusDate", date());
		request.put("currentStatus", status);
		requests.add(request);
		return requestJson(request);
	}

	/**
	 * A field with valid values takes {"id": value} (or the value itself) and stores the label, as
	 * {"id", "name"} inside an array; other fields store the value as given.
	 */
	protected Object validValue(JSONObject field, Object value, boolean inArray) {
		JSONArray validValues = (JSONArray) field.get("validValues");
		if (validValues == null || validValues.isEmpty()) {
			return value;
		}
		Object id = value instanceof JSONObject ? ((JSONObject) value).get("id") : value;
		for (Object item : validValues) {
			JSONObject validValue = (JSONObject) item;
			if (String.valueOf(id).equals(validValue.get("value"))) {
				if (!inArray) {
					return validValue.get("label");
				}
				JSONObject stored = object("id", id);
				stored.put("name", validValue.get("label"));
				return stored;
			}
		}
		throw new Failure(400, "The value " + id + " is not valid for field " + field.get("fieldId") + ".");
	}

	/**
	 * Dates here carry jira, iso8601 and epochMillis but no friendly form, unlike the date objects
	 * of Jira's Service Desk API, which also give friendly text.
	 */
	protected JSONObject date() {
		Date now = new Date();
		JSONObject date = object("jira", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(now));
		date.put("iso8601", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(now));
		date.put("epochMillis", now.getTime());
		return date;
	}
}
