/*
 * Trusted-list state from the validator, PENDING while refresh runs.
 */
package at.asit.certificatestatus.validator.tsl;

public enum  TSLStatus {
	PENDING,
	VALID,
	INVALID,
	INVALID_EU,
	UNKNOWN
}
