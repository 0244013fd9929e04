/*
 * Builds the SOAP endpoint URLs for the registration, register-sync, POS and payment services.
 * Each getter picks a URL by the library's server mode and uses the live URL for any other mode.
 * It also uses the live URL when the library throws NotYetRegisteredException, which happens
 * before registration. Every result then passes through at(), which can swap the scheme and host
 * for the value of a system property and keep the path.
 */
package com.adyen.adyenpos.generic;

import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;

public class Constants {

    /** The system property pos.provider.url, when set, replaces the scheme and host of every URL below. */
    private static String at(String url) {
        // Read on each call, so a property set at runtime affects the next URL built.
        String base = System.getProperty("pos.provider.url");
        return base == null ? url : url.replaceFirst("^https://[^/]+", base);
    }

    public static String getRegistrationUrl() {
        String url;

        try
        {
            // Any mode other than DEV, BETA and TEST falls through to the live URL in default.
            switch(LibraryReal.getLib().getServerMode())
            {
                case DEV:
                    url = "https://posdev.is.adyen.com/ca/servlet/soap/PosRegistration/v3";
                    break;
                case BETA:
                    url = "https://ca-beta.adyen.com/ca/servlet/soap/PosRegistration/v3";
                    break;
                case TEST:
                    url = "https://ca-test.adyen.com/ca/servlet/soap/PosRegistration/v3";
                    break;
                default:
                    url = "https://ca-live.adyen.com/ca/servlet/soap/PosRegistration/v3";
            }
        }
        catch(NotYetRegisteredException nyre)
        {
            // No registration yet means no server mode, so the live endpoint is used.
            url = "https://ca-live.adyen.com/ca/servlet/soap/PosRegistration/v3";
        }

        return at(url);
    }

    /**
     * Resolves the mode the same way as getRegistrationUrl, with register-sync hosts on the pal
     * path.
     */
    public static String getRegisterSyncUrl() {
        String url;

        try
        {
            switch(LibraryReal.getLib().getServerMode())
            {
                case DEV:
                    url = "https://posdev.is.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
                    break;
                case BETA:
                    url = "https://pal-beta.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
                    break;
                case TEST:
                    // Test and live register-sync use dedicated pos-sync hosts rather than the pal
                    // hosts used for BETA.
                    url = "https://pos-sync-test.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
                    break;
                default:
                    url = "https://pos-sync-live.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
            }
        }
        catch(NotYetRegisteredException nyre)
        {
            url = "https://pos-sync-live.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
        }

        return at(url);
    }

    /**
     * Same mode resolution, for the POS service.
     */
    public static String getPosUrl() {
        String url;

        try
        {
            switch(LibraryReal.getLib().getServerMode())
            {
                case DEV:
                    url = "https://posdev.is.adyen.com/pal/servlet/soap/Pos";
                    break;
                case BETA:
                    url = "https://pal-beta.adyen.com/pal/servlet/soap/Pos";
                    break;
                case TEST:
                    url = "https://pos-test.adyen.com/pal/servlet/soap/Pos";
                    break;
                default:
                    url = "https://pos-live.adyen.com/pal/servlet/soap/Pos";
            }
        }
        catch(NotYetRegisteredException nyre)
        {
            url = "https://pos-live.adyen.com/pal/servlet/soap/Pos";
        }

        return at(url);
    }

    /**
     * Same mode resolution, for the payment service; its TEST and live hosts are pal-* rather than
     * pos-*.
     */
    public static String getPaymentUrl() {
        String url;

        try
        {
            switch(LibraryReal.getLib().getServerMode())
            {
                case DEV:
                    url = "https://posdev.is.adyen.com/pal/servlet/soap/Payment";
                    break;
                case BETA:
                    url = "https://pal-beta.adyen.com/pal/servlet/soap/Payment";
                    break;
                case TEST:
                    url = "https://pal-test.adyen.com/pal/servlet/soap/Payment";
                    break;
                default:
                    url = "https://pal-live.adyen.com/pal/servlet/soap/Payment";
            }
        }
        catch(NotYetRegisteredException nyre)
        {
            url = "https://pal-live.adyen.com/pal/servlet/soap/Payment";
        }

        return at(url);
    }
}
