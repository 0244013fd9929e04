// Small replacement for an unpublished service framework: marker type of the requests its services accept.
package com.adyen.framework.acm;

public interface Request {
}
