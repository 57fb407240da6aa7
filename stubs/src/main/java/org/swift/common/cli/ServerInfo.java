// Stand-in for the command-line framework's ServerInfo: what a server says about itself.
package org.swift.common.cli;

/**
 * Holds a server's reported details in getters and setters that do no checks.
 * checkAndSetLicenseMessage asks the client for the licence message only for a Cloud server with a
 * non-empty server string, and only when the licence status is set or forceCloudLicenseCheck was
 * called first; it then clears that forced flag.
 */
public class ServerInfo {
	protected String product;
	protected String version;
	protected String platformVersion;
	protected Boolean productIsLicensed;
	protected String build;
	protected String buildDate;
	protected String baseUrl;
	protected boolean cloud;
	protected boolean licenseStatus;
	protected boolean forceLicenseCheck;
	protected boolean connectorAvailable;
	protected String licenseMessage;
	protected String connectorVersion;
	protected String title;
	protected String time;
	protected long responseTime;

	public void forceCloudLicenseCheck() {
		forceLicenseCheck = true;
	}

	/**
	 * On a Cloud server whose licence status asks for it, or with the check forced, the licence
	 * message comes from the client.
	 */
	public void checkAndSetLicenseMessage(String server, CliClient client) {
		if (cloud && (licenseStatus || forceLicenseCheck) && !server.isEmpty()) {
			licenseMessage = client.getCloudLicenseMessage();
			forceLicenseCheck = false;
		}
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public void setPlatformVersion(String platformVersion) {
		this.platformVersion = platformVersion;
	}

	public Boolean getProductIsLicensed() {
		return productIsLicensed;
	}

	public void setProductIsLicensed(Boolean productIsLicensed) {
		this.productIsLicensed = productIsLicensed;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public boolean isCloud() {
		return cloud;
	}

	public void setCloud(boolean cloud) {
		this.cloud = cloud;
	}

	public boolean getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(boolean licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	public boolean getConnectorAvailable() {
		return connectorAvailable;
	}

	public void setConnectorAvailable(boolean connectorAvailable) {
		this.connectorAvailable = connectorAvailable;
	}

	public String getLicenseMessage() {
		return licenseMessage;
	}

	public void setLicenseMessage(String licenseMessage) {
		this.licenseMessage = licenseMessage;
	}

	public String getConnectorVersion() {
		return connectorVersion;
	}

	public void setConnectorVersion(String connectorVersion) {
		this.connectorVersion = connectorVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}
}
