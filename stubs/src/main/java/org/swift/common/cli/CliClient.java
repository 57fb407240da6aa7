// Stand-in for the command-line framework's CliClient: argument handling with JSAP, help, output and
// the batch actions, with only the members that the client calls or overrides.
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

public abstract class CliClient {

	public static final String VERSION = "1.0.0";

	public enum ExitCode {
		SUCCESS(0), FAILURE(1);

		private final int value;

		ExitCode(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public static class ClientException extends Exception {
		public ClientException(String message) {
			super(message);
		}

		public ClientException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class ParameterClientException extends ClientException {
		public ParameterClientException(String message) {
			super(message);
		}
	}

	public static class InvalidActionClientException extends ClientException {
		public InvalidActionClientException(String message) {
			super(message);
		}
	}

	public static class RemoteRestException extends Exception {
		public RemoteRestException(String message) {
			super(message);
		}
	}

	/** What runFromSql connects with. */
	public record DatabaseParameters(String driver, String url, String user, String password) {
	}

	protected JSAP jsap;
	protected JSAPResult jsapResult;
	protected String server = "";
	protected String user = "";
	protected String password = "";
	protected boolean verbose = false;
	protected boolean debug = false;
	protected CliClient parentClient = null;
	protected Map<String, String> replaceMap = new HashMap<>();
	protected boolean goodResult = true;

	public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

	public abstract boolean isValidAction(String action);

	protected abstract void addActionHelp(List<ActionHelp> list);

	protected abstract ActionHelp getActionHelp(String action);

	public abstract String getClientName();

	public abstract CliClient getNewClient();

	/**
	 * Parses the arguments and runs the action: the help without one, else handleRequest with the
	 * action name as given. The result goes to standard output, an error to standard error.
	 */
	public ExitCode doWork(String[] args) {
		try {
			parseArguments(args);
			String action = getString("action");
			if (jsapResult.userSpecified("help") || action.isEmpty()) {
				getOut().println(getHelp());
				return ExitCode.SUCCESS;
			}
			if (!isValidAction(action)) {
				throw new InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
			}
			goodResult = true;
			getOut().println(handleRequest(action));
			return getExitCode();
		} catch (ClientException | RemoteRestException exception) {
			System.err.println(exception.getMessage());
		} catch (RuntimeException exception) {
			System.err.println("Unexpected error: " + exception);
			if (debug) {
				exception.printStackTrace();
			}
		}
		return ExitCode.FAILURE;
	}

	/** The exit code of a finished action: FAILURE when its list had no rows. */
	public ExitCode getExitCode() {
		return goodResult ? ExitCode.SUCCESS : ExitCode.FAILURE;
	}

	/**
	 * The argument handling that doWork does before handleRequest: parse, then take the server,
	 * user, password, verbose and debug given (settings cloned from a parent stay otherwise).
	 */
	public void parseArguments(String... args) throws ParameterClientException {
		jsap = new JSAP();
		addParameters();
		jsapResult = jsap.parse(args);
		if (!jsapResult.success()) {
			List<String> errors = new ArrayList<>();
			for (Iterator<?> iterator = jsapResult.getErrorMessageIterator(); iterator.hasNext();) {
				errors.add(String.valueOf(iterator.next()));
			}
			throw new ParameterClientException("Invalid parameters: " + StringUtils.join(errors, " ") + " Use --help for more information.");
		}
		if (jsapResult.userSpecified("server")) {
			server = StringUtils.removeEnd(getString("server"), "/");
		}
		if (jsapResult.userSpecified("user")) {
			user = getString("user");
		}
		if (jsapResult.userSpecified("password")) {
			password = getString("password");
		}
		verbose = verbose || jsapResult.userSpecified("verbose");
		debug = debug || jsapResult.userSpecified("debug");
	}

	public String getHelp() {
		List<ActionHelp> list = new ArrayList<>();
		addActionHelp(list);
		StringBuilder builder = new StringBuilder("Usage: --action ACTION [parameters]\n\nParameters:\n");
		builder.append(jsap.getHelp()).append("\nActions:\n");
		for (ActionHelp help : list) {
			if (help != null) {
				builder.append('\n').append(help.getHelp()).append('\n');
			}
		}
		return builder.toString();
	}

	protected ActionHelp actionHelpForRun() {
		return new ActionHelp("run", "Run the action lines of a file. Lines starting with # or // are comments.", "file",
				"common, continue, simulate, quiet, encoding, clearFileBeforeAppend");
	}

	protected ActionHelp actionHelpForRunFromSql() {
		return new ActionHelp("runFromSql",
				"Run --common for each row of the SQL query; each column value is available as @column name@.",
				"sql, url", "driver, dbUser, dbPassword, common, continue, simulate, quiet, clearFileBeforeAppend");
	}

	protected ActionHelp actionHelpForRunFromCsv() {
		return new ActionHelp("runFromCsv",
				"Run --common for each row of a CSV file with a header row; each column value is available as @column name@.",
				"file", "common, continue, simulate, quiet, encoding, clearFileBeforeAppend");
	}

	protected ActionHelp actionHelpForRunFromList() {
		return new ActionHelp("runFromList", "Run --common for each entry of a comma separated list, available as @entry@.",
				"list", "common, continue, simulate, quiet, clearFileBeforeAppend");
	}

	protected ActionHelp actionHelpForValidateLicense() {
		return new ActionHelp("validateLicense", "Validate the license of the client.", "", "");
	}

	protected ActionHelp actionHelpForGetClientInfo() {
		return new ActionHelp("getClientInfo", "Get information about this client.", "", "");
	}

	public String getClientInfo() throws ClientException {
		return "Client: " + getClientName() + ", version: " + VERSION;
	}

	// -----------------------------------------------------------------
	// Parameters
	// -----------------------------------------------------------------

	protected void addParameters() {
		addOption("action", "Requested operation to perform.");
		addOption("server", "Server URL.");
		addOption("user", "User name for remote access.");
		addOption("password", "User password for remote access.");
		addSwitch("help", "Display this help and exit.");
		addSwitch("verbose", "Requests verbose output.");
		addSwitch("debug", "Requests debug output.");
		addSwitch("quiet", "Limit some output messages.");
		addSwitch("continue", "Continue processing even after errors are encountered.");
		addSwitch("simulate", "Simulate running actions: the action lines are printed, not run.");
		addOption("file", "Path to file based content or result output.");
		addSwitch("append", getAppendParameterDescription());
		addOption("encoding", "Character encoding (character set) for text based file content.");
		addOption("columns", "Comma separated list of column names to keep in CSV output.");
		addIntegerOption("outputFormat", "Specify output format for an action.", 1);
		addOption("dateFormat", "Format string for date output, like yyyy-MM-dd HH:mm.");
		addOption("common", "Parameters added to each action line of a batch action.");
		addSwitch("clearFileBeforeAppend", "For batch actions: empty the --file named in --common before the lines run.");
		addOption("reference", "Reference for the run.");
		addOption("list", "Comma separated list of entries for runFromList.");
		addOption("driver", "JDBC driver class for runFromSql.");
		addOption("url", "JDBC URL for runFromSql.");
		addOption("dbUser", "Database user for runFromSql.");
		addOption("dbPassword", "Database password for runFromSql.");
		addOption("sql", "SQL select statement for runFromSql.");
	}

	protected String getAppendParameterDescription() {
		return "For output to a file, append to an existing file.";
	}

	protected void addOption(String name, String help) {
		register(new FlaggedOption(name).setStringParser(JSAP.STRING_PARSER).setLongFlag(name).setHelp(help));
	}

	protected void addIntegerOption(String name, String help, int defaultValue) {
		register(new FlaggedOption(name).setStringParser(JSAP.INTEGER_PARSER).setLongFlag(name)
				.setDefault(Integer.toString(defaultValue)).setHelp(help));
	}

	private void addSwitch(String name, String help) {
		register(new Switch(name).setLongFlag(name).setHelp(help));
	}

	private void register(Parameter parameter) {
		try {
			jsap.registerParameter(parameter);
		} catch (JSAPException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/** The value given, or "" when none. */
	public String getString(String name) {
		String value = jsapResult.getString(name);
		return value == null ? "" : value;
	}

	/** The first of the names that is given. */
	public String getRequiredString(String... names) throws ParameterClientException {
		for (String name : names) {
			if (!getString(name).isEmpty()) {
				return getString(name);
			}
		}
		throw new ParameterClientException("--" + StringUtils.join(names, " or --") + " is required for this action.");
	}

	public int getInteger(String name) {
		return jsapResult.getInt(name);
	}

	/** The --regex pattern, or null without one. */
	public Pattern getRegexPattern() throws ParameterClientException {
		String regex = getString("regex");
		try {
			return regex.isEmpty() ? null : Pattern.compile(regex);
		} catch (PatternSyntaxException exception) {
			throw new ParameterClientException("Invalid regex: " + exception.getMessage());
		}
	}

	public JSAPResult getJsapResult() {
		return jsapResult;
	}

	public void setJsapResult(JSAPResult jsapResult) {
		this.jsapResult = jsapResult;
	}

	public boolean getVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean getDebug() {
		return debug;
	}

	public PrintStream getOut() {
		return System.out;
	}

	/** Copies the connection settings, shares the replace map and makes the other the parent. */
	public void cloneClient(CliClient client) {
		server = client.server;
		user = client.user;
		password = client.password;
		verbose = client.verbose;
		debug = client.debug;
		replaceMap = client.replaceMap;
		parentClient = client;
	}

	// -----------------------------------------------------------------
	// Licence hooks
	// -----------------------------------------------------------------

	public String getLicenseAddonKey() {
		return "";
	}

	public String getLicenseRestRequest() {
		return "/rest/license/1.0";
	}

	protected String getCloudLicenseMessage() {
		return "";
	}

	// -----------------------------------------------------------------
	// Output
	// -----------------------------------------------------------------

	public String standardFinishNew(String message, CharSequence data) throws ClientException {
		return finish(message, data.toString());
	}

	/** For CSV data: --columns keeps the named columns; goodResult false makes the exit code non-zero. */
	public String standardFinishNew(String message, boolean goodResult, CharSequence csv) throws ClientException {
		this.goodResult = goodResult;
		String data = csv.toString();
		if (!getString("columns").isEmpty() && !data.isEmpty()) {
			data = keepColumns(data, CsvUtilities.csvDataAsJsonArray(getString("columns")));
		}
		return finish(message, data);
	}

	private String keepColumns(String csv, List<?> columns) throws ClientException {
		StringBuilder builder = new StringBuilder();
		try (CSVParser parser = CSVFormat.DEFAULT.parse(new StringReader(csv))) {
			List<CSVRecord> records = parser.getRecords();
			List<Integer> indexes = new ArrayList<>();
			for (Object column : columns) {
				int index = records.get(0).toList().indexOf(column);
				if (index < 0) {
					throw new ParameterClientException("Column '" + column + "' is not in the output.");
				}
				indexes.add(index);
			}
			for (CSVRecord record : records) {
				for (int i = 0; i < indexes.size(); i++) {
					CliUtils.appendDoubleQuoteString(builder.append(i > 0 ? "," : ""), record.get(indexes.get(i)));
				}
				builder.append('\n');
			}
		} catch (IOException exception) {
			throw new ClientException("Invalid CSV output: " + exception.getMessage());
		}
		return builder.toString();
	}

	/** Writes the data to --file (appending with --append), or puts it after the message. */
	private String finish(String message, String data) throws ClientException {
		String file = getFileParameter();
		if (!file.isEmpty()) {
			try {
				Files.writeString(new File(file).toPath(), data.isEmpty() || data.endsWith("\n") ? data : data + "\n",
						getCharset(getString("encoding")), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						jsapResult.userSpecified("append") ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
			} catch (IOException exception) {
				throw new ClientException("Unable to write file " + file + ": " + exception.getMessage());
			}
			return (message.isEmpty() ? "Data" : message) + " written to file: " + file;
		}
		data = StringUtils.stripEnd(data, "\n");
		return message.isEmpty() ? data : data.isEmpty() ? message : message + "\n" + data;
	}

	public boolean isExistingFileWithAppend() {
		File file = new File(getFileParameter());
		return jsapResult.userSpecified("append") && file.isFile() && file.length() > 0;
	}

	public String getFileParameter() {
		return getString("file");
	}

	public String getFileAsString(String name, String encoding) throws ClientException {
		try {
			return Files.readString(new File(name).toPath(), getCharset(encoding));
		} catch (IOException | IllegalArgumentException exception) {
			throw new ClientException("Unable to read file " + name + ": " + exception.getMessage());
		}
	}

	private Charset getCharset(String encoding) {
		return encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	/** A regex for the marker that stands for a double quote inside a value. */
	public String getSpecialDoubleQuote() {
		return "\\{quote\\}";
	}

	public DateFormatHelper getDateFormatHelper() {
		return new DateFormatHelper();
	}

	/** Formats dates from JSON with --dateFormat; without it, dates stay as given. */
	public class DateFormatHelper {
		/** A date that can't be read is given back as it is with keepUnparsed, else as "". */
		public String getJsonDateAsString(String date, boolean keepUnparsed) {
			String format = getString("dateFormat");
			if (date == null || format.isEmpty()) {
				return date;
			}
			try {
				Date value = CliUtils.isNumeric(date) ? new Date(Long.parseLong(date))
						: Date.from(OffsetDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]xx")).toInstant());
				return new SimpleDateFormat(format).format(value);
			} catch (RuntimeException exception) {
				return keepUnparsed ? date : "";
			}
		}
	}

	// -----------------------------------------------------------------
	// Batch actions
	// -----------------------------------------------------------------

	/** With --clearFileBeforeAppend, the --file named in --common is emptied before the lines run. */
	public void runFromSetUp() throws ClientException {
		if (jsapResult.userSpecified("clearFileBeforeAppend")) {
			String[] common = splitArguments(getString("common"));
			for (int i = 0; i < common.length - 1; i++) {
				if (common[i].equals("--file")) {
					try {
						Files.writeString(new File(common[i + 1]).toPath(), "");
					} catch (IOException exception) {
						throw new ClientException("Unable to clear file " + common[i + 1] + ": " + exception.getMessage());
					}
				}
			}
		}
	}

	public Map<String, String> getReplaceMap() {
		return replaceMap;
	}

	/** Each @name@ of the replace map becomes its value. */
	public String findReplace(String line) {
		for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
			line = line.replace("@" + entry.getKey() + "@", entry.getValue() == null ? "" : entry.getValue());
		}
		return line;
	}

	/** Comments (# or //) are skipped; a blank line is an action only with blankIsAction. */
	public boolean isActionLine(String line, boolean quiet, boolean blankIsAction) {
		String trimmed = line.trim();
		if (trimmed.isEmpty()) {
			return blankIsAction;
		}
		return !trimmed.startsWith("#") && !trimmed.startsWith("//");
	}

	public String updateLineWithCommon(String line) {
		return (line + " " + getString("common")).trim();
	}

	/** Runs one action line in a new client, as doWork does; with simulate it is only printed. */
	public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
		if (simulate) {
			getOut().println("Simulate: " + line);
			return true;
		}
		if (!quiet) {
			getOut().println("Run: " + line);
		}
		return getNewClient().doWork(splitArguments(line)) == ExitCode.SUCCESS;
	}

	/** Splits a line at white space outside double quotes; the quotes are removed. */
	protected static String[] splitArguments(String line) {
		List<String> arguments = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean started = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				inQuotes = !inQuotes;
				started = true;
			} else if (Character.isWhitespace(c) && !inQuotes) {
				if (started) {
					arguments.add(current.toString());
					current.setLength(0);
				}
				started = false;
			} else {
				current.append(c);
				started = true;
			}
		}
		if (started) {
			arguments.add(current.toString());
		}
		return arguments.toArray(new String[0]);
	}

	/** The counts of a batch run; a run with a failed line is an error. */
	public String getRunActionCompletionMessage(TrackingCounts trackingCounts, boolean quiet) throws ClientException {
		if (!trackingCounts.noBad()) {
			throw new ClientException("Run completed with " + trackingCounts.getBad() + " errors and "
					+ trackingCounts.getGood() + " successful actions.");
		}
		return "Run completed successfully. " + trackingCounts.getGood() + " actions were successful.";
	}

	/** Runs the lines in order; after a failed line the rest are skipped unless continueOnError. */
	protected void runLines(String[] lines, boolean blankIsAction, TrackingCounts trackingCounts, boolean continueOnError,
			boolean quiet, boolean simulate) {
		for (String line : lines) {
			if (!trackingCounts.noBad() && !continueOnError) {
				return;
			}
			line = findReplace(line.trim());
			if (isActionLine(line, quiet, blankIsAction)) {
				line = findReplace(updateLineWithCommon(line));
				if (doSingleRunLine(line, quiet, simulate)) {
					trackingCounts.addGood();
				} else {
					trackingCounts.addBad();
				}
			}
		}
	}

	public String run(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		TrackingCounts trackingCounts = new TrackingCounts();
		String lines = getFileAsString(getRequiredString("file"), getString("encoding"));
		runLines(lines.split("\n"), false, trackingCounts, continueOnError, quiet, simulate);
		return getRunActionCompletionMessage(trackingCounts, quiet);
	}

	public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		TrackingCounts trackingCounts = new TrackingCounts();
		for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(getRequiredString("list"))) {
			replaceMap.put("entry", entry);
			runLines(new String[] { "" }, true, trackingCounts, continueOnError, quiet, simulate);
		}
		return getRunActionCompletionMessage(trackingCounts, quiet);
	}

