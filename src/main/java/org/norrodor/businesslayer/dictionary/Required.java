/*
 * Four requirement levels. toRequiredFromInt maps 0 to 3 by declaration order, and other ints
 * throw ArrayIndexOutOfBoundsException.
 */
package org.norrodor.businesslayer.dictionary;

public enum Required {
	OPTIONAL,
	ADVICE,
	MANDATORY,
	CRITICAL;

    public static Required toRequiredFromInt(int intRequired)	{
        return Required.values()[intRequired];
    }
    
    
}
