package com.adyen.services.common;

/**
 * Fault a web service operation declares.
 */
public class ServiceException extends Exception {
}
