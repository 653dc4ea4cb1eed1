/*
 * Builds one shared cloud manager. Its constructor stores the device credentials, loads settings
 * from a class-path properties file, creates the data services, prepares the persistent and
 * in-memory databases and starts a daemon timer. It then gives that timer and config to the
 * website handler and the publisher. Most public methods pass work to the handler, the publisher
 * or a service, and several first check that cloud is on and the policy is agreed. Publishing goes
 * through a chain of login, MQ user and device-registration gates before data reaches the broker.
 * The timer removes old UPS status records once a minute.
 */
package powerpanel.business.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import powerpanel.business.cloud.listener.EmqConnectionManager;
import powerpanel.business.cloud.database.CloudDatabase;
import powerpanel.business.cloud.database.CloudMemoryDatabase;
import powerpanel.business.cloud.database.model.ActiveMessage;
import powerpanel.business.cloud.database.model.BatteryReplacementDateInformation;
import powerpanel.business.cloud.database.model.BatteryReplacementDateMessage;
import powerpanel.business.cloud.database.model.BatteryTestMessage;
import powerpanel.business.cloud.database.model.CloudDeviceDetailsStatus;
import powerpanel.business.cloud.database.model.CloudDeviceInfo;
import powerpanel.business.cloud.database.model.CloudPreference;
import powerpanel.business.cloud.database.model.DeviceInformation;
import powerpanel.business.cloud.database.model.NotifyMessage;
import powerpanel.business.cloud.database.model.UpsBHIinfo;
import powerpanel.business.cloud.database.model.UpsStatusRecord;
import powerpanel.business.cloud.database.model.WebsiteSetting;
import powerpanel.business.cloud.database.service.ActiveMessageService;
import powerpanel.business.cloud.database.service.BatteryReplacementDateInformationService;
import powerpanel.business.cloud.database.service.BatteryReplacementDateMessageService;
import powerpanel.business.cloud.database.service.BatteryTestMessageService;
import powerpanel.business.cloud.database.service.CloudDeviceDetailsStatusService;
import powerpanel.business.cloud.database.service.CloudDeviceInformationService;
import powerpanel.business.cloud.database.service.CloudPreferenceService;
import powerpanel.business.cloud.database.service.DeviceInformationService;
import powerpanel.business.cloud.database.service.NotifyMessageService;
import powerpanel.business.cloud.database.service.UpsStatusRecordService;
import powerpanel.business.cloud.database.service.WebsiteSettingService;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.device.DeviceConfig;
import powerpanel.business.cloud.website.WebsiteHandler;

public class CloudManager {
	/**
	 * This resource name is looked up on the class path, not the file system.
	 */
	private String configFileName = "cloudConfig.properties";
	private CloudConfig config = null;
	/**
	 * Marked volatile so the double-checked lock in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile CloudManager instance = null;

	// cloud service
	private CloudPreferenceService cloudPreferenceService = null;
	private DeviceInformationService deviceInformationService = null;
	private WebsiteSettingService websiteSettingService = null;

	private ActiveMessageService activeMessageService = null;
	private UpsStatusRecordService upsStatusRecordService = null;
	private NotifyMessageService notifyMessageService = null;
	private BatteryTestMessageService batteryTestMessageService = null;
	private BatteryReplacementDateMessageService batteryReplacementDateMessageService = null;
	private BatteryReplacementDateInformationService batteryReplacementDateInformationService = null;
	private CloudDeviceDetailsStatusService cloudDeviceDetailsStatusService = null;

	private WebsiteHandler websiteClient = null;
	private CloudPublisher publisher = null;
	
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Used both as the delay before the first purge and as the period between purges.
	 */
	private final long intervalMillis = 60 * 1000; // 60 seconds

	/**
	 * Starts empty; setSessionToken also passes each new value to the website handler as its pid.
	 */
	private String sessionToken = "";

	/**
	 * The arguments matter only on the first successful call; later calls return the existing
	 * instance and ignore them. The unlocked first check skips synchronization once the instance
	 * exists. If the constructor throws, the instance stays null and the next call tries again.
	 */
	public static CloudManager getInstance(String emqAccount, String emqPassword, String usn, String hmac, String secret,
			String token,String pid, String url, String userName, String password) {
		if (instance != null) {
			return instance;
		}
		synchronized (CloudManager.class) {
			if (instance == null) {
				instance = new CloudManager(emqAccount, emqPassword, usn, hmac, secret, token, pid, url, userName, password);
			}
		}
		return instance;
	}

