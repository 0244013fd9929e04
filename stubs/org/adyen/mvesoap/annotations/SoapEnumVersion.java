// Small replacement for an unpublished SOAP-mapping library: an enum constant added in a version, sent as another constant before that.
package org.adyen.mvesoap.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SoapEnumVersion {
    int addedInVersion();

    String beforeAdded();

    String in();
}
