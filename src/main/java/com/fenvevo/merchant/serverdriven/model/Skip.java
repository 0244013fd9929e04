/*
 * Empty Serializable class without fields or methods; only its type carries meaning.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Skip implements Serializable {
}