	/**
	 * Order matters here. The config must be loaded before initDatabase and the two clients read
	 * it. The timer must exist before it is passed to WebsiteHandler and CloudPublisher, or they
	 * would get null. The EMQ account and password reach the publisher as its client id and
	 * secret.
	 */
	private CloudManager(String emqAccount, String emqPassword, String usn, String hmac, String secret, String token, String pid,
			String url, String userName, String password) {
		applyCredentials(usn, hmac, secret, token);
		initLogger();
		loadConfig();
		initServices();
		initDatabase(config, url, userName, password, usn, hmac, secret, token);
		startScheduler();
		websiteClient = new WebsiteHandler(timer, config, pid);
		publisher = new CloudPublisher(this, timer, config, emqAccount, emqPassword);
	}

	private void applyCredentials(String usn, String hmac, String secret, String token) {
		DeviceConfig.setUsn(usn);
		DeviceConfig.setHmac(hmac);
		DeviceConfig.setSecret(secret);
		DeviceConfig.setToken(token);
	}

	private void initLogger() {
		AppLog.loadLogConfig();
	}

	/**
	 * A missing resource or a read error is only logged. The config then keeps null fields,
	 * including a null TLS flag, and construction goes on. Every loaded entry is logged at detail
	 * level.
	 */
	private void loadConfig() {
		config = new CloudConfig();

		InputStream inputStream = null;
		try {
			inputStream = this.getClass().getClassLoader().getResourceAsStream(configFileName);
			AppLog.log(AppLog.LEVEL_DETAIL, "read config file: " + configFileName);
			if (inputStream != null) {
				Properties properties = new Properties();
				properties.load(inputStream);
				AppLog.log(AppLog.LEVEL_DETAIL, "loaded properties: ");
				properties.forEach((key, value) ->{
						AppLog.log(AppLog.LEVEL_DETAIL, "key: " + key + ", value: " + value);
					});

				// getProperty returns null for an absent key, so any missing entry leaves its
				// field null.
				String websiteAuthHost = properties.getProperty(CloudConfig.websiteAuthHostKey);
				config.setWebsiteAuthHost(websiteAuthHost);
				String websiteDeviceHost = properties.getProperty(CloudConfig.websiteDeviceHostKey);
				config.setWebsiteDeviceHost(websiteDeviceHost);
				String emqHost = properties.getProperty(CloudConfig.emqHostKey);
				config.setEmqHost(emqHost);
				String emqPort = properties.getProperty(CloudConfig.emqPortKey);
				config.setEmqPort(emqPort);
				// Only the value "enable", in any letter case, turns TLS on. Any other value, or no
				// entry, turns it off.
				Boolean emqTlsEnable = "enable".equalsIgnoreCase(properties.getProperty(CloudConfig.emqTlsEnableKey));
				config.setEmqTlsEnable(emqTlsEnable);
				String emqKeystorePath = properties.getProperty(CloudConfig.emqKeystorePathKey);
				config.setEmqKeystorePath(emqKeystorePath);
				String software = properties.getProperty(CloudConfig.softwareKey);
				config.setSoftware(software);

				String redirectHost = properties.getProperty(CloudConfig.redirectHostKey);
				config.setRedirectHost(redirectHost);
			} else {
				AppLog.log(AppLog.LEVEL_SEVERE, "can not load resource file: " + configFileName);
			}
		} catch (IOException e) {
			AppLog.logException(e);
		} finally {
			// The stream is closed in finally so it is released even when load throws.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					AppLog.logException(e);
				}
			}
		}
	}

	private void initServices() {
		cloudPreferenceService = new CloudPreferenceService();
		deviceInformationService = new DeviceInformationService();
		websiteSettingService = new WebsiteSettingService();

		activeMessageService = new ActiveMessageService();
		upsStatusRecordService = new UpsStatusRecordService();
		batteryTestMessageService = new BatteryTestMessageService();
		notifyMessageService = new NotifyMessageService();

		batteryReplacementDateMessageService = new BatteryReplacementDateMessageService();
		batteryReplacementDateInformationService = new BatteryReplacementDateInformationService();
		cloudDeviceDetailsStatusService = new CloudDeviceDetailsStatusService();
	}

	/**
	 * The persistent database is initialized, set up and given the credentials before the
	 * in-memory one is prepared. The first SQLException skips all remaining steps and is only
	 * logged, so the constructor still finishes.
	 */
	private void initDatabase(CloudConfig config, String url, String userName, String password, String usn, String hmac,
			String secret, String token) {
		try {
			CloudDatabase.initOnce(url, userName, password);
			CloudDatabase.setupDatabase();
			CloudDatabase.updateCredentials(config, usn, hmac, secret, token);

			CloudMemoryDatabase.initialize(url, userName, password);
			CloudMemoryDatabase.initDatabase();

		} catch (SQLException e) {
			AppLog.logException(e);
		}
	}

	private void startScheduler() {
		// A daemon timer, so it does not keep the JVM alive. The same timer is later shared with
		// the website handler and, through the publisher, with the connection manager.
		timer = new Timer("Cloud Service Timer", true);
		timerTask = new TimerTask() {
			@Override
			public void run() {
				WebsiteSetting websiteSetting = websiteSettingService.getWebsiteSetting();
				if (websiteSetting != null) {
					// Each tick purges only when a website setting exists and evt_log_dur is
					// positive. For example, 7 is passed unchanged to
					// deleteUpsStatusRecordWithTimeLength, while null or 0 skips that tick.
					Integer evt_log_dur = websiteSetting.getEvt_log_dur();
					if (evt_log_dur != null && evt_log_dur > 0) {
						upsStatusRecordService.deleteUpsStatusRecordWithTimeLength(evt_log_dur);
					}
				}
			}
		};
		timer.schedule(timerTask, intervalMillis, intervalMillis);
	}

	public boolean login(String mail, String password) {
		return websiteClient.loginWithAccount(mail, password);
	}

	public boolean activate(String uid,Integer type,String pid) {
		return websiteClient.loginWithSocial(uid,type,pid);
	}
	
	/**
	 * Answers by calling fetchMqUser on the handler each time, not by reading a flag kept here.
	 */
	public boolean isLoggedIn() {
		return websiteClient.fetchMqUser();
	}

	/**
	 * Drops broker subscriptions and clears the MQ credentials before the website logout. The
	 * result reflects only the website logout.
	 */
	public boolean logout() {
		publisher.unsubscribe();
		websiteClient.clearMqCredentials();
		return websiteClient.logoutWebsite();
	}

	public CloudPreference getCloudPreference() {
		return cloudPreferenceService.getCloudPreference();
	}

	/**
	 * The result is exactly the service's save result.
	 */
	public boolean updateCloudPreference(CloudPreference preference) {
		AppLog.log(AppLog.LEVEL_DETAIL, "Update cloud preference.");

		final boolean success = cloudPreferenceService.setCloudPreference(preference);
		if (!success) {
			return false;
		}

		return true;
	}

	public boolean isCloudPreferenceValid(CloudPreference preference) {
		return CloudPreferenceService.isCloudPreferenceValid(preference);
	}

	public boolean hasEmptyIdentification(CloudPreference preference) {
		return CloudPreferenceService.isCloudPreferenceWithEmptyIdentification(preference);
	}

	/**
	 * Returns false without calling the handler when cloud is off or the policy is not agreed;
	 * otherwise it returns the result of updateDevice for the token.
	 */
	public boolean isEnabledFor(String token) {
		boolean syncSuccess = false;
		if (cloudPreferenceService.isCloudEnableAndAgreePolicy()) {
			syncSuccess = websiteClient.updateDevice(token);
		}
		return syncSuccess;
	}

	/**
	 * Asks the handler to sync the name first, then reads fresh service objects. A non-empty cloud
	 * device name wins; otherwise the local model name is used, or an empty string if there is no
	 * local record. With no cloud device record the result is empty, even when local information
	 * exists.
	 */
	public String getDeviceName() {
		String deviceName = "";

		websiteClient.syncDeviceName();

		CloudDeviceInfo deviceInfo = (new CloudDeviceInformationService()).getCloudDeviceInfo();
		DeviceInformation deviceInformation = (new DeviceInformationService()).getDeviceInformation();
		if (deviceInfo != null) {
			if (deviceInfo.getDeviceName() != null && !deviceInfo.getDeviceName().isEmpty()) {
				deviceName = deviceInfo.getDeviceName();
			} else if (deviceInformation == null) {
				deviceName = "";
			} else {
				deviceName = deviceInformation.getModelName();
			}
		}

		return deviceName;
	}

	public boolean isCloudReady() {
		return websiteClient.verifyOtp();
	}

	
	/**
	 * When needAsync is true, details are refetched before the stored status is read. No stored
	 * status gives BHI -1 with BHI_Enable false, so callers can tell "unknown" from a real
	 * reading.
	 */
	public UpsBHIinfo getUpsBhiInfo(boolean needAsync) {
		if (needAsync) {
			websiteClient.refetchDeviceDetails();
		}

		CloudDeviceDetailsStatus status = cloudDeviceDetailsStatusService.getCloudDeviceDetailsStatus();
		UpsBHIinfo bhiInfo = new UpsBHIinfo();
		if (status == null) {
			bhiInfo.setBHI(-1);
			bhiInfo.setBHI_Enable(false);
		} else {
			bhiInfo.setBHI(status.getBHI());
			bhiInfo.setBHI_Enable(status.getBHI_Enable());
		}

		return bhiInfo;
	}

	/**
	 * Does nothing and returns false when cloud is off or the policy is not agreed. When the info
	 * has changed, subscriptions are dropped first so the closing ensureSubscribed can subscribe
	 * again under the serial number then stored. The result reflects only the local save; a failed
	 * website sync does not change it.
	 */
	public boolean updateDeviceInformation(DeviceInformation info) {
		boolean success = false;
		final boolean isCloudOn = cloudPreferenceService.isCloudEnableAndAgreePolicy();
		if (isCloudOn) {
			final boolean isNewToken = deviceInformationService.isDeviceInfoChanged(info);
			if (isNewToken) {
				publisher.unsubscribe();
			}

			success = deviceInformationService.setDeviceInformation(info);
			
			final boolean syncSuccess = websiteClient.addDeviceByOtp();
			if (syncSuccess) {
				websiteClient.refetchDeviceDetails();
			}

			publisher.ensureSubscribed();
		}

		return success;
	}

	public WebsiteSetting getWebsiteSetting() {
		return websiteSettingService.getWebsiteSetting();
	}

	public ActiveMessage getActiveMessage() {
		return activeMessageService.getActiveMessage();
	}

	public BatteryTestMessage getBatteryTestMessage() {
		return batteryTestMessageService.getBatteryTestMessage();
	}

	public BatteryReplacementDateMessage getBatteryReplacementDateMessage() {
		return batteryReplacementDateMessageService.getBatteryReplacementDateMessage();
	}

	public NotifyMessage getNotifyMessage() {
		return notifyMessageService.getNotifyMessage();
	}

	/**
	 * Logs a severe entry on failure and returns the service result unchanged.
	 */
	public boolean updateNotifyMessage(NotifyMessage message) {
		boolean ret = notifyMessageService.setNotifyMessage(message);
		if (ret) {
			return true;
		} else {
			AppLog.log(AppLog.LEVEL_SEVERE, "Update NotifyMessage Failed");
			return false;
		}
	}

	/**
	 * Logs a severe entry on failure and returns the service result unchanged.
	 */
	public boolean updateBatteryReplacementDateInformation(BatteryReplacementDateInformation info) {

		boolean ret = batteryReplacementDateInformationService.setBatteryReplacementDateInformation(info);
		if (ret) {
			return true;
		} else {
			AppLog.log(AppLog.LEVEL_SEVERE, "Update Battery Replacement Date Information Failed");
			return false;
		}
	}

	/**
	 * The gates run in this order: non-null data, cloud on with policy agreed, website login, MQ
	 * user, device registration. The first gate that fails logs and returns, and nothing is
	 * published.
	 */
	public void handlePublishData(PublishData publishData) {
		if (publishData == null) {
			AppLog.log(AppLog.LEVEL_SEVERE, "Invalid publish data: null");
			return;
		}

		final boolean isCloudOn = cloudPreferenceService.isCloudEnableAndAgreePolicy();
		if (!isCloudOn) {
			AppLog.log(AppLog.LEVEL_SEVERE, "isCloudEnableAndAgreePolicy: false. Ignore notification.");
			return;
		}

		boolean success = websiteClient.ensureLoggedIn();
		if (!success) {
			AppLog.log(AppLog.LEVEL_SEVERE, "Login failed!!. Ignore notification.");
			return;
		}

		success = websiteClient.ensureMqUserFetched();
		if (!success) {
			AppLog.log(AppLog.LEVEL_SEVERE, "Login failed!!. Ignore notification.");
			return;
		}

		success = updateDeviceInfoIfNeeded(publishData);
		if (!success) {
			AppLog.log(AppLog.LEVEL_SEVERE, "Update device failed!!. Ignore nitification.");
			return;
		}

		// publish itself drops the data when no website setting is stored.
		publisher.publish(publishData);

		// retry once after refreshing the MQ user when the broker rejected the connection
		if (!EmqConnectionManager.getSharedInstance().isConnectAccepted()) {
			websiteClient.ensureMqUserFetched();
			publisher.publish(publishData);
		}
	}

	/**
	 * Copies the model, firmware and serial from the data onto the stored record, or onto a new
	 * one. If an identical record already exists, it succeeds with no further calls. Otherwise it
	 * saves, registers the device by OTP and only then refetches details. Because of &&, a failed
	 * save skips registration, and either failure returns false.
	 */
	private boolean updateDeviceInfoIfNeeded(PublishData data) {
		AppLog.log(AppLog.LEVEL_DETAIL, "updateDeviceInfoIfNeed");
		boolean success = false;

		DeviceInformation deviceInformation = deviceInformationService.getDeviceInformation();
		if (deviceInformation == null) {
			deviceInformation = new DeviceInformation();
		}

		deviceInformation.setModelName(data.Model);
		deviceInformation.setFirmwareVersion(data.FV);
		deviceInformation.setSerialNumber(data.SN);
		
		if (deviceInformationService.isDeviceInformationExist(deviceInformation)) {
			success = true;
		} else if (deviceInformationService.setDeviceInformation(deviceInformation) && websiteClient.addDeviceByOtp()) {
			websiteClient.refetchDeviceDetails();
			success = true;
		}

		return success;
	}

	public void addUpsStatusRecord(UpsStatusRecord upsStatusRecord) {
		upsStatusRecordService.addUpsStatusRecord(upsStatusRecord);
	}

	/**
	 * Ignored when cloud is off or the policy is not agreed; the event's numeric value is logged
	 * beside its name.
	 */
	public void reportWebsiteEvent(CloudWebsiteEvent.EventType event) {
		final boolean isCloudOn = cloudPreferenceService.isCloudEnableAndAgreePolicy();
		if (isCloudOn) {
			AppLog.log(AppLog.LEVEL_DETAIL, "Cloud website event occurred, event: " + event + ", event id: " + event.value());
			websiteClient.onWebsiteEvent(event);
		}
	}

	
	public String buildMessage(int type, UserSession session) {
		return  websiteClient.buildSocialLoginUrl(type,session);
	}
	
	public LoginResult authenticate(UserSession session) {
		return  websiteClient.getSocialInfo(session);
	}
	
	public boolean isEmqConnected() {
		return  publisher.isConnected();
	}

	public boolean isOtpExpired() {
		return  websiteClient.isOtpExpired();
	}

	public boolean isDeviceBound() {
		return  websiteClient.getReloginPending();
	}

	public String getSessionToken() {
		return sessionToken;
	}

	/**
	 * The value is also handed to the website handler as its pid.
	 */
	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
		websiteClient.setPid(sessionToken);
	}

	/**
	 * This token and the one in getAccessSecret are read from the shared EMQ connection manager
	 * singleton, not from fields of this class.
	 */
	public String getAccessKey() {
		return  EmqConnectionManager.getSharedInstance().getBatteryTestToken();
	}

	public String getAccessSecret() {
		return EmqConnectionManager.getSharedInstance().getBatteryReplacementDateToken();
	}

	public boolean connect(String accessToken, int timeout, long timestamp) {
		return websiteClient.cloudControlVerify(accessToken, timeout, timestamp);
	}
}
