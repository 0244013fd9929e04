package com.adyen.services.posregistration;

/**
 * Error codes a registration answer can carry; stored by name.
 */
public enum ErrorCodes {
}
