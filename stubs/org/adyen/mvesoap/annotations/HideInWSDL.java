// Small replacement for an unpublished SOAP-mapping library: keeps a field or operation out of the published service description.
package org.adyen.mvesoap.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HideInWSDL {
}
