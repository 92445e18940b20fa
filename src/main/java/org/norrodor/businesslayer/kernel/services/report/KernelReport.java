/*
 * Contract for producing a named report as a stream from a data source plus parameter-name and
 * parameter-value lists.
 */
package org.norrodor.businesslayer.kernel.services.report;

import java.io.InputStream;
import java.util.ArrayList;

public interface KernelReport {
    InputStream generateReport(String name, Object dataSource, ArrayList<Object> parameterNames, ArrayList<Object> parameterValues);
}