	public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
		TrackingCounts trackingCounts = new TrackingCounts();
		String csv = getFileAsString(getRequiredString("file"), getString("encoding"));
		try (CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(new StringReader(csv))) {
			for (CSVRecord record : parser) {
				replaceMap.putAll(record.toMap());
				runLines(new String[] { "" }, true, trackingCounts, continueOnError, quiet, simulate);
			}
		} catch (IOException | RuntimeException exception) {
			throw new ClientException("Unable to read CSV file: " + exception.getMessage());
		}
		return getRunActionCompletionMessage(trackingCounts, quiet);
	}

	public DatabaseParameters getDatabaseParameters() throws ParameterClientException {
		return new DatabaseParameters(getString("driver"), getRequiredString("url"), getString("dbUser"), getString("dbPassword"));
	}

	/** Runs the given SQL as given; each column of a row is available as @column name@. */
	public String runFromSql(DatabaseParameters parameters, boolean continueOnError, boolean quiet, boolean simulate)
			throws ClientException {
		TrackingCounts trackingCounts = new TrackingCounts();
		String sql = getRequiredString("sql");
		try {
			if (!parameters.driver().isEmpty()) {
				Class.forName(parameters.driver());
			}
			try (Connection connection = DriverManager.getConnection(parameters.url(), parameters.user(), parameters.password());
					Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(sql)) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				while (resultSet.next()) {
					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						replaceMap.put(metaData.getColumnLabel(i), resultSet.getString(i));
					}
					runLines(new String[] { "" }, true, trackingCounts, continueOnError, quiet, simulate);
				}
			}
		} catch (ClassNotFoundException | SQLException exception) {
			throw new ClientException("Database error: " + exception.getMessage());
		}
		return getRunActionCompletionMessage(trackingCounts, quiet);
	}
}
