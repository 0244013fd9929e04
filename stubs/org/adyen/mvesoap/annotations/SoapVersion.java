// Small replacement for an unpublished SOAP-mapping library: marks a field as present only in some versions of a SOAP service.
package org.adyen.mvesoap.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SoapVersion {
    int addedInVersion() default 0;

    int removedInVersion() default Integer.MAX_VALUE;
}
