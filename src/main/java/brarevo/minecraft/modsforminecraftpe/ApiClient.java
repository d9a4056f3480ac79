/*
 * Wraps the app's HTTP calls for addons, reviews, user requests, messages and the user record, and
 * reports each outcome through a ResponseCallback. Public endpoint methods check their arguments,
 * build a URL and hand it to executeGet for GET with a query string, or to sendRequest for POST,
 * PUT and DELETE with an optional JSON body. Both helpers check connectivity, add userid,
 * android_id and, for URLs under getApiBaseUrl, timestamp and token headers, then parse a JSON
 * envelope of success, cursor, data and error. The callback runs on the calling thread before the
 * method returns. Static fields cache the context, user id, device token and user agent, backed by
 * the NETWORK_PREF preferences file.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client: obtain it through getInstance, which also relaxes the calling thread's
 * StrictMode policy that the blocking network calls below depend on.
 */
public class ApiClient {
	
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static ApiClient instance = null;
	/**
	 * Static and shared by all callers: the constructor, setContext and several getters fill it
	 * lazily, and preferences and connectivity checks read it.
	 */
	public static Context appContext = null;
	
	/**
	 * Filled from PREF_USERID on the first getUserId call that finds it null; no method here
	 * resets it, so once set it stays for the life of the process.
	 */
	private static String userId = null;
	/**
	 * In-memory copy of PREF_DEVICE_TOKEN, filled by getDeviceToken or storeDeviceToken.
	 */
	private static String deviceToken = null;

	/**
	 * Keeps a context set earlier through the public static field and only falls back to the
	 * application context when none was set.
	 */
	private ApiClient() {
		if(appContext == null)
			appContext = MyApplication.getAppContext();
		DebugLog.logWarningMsg(DebugLog.getCallerTag(),"MyApplication Context " + appContext);
	}
	
