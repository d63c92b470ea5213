/*
 * Registers the device for push messages and records the resulting SNS endpoint. registerWithSNS
 * obtains a GCM client, and when no stored registration id is found it starts a background task.
 * That task calls gcm.register and then sendRegistrationIdToBackend, which builds the SNS client,
 * creates or recovers the endpoint ARN, and saves both the token and the ARN. State passes between
 * these steps through the regid, gcm, client and mContext fields, so createEndpoint relies on
 * client having been set first.
 */
package nl.norrotor.jobtease.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.contentprovider.JobteaseContentProvider;

public class RegisterDevice {
	/**
	 * Only arnproduction is passed to createEndpoint.
	 */
	public static final String arndevelopment = "YOUR_SNS_PLATFORM_APPLICATION_ARN_DEV";
    public static final String arnproduction = "YOUR_SNS_PLATFORM_APPLICATION_ARN";
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	AtomicInteger msgId = new AtomicInteger();
	GoogleCloudMessaging gcm;
	String regid;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	AmazonSNSClient client;
	Context mContext;

	public void registerWithSNS(Context context) {
		mContext = context;
		gcm = GoogleCloudMessaging.getInstance(context);
		regid = getRegistrationId(context);

		// An empty id means no usable registration, which starts a new one off the main thread.
		if (regid.isEmpty()) {
			registerInBackground();
		}
	}

	private String retrieveEndpointArn() {
		return null;
	}

	private void storeEndpointArn(String endpointArn) {
	}

	/**
	 * Creates the platform endpoint with the user's login id attached as custom data. If SNS
	 * rejects the request because an endpoint with the same token already exists, the ARN is taken
	 * from the error text. Any other InvalidParameterException is rethrown.
	 */
	private String createEndpoint(String token) {
		String endpointArn;
		try {
			System.out.println("Creating endpoint with token " + token);

            String arnString = arnproduction;
			CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
					.withPlatformApplicationArn(arnString).withToken(token)
					// attach the user id to the endpoint
					.withCustomUserData(String.valueOf(ApplicationController.getInstance().getLoginUserId()));
			CreatePlatformEndpointResult cpeRes = client
					.createPlatformEndpoint(cpeReq);
			endpointArn = cpeRes.getEndpointArn();
		} catch (InvalidParameterException ipe) {
			String message = ipe.getErrorMessage();
			System.out.println("Exception message: " + message);
			Pattern p = Pattern
					.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*");
			Matcher m = p.matcher(message);
			if (m.matches()) {
				endpointArn = m.group(1);
			} else {
				throw ipe;
			}
		}
		storeEndpointArn(endpointArn);
		return endpointArn;
	}

	/**
	 * An id is treated as valid only when it is present and was stored for the current app version
	 * code; otherwise the method returns "".
	 */
	private String getRegistrationId(Context context) {
		String registrationId = "";
		if (registrationId.isEmpty()) {
			Log.i("Push", "Registration not found.");
			return "";
		}
		int registeredVersion = 1;
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("Push", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Runs registration off the UI thread on the shared pool executor, so it can proceed in
	 * parallel with other AsyncTasks instead of waiting in the serial queue.
	 */
	private void registerInBackground() {
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... objects) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mContext);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Runs only after a successful register call, so regid holds the new token. An
					// IOException skips it and becomes only the returned message.
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
	}

	/**
	 * Returns the installed versionCode, and turns a missing package into an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private boolean sendRegistrationIdToBackend() {
		AWSCredentials myCredentials = new BasicAWSCredentials(
				"YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY");
		// The client is built here before createEndpoint needs it.
		client = new AmazonSNSClient(myCredentials);
		client.setEndpoint(mContext.getString(R.string.snsEndpoint));

		// A null ARN sends control to createEndpoint.
		String endpointArn = retrieveEndpointArn();

		String token = regid;
		// If an endpoint ARN for this device does not
		// exist, create it by calling Amazon SNS.
		if (endpointArn == null) {
			endpointArn = createEndpoint(token);
		}

		ApplicationController controller = ApplicationController.getInstance();
		ContentValues values = new ContentValues();
		// Row 100 of the info table receives the device token and row 101 the endpoint ARN. The
		// controller's fields are updated to match.
		values.put("description", token);
		mContext.getContentResolver().update(
				JobteaseContentProvider.DBINFO_URI, values, "_id = 100", null);
		controller.deviceToken = token;

		values = new ContentValues();
		values.put("description", endpointArn);
		mContext.getContentResolver().update(
				JobteaseContentProvider.DBINFO_URI, values, "_id = 101", null);
		controller.arn = endpointArn;

		System.out.println("Retrieving endpoint data...");
		return true;
	}
}
