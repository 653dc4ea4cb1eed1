/*
 * Holds the cloud settings read from a properties file. The static key names tell the loader which
 * property fills each instance field, and the instance fields keep the values. Two checks compare
 * the software setting against two fixed model strings.
 */
package powerpanel.business.cloud;

public class CloudConfig {
	/**
	 * These property names are public and not final; CloudManager.loadConfig reads each field's
	 * value under one of these keys.
	 */
	static public String websiteAuthHostKey = "WEBSITE_AUTH_HOST";
	static public String websiteDeviceHostKey = "WEBSITE_DEVICE_HOST";
	
	static public String emqHostKey = "EMQ_HOST";
	static public String emqPortKey = "EMQ_PORT";
	static public String emqTlsEnableKey = "EMQ_TLS_ENABLE";
	static public String emqKeystorePathKey = "EMQ_KEYSTORE_PATH";
	static public String softwareKey = "SOFTWARE";

	static public String redirectHostKey= "REDIRECT_HOST";
	
	static private String powerPanelModel = "PowerPanel";
	static private String powerMasterModel = "PowerMaster";

	private String websiteAuthHost;
	private String websiteDeviceHost;

	private String emqHost;
	private String emqPort;
	/**
	 * This is a boxed Boolean, so it stays null until set; the loader sets true only for the value
	 * "enable".
	 */
	private Boolean emqTlsEnable;
	private String emqKeystorePath;
	private String software;
	private String redirectHost;

	public String getWebsiteAuthHost() {
		return websiteAuthHost;
	}

	public void setWebsiteAuthHost(String websiteAuthHost) {
		this.websiteAuthHost = websiteAuthHost;
	}

	public String getWebsiteDeviceHost() {
		return websiteDeviceHost;
	}

	public void setWebsiteDeviceHost(String websiteDeviceHost) {
		this.websiteDeviceHost = websiteDeviceHost;
	}

	public String getEmqHost() {
		return emqHost;
	}

	public void setEmqHost(String emqHost) {
		this.emqHost = emqHost;
	}

	public String getEmqPort() {
		return emqPort;
	}

	public void setEmqPort(String emqPort) {
		this.emqPort = emqPort;
	}

	public Boolean getEmqTlsEnable() {
		return emqTlsEnable;
	}

	public void setEmqTlsEnable(Boolean emqTlsEnable) {
		this.emqTlsEnable = emqTlsEnable;
	}

	public String getEmqKeystorePath() {
		return emqKeystorePath;
	}

	public void setEmqKeystorePath(String emqKeystorePath) {
		this.emqKeystorePath = emqKeystorePath;
	}

	public String getSoftware() {
		return software;
	}

	public void setSoftware(String software) {
		this.software = software;
	}

	public String getRedirectHost() {
		return redirectHost;
	}

	public void setRedirectHost(String redirectHost) {
		this.redirectHost = redirectHost;
	}

	/**
	 * Returns false for a null or empty software value; otherwise it is an exact, case-sensitive
	 * match, so "powerpanel" gives false.
	 */
	public boolean isPowerPanel() {
		if (this.software == null || this.software.isEmpty()) {
			return false;
		}
		
		return this.software.equals(powerPanelModel);
	}
	
	/**
	 * Follows the same rule as isPowerPanel: null or empty gives false, and any other value must
	 * equal the model string exactly.
	 */
	public boolean isPowerMaster() {
		if (this.software == null || this.software.isEmpty()) {
			return false;
		}
		
		return this.software.equals(powerMasterModel);
	}
	
}
