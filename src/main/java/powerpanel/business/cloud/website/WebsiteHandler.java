/*
 * Connects this application to the cloud website through JSON POST requests. It logs in with an
 * account or a social identity and stores the returned WebsiteSetting. The OTP key in that setting
 * authenticates the later calls for device registration, naming, detail lookup, control checks, MQ
 * credentials and UPS status reports. Every call goes through postJson, which opens a new client
 * for each request and marks a reply containing the expired-OTP text with code -2, which queues a
 * relogin on the shared Timer. Signed requests first fetch the server timestamp and append an HMAC
 * to the OTP. Login failures turn cloud use off in the stored preference.
 */
package powerpanel.business.cloud.website;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import powerpanel.business.cloud.CloudConfig;
import powerpanel.business.cloud.CloudWebsiteEvent;
import powerpanel.business.cloud.LoginResult;
import powerpanel.business.cloud.PasswordKey;
import powerpanel.business.cloud.UserSession;
import powerpanel.business.cloud.UsernameKey;
import powerpanel.business.cloud.listener.EmqConnectionManager;
import powerpanel.business.cloud.database.model.BatteryReplacementDateInformation;
import powerpanel.business.cloud.database.model.CloudDeviceDetailsStatus;
import powerpanel.business.cloud.database.model.CloudDeviceInfo;
import powerpanel.business.cloud.database.model.CloudPreference;
import powerpanel.business.cloud.database.model.DeviceInformation;
import powerpanel.business.cloud.database.model.WebsiteSetting;
import powerpanel.business.cloud.database.service.BatteryReplacementDateInformationService;
import powerpanel.business.cloud.database.service.CloudDeviceDetailsStatusService;
import powerpanel.business.cloud.database.service.CloudDeviceInformationService;
import powerpanel.business.cloud.database.service.CloudPreferenceService;
import powerpanel.business.cloud.database.service.DeviceInformationService;
import powerpanel.business.cloud.database.service.UpsStatusRecordService;
import powerpanel.business.cloud.database.service.WebsiteSettingService;
import powerpanel.business.cloud.device.AppLog;
import powerpanel.business.cloud.device.CryptoUtils;
import powerpanel.business.cloud.device.DeviceConfig;
import powerpanel.business.cloud.device.HttpClientFactory;

public class WebsiteHandler {
    private final Timer scheduler;
    /**
     * postJson searches every reply body for this substring. A match changes the result code to -2
     * and calls scheduleReLogin, however the request was meant to be answered.
     */
    private final String otpExpiredMessage = "otp is expired";
    private final String host;
    private final String statusHost;
    private final String logoutUrl;
    private final String loginWithDeviceUrl;
    private final String updateDeviceUrl;
    private final String reportStatusUrl;
    private final String readDeviceByAccountUrl;
    private final String deviceDetailsUrl;
    /**
     * Taken from CloudConfig.isPowerPanel. When true, encodePassword puts the MD5 of the plain
     * password in front of the HMAC.
     */
    private final Boolean prefixPasswordEnabled;
    private final String socialHost;
    private final String socialInfoUrl;
    private final String socialLoginUrl;
    private final String loginUrl;
    private final String otpCheckUrl;
    private final String mqUserUrl;
    private final String addDeviceUrl;
    private final String timestampUrl;
    private final String controlVerifyUrl;

    /**
     * Passed with the device USN and HMAC to CryptoUtils.decrypt. The decrypted output is the HMAC
     * key used for account passwords and for the social login code.
     */
    private static String cipherKey = "235A20DD3392F60773EBA332382728F1B8F47839D0419C9FF9ED599A2B21E778";
    /**
     * Sent as the platform in LoginRequest and AddDeviceRequest, and as the client type in
     * SocialLoginRequest.
     */
    private int defaultPlatform = 12;
    /**
     * Sent with the OTP in every LogoutRequest.
     */
    private int logoutType = 13;
    /**
     * Set by the constructor's OTP check and cleared by any successful login. It is exposed
     * through isOtpExpired.
     */
    private boolean otpExpired = false;
    /**
     * True only after a LoginRetryTask has failed. While it is true, scheduleReLogin queues no new
     * retry. A successful login clears it.
     */
    private boolean reloginPending = false;
    /**
     * fetchMqUser fills these from the MQ user reply, and clearMqCredentials resets them to empty
     * strings.
     */
    private String mqUsername = "";
    private String mqPassword = "";
    private int reportDuration = -1;
    /**
     * The getValue results of these key objects name the JSON fields that hold the MQ username and
     * password in the fetchMqUser reply.
     */
    private UsernameKey usernameKey = new UsernameKey();
    private PasswordKey passwordKey = new PasswordKey();
    
    CloudPreferenceService cloudPreferenceService = null;
    WebsiteSettingService websiteSettingService = null;
    DeviceInformationService deviceInformationService = null;
    CloudDeviceInformationService cloudDeviceInformationService = null;
    UpsStatusRecordService upsStatusRecordService = null;
    BatteryReplacementDateInformationService batteryReplacementService = null;
    CloudDeviceDetailsStatusService cloudDeviceDetailsStatusService = null;
    
    /**
     * Sent as the pid of AddDeviceRequest in addDeviceByOtp. It stays empty unless setPid is
     * called.
     */
    private String pid = "";
    /**
     * Handed to HttpClientFactory each time postJson builds a client.
     */
    private String clientId = "";

