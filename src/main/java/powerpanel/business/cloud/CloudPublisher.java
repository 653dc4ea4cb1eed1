/*
 * Serializes publish data to JSON and sends it through the shared EMQ connection manager,
 * addressed by the device serial number, and keeps a subscription on that serial. The constructor
 * passes the timer, config and credentials to the singleton's init, so every new publisher
 * re-initializes the one shared manager. When the data carries no serial number, it is taken from
 * stored device information.
 */
package powerpanel.business.cloud;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Timer;

import powerpanel.business.cloud.listener.EmqConnectionManager;
import powerpanel.business.cloud.database.model.DeviceInformation;
import powerpanel.business.cloud.database.service.DeviceInformationService;
import powerpanel.business.cloud.database.service.WebsiteSettingService;
import powerpanel.business.cloud.device.AppLog;

public class CloudPublisher {
	
	private final CloudManager cloudManager;
	private final EmqConnectionManager connectionManager;

	public CloudPublisher(CloudManager cloudManager, Timer timer, CloudConfig config, String clientId, String clientSecret) {
		this.cloudManager = cloudManager;
		this.connectionManager = EmqConnectionManager.getSharedInstance();
		this.connectionManager.init(timer, config, clientId, clientSecret);
	}

	private void subscribeDevice() {
		String serialNumber = getDeviceSerialNumber();
		if (serialNumber != null && !serialNumber.isEmpty()) {
			connectionManager.subscribe(serialNumber);
		} else {
			AppLog.logInfo("EMQ subscribe ignored. SN is null or empty.");
		}
	}

	/**
	 * Subscribes only when not already subscribed; if no serial number is stored, it only logs.
	 */
	public void ensureSubscribed() {
		if (!connectionManager.isSubscribed()) {
			subscribeDevice();
		}
	}
	
	public void unsubscribe() {
		if (connectionManager.isSubscribed()) {
			connectionManager.unsubscribeAll();
		}
	}

	/**
	 * Sends nothing and leaves the subscription alone when no website setting is stored. Enums are
	 * written as their index, not their name. A serialization error is logged, and the
	 * subscription check still runs afterward.
	 */
	public void publish(PublishData data) {
		WebsiteSettingService websiteSettingService = new WebsiteSettingService();
		boolean needSend = websiteSettingService.getWebsiteSetting() != null;
		if (!needSend) {
			return;
		}

		try {
			fillSerialNumber(data);

			ObjectMapper mapper = new ObjectMapper();
			mapper.enable(SerializationFeature.WRITE_ENUMS_USING_INDEX);
			String content = mapper.writeValueAsString(data);

			sendMessage(data.SN, content);
		} catch (JsonParseException e) {
			AppLog.logException(e);
		} catch (JsonMappingException e) {
			AppLog.logException(e);
		} catch (IOException e) {
			AppLog.logException(e);
		}
						
		ensureSubscribed();
	}
	
	/**
	 * Sets SN on the caller's own object, so sending the same data again keeps the filled value.
	 */
	private void fillSerialNumber(PublishData data) {
		if (data.SN == null || data.SN.isEmpty()) {
			data.SN = getDeviceSerialNumber();
		}
	}

	/**
	 * Returns null when no stored record with a complete serial number exists. A new service
	 * object is created on each call.
	 */
	private String getDeviceSerialNumber() {
		String serialNumber = null;
		DeviceInformationService deviceInformationService = new DeviceInformationService();
		DeviceInformation oldInformation = deviceInformationService.getDeviceInformationWithSnComplete();
		if (oldInformation != null) {
			serialNumber = oldInformation.getSerialNumber();
		}

		return serialNumber;
	}
	
	private void sendMessage(String sn, String content) {
		this.connectionManager.publish(sn, content);
	}
	
	public boolean isConnected() {
		return this.connectionManager.isConnected();
	}
}
