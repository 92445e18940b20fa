/*
 * Holds the business dictionary's definition objects for tables, lock, sequence and kernel
 * business connections, each with a getter and a setter that replaces it. Lock, sequence and
 * connection definitions start as new default instances, while the table definitions have no
 * initial value.
 */
package org.norrodor.businesslayer.dictionary;

public class BusinessDictionary
{
    /**
     * Stays null until setDefTables is called, so getDefTables returns null before then.
     */
    private DefTables _defTables;
    private DefLock _defLock = new DefLock();
    private DefSequence _defSequence = new DefSequence();
    private DefKernelBusinessConnections _defKernelBusinessConnections = new DefKernelBusinessConnections();
    
    public DefTables getDefTables()
    {
        return _defTables;
    }

    public void setDefTables(DefTables defTables)
    {
        _defTables = defTables;
    }

    public DefLock getDefLock()
    {
        return _defLock;
    }

    public void setDefLock(DefLock defLock)
    {
        _defLock = defLock;
    }

    public DefSequence getDefSequence()
    {
        return _defSequence;
    }

    public void setDefSequence(DefSequence defSequence)
    {
        _defSequence = defSequence;
    }

    public DefKernelBusinessConnections getDefKernelBusinessConnections()
    {
        return _defKernelBusinessConnections;
    }

    public void setDefKernelBusinessConnections(DefKernelBusinessConnections defKernelBusinessConnections)
    {
        _defKernelBusinessConnections = defKernelBusinessConnections;
    }    
}
