package com.norrirex.jdbc.microstrategy;

/**
 * The MicroStrategy side of the connector.
 */
public class MicroStrategyDriver {

	/**
	 * How a user logs on to MicroStrategy.
	 */
	public enum LoginMode {
		STANDARD, LDAP
	}
}
