/*
 * Keeps an in-memory counter per sequence name: the first call for a name returns 0 and each later
 * call one more, with nothing persisted.
 */
package org.norrodor.businesslayer.kernel.impl.sequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norrodor.businesslayer.SequenceException;
import org.norrodor.businesslayer.kernel.services.sequence.KernelSequence;

public class KernelSequenceImplMemory implements KernelSequence {
	
	Map<String,Long> values= new HashMap<String, Long>();

	public void init() {

	}

	public long getNextValue(String sequenceName,List<String> partitioners) throws SequenceException {
		// Any non-empty partitioner list throws; null and empty are accepted.
		if (partitioners!=null && partitioners.size() != 0) {
			throw new RuntimeException("No se soportan particionadores");
		}
		Long value = values.get(sequenceName);
		if (value==null){
			value = 0L;
		}else {
			value++;
		}
		values.put(sequenceName,value);
		return value;
	}

}
