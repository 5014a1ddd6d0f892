package com.cydebex.speedflex.async;

import java.util.ArrayList;

/**
 * List element type is unchecked and depends on the query that produced it.
 */
public interface DBListener {

	/**
	 * This method will be invoked on successful fetch of objects from local storage.
	 * 
	 * @param list
	 *            fetched objects (could be any type of object).
	 */
	void onReceive(ArrayList<?> list);
}
