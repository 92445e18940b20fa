/*
 * Declares the two queries a business-layer connection offers: a full record set, or a pageable
 * one built with the given page size.
 */
package org.norrodor.businesslayer.kernel.services.connection;

import org.norrodor.datalayer.PageableRecordSet;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;

public interface KernelBusinessConnection {
	public  RecordSet executeQuery(String sql, Parameters parameters);
	public  PageableRecordSet executePageableQuery(String sql,Parameters parameters, int pageSize);	
}