    /**
     * Construction makes network calls: it may check the stored OTP and may log in automatically.
     * It therefore needs the host settings from CloudConfig and the local stores to be usable at
     * this point.
     */
    public WebsiteHandler(Timer scheduler, CloudConfig param, String clientId) {
    	this.clientId = clientId;
        this.scheduler = scheduler;
        // Most endpoints live on the auth host. The status report uses the device host, and the
        // social login page uses the redirect host.
        this.host = param.getWebsiteAuthHost();
        this.loginUrl = "https://" + host + "/account/oauth/login";
        this.logoutUrl = "https://" + host + "/Personal/api/Service/LogoutAccount";
        this.loginWithDeviceUrl = "https://" + host + "/LoginAccountWithDeviceInfo";
        this.updateDeviceUrl = "https://" + host + "/device/update";
        this.readDeviceByAccountUrl = "https://" + host + "/Personal/api/Service/ReadDeviceInforByAccount";
        this.deviceDetailsUrl = "https://" + host + "/device/read/details";
        this.addDeviceUrl = "https://" + host + "/device/add";

        this.statusHost = param.getWebsiteDeviceHost();
        this.reportStatusUrl = "https://" + statusHost + "/status/log/app/add";

        // Fixed for the lifetime of the handler, so a change in CloudConfig takes effect only in a
        // new handler.
        this.prefixPasswordEnabled = param.isPowerPanel();
        this.socialHost = param.getRedirectHost();
        // Only the browser-facing social login page uses the redirect host. The follow-up social
        // info read goes to the auth host.
        this.socialLoginUrl = "https://" + socialHost + "/login/social/sw";
        this.socialInfoUrl = "https://" + host + "/account/oauth/sw/read";
        this.otpCheckUrl = "https://" + host + "/otp/check";
        this.mqUserUrl = "https://" + host + "/emq/user/read";
        this.timestampUrl = "https://" + host + "/ts/get";
        this.controlVerifyUrl = "https://" + host + "/device/ctrl/auth";

        // The services are built before the OTP check and the auto-login below, which read and
        // write through them. Moving those calls above this block would dereference null fields.
        cloudPreferenceService = new CloudPreferenceService();
        websiteSettingService = new WebsiteSettingService();
        deviceInformationService = new DeviceInformationService();
        cloudDeviceInformationService = new CloudDeviceInformationService();
        upsStatusRecordService = new UpsStatusRecordService();
        batteryReplacementService = new BatteryReplacementDateInformationService();
        cloudDeviceDetailsStatusService = new CloudDeviceDetailsStatusService();
        
        // A stored OTP is verified with extension requested. Code 0 marks it valid, and code -2
        // (the reply held the expired text) marks it expired. Code -1, a transport failure, leaves
        // otpExpired at its default of false.
        WebsiteSetting websiteSetting = websiteSettingService.getWebsiteSetting();
        if (websiteSetting != null && websiteSetting.getOtpKey() != null) {
            OtpCheckRequest otpCheck = new OtpCheckRequest();
            otpCheck.setOtp(websiteSetting.getOtpKey());
            otpCheck.setExtend(true);
            RequestResult requestResult = this.checkOtp(otpCheck);
            if (requestResult.getCode() == 0) {
                this.otpExpired = false;
            } else if (requestResult.getCode() == -2) {
                this.otpExpired = true;
            }
        } else {
            // With no stored setting or no OTP key, the handler starts in the expired state
            // without contacting the server.
            this.otpExpired = true;
        }

        CloudPreference cloudPreference = cloudPreferenceService.getCloudPreferenceWithDecryption();
        if (cloudPreference != null && cloudPreference.isAutoLogin()) {
            // A platform of -1 marks a plain account. Any other value is a social platform and
            // uses the stored email and pid instead of the password.
            if (cloudPreference.getPlatform() == -1) {
                this.loginWithAccount(cloudPreference.getAccount(), cloudPreference.getPassword());
            } else {
                this.loginWithSocial(cloudPreference.getEmail(), cloudPreference.getPlatform(), cloudPreference.getPid());
            }
        }
    }

    /**
     * Returns the lowercase-independent HMAC-SHA512 of the plain password, keyed with the
     * decrypted device secret. When prefixPasswordEnabled is set, the MD5 of the password comes
     * first; when it is not, only the HMAC is returned. A null or empty password gives "" without
     * any crypto call.
     */
    private String encodePassword(String password) {
        if (password == null || password.isEmpty()) {
            return "";
        }

        String partialDecodedPassword = CryptoUtils.hmacSha512(password, CryptoUtils.decrypt(DeviceConfig.getUsn(), DeviceConfig.getHmac(), cipherKey));
        if (this.prefixPasswordEnabled) {
            return CryptoUtils.md5(password).concat(partialDecodedPassword);
        } else {
            return partialDecodedPassword;
        }
    }

    private CloudPreference getCloudPreference() {
        return this.cloudPreferenceService.getCloudPreferenceWithDecryption();
    }

    /**
     * Registers this device with the account that owns the stored OTP. It uses the serial, the
     * model and OS data, and any stored battery replacement data. It returns true only when a
     * reply arrived and did not contain the expired-OTP text.
     */
    public boolean addDeviceByOtp() {
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
        DeviceInformation deviceInformation = this.deviceInformationService.getDeviceInformationWithSnComplete();
        BatteryReplacementDateInformation batteryReplacementDateInformation = this.batteryReplacementService.getBatteryReplacementDateInformation();
        if (!DeviceInformationService.isDeviceInfoValid(deviceInformation)) {
            AppLog.log(AppLog.LEVEL_SEVERE, "device info is invalid, ignore login with device info.");
            return false;
        }

        // When there is no stored WebsiteSetting, the OTP stays "" and acode keeps no id, yet the
        // request is still sent.
        String otp = "";
        AccountCodeInfo acode = new AccountCodeInfo();
        if (websiteSetting != null) {
        	otp = websiteSetting.getOtpKey();
        	// acode must be a decimal integer string; without one nothing is registered.
        	try {
        		acode.setId(Integer.valueOf(websiteSetting.getAcode()));
        	} catch (NumberFormatException ex) {
        		AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler addDeviceByOtp has no account code: " + ex.getMessage());
        		return false;
        	}
        }
        
        String sn = deviceInformation.getSerialNumber();
        
        DeviceInfoPayload deviceInfo = new DeviceInfoPayload();
        deviceInfo.setDeviceSn(sn);
        // Device type is fixed at 0 and the name is left empty. The cloud name is read back later
        // through syncDeviceName and set through updateDevice.
        deviceInfo.setDeviceType(0);
        deviceInfo.setDeviceName("");
        deviceInfo.setModel(deviceInformation.getModelName());
        deviceInfo.setDeviceOS(deviceInformation.getDeviceOS());
        deviceInfo.setOsVersion(deviceInformation.getOsVersion());
        
        // With no stored battery record, an empty BatteryReplacementInfo is still serialized into
        // the request.
        BatteryReplacementInfo batteryReplacement = new BatteryReplacementInfo();
        if(batteryReplacementDateInformation != null){
        	batteryReplacement.setBrd(batteryReplacementDateInformation.getBatteryReplacementDate());
        	batteryReplacement.setBrdFrom(batteryReplacementDateInformation.getBatteryReplacementDateFrom());
        	batteryReplacement.setBrdUpdateTime(batteryReplacementDateInformation.getBatteryReplacementDateUpdateTime());
        	batteryReplacement.setBrdm(batteryReplacementDateInformation.getBatteryLifeMonth());
        }
        
        try {
			AddDeviceRequest addDeviceRequest = new AddDeviceRequest(otp, false, this.pid, deviceInfo, batteryReplacement, acode, defaultPlatform);
			ObjectMapper objectMapper = new ObjectMapper();
			String requestString = objectMapper.writeValueAsString(addDeviceRequest);

			AppLog.log(AppLog.LEVEL_DETAIL, "request add device");
			RequestResult r = this.postJson(this.addDeviceUrl, requestString);
			// The body is not parsed here. A reply counts as success unless postJson marked it
			// with code -2, and a transport failure yields code -1.
			if (r.isSuccess() && r.getCode() == 0) {
			 return true;
			}
		} catch (Exception ex) {
			 AppLog.logInfo("WebsiteHandler addDeviceByOtp Unexcepted exception occurred!!: " + ex.getMessage());
		}
        
        return false;
    }
    
