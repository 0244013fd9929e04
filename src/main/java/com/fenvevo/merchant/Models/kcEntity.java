package com.fenvevo.merchant.Models;

/**
 * Base of the server entities (products, prices, shelves, VAT rates) kept as JSON.
 */
public abstract class kcEntity extends kcObject {
}
