/*
 * Receives the list from SortingTask's onPostExecute, on the UI thread.
 */
package com.cydebex.speedflex.async;

import java.util.List;

public interface SortingListener {

    public void onReceive(List<?> result);
}