    /**
     * Overwrites the locally stored cloud device name only when the cloud returned a non-empty
     * name for this serial. A missing setting, missing OTP or empty result leaves the local name
     * unchanged.
     */
    public void syncDeviceName() {
    	WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
    	if(websiteSetting != null) {
    		if(websiteSetting.getOtpKey() != null){
    		    String deviceName = this.fetchCloudDeviceName(websiteSetting.getOtpKey());

                if (deviceName != null && !deviceName.isEmpty()) {
                    CloudDeviceInfo cloudDeviceInfo = new CloudDeviceInfo();
                    cloudDeviceInfo.setDeviceName(deviceName);
                    this.cloudDeviceInformationService.setCloudDeviceInfo(cloudDeviceInfo);
                }
    		}
    	}
    }

    /**
     * Finds this device's name in the cloud's device list for the account. Returns null when the
     * serial is unknown locally, the request fails, parsing fails or no entry matches.
     */
    private String fetchCloudDeviceName(String otp) {
        String sn = null;
        DeviceInformation deviceInfo = this.deviceInformationService.getDeviceInformationWithSnComplete();
        if (deviceInfo != null) {
            sn = deviceInfo.getSerialNumber();
        }

        if (sn == null || sn.isEmpty()) {
            AppLog.log(AppLog.LEVEL_DETAIL, "device info sn not exist, abort get cloud device name.");
            return null;
        }

        String deviceName = null;
        // The body is the OTP as a bare JSON string literal. An OTP of abc is sent as "abc" with
        // its quotes, not inside an object.
        String requestString = "\"" + otp + "\"";
        RequestResult r = this.postJson(this.readDeviceByAccountUrl, requestString);
        if (r.isSuccess()) {
        	ObjectMapper objectMapper = new ObjectMapper();
            try {
                List<CloudDeviceEntry> devices = objectMapper.readValue(JsonSanitizer.sanitize(r.getResponse()),
                        new TypeReference<List<CloudDeviceEntry>>() {
                });
                // Serials match case-insensitively and the first matching entry wins. A reply for
                // another account's devices simply finds no match.
                for (CloudDeviceEntry device : devices) {
                    if (device.getDeviceSn().equalsIgnoreCase(sn)) {
                        deviceName = device.getDeviceName();
                        break;
                    }
                }
            } catch (Exception ex) {
            	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler request cloud device name failed.: " + ex.getMessage());
            }
        } else {
        	AppLog.log(AppLog.LEVEL_SEVERE, "get cloud device name failed.");
        }
        AppLog.log(AppLog.LEVEL_DETAIL, "cloud device name: " + deviceName);

        return deviceName;
    }

    /**
     * On success this clears reloginPending. On failure it also saves the preference with cloud
     * use disabled, so a later auto-login through loginWithPreference sees that stored state.
     */
    public boolean loginWithAccount(String account, String password) {
        boolean isLoginSucceed = this.loginWebsite(new LoginRequest(account, this.encodePassword(password), this.defaultPlatform));
        if (isLoginSucceed) {
            this.reloginPending = false;
        } else {
            CloudPreference cloudPreference = this.getCloudPreference();
            cloudPreference.setCloudEnable(false);
            this.cloudPreferenceService.setCloudPreferenceWithEncryption(cloudPreference);
            AppLog.logInfo("Login website failed.");
        }
        return isLoginSucceed;
    }

    /**
     * Takes the same path as loginWithAccount but sends a social login request. The client type is
     * the fixed platform, and the platform field carries the social provider value.
     */
    public boolean loginWithSocial(String email, Integer platform, String pid) {
        SocialLoginRequest request = new SocialLoginRequest();
        request.setEmail(email);
        request.setClientType(this.defaultPlatform);
        request.setPlatform(platform);
        request.setPid(pid);

        boolean isLoginSucceed = this.loginWithSocialAccount(request);
        if (isLoginSucceed) {
            this.reloginPending = false;
        } else {
            CloudPreference cloudPreference = this.getCloudPreference();
            cloudPreference.setCloudEnable(false);
            this.cloudPreferenceService.setCloudPreferenceWithEncryption(cloudPreference);
            AppLog.logInfo("Social login website failed.");
        }
        return isLoginSucceed;
    }

    /**
     * Logs in again from the stored, decrypted preference. LoginRetryTask and ensureLoggedIn call
     * it. When the preference fails validation or auto-login is off, cloud use is disabled and
     * saved, and no request is made.
     */
    public boolean loginWithPreference() {
        CloudPreference cloudPreference = this.getCloudPreference();
        if (CloudPreferenceService.isCloudPreferenceValid(cloudPreference) && cloudPreference.isAutoLogin()) {
            if (cloudPreference.getPlatform() == -1) {
                // normal account
                boolean isLoginSucceed = this.loginWebsite(new LoginRequest(cloudPreference.getAccount(),
                        this.encodePassword(cloudPreference.getPassword()), this.defaultPlatform));
                if (isLoginSucceed) {
                    this.reloginPending = false;
                } else {
                    cloudPreference.setCloudEnable(false);
                    this.cloudPreferenceService.setCloudPreferenceWithEncryption(cloudPreference);
                    AppLog.logInfo("Login website failed.");
                }
                return isLoginSucceed;
            } else {
                // social account
                SocialLoginRequest request = new SocialLoginRequest();
                request.setEmail(cloudPreference.getEmail());
                request.setClientType(this.defaultPlatform);
                request.setPlatform(cloudPreference.getPlatform());
                request.setPid(cloudPreference.getPid());

                boolean isLoginSucceed = this.loginWithSocialAccount(request);
                if (isLoginSucceed) {
                    this.reloginPending = false;
                } else {
                    cloudPreference.setCloudEnable(false);
                    this.cloudPreferenceService.setCloudPreferenceWithEncryption(cloudPreference);
                    AppLog.logInfo("Socail login website failed.");
                }
                return isLoginSucceed;
            }
        } else {
            cloudPreference.setCloudEnable(false);
            this.cloudPreferenceService.setCloudPreferenceWithEncryption(cloudPreference);
            AppLog.logInfo("cloud preference is invalid, ignore login website.");
            return false;
        }
    }

