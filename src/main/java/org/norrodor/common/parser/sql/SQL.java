package org.norrodor.common.parser.sql;

/**
 * Una orden SQL analizada por SQLParser.
 */
public abstract class SQL {
}
