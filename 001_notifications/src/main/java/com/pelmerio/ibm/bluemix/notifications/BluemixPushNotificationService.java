/*
 * Sends push notifications through the IBM Cloud push service. send checks that the base URL and
 * appSecret are set, builds an HTTP client authenticated by an appSecret header, and turns the
 * recipient and notification into a JSON message with composeJson. It posts that message to the
 * app's messages endpoint and returns the messageId from the reply. Configuration arrives through
 * bean setters, which must be called before send. toSettingsJson and the nested FirebaseOptions
 * write part of that configuration back out as JSON under fixed property names.
 */
package com.pelmerio.ibm.bluemix.notifications;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.services.notifications.PushNotification;
import com.pelmerio.j2ee.services.notifications.PushNotificationException;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.j2ee.services.notifications.PushRecipient;
import com.pelmerio.j2ee.services.notifications.PushRecipient.TYPE;

/**
 * Push Notification emitter for Bluemix.
 */
public class BluemixPushNotificationService implements PushNotificationService {
    
    /**
     * Application id used as a path segment of the messages endpoint and written as appId by
     * toSettingsJson.
     */
    private String appGuid;
    private String url;
    private String adminUrl; 
    private String appSecret;
    private String clientSecret;
    /**
     * When true, every client made by createHttpClient is switched to accept any SSL certificate.
     */
    private boolean trustAllSSLCertificates;
    
    /**
     * Optional block; toSettingsJson nests it only when it is non-null.
     */
    private FirebaseOptions firebaseOptions;

    public BluemixPushNotificationService() {
    }
    
    public String getAppGuid() {
        return appGuid;
    }

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAdminUrl() {
        return adminUrl;
    }