	/**
	 * Read fresh from secure settings on each call; both request helpers send it as the android_id
	 * header.
	 */
	public static String getAndroidId() {
	    return Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
	            Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Besides being the base of most endpoint URLs, this prefix decides which requests get signed
	 * timestamp and token headers.
	 */
	public String getApiBaseUrl() {
		return "https://addons-api.example/5";
	}	
	
	/**
	 * A URL saved through setAdmobConsentUrl wins over the built-in default.
	 */
	public String getAdmobConsentUrl() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				"NETWORK_PREF", Context.MODE_PRIVATE);
		return preferences.getString("admob_consent_url", "https://app-site.example/consentform.html");
	}

	public void setAdmobConsentUrl(String url) {
		// Null or empty input leaves the stored value unchanged; commit writes synchronously
		// before returning.
		if(url != null && url.length() != 0) {
		    appContext.getSharedPreferences(
			"NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("admob_consent_url", url).commit();
		}
	}	

	/**
	 * Same storage pattern as the consent URL, under the policy_url key.
	 */
	public String getPolicyUrl() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				"NETWORK_PREF", Context.MODE_PRIVATE);
		return preferences.getString("policy_url", "https://app-site.example/privacy.html");
	}

	public void setPolicyUrl(String url) {
		// Null or empty input is ignored, so a saved policy URL can be replaced but never cleared
		// here.
		if(url != null && url.length() != 0) {
		    appContext.getSharedPreferences(
			"NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("policy_url", url).commit();
		}
	}				
		
	public void setContext(Context context) {
		// Writes the static field through the instance, so the new context applies to every user
		// of the client.
		this.appContext = context;
	}
	
	public void setGoogleClient(GoogleApiClient googleClient) {
	}
	
	/**
	 * Network availability check 
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Counts a network that is still connecting as available, so a request can pass this check
		// and still fail at connect time, ending in a false callback with no object.
		ConnectivityManager conMgr = (ConnectivityManager) context 
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
	
	/**
	 * Builds the object by parsing text, so errorResponse(400, "Not found review") yields
	 * {"message":"Not found review","code":400}; if the text fails to parse, the stack trace is
	 * printed and null is returned.
	 */
	private JSONObject errorResponse(int code, String message) {
		JSONObject result = null;
		try {
			result = new JSONObject("{\"message\":\"" + message + "\", \"code\":" + code + "}");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return result;
	}
	
	/**
	 * Produces key=value pairs joined by ampersands in HashMap iteration order, so {lan=en,
	 * addonid=a b} can give "lan=en&addonid=a+b" or the reverse.
	 */
	private String buildQueryString(HashMap data) {
		String query = "";
		
		try {
			Iterator keys = data.keySet().iterator();
			String result = "";
			while(keys.hasNext() ) {
				Object keyObj = keys.next();
				try {
					// Non-String keys are dropped without error.
					if ( !(keyObj instanceof String) ) 
						continue;   // If key is not String, skip it. 

					String valueStr;
					if (data.get(keyObj) instanceof String) {
						valueStr = data.get(keyObj).toString();
					} else {
						// String.valueOf turns a null value into the text "null", so that value is
						// sent rather than dropped.
						valueStr = String.valueOf(data.get(keyObj));
					}
					String keyStr = URLEncoder.encode(keyObj == null ? "" : keyObj.toString(), "UTF-8");
					if (valueStr == null)
						valueStr = "";
					String encodedValue = URLEncoder.encode(valueStr, "UTF-8");
					// Pairs whose key or encoded value is empty are skipped, so an empty-string
					// value never reaches the query.
					if (keyStr.length() > 0 && encodedValue.length() > 0) {
						result = result + "&" + keyStr + "=" + encodedValue;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			query = result;

		} catch (Exception e) {}

		// Every pair is prefixed with an ampersand, so the first one is cut off here.
		if (query.startsWith("&"))
			query = query.substring(1, query.length());

		return query;
	}
	
	/**
	 * Records a download under the addon id in the DOWNLOADED preferences; a null id or an id
	 * already marked true does nothing.
	 */
	public void markDownloaded(Context context, String addonId) {
		if (addonId != null) {
			SharedPreferences downloadedPrefs = context.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE);
			if (!downloadedPrefs.getBoolean(addonId, false)) {
				// The commit runs on a new thread so the synchronous disk write does not block the
				// caller.
				new Thread() {
					@Override
					public void run() {
						downloadedPrefs.edit().putBoolean(addonId, true).commit();
					}
				}.start();
			}
		}
	}

	/**
	 * Translate Addon Infomation
	 * @param addonId
	 * @param lan
	 */
	public void translateAddon(String addonId, String lan, ResponseCallback responseCallback) {
		StringBuffer sb = new StringBuffer();
		// Uses the stored base URL rather than getApiBaseUrl, so this call carries no timestamp or
		// token headers unless both bases are equal.
		sb.append(getBaseUrl()).append("/translate");
		
		HashMap<String, String> getData = new HashMap<String, String>();
		getData.put("lan", lan);
		getData.put("addonid", addonId);

		// With lan "en" and addon "a1", the request becomes base/translate?lan=en&addonid=a1 or
		// with the pairs swapped.
		executeGet(sb.toString(), getData, responseCallback);
	}

	public void reserved() {}

	/**
	 * Delete user device registration
	 * @param deleteData
	 */
	public void deleteDeviceRegistration(HashMap deleteData, ResponseCallback responseCallback) {
		StringBuffer sb = new StringBuffer();
		// The path is /user/ followed by the cached user id.
		sb.append(getApiBaseUrl()).append("/user/").append(getUserId());

		// deleteData must not be null. The id is encoded here because sendRequest adds no query
		// string itself.
		if (deleteData.containsKey("registration_id")) {
			String token = deleteData.get("registration_id").toString();
			try {
			sb.append("?registration_id=").append(URLEncoder.encode(token, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Sent as DELETE with no body; sendRequest only sets a form Content-Type for DELETE.
		sendRequest(null, "DELETE", sb.toString(), responseCallback);
	}
	
	private int getContentLength(String url, HttpURLConnection urlConnection) {
		return urlConnection.getContentLength();
	}

	/**
	 * rate addon review
	 * @param addonId
	 * @param reviewerId
	 * @param rate
	 */
	public void rateReview(String addonId, String reviewerId, String rate, ResponseCallback responseCallback) {
		// Only the reviewer id is checked; addonId and rate go into the path unencoded.
		if (reviewerId == null) {
			responseCallback.onResponse(false, null, errorResponse(400, "Not found review"));
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		
		// For addon "a1", reviewer "r9" and rate "1", this gives base/addon/a1/reviewer/r9/1.
		sb.append(getApiBaseUrl()).append("/addon/")
			.append(addonId).append("/reviewer/")
			.append(reviewerId).append("/").append(rate);
		sendRequest(null, "POST", sb.toString(), responseCallback);
	}

	/**
	 * reply to rating review
	 * @param addonId
	 * @param reviewerId
	 * @param reply
	 */
	public void replyToReview(String addonId, String reviewerId, String reply, ResponseCallback responseCallback) {
		String message = null;
		// The addon is checked first, so when both ids are missing the message names the addon.
		if (addonId == null || addonId.length() == 0) 
			message = "Not found addon";
		else if (reviewerId == null || reviewerId.length() == 0) 
			message = "Not found review";
		
		if(message != null) {
			responseCallback.onResponse(false, null, errorResponse(400, message));
			return;
		}
		
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addon/")
		.append(addonId).append("/reviewer/")
		.append(reviewerId).append("/reply");
		
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("reply", reply);
		
		// The body is {"reply": reply}, posted to the reviewer's /reply path.
		sendRequest(new JSONObject(postData), "POST", sb.toString(), responseCallback);
	}

	/**
	 * Write (or rewrite) the user's review of an addon; the answer is the addon's new rate stat
	 * @param addonId
	 * @param rate
	 * @param text
	 */
	public void sendReview(String addonId, int rate, String text, ResponseCallback responseCallback) {
		// No argument checks; the answer's data part carries whatever the server returns for the
		// new rating.
		StringBuffer sb = new StringBuffer();
		sb.append(getApiBaseUrl()).append("/addon/")
		.append(addonId).append("/review");

		HashMap<String, Object> postData = new HashMap<String, Object>();
		// Boxed as an Integer, so the JSON body holds rate as a number, not a string.
		postData.put("rate", rate);
		postData.put("text", text);

		sendRequest(new JSONObject(postData), "POST", sb.toString(), responseCallback);
	}

	/**
	 * Report addon
	 * @param addonId
	 * @param postData
	 * @param responseCallback
	 */
	public void reportAddon(String addonId, HashMap postData, 
				ResponseCallback responseCallback) {
		String message = null;
		// Both values are required; the contents of postData are sent unchanged as the JSON body.
		if(addonId == null || postData == null) 
			message = "Failed to report";
		
		if(message != null) {
			responseCallback.onResponse(false, null, errorResponse(400, message));
			return;			
		}
		
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addon/")
		.append(addonId).append("/report");
		
		JSONObject jsonData = new JSONObject(postData);
		sendRequest(jsonData, "POST", sb.toString(), responseCallback);
	}

	public void sendErrorMessage(Object data, ResponseCallback responseCallback) {
	}
	
	/**
	 * Submit a request
	 * @param requestData
	 * @param responseCallback
	 */
	public void submitRequest(HashMap requestData, ResponseCallback responseCallback) {
		
		StringBuffer sb = new StringBuffer();		
		// No argument checks here; the whole map becomes the JSON body of the POST.
		sb.append(getApiBaseUrl()).append("/addon/request");
			
		sendRequest(new JSONObject(requestData), "POST", sb.toString(), responseCallback);
	}
	
	/**
	 * Delete or update user's request
	 * @param requestId
	 * @param responseCallback
	 */
	public void deleteOrUpdateRequest(String requestId, 
									HashMap requestUpdateData, 
									boolean delete,
									ResponseCallback responseCallback) {
		// A null id fails locally with "Failed to delete" or "Failed to update", chosen by the
		// flag.
		if (requestId == null) {
			String message = null;
			message = "Failed to " + (delete ? "delete" : "update");
			responseCallback.onResponse(false, null, errorResponse(400, message));
			return;
		}
			
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addon/request/").append(requestId);
			
		// With delete true, any body built here is not sent, because sendRequest writes bodies
		// only for POST and PUT.
		sendRequest(requestUpdateData == null ? null : new JSONObject(requestUpdateData), 
					(delete ? "DELETE" : "PUT"), sb.toString(), responseCallback);
	}	

	/**
	 * Like / unlike request
	 * @param like
	 * @param requestId
	 * @param responseCallback
	 */
	public void likeRequest(String requestId, boolean like,
						ResponseCallback responseCallback) {
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addon/request/") 
					.append(requestId).append("/like");
		
		// One path serves both actions: like true sends POST, like false sends DELETE.
		sendRequest(null, (!like ? "DELETE" : "POST"), sb.toString(), responseCallback);
	}

	/**
	 * Request review deletion
	 * @param addonId
	 * @param reviewerId
	 * @param responseCallback
	 */
	public void requestReviewDeletion(String addonId, String reviewerId,
					ResponseCallback responseCallback) {
		String message = null;
		// Same check order as replyToReview: the addon id is checked before the reviewer id.
		if (addonId == null || addonId.length() == 0) 
			message = "Not found addon";
		else if (reviewerId == null || reviewerId.length() == 0) 
			message = "Not found review";
		
		if(message != null) {
			responseCallback.onResponse(false, null, errorResponse(400, message));
			return;
		}
			
		StringBuffer sb = new StringBuffer();
		sb.append(getApiBaseUrl()).append("/addon/")
			.append(addonId).append("/reviewer/")
			.append(reviewerId).append("/askdelete");
		sendRequest(null, "POST", sb.toString(), responseCallback);		
	}

	/**
	 * Report review
	 * @param addonId
	 * @param reviewerId
	 * @param postData
	 * @param responseCallback
	 */
	public void reportReview(String addonId, String reviewerId,
						HashMap postData,
						ResponseCallback responseCallback) {
		
		String message = null;
		// Any of the three values being null gives the same "Failed to report" error.
		if (addonId == null || reviewerId == null || postData == null) 
			message = "Failed to report";
		
		if(message != null) {
			responseCallback.onResponse(false, null, errorResponse(400, message));
			return;			
		}
		
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addon/").append(addonId)
			.append("/reviewer/").append(reviewerId).append("/report");		
		JSONObject jsonData = new JSONObject(postData);
		sendRequest(jsonData, "POST", sb.toString(), responseCallback);		
	}

	/**
	 * Report user request
	 * @param requestId
	 * @param postData
	 * @param responseCallback
	 */
	public void reportRequest(String requestId, HashMap postData,
							ResponseCallback responseCallback) {

		String message = null;
		// Both the request id and the report body are required.
		if(requestId == null|| postData == null) 
			message = "Failed to report";
		
		if(message != null) {
			responseCallback.onResponse(false, null, errorResponse(400, message));
			return;			
		}
		
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addon/request/").append(requestId).append("/report");		
		JSONObject jsonData = new JSONObject(postData);
		sendRequest(jsonData, "POST", sb.toString(), responseCallback);
	}
	
	/**
	 * Recommend addon
	 * @param recommendData
	 * @param responseCallback
	 */
	public void recommendAddon(java.util.Map recommendData, ResponseCallback responseCallback) {
		// Like translateAddon, this goes to the stored base URL, so no signed headers are added
		// unless that base equals the API base.
		sendRequest(new JSONObject(recommendData), "POST", (getBaseUrl() + "/recommend"), responseCallback);
	}
	
	/**
	 * Mark message as read on server
	 * @param messageId
	 * @param responseCallback
	 */
	public void markMessageRead(String messageId, ResponseCallback responseCallback) {
		
		// Fails with a null object rather than an errorResponse, so callers cannot show a message
		// for this case.
		if(messageId == null || getUserId() == null) {
			responseCallback.onResponse(false, null, null);		
			return;
		}
			
		StringBuffer sb = new StringBuffer();
		sb.append(getApiBaseUrl()).append("/user/message/read/").append(messageId);

		sendRequest(null,"DELETE", sb.toString(), responseCallback);
	}

	/**
	 * Get user messages
	 * @param responseCallback
	 */
	public void getMessages(ResponseCallback responseCallback) {
		
		// Without a stored user id the call fails at once with a null object and no request is
		// made.
		if(getUserId() == null) {
			responseCallback.onResponse(false, null, null);		
			return;
		}
			
		executeGet(getApiBaseUrl() + "/user/message", null, responseCallback);
	}
	
	/**
	 * Update user
	 * @param hashMap
	 * @param responseCallback
	 */
	public void updateUser(HashMap hashMap, ResponseCallback responseCallback) {
		String message = null;
		// Only a null map is rejected; its entries become the JSON body of a PUT to /user.
		if(hashMap == null) 
			message = "Login failed.";
		
		if(message != null) {
			responseCallback.onResponse(false, null, errorResponse(400, message));
			return;			
		}
		
		sendRequest(new JSONObject(hashMap),"PUT", (getApiBaseUrl() + "/user"), responseCallback);
	}
	
	/**
	 * Send the re-authorised facebook token
	 * @param token
	 * @param responseCallback
	 */
	public void updateFacebookToken(AccessToken token, ResponseCallback responseCallback) {
		HashMap<String, String> putData = new HashMap<String, String>();
		// token must not be null; only its token string is sent, as facebook_token.
		putData.put("facebook_token", token.getToken());
		sendRequest(new JSONObject(putData),"PUT", (getApiBaseUrl() + "/user"), responseCallback);
	}
	
	/**
	 * Check facebook has valid session
	 */
	private boolean checkFacebookToken(String loginProvider) {
		// Returns false only for a missing provider or a facebook login with no current token; any
		// other provider counts as valid.
		if (loginProvider == null) return false;

		if (loginProvider.equalsIgnoreCase("facebook")) {
			if (AccessToken.getCurrentAccessToken() == null) {
				DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Not valid " + loginProvider + "  Logout!!!!");
				// A facebook login without a token is logged out here as a side effect of the
				// check.
				LoginManager.getInstance().logOut();
				return false;
			} else {
				// The refresh is asynchronous, so this method returns true before the refresh
				// finishes.
				AccessToken.refreshCurrentAccessTokenAsync();				
				DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Refresh Access Token " + loginProvider);
			}

		}
		return true;
	}

	public boolean isValidSession() {
		String loginProvider = getLoginProvider();
		DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Valid Session " + loginProvider);
		return checkFacebookToken(loginProvider);
	}

	/**
	 * Read from PREF_MCPE_ADDONS, a different preferences file from the NETWORK_PREF file used
	 * elsewhere here.
	 */
	public String getLoginProvider() {
		return MyApplication.getAppContext()
			.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE)
				.getString("LOGIN_PROVIDER", null);
	}

	public interface ResponseCallback {
		/**
		 * success mirrors the envelope's success flag; cursor is the response's cursor field or
		 * null; obj is the data on success, otherwise the error object, an errorResponse, or null.
		 */
		void onResponse(boolean success, String cursor, Object obj);
	  }	
	
	private void executeGet(String urlRequest, HashMap data, ResponseCallback responseCallback) {
		// Code 0 marks a local connectivity failure, apart from the 400 used for argument checks.
		if (!isNetworkAvailable(appContext)) {
			responseCallback.onResponse(false, null, errorResponse(0, "Connect : Network is unreachable"));
			return;
		}
				
		// A null map is swapped for an empty one so buildQueryString does not fail, and the URL
		// then gets no query part.
		if(data == null) 
			data = new HashMap();

		String query = buildQueryString(data);
		if(query != null && query.length() > 0) 
			urlRequest += "?" + query;		
		
		DebugLog.getCallerTag();
		new StringBuilder("GetData URL : ").append(urlRequest);
		
		URL fetchUrl = null;
		HttpURLConnection urlConnection = null;	
		try {
			fetchUrl = new URL(urlRequest);
			urlConnection = (HttpURLConnection) fetchUrl.openConnection();
			// Only the connect phase is limited, to ten seconds.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("GET");
			
			if(getUserId() != null)
				urlConnection.setRequestProperty("userid", getUserId());	
			
			// Signing covers the path after the API base including its query, so
			// base/addon/a1/reviews?page=2 signs "/addon/a1/reviews?page=2" with the current time
			// in seconds, "GET" and the user id when known.
			if (urlRequest.startsWith(getApiBaseUrl())) {
				String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
				// replaceFirst treats the base as a regular expression; the literal base still
				// matches itself, so the prefix is removed.
				String path = urlRequest.replaceFirst(getApiBaseUrl(), "");

				String token = getUserId() != null ? (LogManager.getInstance().toText(new String[]{path, timestamp, "GET", getUserId()})) :
					(LogManager.getInstance().toText(new String[]{path, timestamp, "GET"}));
				
				urlConnection.setRequestProperty("timestamp", timestamp);
				urlConnection.setRequestProperty("token", token);
			}				
			urlConnection.setRequestProperty("android_id", getAndroidId());
			
			urlConnection.setDoInput(true);
			// The user agent is built once and cached; see getUserAgentInstance.
			urlConnection.setRequestProperty("User-Agent", getUserAgentInstance());
			
			// Reading the status sends the request; both 200 and 301 go to the body-reading
			// branch.
			int status = urlConnection.getResponseCode();	    
		    if (status == HttpURLConnection.HTTP_OK
		    	|| status == HttpURLConnection.HTTP_MOVED_PERM) {
	    	  
	    	  ByteArrayOutputStream body = new ByteArrayOutputStream();
	    	  BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());	    	  
	    	  
	    	  byte[] bbuf = new byte[1024];
	    	  int bytesReadTotal = 0;

	    	  int bytesRead ;	
	    	  // Reads in 1 KB chunks until read returns -1; the whole body is kept in memory.
	    	  while ((bytesRead = bis.read(bbuf)) > 0) {
	    		  body.write(bbuf, 0, bytesRead);
	    		  bytesReadTotal += bytesRead;
	    	  }
	    	  bbuf = null;

                // Decoded with the platform default charset, then parsed as one JSON object; a
                // non-object body raises JSONException and ends in a false callback.
                JSONObject respJson = new JSONObject(new String(body.toByteArray()));

	    	  	DebugLog.logDebug(DebugLog.getCallerTag(), "Response : " + respJson);
	    	  	// A missing success field reads as false, and a missing cursor as null.
	    	  	String cursor = respJson.optString("cursor", null);
	    	    if(respJson.optBoolean("success")) {
	    	    	{
	    	    		responseCallback.onResponse(true, cursor, respJson.opt("data"));			    		
	    	    	}
		    	} else {
		    		// optJSONObject gives null when error is absent or not an object.
		    		responseCallback.onResponse(false, cursor, respJson.optJSONObject("error"));
		    	}	    
	    	  return;
		    } else {		    	    
		    	// The error body is only logged; the caller gets false with no cursor or object.
		    	String errorMsg = "";		    	    
		    	try {
	    			BufferedReader br = 
	    					new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(),"UTF8"),1024);
	    			String line = null;		    			
	    			while((line = br.readLine()) != null) {
	    				errorMsg += line;
	    			}
		    	} catch (NullPointerException e) {
					e.printStackTrace();
					errorMsg += "Unknown.. ";
				}
		    	DebugLog.logDebug(DebugLog.getCallerTag(), "FAIL : " + errorMsg );
				responseCallback.onResponse(false, null, null);
				return;

		    }
		} catch (MalformedURLException e) {
			// Every exception, including ones thrown inside the callback, ends up at the failure
			// callback after the finally block.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is released on every path, including the early returns above.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
	    // Reached only after an exception in the try block.
	    responseCallback.onResponse(false, null, null);
		return;      
	}
	
	public void getStats(ResponseCallback responseCallback) {
		StringBuffer sb = new StringBuffer();		
		// Stats are fetched from the API base, so the request is signed.
		sb.append(getApiBaseUrl()).append("/addons/stat");

		executeGet(sb.toString(), null, responseCallback);
	}
	
	public void searchStats(ResponseCallback responseCallback) {
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addons/stat/search");

		// Queries a different host, so no timestamp or token headers are added.
		executeGet("https://mirror-api.example/addons/stat/search", null, responseCallback);		
	}
	
	public void getAddons(HashMap data, ResponseCallback responseCallback) {
		StringBuffer sb = new StringBuffer();
		sb.append(getApiBaseUrl()).append("/addons");
		
		// Sent to a different host with data as the query string; the URL built from the API base
		// is not used.
		executeGet("https://mirror-api.example/addons", data, responseCallback);
		return ;
	}
		
	public void getRequests(HashMap data, ResponseCallback responseCallback) {
		StringBuffer sb = new StringBuffer();		
		sb.append(getApiBaseUrl()).append("/addon/requests");
		
		// data may be null here; executeGet then sends no query.
		executeGet(sb.toString(), data, responseCallback);
	}

	public void getReviews(String addonId, HashMap data, ResponseCallback responseCallback) {
		// Unlike getRequests, a null map is rejected before any request is made.
		if(data == null) {
			responseCallback.onResponse(false, null, errorResponse(400, "Not found addons"));
			return;	
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(getApiBaseUrl()).append("/addon/").append(addonId).append("/reviews");
		
		executeGet(sb.toString(), data, responseCallback);		
	}	

	/**
	 * Saves the device's ANDROID_ID, the same value getAndroidId sends as a header, as the device
	 * token in memory and in preferences.
	 */
	public static void storeDeviceToken() {
		if(appContext == null)
			appContext = MyApplication.getAppContext();
		
		String token = Settings.Secure.getString(appContext.getContentResolver(),
		            Settings.Secure.ANDROID_ID);
		
		SharedPreferences preferences = appContext.getSharedPreferences(
			"NETWORK_PREF", Context.MODE_PRIVATE);
		preferences.edit().putString("PREF_DEVICE_TOKEN", token).commit();
		deviceToken = token; 
	}

	/**
	 * Looks in memory first, then preferences, and only then reads the secure setting through
	 * storeDeviceToken.
	 */
	public static String getDeviceToken() {
		if(appContext == null)
			appContext = MyApplication.getAppContext();
		
		if(deviceToken != null) {
			return deviceToken;
		}
		
		SharedPreferences preferences = appContext.getSharedPreferences(
			"NETWORK_PREF", Context.MODE_PRIVATE);
		deviceToken = preferences.getString("PREF_DEVICE_TOKEN", null);
		
		if(deviceToken == null) {
			storeDeviceToken();
		}
		
		return deviceToken;
	}
	
	/**
	 * The built-in default applies until setBaseUrl stores a value.
	 */
	public String getBaseUrl() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				"NETWORK_PREF", Context.MODE_PRIVATE);
		return preferences.getString("PREF_BASE_URL", 
				"https://user-api.example/1");
	}
	
	public void setBaseUrl(Context context, String baseUrl) {
		SharedPreferences preferences = context.getSharedPreferences(
				"NETWORK_PREF", Context.MODE_PRIVATE);
		// Per the SharedPreferences contract, putting null removes the key, so getBaseUrl falls
		// back to its default.
		preferences.edit().putString("PREF_BASE_URL", baseUrl).commit();
	}
	
	/**
	 * Called several times per request, so each request logs the id more than once.
	 */
	public String getUserId() {
		if(appContext == null)
			appContext = MyApplication.getAppContext();

		if(userId == null) {
			SharedPreferences preferences = appContext.getSharedPreferences(
				"NETWORK_PREF", Context.MODE_PRIVATE);
			userId = preferences.getString("PREF_USERID", null);
		}
		
		DebugLog.logWarningMsg(DebugLog.getCallerTag(), "GET USER ID :: " + userId);
		
		return userId;
	}	
	
	/**
	 * Shared by getUserAgentInstance and getUserAgent, so whichever runs first fills it for both.
	 */
	private static String userAgent = null; 
	/**
	 * These five fields are filled by loadPackageInfo and joined into the user agent.
	 */
	public static String packageName = null;
	public static String versionName = null;
	public static String deviceName = null;
	public static String platform = null;	
	public static String osVersion = null;
	
	public static ApiClient getInstance() {
		if (instance == null)
			instance = new ApiClient();
	
		// permitAll applies to the thread calling getInstance, which lets the synchronous network
		// code run on that thread even when it is the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		return instance;
	}
	
	private static void loadPackageInfo(Context context) {
		  try {
			  // The package name is a fixed literal rather than the running app's own name.
			  packageName = "com.kayenworks.mcpeaddons";
			  versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			  deviceName = getDeviceName();
			  platform = "Android";
			  osVersion = Build.VERSION.RELEASE;		      
		  } catch (PackageManager.NameNotFoundException e) {
		      e.printStackTrace();
		  }
	}
	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The match is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1",
		// while model "X1" gives "Acme X1" built from both parts.
		if (model.startsWith(manufacturer))
			return capitalize(model);
		return capitalize(manufacturer) + " " + model;
	}	
	private static String capitalize(String str) {
		// Only the first character changes: "acme" becomes "Acme", and text that already starts in
		// upper case is returned as it is.
		if (str == null || str.length() == 0) return "";
		char first = str.charAt(0);
			if(Character.isUpperCase(first)) 
				return str;
		return Character.toUpperCase(first) + str.substring(1);
	}	

	/**
	 * Same connectivity check, signing and envelope handling as executeGet, with the verb passed
	 * in and a JSON body for POST and PUT.
	 */
	public void sendRequest(JSONObject input, String method, String urlRequest, ResponseCallback responseCallback) {
		if (!isNetworkAvailable(appContext)) {
			responseCallback.onResponse(false, null, errorResponse(0, "Not reachable connection.."));
			return;
		}
		
		URL url = null;
		HttpURLConnection urlConnection = null;		

		String jsonStr = null;
		try {
			// A malformed URL throws here and ends in the final failure callback.
			url = new URL(urlRequest);
			if (input != null) {
				jsonStr = input.toString();
				DebugLog.getCallerTag();
				new StringBuilder("BODY ").append(jsonStr).append("LENGTH : ").append(jsonStr.length()).append(", ").append(jsonStr.getBytes("UTF-8").length);
			}


			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);
			// An unsupported verb throws ProtocolException, an IOException, and ends in the final
			// failure callback.
			urlConnection.setRequestMethod(method);
			DebugLog.getCallerTag();
			new StringBuilder(method).append("] URL : ").append(urlRequest);
			
			if(getUserId() != null)
				urlConnection.setRequestProperty("userid", getUserId());	
			
			// The signed text uses the actual verb, so a DELETE of base/user/message/read/m1 signs
			// "/user/message/read/m1" with "DELETE".
			if (urlRequest.startsWith(getApiBaseUrl())) {
				String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
				String path = urlRequest.replaceFirst(getApiBaseUrl(), "");
				
				String token = getUserId() != null ? (LogManager.getInstance().toText(new String[]{path, timestamp, method, getUserId()})) : 
																				(LogManager.getInstance().toText(new String[]{path, timestamp, method}));
				urlConnection.setRequestProperty("timestamp", timestamp);
				urlConnection.setRequestProperty("token", token);
			}				
			urlConnection.setRequestProperty("android_id", getAndroidId());
			
			// DELETE gets only a form Content-Type and no body; output mode and User-Agent are set
			// only for POST and PUT.
			if (method.equalsIgnoreCase("DELETE"))
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("User-Agent", getUserAgentInstance());
					if (input != null) {
						urlConnection.setRequestProperty("Content-Type", "application/json");
						// The length is counted in UTF-8 bytes, not characters, so a body holding
						// one "é" counts two bytes for it.
						urlConnection.setRequestProperty("Content-Length", Integer.toString(jsonStr.getBytes("UTF-8").length));
						OutputStream out = urlConnection.getOutputStream();
						out.write(jsonStr.getBytes("UTF-8"));
						out.flush();
					}
			} 
				
		    int status = urlConnection.getResponseCode();       
		    if (status == HttpURLConnection.HTTP_OK
		    	|| status == HttpURLConnection.HTTP_MOVED_PERM) {
			
		    	int length = urlConnection.getContentLength();            	  
	    	    
		    	  ByteArrayOutputStream data = new ByteArrayOutputStream();
		    	  BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
		    	  byte[] bbuf = new byte[1024];
		    	  int bytesReadTotal = 0;
		    	  int bytesRead ;	
		    	  // A failed body read is answered here directly instead of falling through to the
		    	  // outer handlers.
		    	  try {
			    	  while ((bytesRead = bis.read(bbuf)) > 0) {
			    		  data.write(bbuf, 0, bytesRead);
			    		  bytesReadTotal += bytesRead;
			    	  }
		    	  } catch (Exception e) {
		    		  e.printStackTrace();
		    		  responseCallback.onResponse(false, null, null);
		    		  return;
		    	  }
		    	  bbuf = null;
		    	  JSONObject respJson = new JSONObject(new String(data.toByteArray()));

                    DebugLog.getCallerTag();
                    new StringBuilder("Response : ").append(respJson);
                    String cursor = respJson.optString("cursor", null);
                    // Same envelope rules as executeGet: data goes to the callback on success, the
                    // error object otherwise.
                    if(respJson.optBoolean("success")) {
                        responseCallback.onResponse(true, cursor, respJson.opt("data"));
                    } else {
                        responseCallback.onResponse(false, cursor, respJson.optJSONObject("error"));
                    }
                    return;
		    } else {	
		    	String errorMsg = "";
		    	
		    	try {
	    			BufferedReader br = 
	    					new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(),"UTF8"),1024);
	    			String line = null;		    			
	    			while((line = br.readLine()) != null) {
	    				errorMsg += line;
	    			}
		    	} catch (NullPointerException e) {
		    		e.printStackTrace();
		    		responseCallback.onResponse(false, null, null);
		    		return;
		    	}
		    	
		    	DebugLog.getCallerTag();
				new StringBuilder("FAIL : ").append(errorMsg);
		    	responseCallback.onResponse(false, null, null);
		    	return;
		      }

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();			
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		// Reached only after one of the caught exceptions.
		responseCallback.onResponse(false, null, null);
	}
	
	/**
	 * Checks memory, then PREF_USER_AGENT, then builds a string such as pkg/1.2 (Acme X1; Android
	 * 11); the result is written back to preferences each time memory was empty.
	 */
	public String getUserAgentInstance() {
		
		if(userAgent == null || userAgent.length() == 0) {
			if (appContext == null) {
				appContext = MyApplication.getAppContext();
			}

			SharedPreferences sharedPrefs = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
			userAgent = sharedPrefs.getString("PREF_USER_AGENT", null);
			if (userAgent == null) {
				if (packageName == null ||
						versionName == null ||
						deviceName == null ||
						platform == null ||
						osVersion == null) {
					loadPackageInfo(appContext);
				}
				userAgent = packageName + "/" + versionName + " (" +deviceName + "; " + platform + " " + osVersion + ")";
			}
			sharedPrefs.edit().putString("PREF_USER_AGENT", userAgent).commit();
		}
		return userAgent;
	}
	
	/**
	 * Static twin of getUserAgentInstance that uses the given context instead of the shared one
	 * and logs the result.
	 */
	public static String getUserAgent(Context context) {
		if (userAgent == null || userAgent.length() == 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
			userAgent = sharedPrefs.getString("PREF_USER_AGENT", null);
			if (userAgent == null) {
				if (packageName == null ||
						versionName == null ||
						deviceName == null ||
						platform == null ||
						osVersion == null) {
					loadPackageInfo(context);
				}
				userAgent = packageName + "/" + versionName + " (" +deviceName + "; " + platform + " " + osVersion + ")";
			}
			sharedPrefs.edit().putString("PREF_USER_AGENT", userAgent).commit();
		}
		
		DebugLog.logWarningMsg(DebugLog.getCallerTag(), "USER AGENT>> " + userAgent);
		return userAgent;
	}	
}
