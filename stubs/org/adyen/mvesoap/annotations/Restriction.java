// Small replacement for an unpublished SOAP-mapping library: length limits of a string field.
package org.adyen.mvesoap.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Restriction {
    int minLength() default 0;

    int maxLength() default Integer.MAX_VALUE;
}
