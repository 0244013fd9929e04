/*
 * Builds a CoreState.Environment by resolving one string resource per URL type (api, emv,
 * dashboard) named after the environment. It makes that environment current by storing the name in
 * user preferences and handing the environment to CoreState.
 */
package com.fenvevo.merchant.util;

import android.content.res.Resources;

import com.fenvevo.merchant.CoreState;

public class EnvironmentUtil {

    public static CoreState.Environment getEnvironment(String environmentName) {
        String apiUrl = getAPIUrlForEnvironment(environmentName, "api");
        String emvUrl = getAPIUrlForEnvironment(environmentName, "emv");
        String dashboardUrl = getAPIUrlForEnvironment(environmentName, "dashboard");

        return new CoreState.Environment(environmentName, apiUrl, emvUrl, dashboardUrl);
    }

    public static void setSelectedEnvironment(String environmentName) {
        final String messageEnv = "Using environment: %s";
        String.format(messageEnv, environmentName);
        final String keyEnvName = "environment_name";
        // The name is saved before the environment is built, so the preference holds it even if a
        // resource lookup below throws.
        CoreState.Instance().getUserPreferences().setKV(keyEnvName, environmentName);
        CoreState.Environment environment = EnvironmentUtil.getEnvironment(environmentName);
        CoreState.Instance().setEnvironment(environment);
    }

    /**
     * Get the correct API url for a specific environment and a specific
     * api type.
     *
     * @param environmentName the environment name.
     * @param apiType         the type of the api.
     * @return a String with the full API url.
     */
    public static String getAPIUrlForEnvironment(String environmentName, String apiType) {
        int apiUrlResId = getURLResIdForEnvironment(environmentName, apiType);
        return CoreState.Instance().getContext().getString(apiUrlResId);
    }

    private static int getURLResIdForEnvironment(String environmentName, String urlType) {
        // For environment "live" and type "api" this gives "<package>:string/url_live_api";
        // getIdentifier returns 0 when no such resource exists, and getString(0) then throws
        // Resources.NotFoundException.
        String resourceName = String.format("%s:%s/url_%s_%s", getPackageName(), "string", environmentName, urlType);
        Resources resources = CoreState.Instance().getContext().getResources();

        return resources.getIdentifier(resourceName, null, null);
    }

    private static String getPackageName() {
        return CoreState.Instance().getContext().getPackageName();
    }
}
