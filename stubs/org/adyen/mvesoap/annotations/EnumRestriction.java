// Small replacement for an unpublished SOAP-mapping library: the comma-separated enum constants a service accepts.
package org.adyen.mvesoap.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EnumRestriction {
    String allowed();
}