    /**
     * Returns the server's "ts" value, or -1 when the preference, the setting or the OTP is
     * missing, no reply arrived, or parsing failed. Callers that sign requests treat -1 as a
     * reason to abort.
     */
    public long getServerTimeStamp() {
        long ts = -1;

        CloudPreference cloudPreference = this.getCloudPreference();
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
        if (cloudPreference != null && websiteSetting != null) {
            if (websiteSetting.getOtpKey() != null && !websiteSetting.getOtpKey().isEmpty()) {
                try {
                    OtpRequest otpRequest = new OtpRequest();
                    otpRequest.setOtp(websiteSetting.getOtpKey());
                    RequestResult requestResult = this.postOtpRequest(this.timestampUrl, otpRequest);
                    if (requestResult != null) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        CommonResponse commonResponse = objectMapper
                                .readValue(JsonSanitizer.sanitize(requestResult.getResponse()), CommonResponse.class);
                        if (commonResponse != null) {
                            // msg.data is turned back into text and parsed again as a tree so its
                            // "ts" field can be read. A missing field makes get return null and
                            // asLong throw inside the try, so ts keeps -1.
                            JsonNode data = objectMapper
                                    .readTree(JsonSanitizer.sanitize(commonResponse.msg.data.toString()));
                            ts = data.get("ts").asLong();
                        }
                    } else {
                        return -1;
                    }
                } catch (Exception ex) {
                	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler getServerTimeStamp failed: " + ex.getMessage());
                }
            }
        }

