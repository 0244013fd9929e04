package com.adyen.services.posregistersync;

/**
 * A configuration version the phone already holds, told to the provider.
 */
public class ExistingGenericConfigItem {

    private String brandModel;
    private String version;

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
