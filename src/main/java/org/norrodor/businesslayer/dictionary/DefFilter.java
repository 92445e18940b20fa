/*
 * Empty type; DefColumn stores an instance as its filter.
 */
package org.norrodor.businesslayer.dictionary;

public class DefFilter {
}
