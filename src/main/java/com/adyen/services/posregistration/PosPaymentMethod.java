/*
 * Value object pairing a payment method name with an aid string. Equality and hashing both use
 * exactly these two fields, and a null field matches only null, so instances work as set members
 * or map keys.
 */
package com.adyen.services.posregistration;

public class PosPaymentMethod {

    private String name;
    private String aid;

    public PosPaymentMethod() {
    }

    public PosPaymentMethod(String name, String aid) {
	this.name = name;
	this.aid = aid;
    }

    public String getName() {
	return name;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// Mixes aid first and name second with multiplier 31. With both fields null the result is 31 *
	// (31 * 1 + 0) + 0 = 961.
	result = prime * result + ((this.aid == null) ? 0 : this.aid.hashCode());
	result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
	return result;
    }

    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	// Compares exact classes, so a subclass instance never equals a plain PosPaymentMethod, even
	// when both fields match.
	if (this.getClass() != obj.getClass()) {
	    return false;
	}
	final PosPaymentMethod other = (PosPaymentMethod) obj;
	if (this.aid == null) {
	    if (other.aid != null) {
		return false;
	    }
	} else if (!this.aid.equals(other.aid)) {
	    return false;
	}
	if (this.name == null) {
	    if (other.name != null) {
		return false;
	    }
	} else if (!this.name.equals(other.name)) {
	    return false;
	}
	return true;
    }

    @Override
    public String toString() {
        return "PosPaymentMethod [name=" + name + ", AID=" + aid + "]";
    }
    
}
