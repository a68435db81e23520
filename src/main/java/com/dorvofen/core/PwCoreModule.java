package com.dorvofen.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.OpenUDID.OpenUDID_service;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dorvofen.core.internal.CoreService;
import com.dorvofen.core.internal.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides information about the Core module and base platform (core services, utilities).
 * 
 */
public final class PwCoreModule extends CoreModule {
	
	//==============================================================
	// Class data
	//==============================================================
	
	private static final String TAG = "PwCoreModule";

	private static PwCoreModule mInstance;
	
	private static String mPackageName = "MaaSCore";
	
	/**
	 * Every read and write locks on this list itself. A capacity of 2 is only a starting size, and
	 * the list grows as needed.
	 */
	private ArrayList<GoogleApiClient> mGoogleApiClients = new ArrayList<GoogleApiClient>(2);
	
	//==============================================================
	// Class methods
	//==============================================================
	
	/**
	 * Gets the current single instance of this module.
	 * @return The <code>PwCoreModule</code> instance.
	 */
	public static synchronized PwCoreModule getInstance() {
		// The instance is created on first call and reused for the rest of the process.
		if (mInstance == null)
			mInstance = new PwCoreModule();
		return mInstance;
	}
	
	//==============================================================
	// Constructor
	//==============================================================
	
	/**
	 * Constructs a singleton instance of this module that contains information
	 * about the Core module version its features. Call <code>getInstance()</code>
	 * to get the current instance.
	 */
	protected PwCoreModule() {
		super(mPackageName, 
				Config.SDK_VERSION,
				Config.SDK_VERSION, 
				Config.ENVIRONMENT);
	}

    //==============================================================
    // Core Manifest Validation
    //==============================================================

    /**
     * Validates that the application has all of the required MaaS Core manifest setup.
     * Gives warnings for any needed confirmation that is not essential. 
     * Throws exceptions if any fatal errors are found.
     * @param context The application context.
     * @throws IllegalStateException A critical error occured.
     */
    public static void validateManifestCoreSetup(Context context) {
        // Only the INTERNET permission and the service declarations are fatal. The receiver and
        // ACCESS_NETWORK_STATE checks just log.
        String errorMsg = testInternetPermission(context);
        errorMsg += " " + testCoreService(context);
        if (!Utils.isCoreRecieverRegisteredInManifest(context)) {
            PwLog.w(TAG, "CoreReceiver is not registered in the manifest. Register so that MaaS SDKs can run more efficiently.");
        } else {
            PwLog.i(TAG, "CoreReceiver is registered in manifest.");
        }
        testAccessNetworkState(context);

        // Trimming discards the single space joining the two checks. With both passing the result
        // is " " and nothing is thrown; with INTERNET missing, "#Missing internet permission. " is
        // thrown.
        if (errorMsg != null && errorMsg.trim().length() != 0) {
            throw new IllegalStateException(errorMsg);
        }

    }
    
    private static String testInternetPermission(Context context) {
        String error = "";
        // For a call not made through IPC, this checks the app's own granted permission.
        int res = context.checkCallingOrSelfPermission("android.permission.INTERNET");

        if (res != PackageManager.PERMISSION_GRANTED) {
            error = "#Missing internet permission.";
        }
        return error;
    }

    private static void testAccessNetworkState(Context context) {
        int res = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE");

        if (res == PackageManager.PERMISSION_GRANTED) {
            PwLog.i(TAG, "Permission ACCESS_NETWORK_STATE is registered in manifest.");
        } else {
            PwLog.w(TAG, "Permission ACCESS_NETWORK_STATE is not registered in the manifest. Register so that MaaS API calls can run more efficiently.");
        }

    }

    private static String testCoreService(Context context) {
        String error = "";
        PackageManager pm = context.getPackageManager();

        Intent serviceIntent = new Intent(context, CoreService.class);
        // MATCH_DEFAULT_ONLY is used, and an empty list means no manifest service entry answers
        // this explicit intent.
        List<ResolveInfo> rii = pm.queryIntentServices(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (rii.size() < 1) {
            error = "#Missing service tag for CoreService.";
        } else {
            // OpenUDID_service is checked only when CoreService resolves, so at most one service
            // error is reported.
            Intent serviceIntent2 = new Intent(context, OpenUDID_service.class);
            rii = pm.queryIntentServices(serviceIntent2, PackageManager.MATCH_DEFAULT_ONLY);
            if (rii.size() < 1) {
                error = "#Missing service tag for OpenUDID_service.";
            }
        }
        return error;
    }

    //==============================================================
	// Public methods
	//==============================================================


	/**
	 * Adds a Google API Client for use by various internal libraries. The default
	 * implementation only provides access to the API Client.
	 * @param clientApi {@link com.google.android.gms.common.api.GoogleApiClient} to register
	 * @throws java.lang.IllegalArgumentException Thrown if the client is null. Must not be null.
	 */
	public void registerGoogleApiClient(GoogleApiClient clientApi) {
		if (clientApi == null) {
			throw new IllegalArgumentException("Attempting to register a null GoogleApiClient");
		}
		//all clients are kept; getGoogleApiClient returns the first non-null one.
		synchronized (mGoogleApiClients) {
			// Duplicates are kept. Registering the same client twice adds two entries, and each
			// unregister removes only one, so calls must be paired.
			mGoogleApiClients.add(clientApi);
		}
	}

	/**
	 * Removes a previously added Google API Client.
	 * @param clientApi {@link com.google.android.gms.common.api.GoogleApiClient} to unregister
	 */
	public void unregisterGoogleApiClient(GoogleApiClient clientApi) {
		if(clientApi != null) {
			synchronized (mGoogleApiClients) {
				mGoogleApiClients.remove(clientApi);
			}
		}
	}
	
	/**
	 * Gets returns the first {@link com.google.android.gms.common.api.GoogleApiClient} in the list
	 * @return {@link com.google.android.gms.common.api.GoogleApiClient} for anonymous usage
	 * @throws java.lang.NoClassDefFoundError if the Google play service is not available
	 */
	public GoogleApiClient getGoogleApiClient() throws NoClassDefFoundError {
		synchronized (mGoogleApiClients) {
			// This returns the earliest registered client still present. Entries are never null,
			// because registration rejects null.
			for (GoogleApiClient client : mGoogleApiClients) {
				if(client != null){
					return client;
				}
			}
		}
		// Null is returned when no client is registered or all have been unregistered.
		return null;
	}
}
