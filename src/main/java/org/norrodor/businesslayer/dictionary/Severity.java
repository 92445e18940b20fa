/*
 * Four severity levels, each with an int value from 0 to 3 that matches its declaration order, and
 * a capitalized English name from toString.
 */
package org.norrodor.businesslayer.dictionary;

public enum Severity {

	INFORMATION(0),
	ADVICE(1),
	MANDATORY(2),
	CRITICAL(3);

	private int value;

    Severity(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
    
    @Override
    public String toString() {
    	if (this==INFORMATION) {
    		return "Information";
    	}
    	else if (this==ADVICE) {
    		return "Advice";
    	}
    	else if (this==MANDATORY) {
    		return "Mandatory";
    	}
    	else if (this==CRITICAL) {
    		return "Critical";
    	}
    	else {
    		throw new RuntimeException("El valor de la clase está fuera de rango:"+this);
    	}
    }
    
    /**
     * Indexes values() by declaration order, so 2 gives MANDATORY. Ints outside 0 to 3 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static Severity toSeverityFromInt(int intSeverity) {
		return Severity.values()[intSeverity];
    }
}
