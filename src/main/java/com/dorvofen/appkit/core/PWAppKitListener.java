package com.dorvofen.appkit.core;

import com.dorvofen.appkit.configuration.models.PWAppConfiguration;

/**
 * Answers a {@link PWAppKit#fetchConfiguration} call, on the main thread.
 */
public interface PWAppKitListener {

    /**
     * @param requiresForceUpgrade whether the app's version is below the configuration's minimum
     */
    void onConfigurationFetched(PWAppConfiguration pwAppConfiguration, boolean requiresForceUpgrade);

    void onConfigurationFetchFailed();
}
