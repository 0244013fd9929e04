// Small replacement for an unpublished SOAP-mapping library: the list of versioned constants of an enum.
package org.adyen.mvesoap.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SoapEnumVersions {
    SoapEnumVersion[] values();
}