        return ts;
    }

    /**
     * Asks the cloud to authorize a control action. The request carries the stored OTP, the action
     * OTP, the action type idx and the caller's ts. It returns true only when a signed request
     * gets a reply whose result is true.
     */
    public boolean cloudControlVerify(String actOtp, int idx, long ts) {
        CloudPreference cloudPreference = this.getCloudPreference();
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
        if (cloudPreference != null && websiteSetting != null) {
            if (websiteSetting.getOtpKey() != null && !websiteSetting.getOtpKey().isEmpty()) {
                ControlRequest request = new ControlRequest();
                request.setOtp(websiteSetting.getOtpKey());
                request.setActOtp(actOtp);
                request.setType(idx);
                request.setTs(ts);

                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    long serverTimeStamp = this.getServerTimeStamp();
                    if (serverTimeStamp == -1) {
                        return false;
                    }

                    // The HMAC covers the request as serialized with the plain OTP, keyed by the
                    // decimal text of the server timestamp. A timestamp of 1234567890 gives the
                    // key "1234567890". The lowercase hex is then appended to the OTP, so signing
                    // must come after every other field is set.
                    String hmac = CryptoUtils.hmacSha512(objectMapper.writeValueAsString(request), String.valueOf(serverTimeStamp));
                    request.setOtp(request.getOtp() + hmac.toLowerCase());

                    RequestResult requestResult = this.postOtpRequest(this.controlVerifyUrl, request);
                    if (requestResult == null) {
                        return false;
                    }

                    CommonResponse commonResponse = objectMapper
                            .readValue(JsonSanitizer.sanitize(requestResult.getResponse()), CommonResponse.class);
                    if (commonResponse == null || !commonResponse.result) {
                        return false;
                    }

                    return true;
                } catch (Exception ex) {
                	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler cloudControlVerify failed: " + ex.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Gets the MQ broker credentials with a signed request and hands them to the shared
     * EmqConnectionManager. The server timestamp is fetched first, so an unreachable server
     * returns false before any other work.
     */
    public boolean fetchMqUser() {
        long ts = this.getServerTimeStamp();
        if (ts == -1) {
            return false;
        }

        CloudPreference cloudPreference = this.getCloudPreference();
        Random rnd = new Random();
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
        if (cloudPreference != null && websiteSetting != null) {
            if (websiteSetting.getOtpKey() == null || websiteSetting.getOtpKey().isEmpty()) {
                return false;
            }
        }else {
        	return false;
        }

        MqUserRequest mqUserRequest = new MqUserRequest();
        mqUserRequest.setOtp(websiteSetting.getOtpKey());
        // nextInt(9999) gives a value from 0 to 9998. The value is part of the signed JSON, so it
        // changes the HMAC on each call.
        mqUserRequest.setRandom(rnd.nextInt(9999));

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String hmac = CryptoUtils.hmacSha512(objectMapper.writeValueAsString(mqUserRequest), String.valueOf(ts));
            // When serialization fails, the error is only logged, and the request goes out with
            // the unsigned OTP.
            mqUserRequest.setOtp(mqUserRequest.getOtp() + hmac.toLowerCase());
        } catch (JsonProcessingException ex) {
        	AppLog.log(AppLog.LEVEL_SEVERE, "fetchMQUser JsonProcessingException parse response failed");
        }

        try {
        	AppLog.log(AppLog.LEVEL_DETAIL, "Send REQUEST_URL_EMQ_USER Request");
            RequestResult requestResult = postOtpRequest(mqUserUrl, mqUserRequest);
            
            if (requestResult == null) {
                return false;
            }
            
            AppLog.log(AppLog.LEVEL_DETAIL, "Serialize response");
            String sanitizedResponse = JsonSanitizer.sanitize(requestResult.getResponse());
            AppLog.log(AppLog.LEVEL_DETAIL, "mapper json value");
            CommonResponse commonResponse = objectMapper.readValue(sanitizedResponse, CommonResponse.class);
            
            if (commonResponse == null || !commonResponse.result) {
                return false;
            }
            
            AppLog.log(AppLog.LEVEL_DETAIL, "parsing response body");
            JsonNode data = null;
            try {
            	// If readTree throws, data stays null, and the next get throws inside the outer
            	// try, which returns false.
            	data = objectMapper.readTree(JsonSanitizer.sanitize(commonResponse.msg.data.toString()));
			} catch (IOException ex) {
				AppLog.log(AppLog.LEVEL_SEVERE, "fetchMQUser readTree failed");
			}
            mqUsername = data.get(this.usernameKey.getValue()).asText();
            mqPassword = data.get(this.passwordKey.getValue()).asText();
            // The credentials are stored in this handler and also passed to the connection
            // manager, so a later broker connection can use them.
            EmqConnectionManager.getSharedInstance().setCredentials(mqUsername, mqPassword);
            return true;
        } catch (Exception ex) {
        	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler fetchMQUser parse response failed: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Serializes the request and posts it. Returns the result whenever a reply arrived, including
     * one marked -2 for an expired OTP. Returns null on a transport or serialization failure, so
     * callers must check for null.
     */
    public RequestResult postOtpRequest(String url, OtpRequest request) {
        try {
            AppLog.log(AppLog.LEVEL_DETAIL, "send request2");
            ObjectMapper objectMapper = new ObjectMapper();
            String requestString = objectMapper.writeValueAsString(request);
            RequestResult r = this.postJson(url, requestString);
            if (r.isSuccess()) {
                return r;
            }
        } catch (Exception ex) {
        	AppLog.logInfo("WebsiteHandler request2 Unexcepted exception occurred!!: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Uses the device-info login endpoint, not loginUrl. The reply is read as a WebsiteSetting,
     * and its flag decides the outcome. On success the whole setting, including the new OTP key,
     * is stored and otpExpired is cleared.
     */
    public boolean loginWebsite(LoginRequest request) {
        boolean isLoginSucceed = false;

        try {
        	ObjectMapper objectMapper = new ObjectMapper();
            String requestString = objectMapper.writeValueAsString(request);
            AppLog.log(AppLog.LEVEL_DETAIL, "request login website ");
            RequestResult r = this.postJson(this.loginWithDeviceUrl, requestString);
            if (r.isSuccess()) {
                WebsiteSetting websiteSetting = objectMapper.readValue(JsonSanitizer.sanitize(r.getResponse()),
                        WebsiteSetting.class);
                isLoginSucceed = websiteSetting.getFlag();
                if (isLoginSucceed) {
                	AppLog.log(AppLog.LEVEL_DETAIL, "logging website success! store website setting.");
                    this.websiteSettingService.setWebsiteSetting(websiteSetting);
                    this.otpExpired = false;
                } else {
                	AppLog.log(AppLog.LEVEL_SEVERE, "logging website failed!!!");
                }
            }
        } catch (Exception ex) {
        	AppLog.logInfo("WebsiteHandler loginWebsite Unexcepted exception occurred!!: " + ex.getMessage());
        }

        return isLoginSucceed;
    }

    /**
     * Sends the social identity with a code derived from the current time instead of a password.
     * On success it stores the returned WebsiteSetting the same way loginWebsite does.
     */
    public boolean loginWithSocialAccount(SocialLoginRequest request) {
        boolean isLoginSucceed = false;

        try {
        	ObjectMapper objectMapper = new ObjectMapper();
            // The code is the lowercase HMAC-SHA512 of the Unix time in whole seconds, keyed by
            // the decrypted device secret. A clock of 1234567890123 ms signs the text
            // "1234567890". A wrong device clock therefore changes the code that is sent.
            request.setCode(CryptoUtils.hmacSha512(String.valueOf(System.currentTimeMillis() / 1000),
                    CryptoUtils.decrypt(DeviceConfig.getUsn(), DeviceConfig.getHmac(), cipherKey)).toLowerCase());

            String requestString = objectMapper.writeValueAsString(request);
            AppLog.log(AppLog.LEVEL_DETAIL, "request login website social account");
            RequestResult r = this.postJson(this.loginUrl, requestString);
            if (r.isSuccess()) {
                WebsiteSetting websiteSetting = objectMapper.readValue(JsonSanitizer.sanitize(r.getResponse()),
                        WebsiteSetting.class);
                isLoginSucceed = websiteSetting.getFlag();
                if (isLoginSucceed) {
                	AppLog.log(AppLog.LEVEL_DETAIL, "logging website success! store website setting.");
                    this.websiteSettingService.setWebsiteSetting(websiteSetting);
                    this.otpExpired = false;
                } else {
                	AppLog.log(AppLog.LEVEL_SEVERE, "logging website failed!!!");
                }
            }
        } catch (Exception ex) {
        	AppLog.logInfo("WebsiteHandler loginWebsiteBySocialAccount Unexcepted exception occurred!!: " + ex.getMessage());
        }

        return isLoginSucceed;
    }

    /**
     * Logs out only with a stored preference, a non-empty OTP, and either a plain account or a
     * social account with a non-blank pid. Any other case returns false without a request. Success
     * clears the stored website setting.
     */
    public boolean logoutWebsite() {
        boolean isLogoutSucceed = false;

        CloudPreference cloudPreference = this.getCloudPreference();
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
        if (cloudPreference == null || websiteSetting == null) {
            return isLogoutSucceed;
        }

        if (websiteSetting.getOtpKey() == null || websiteSetting.getOtpKey().isEmpty()) {
            return isLogoutSucceed;
        }

        if (cloudPreference.getPlatform() == -1
                || (cloudPreference.getPlatform() != -1 && cloudPreference.getPid() != null
                        && !cloudPreference.getPid().trim().isEmpty())) {
            // normal account, or social account with a pid: proceed with logout
        } else {
            return isLogoutSucceed;
        } 
        
        LogoutRequest logoutRequest = new LogoutRequest(websiteSetting.getOtpKey(), this.logoutType);
        try {
        	ObjectMapper objectMapper = new ObjectMapper();
            String requestString = objectMapper.writeValueAsString(logoutRequest);
            AppLog.log(AppLog.LEVEL_DETAIL, "request logout web site ");
            RequestResult requestResult = this.postJson(this.logoutUrl, requestString);
            if (requestResult.isSuccess()) {
                LogoutResponse logoutResponse = objectMapper.readValue(JsonSanitizer.sanitize(requestResult.getResponse()),
                        LogoutResponse.class);
                // The logout reply uses a capitalized Flag field and its own response type, unlike
                // the CommonResponse result used elsewhere.
                isLogoutSucceed = logoutResponse.Flag;
                if (isLogoutSucceed) {
                	AppLog.log(AppLog.LEVEL_DETAIL, "logout website success! clear website setting.");
                    this.websiteSettingService.clearWebsiteSetting();
                } else {
                	AppLog.log(AppLog.LEVEL_SEVERE, "logout website failed!!!");
                }
            }
        } catch (Exception ex) {
        	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler logoutWebsite exception: " + ex.getMessage());
        }

        return isLogoutSucceed;
    }

    /**
     * A fresh HTTP client is created and closed for every call, so no connection state carries
     * over between requests. Any received reply, whatever its HTTP status, is returned as a
     * success with the raw body. On an exception the result's code becomes -1.
     */
    private RequestResult postJson(String url, String data) {
        RequestResult result = new RequestResult();

        CloseableHttpClient client = HttpClientFactory.createHttpClient(this.clientId);
    	
        if(client != null)
        {
       	 try {
					HttpPost httpPost = new HttpPost(url);
					httpPost.setHeader("Content-type", "application/json");
					httpPost.setEntity(new StringEntity(data));
					
					result = client.execute(httpPost, 
											new HttpClientResponseHandler<RequestResult>() {
												 @Override
												 public RequestResult handleResponse(ClassicHttpResponse response) throws IOException, ParseException {
											                final HttpEntity entity = response.getEntity();
											                AppLog.log(AppLog.LEVEL_DETAIL, "get response");
											                // The body is decoded as UTF-8 in every case, so
											                // callers always receive text to sanitize and parse.
											                String resp = EntityUtils.toString(entity, "UTF-8");
											        		RequestResult result = new RequestResult();
											        		result.setSuccess(true);
											        		result.setResponse(resp);
											            	result.setCode(0);    
											            	// The expired-OTP check is a plain substring search
											            	// of the whole body. When it matches, the relogin is
											            	// queued on the response-handling thread before the
											            	// result returns.
											            	if(result.getResponse().contains(otpExpiredMessage)) {
											            		result.setCode(-2);
										    					scheduleReLogin();
											    			}
											        	 	return result;    
											            }
											        }
					);
				} catch (Exception ex) {
					result.setCode(-1);
					AppLog.logInfo("WebsiteHandler request Unexcepted exception occurred!!: " + ex.getMessage());
				}
				// Closing sits in its own try, so a failure to close is logged and does not
				// replace the result already obtained.
				try {
					client.close();
				} 
				catch (Exception ex) {
					AppLog.logInfo("Failed to close HttpClient: " + ex.getMessage());
				}
        }
        return result;
    }

    /**
     * Queues a LoginRetryTask with no delay on the shared Timer, so the login runs on the Timer
     * thread and not inside the HTTP call. reloginPending is not set here, so replies that arrive
     * before a retry has failed can each queue a task.
     */
    private void scheduleReLogin() {
		  if(!this.reloginPending) {
			  LoginRetryTask task = new LoginRetryTask(this);
			  this.scheduler.schedule(task, 0);
		  }
    }

    public void setReloginPending(boolean reloginPending) {
        this.reloginPending = reloginPending;
    }

    /**
     * Returns false without any request when no OTP is stored. A transport failure or an
     * unparsable reply also returns false.
     */
    public boolean verifyOtp() {
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
        if (websiteSetting == null || websiteSetting.getOtpKey() == null || websiteSetting.getOtpKey().isEmpty()) {
            return false;
        }

        OtpCheckRequest checkRequest = new OtpCheckRequest();
        checkRequest.setOtp(websiteSetting.getOtpKey());
        checkRequest.setExtend(true);
        // Every reply counts as a success in postJson, so the reply's result decides: an expired
        // or invalid OTP answers false.
        RequestResult requestResult = this.checkOtp(checkRequest);
        if (requestResult == null || !requestResult.isSuccess()) {
            return false;
        }
        try {
            CommonResponse commonResponse = new ObjectMapper()
                    .readValue(JsonSanitizer.sanitize(requestResult.getResponse()), CommonResponse.class);
            return commonResponse != null && commonResponse.result;
        } catch (Exception ex) {
            AppLog.logInfo("WebsiteHandler verifyOtp exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Renames this device in the cloud and sends the host's whole-hour UTC offset. A dcode that is
     * missing or not positive triggers refetchDeviceDetails first, and the dcode is read again
     * from the details it stores. On success the new name is also saved locally.
     */
    public boolean updateDevice(String deviceName) {
        Long dcode = this.cloudDeviceDetailsStatusService.getCloudDeviceDetailsStatus().getDcode();
        if (dcode == null || dcode <= 0) {
        	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler updateDevice has a problem: no dcode=" + dcode);
            if(!this.refetchDeviceDetails()) {
            	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler updateDevice failed to refetch dcode");
                return false;
            }else {
                dcode = this.cloudDeviceDetailsStatusService.getCloudDeviceDetailsStatus().getDcode();
                AppLog.log(AppLog.LEVEL_DETAIL, "WebsiteHandler updateDevice refetch dcode success");
            }
        }

        CloudPreference cloudPreference = this.getCloudPreference();
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
            
        if (cloudPreference == null || websiteSetting == null || websiteSetting.getOtpKey() == null || websiteSetting.getOtpKey().isEmpty()) {
            AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler updateDevice failed: Content of preference or websiteSetting has problem");
            return false;
        }

        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.setOtp(websiteSetting.getOtpKey());
        updateRequest.setDcode(dcode);
        
        updateRequest.setDeviceName(deviceName);
        updateRequest.setTimeZone(this.getTimeZoneOffsetHours());

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            long ts = this.getServerTimeStamp();
            if (ts == -1) {
            	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler updateDevice failed: getServerTimeStamp="+ts);
                return false;
            }

            // The signing matches cloudControlVerify: the HMAC is taken over the request
            // serialized with the plain OTP, keyed by the server timestamp text, and its lowercase
            // hex is appended to the OTP.
            String hmac = CryptoUtils.hmacSha512(objectMapper.writeValueAsString(updateRequest),
                    String.valueOf(ts));
            updateRequest.setOtp(updateRequest.getOtp() + hmac.toLowerCase());

            RequestResult requestResult = this.postOtpRequest(this.updateDeviceUrl, updateRequest);
            if (requestResult != null && requestResult.isSuccess()) {
                CommonResponse commonResponse = objectMapper
                        .readValue(JsonSanitizer.sanitize(requestResult.getResponse()), CommonResponse.class);
                // A reply whose result is false falls past this block to the final log line and
                // returns false.
                if (commonResponse != null && commonResponse.result) {
                    CloudDeviceInfo cloudDeviceInfo = new CloudDeviceInfo();
                    cloudDeviceInfo.setDeviceName(updateRequest.getDeviceName());
                    this.cloudDeviceInformationService.setCloudDeviceInfo(cloudDeviceInfo);

                    return true;
                }
            }
            else {
            	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler updateDevice request2 failed");
            	return false;
            }
        } catch (Exception ex) {
        	AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler updateDevice deviceName / timeZone failed: " + ex.getMessage());
        }

        AppLog.log(AppLog.LEVEL_SEVERE, "WebsiteHandler updateDevice failed: Content of preference or websiteSetting has problem");
        return false;
    }

    /**
     * Uses the raw offset, so daylight saving is ignored. Integer division truncates toward zero:
     * 19800000 ms (UTC+5:30) gives 5, and -12600000 ms (UTC-3:30) gives -3.
     */
    private int getTimeZoneOffsetHours() {

        TimeZone timezone = TimeZone.getDefault();
        String timezoneName = timezone.getID();
        AppLog.log(AppLog.LEVEL_DETAIL, "WebsiteHandler getTimeZone Current Time Zone: " + timezoneName);

        int timezoneOffset = timezone.getRawOffset();
        AppLog.log(AppLog.LEVEL_DETAIL, "WebsiteHandler getTimeZone UTC RawOffset in milliseconds: " + timezoneOffset);

        int timezoneOffsetHours = timezoneOffset / (60 * 60 * 1000);
        AppLog.log(AppLog.LEVEL_DETAIL, "WebsiteHandler getTimeZone UTC Time zone offset in hours: " + timezoneOffsetHours);

        return timezoneOffsetHours;

    }

    /**
     * Needs both a stored OTP and a non-empty local serial, and otherwise returns false without a
     * request. The details are fetched and stored through updateCloudDeviceDetails, and
     * updateDevice relies on that to obtain a dcode.
     */
    public boolean refetchDeviceDetails() {
        WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
        if (websiteSetting == null || websiteSetting.getOtpKey() == null || websiteSetting.getOtpKey().isEmpty()) {
            return false;
        }

        DeviceInformation deviceInformation = this.deviceInformationService.getDeviceInformationWithSnComplete();
        if (deviceInformation == null || deviceInformation.getSerialNumber() == null
                || deviceInformation.getSerialNumber().isEmpty()) {
            return false;
        }

        DeviceDetailsRequest deviceDetailsRequest = new DeviceDetailsRequest();
        deviceDetailsRequest.setOtp(websiteSetting.getOtpKey());
        deviceDetailsRequest.setDeviceSn(deviceInformation.getSerialNumber());

        return this.updateCloudDeviceDetails(deviceDetailsRequest);
    }
    
    /**
     * A reply with result false replaces the stored details with a blank CloudDeviceDetailsStatus,
     * so the earlier dcode is dropped, and returns false. On success, dcode is taken from msg
     * rather than from details.
     */
    private boolean updateCloudDeviceDetails(DeviceDetailsRequest deviceDetailsRequest) {
        try {
        	ObjectMapper objectMapper = new ObjectMapper();
            String requestString = objectMapper.writeValueAsString(deviceDetailsRequest);
            AppLog.log(AppLog.LEVEL_DETAIL, "request update cloud device details ");
            RequestResult requestResult = this.postJson(this.deviceDetailsUrl, requestString);
            if (!requestResult.isSuccess()) {
                return false;
            }

            DeviceDetailsResponse deviceDetailsResponse = objectMapper
                    .readValue(JsonSanitizer.sanitize(requestResult.getResponse()), DeviceDetailsResponse.class);
            if (deviceDetailsResponse.result) {
                // The details node is turned back into text and parsed into the stored model. The
                // dcode comes from the sibling msg field and is set afterwards.
                CloudDeviceDetailsStatus cloudDeviceDetailsStatus = objectMapper
                        .readValue(JsonSanitizer.sanitize(deviceDetailsResponse.msg.details.toString()),
                                CloudDeviceDetailsStatus.class);
                cloudDeviceDetailsStatus.setDcode(deviceDetailsResponse.msg.dcode);
                // The return value reflects whether the details were stored, not only whether the
                // server answered.
                return this.cloudDeviceDetailsStatusService.setCloudDeviceDetailsStatus(cloudDeviceDetailsStatus);
            } else {
                CloudDeviceDetailsStatus cloudDeviceDetailsStatus = new CloudDeviceDetailsStatus();
                this.cloudDeviceDetailsStatusService.setCloudDeviceDetailsStatus(cloudDeviceDetailsStatus);
                return false;
            }
        } catch (Exception ex) {
        	AppLog.logInfo("WebsiteHandler updateCloudDeviceDetails Unexcepted exception occurred!!: " + ex.getMessage());
        }
        
        return false;
    }
    
    /**
     * Returns the postJson result, including code -2 when the OTP has expired. Returns null only
     * when serialization throws. Callers read getCode or isSuccess from the result.
     */
    private RequestResult checkOtp(OtpCheckRequest request) {
    	RequestResult checkOtpResult = null;
        try {
        	ObjectMapper objectMapper = new ObjectMapper();
            String requestString = objectMapper.writeValueAsString(request);
            AppLog.log(AppLog.LEVEL_DETAIL, "request check extand o");
            checkOtpResult = this.postJson(this.otpCheckUrl, requestString);
        } catch (Exception ex) {
        	AppLog.logInfo("WebsiteHandler checknExtandOtp Unexcepted exception occurred!!: " + ex.getMessage());
        }
        return checkOtpResult;
    }
    
    /**
     * A missing setting or an empty account code counts as not logged in. ensureLoggedIn depends
     * on this test.
     */
    public boolean isAccountCodeMissing() {
    	WebsiteSetting ws = this.websiteSettingService.getWebsiteSetting();
        if (ws == null 
                || ws.getAcode() == null 
                || ws.getAcode().isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * Presence of the account code is taken as being logged in, so this makes no network call in
     * that case. Otherwise it runs loginWithPreference and returns its result.
     */
    public boolean ensureLoggedIn() {
    	if (this.isAccountCodeMissing()) {
    		AppLog.log(AppLog.LEVEL_DETAIL, "Need to login.");
            return this.loginWithPreference();
        }
    	return true;
    }
    
    /**
     * Fetches new MQ credentials unless the connection manager reports both that its callback
     * exists and that the broker accepted the connection.
     */
    public boolean ensureMqUserFetched() {
    	if(EmqConnectionManager.getSharedInstance().isCallbackCreated() && EmqConnectionManager.getSharedInstance().isConnectAccepted()) {
    		return true;
    	}
    	AppLog.log(AppLog.LEVEL_DETAIL, "Need to fetch.");
    	return this.fetchMqUser();
    }
    
    /**
     * Runs on the scheduler thread. It stores the inverse of the login result, so a failed retry
     * blocks further retries until some later successful login clears the flag.
     */
    class LoginRetryTask extends TimerTask {
        WebsiteHandler website;

        public LoginRetryTask(WebsiteHandler website) {
            this.website = website;
        }

        @Override
        public void run() {
            boolean success = website.loginWithPreference();
            website.setReloginPending(!success);
        }
    }
    
    /**
     * Reads the shared services of the enclosing handler. It sends the UPS status records for the
     * configured duration, tagged with the local serial, which may be null. A duration that is
     * null or not positive is only logged.
     */
    class UpsStatusReportTask extends TimerTask {
    	private Integer duration = null;
    	public UpsStatusReportTask(Integer duration) {
    		this.duration = duration;
    	}
    	@Override
    	public void run() {
    		if(duration != null && duration > 0) {
    			UpsStatusLog log = new UpsStatusLog();
    	    	DeviceInformation deviceInformation = deviceInformationService.getDeviceInformationWithSnComplete();
    	    	log.dsn = deviceInformation == null ? null : deviceInformation.getSerialNumber();
    	    	log.logs = upsStatusRecordService.getUpsStatusRecordWithTimeLength(duration);
            	reportUpsStatusRecord(log);
    		}
    		else {
    			AppLog.log(AppLog.LEVEL_SEVERE, "Async report ups status record to cloud website failed due to invaild duration");
    		}
        }
    }
    
    /**
     * Starts an asynchronous UPS status upload when the stored event mask has this event's bit set
     * and the log duration is positive. The upload runs on the shared Timer with no delay, so the
     * caller never waits for the network.
     */
    public void onWebsiteEvent(CloudWebsiteEvent.EventType eventType) {
    	WebsiteSetting websiteSetting = this.websiteSettingService.getWebsiteSetting();
    	if(websiteSetting != null) {
    		AppLog.log(AppLog.LEVEL_DETAIL, "cloud website event setting, evt_log_send: " + websiteSetting.getEvt_log_send() + ", evt_log_dur: " + websiteSetting.getEvt_log_dur());
    		
    		// Example: an evt_log_send of "5" is binary 0101. Events with values 0 and 2 trigger
    		// an upload, and the event with value 1 does not.
    		if(	websiteSetting.getEvt_log_send() != null && !websiteSetting.getEvt_log_send().isEmpty() &&
    			websiteSetting.getEvt_log_dur() != null && websiteSetting.getEvt_log_dur() > 0 &&
    			isEventBitSet(websiteSetting.getEvt_log_send(), eventType)) {
                AppLog.log(AppLog.LEVEL_DETAIL, "Async report ups status record to cloud website");
    			UpsStatusReportTask task = new UpsStatusReportTask(websiteSetting.getEvt_log_dur());
   	    		this.scheduler.schedule(task, 0);
        	}
    	} else {
    		AppLog.log(AppLog.LEVEL_DETAIL, " website setting is null.");
    	}
    }

    /**
     * Interprets the hex string as a bit field (least significant bit at index 0)
     * and reports whether the bit for the given event is set.
     */
    public static boolean isEventBitSet(String cloudEvtStr, CloudWebsiteEvent.EventType evtType) {
        // Example "12": the character '1' places a bit at index 4, and '2' (binary 10) places one
        // at index 1, which matches hex 0x12 = 10010. A non-hex character makes Integer.parseInt
        // throw NumberFormatException, which is not caught here. An empty string yields a
        // zero-length array, so the result is false.
        boolean bitSet = false;
        
        int[] bitArray = new int[cloudEvtStr.length() * 4];
        for (int i = 0; i < cloudEvtStr.length(); i++) {
            // toBinaryString drops leading zeros, so the offset 4 - length places a short pattern
            // in the low bits of its nibble. The array is filled from its top end, so the first
            // character becomes the highest nibble.
            String binaryString = Integer.toBinaryString(Integer.parseInt(String.valueOf(cloudEvtStr.charAt(i)), 16));
            for (int j = 0; j < binaryString.length(); j++) {
                bitArray[bitArray.length - 1 - (i * 4 + 4 - binaryString.length() + j)] = Integer.valueOf(String.valueOf(binaryString.charAt(j)));
            }
        }

        int evtIndex = evtType.value();
        // An event value outside the mask width, for example 9 with a two-digit mask of 8 bits, is
        // treated as unset instead of failing.
        if (evtIndex < 0 || evtIndex >= bitArray.length) {
            return bitSet;
        }

        if (bitArray[evtIndex] == 1) {
            bitSet = true;
        }

        return bitSet;
    }
    
    /**
     * Posts the log to the device-host status endpoint. Returns true only when a reply arrived and
     * its result is true. A transport failure, a parse error or a false result returns false.
     */
    private boolean reportUpsStatusRecord(UpsStatusLog log) {
    	 try {
    		 boolean result = false;
			 ObjectMapper objectMapper = new ObjectMapper();
			 String requestString = objectMapper.writeValueAsString(log);
			 AppLog.log(AppLog.LEVEL_DETAIL, "report ups status record, request");
			 RequestResult requestResult = this.postJson(this.reportStatusUrl, requestString);
			 if (!requestResult.isSuccess()) {
			     return false;
			 }
			 CommonResponse commonResponse = objectMapper.readValue(JsonSanitizer.sanitize(requestResult.getResponse()), CommonResponse.class);
			 result = (commonResponse != null) && commonResponse.result;
			 if (result) {
			   AppLog.log(AppLog.LEVEL_DETAIL, "report ups status record list success!");
			 } else {
			     AppLog.log(AppLog.LEVEL_SEVERE, "report ups status record list failed!!!");
			 }
			 return result;
		} 
    	catch (Exception ex) {
			AppLog.logInfo("WebsiteHandler reportUpsStatusRecord exception: " + ex.getMessage());
		}
    	return false;
    }

    /**
     * The state parameter is the session object as JSON, base64-encoded from UTF-8. It is appended
     * to the redirect-host social login page with the platform number. Returns "" when the session
     * cannot be serialized.
     */
    public String buildSocialLoginUrl(int type, UserSession sessionInfo) {
        String socialUrl = "";
        ObjectMapper objectMapper = new ObjectMapper();
        try {
        	String base = CryptoUtils.base64EncodeUtf8(objectMapper.writeValueAsString(sessionInfo));
            socialUrl = this.socialLoginUrl + "?platform=" + type + "&state=" + base;
        } catch (JsonProcessingException ex) {
        	AppLog.logException(ex);
        }

        return socialUrl;
    }

    /**
     * Reads the social account linked to the session's app name, time and uid. When the reply's
     * result is true, it returns a LoginResult with the email, pid and platform. It returns null
     * for a transport failure, a false result (whose error body is logged) or a parse error.
     */
    public LoginResult getSocialInfo(UserSession userSession) {
        try {
        	SocialInfoRequest socialInfoRequest = new SocialInfoRequest();
            socialInfoRequest.setSw(userSession.getAppName());
            socialInfoRequest.setTime(userSession.getTime());
            socialInfoRequest.setUid(userSession.getUid());
            
            ObjectMapper objectMapper = new ObjectMapper();
            String requestString = objectMapper.writeValueAsString(socialInfoRequest);

            AppLog.log(AppLog.LEVEL_DETAIL, "request get social info");
            RequestResult r = this.postJson(this.socialInfoUrl, requestString);
            if (!r.isSuccess()) {
                return null;
            }

            SocialInfoResponse socialInfoResponse = objectMapper
                    .readValue(JsonSanitizer.sanitize(r.getResponse()), SocialInfoResponse.class);
            if (socialInfoResponse.getResult()) {
                LoginResult loginResult = new LoginResult();
                loginResult.setEmail(socialInfoResponse.getData().getSocialAccount().getEmail());
                loginResult.setPid(socialInfoResponse.getData().getSocialAccount().getPid());
                loginResult.setPlatform(socialInfoResponse.getData().getSocialAccount().getPlatform());
                return loginResult;
            } else {
            	AppLog.logInfo(socialInfoResponse.getError().getBody());
            }

        } catch (Exception ex) {
        	AppLog.logInfo("WebsiteHandler getSocialInfo Unexcepted exception occurred!!: " + ex.getMessage());
        }

        return null;
    }
    
    /**
     * Reflects the constructor's OTP check or the most recent successful login. postJson's -2 code
     * does not update it.
     */
    public boolean isOtpExpired() {
        return this.otpExpired;
    }

    public boolean getReloginPending() {
        return this.reloginPending;
    }

    public String getPid() {
        return this.pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
    
    public String getMqUsername() {
        return this.mqUsername;
    }

    public String getMqPassword() {
        return this.mqPassword;
    }

    /**
     * Resets only this handler's fields. It does not call EmqConnectionManager, which keeps
     * whatever fetchMqUser passed to it.
     */
    public void clearMqCredentials() {
        this.mqUsername = "";
        this.mqPassword = "";
    }
}