    public void setAdminUrl(String adminUrl) {
        this.adminUrl = adminUrl;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
    
    public boolean isTrustAllSSLCertificates() {
        return trustAllSSLCertificates;
    }

    public void setTrustAllSSLCertificates(boolean trustAllSSLCertificates) {
        this.trustAllSSLCertificates = trustAllSSLCertificates;
    }

    /**
     * Builds a fresh client for each call, rooted at the configured base URL, that sends the
     * appSecret value in a header named appSecret. send relies on this, so the URL and secret must
     * be set first.
     */
    public HttpClient createHttpClient() {
        HttpClient.HeaderAuthenticator auth = new HttpClient.HeaderAuthenticator();
            auth.add("appSecret", getAppSecret());
        HttpClient client = Platform.getService(HttpClientService.class).createHttpClient(getUrl(), auth);
        if(isTrustAllSSLCertificates()) {
            client.setTrustAllSSLCertificates(true);
        }
        return client;
    }

    /**
     * Sends one notification and returns the service's message id. Only JsonException from
     * building or posting is wrapped in PushNotificationException; validation and composeJson
     * failures propagate as they are.
     */
    @Override
    public String send(PushRecipient recipient, PushNotification notification) throws PushNotificationException {
        // URL is checked before appSecret, so when both are missing the error names the URL.
        if(StringUtil.isEmpty(url)) {
            throw new PushNotificationException(null,"Missing IBM Cloud push notifications URL");
        }
        if(StringUtil.isEmpty(appSecret)) {
            throw new PushNotificationException(null,"Missing IBM Cloud push notifications appSecret");
        }
        
        try {
            HttpClient client = createHttpClient();
            
            JsonObject payload = composeJson(recipient,notification);
            // Path segments are appended to the base URL to form v1/apps/<appGuid>/messages; the
            // reply is cast to JsonObject.
            JsonObject res = (JsonObject) client.postAsJson(new String[]{"v1","apps",getAppGuid(),"messages"}, null, new HttpClient.HttpContentJson(payload));
            
            return res.getString("messageId");
        } catch(JsonException ex) {
            throw new PushNotificationException(ex);
        }
    }
    
    /**
     * Builds the request body from up to four parts: optional platform settings, an optional
     * target, an optional message and a validate flag of false. A recipient with no platform flags
     * set yields no settings key at all.
     */
    protected JsonObject composeJson(PushRecipient recipient, PushNotification notification) throws PushNotificationException {
        JsonObject payload = new JsonObject();
        
        // Recipient
        JsonObject settings = new JsonObject();
        JsonObject ios = null;
        // Each platform flag adds its own settings object; these same objects later receive the
        // custom payload.
        if(recipient.isIos()) {
            ios = new JsonObject();
            settings.put("apns", ios);
                ios.put("type","default");
        }
        JsonObject android = null;
        if(recipient.isAndroid()) {
            android = new JsonObject();
            settings.put("gcm", android);
                android.put("style", JsonObject.of("type","null"));
                android.put("priority","default");
                android.put("visibility","public");
        }
        JsonObject web = null;
        // firefoxWeb and chromeWeb share one object, so the payload put into web appears under
        // both keys. safariWeb gets a separate empty object and never receives the payload.
        if(recipient.isWeb()) {
            web = new JsonObject();
            settings.put("firefoxWeb", web);
            settings.put("chromeWeb", web);
            JsonObject safariWeb = new JsonObject();
            settings.put("safariWeb", safariWeb);
        }

        // A missing type is inferred from ids. For example, type null with ids {"u1"} becomes
        // USERID and targets userIds ["u1"]; type null with ids null becomes ALL. Type null with
        // an empty array also becomes USERID and then fails the empty-list check.
        TYPE type = recipient.getType();
        String[] ids = recipient.getIds();
        if(type==null) {
            if(ids!=null) {
                type = TYPE.USERID;
            } else {
                type = TYPE.ALL;
            }
        }
        // ALL adds no target key, which leaves the message untargeted.
        if(type!=TYPE.ALL) {
            JsonObject target = new JsonObject();
            payload.put("target", target);
            if(type==TYPE.USERID) {
                // User, device and tag targets all require at least one id. Each copies ids in
                // their original order without removing duplicates.
                if(StringArray.isEmpty(ids)) {
                    throw new PushNotificationException(null,"Empty list of user IDs");
                }
                JsonArray array = new JsonArray();
                for(int i=0;i<ids.length;i++) {
                    array.add(ids[i]);
                }
                target.put("userIds", array);
            } else if(type==TYPE.DEVICEID) {
                if(StringArray.isEmpty(ids)) {
                    throw new PushNotificationException(null,"Empty list of device IDs");
                }
                JsonArray array = new JsonArray();
                for(int i=0;i<ids.length;i++) {
                    array.add(ids[i]);
                }
                target.put("deviceIds", array);
            } else if(type==TYPE.TAGS) {
                if(StringArray.isEmpty(ids)) {
                    throw new PushNotificationException(null,"Empty list of tag IDs");
                }
                JsonArray array = new JsonArray();
                for(int i=0;i<ids.length;i++) {
                    array.add(ids[i]);
                }
                target.put("tagNames", array);
            } else {
                // Any other non-ALL type ignores ids and targets by platform. It adds one code per
                // platform flag, in iOS, Android, web order, with three codes for web. If no flag
                // is set, the platforms array is empty.
                JsonArray array = new JsonArray();
                if(recipient.isIos()) {
                    array.add("A");
                }
                if(recipient.isAndroid()) {
                    array.add("G");
                }
                if(recipient.isWeb()) {
                    array.add("WEB_CHROME");
                    array.add("WEB_FIREFOX");
                    array.add("WEB_SAFARI");
                }
                target.put("platforms", array);
            }
        }
        
        // Message
        String message = notification.getMessage();
        String url = notification.getMessageUrl();
        // The message object is added only when the text or the URL is non-empty. Each field is
        // included only when it is itself non-empty, so empty strings are left out.
        if(StringUtil.isNotEmpty(message) || StringUtil.isNotEmpty(url)) {
            JsonObject messageObj = new JsonObject();
            if(StringUtil.isNotEmpty(message)) {
                messageObj.put("alert", message);
            }
            if(StringUtil.isNotEmpty(url)) {
                messageObj.put("url", url);
            }
            payload.put("message", messageObj);
        }
        
        // Custom Payload, injected into the settings
        JsonObject additional = JsonObject.asObject(notification.getPayload());
        // One payload instance is shared by every platform settings object present. When asObject
        // yields null, no payload is added anywhere.
        if(additional!=null) {
            if(ios!=null) {
                ios.put("payload", additional);
            }
            if(android!=null) {
                android.put("payload", additional);
            }
            if(web!=null) {
                web.put("payload", additional);
            }
        }
        
        // Settings are sent only when at least one platform flag added an entry.
        if(!settings.isEmpty()) {
            payload.put("settings", settings);
        }
        
        // Deliver, not validate only
        payload.put("validate", false);
        
        return payload;
    }
    

    public FirebaseOptions getFirebaseOptions() {
        return firebaseOptions;
    }

    public void setFirebaseOptions(FirebaseOptions firebaseOptions) {
        this.firebaseOptions = firebaseOptions;
    }
    
    /**
     * Holds Firebase client settings used only for JSON output. toSettingsJson writes all five
     * fields, null ones included, under the JSON_PROP_* names.
     */
    public static class FirebaseOptions  {
        public static final String JSON_PROP_APIKEY = "apiKey";
        public static final String JSON_PROP_APPLICATIONID = "applicationId";
        public static final String JSON_PROP_GCMSENDERID = "gcmSenderId";
        public static final String JSON_PROP_DATABASEURL = "databaseUrl";
        public static final String JSON_PROP_STORAGEBUCKET = "storageBucket";
        private String apiKey;
        private String applicationId;
        private String gcmSenderId;
        private String databaseUrl;
        private String storageBucket;
        public FirebaseOptions() {
        }
        public String getApiKey() {
            return apiKey;
        }
        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
        public String getApplicationId() {
            return applicationId;
        }
        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }
        public String getGcmSenderId() {
            return gcmSenderId;
        }
        public void setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
        }
        public String getDatabaseUrl() {
            return databaseUrl;
        }
        public void setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
        }
        public String getStorageBucket() {
            return storageBucket;
        }
        public void setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
        }
        
        public JsonObject toSettingsJson() {
            JsonObject result = new JsonObject();
            result.put(FirebaseOptions.JSON_PROP_APIKEY, apiKey);
            result.put(FirebaseOptions.JSON_PROP_APPLICATIONID, applicationId);
            result.put(FirebaseOptions.JSON_PROP_GCMSENDERID, gcmSenderId);
            result.put(FirebaseOptions.JSON_PROP_DATABASEURL, databaseUrl);
            result.put(FirebaseOptions.JSON_PROP_STORAGEBUCKET, storageBucket);
            return result;
        }
    }

    /**
     * Writes appId and clientSecret, with a nested firebaseOptions object when one is set. The
     * URL, the appSecret and the certificate flag are not written.
     */
    public JsonObject toSettingsJson() {
        JsonObject result = new JsonObject();
        result.put(JSON_PROP_APPID, appGuid);
        result.put(JSON_PROP_CLIENTSECRET, clientSecret);
        if(firebaseOptions!=null) {
            result.put(JSON_PROP_FIREBASEOPTIONS, firebaseOptions.toSettingsJson());
        }
        return result;
    }

    /**
     * Property names used by the outer toSettingsJson; FirebaseOptions defines its own names for
     * the nested object.
     */
    public static final String JSON_PROP_APPID = "appId";
    public static final String JSON_PROP_CLIENTSECRET = "clientSecret";
    public static final String JSON_PROP_FIREBASEOPTIONS = "firebaseOptions";
}
