/*
 * Three case options. toForceCaseFromInt maps 0, 1 and 2 by declaration order.
 */
package org.norrodor.businesslayer.dictionary;

public enum ForceCase {
	NO_FORCE,
	UPPER_CASE,
	LOWER_CASE;
	
	public static ForceCase toForceCaseFromInt(int intForceCase)	{
		return ForceCase.values()[intForceCase];
    }

}
