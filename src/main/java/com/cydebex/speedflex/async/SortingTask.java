/*
 * Sorts the result list given to the constructor on a background thread, using the key and
 * direction in the first SortingParam. It then hands the same list to the listener on the UI
 * thread. The list is reordered in place, so any other holder of the same list sees the new order
 * too.
 */
package com.cydebex.speedflex.async;

import android.os.AsyncTask;

import com.cydebex.speedflex.async.SortingParam.SortBy;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO.TestResultComparator;

import java.util.Collections;
import java.util.List;

public class SortingTask extends AsyncTask<SortingParam, Void, List<?>> {

    private SortingListener mListener;
    /**
     * Each getBy method sorts this list itself and returns it, so no copy is made and the caller's
     * list object is the one reordered.
     */
    private List<CombinedTestResultDTO> combinedEnteries;


    public SortingTask(List<CombinedTestResultDTO> combinedEnteries,
                       SortingListener listener) {
        this.mListener = listener;
        this.combinedEnteries = combinedEnteries;
    }

    @Override
    protected List<?> doInBackground(SortingParam... args) {
        // Stays null when queryID matches none of the four SortBy keys, so the listener then
        // receives null. When the list is null, null is passed through as well.
        List<?> result = null;

        if(combinedEnteries != null){
            // Only the first parameter is read, so execute must be given at least one
            // SortingParam.
            SortingParam queryParam = args[0];
            switch (queryParam.queryID) {
                case SortBy.DESTINATION:
                    result = getByDestination(queryParam.order);
                    break;
                case SortBy.DOWNLINK:
                    result = getByDownlink(queryParam.order);
                    break;
                case SortBy.UPLINK:
                    result = getByUplink(queryParam.order);
                    break;
                case SortBy.DATE_TIME:
                    result = getByDateTime(queryParam.order);
                    break;
            }
        }else result =  combinedEnteries;

        return result;
    }

    @Override
    protected void onPostExecute(List<?> result) {
        if (null == mListener){
            return;
        }
        mListener.onReceive(result);
    }


    private List<CombinedTestResultDTO> getByDestination(int order) {
        // Any order other than ORDER_DESC, including ORDER_ASC or an unset 0, sorts ascending.
        // Collections.sort is stable, so entries that compare equal keep their previous relative
        // order.
        if (order ==SortBy.ORDER_DESC)
            Collections.sort(combinedEnteries, TestResultComparator.ByDestination
                    .descending());
        else
            Collections.sort(combinedEnteries, TestResultComparator.ByDestination
                    .ascending());

        return combinedEnteries;
    }

    // Sort by Date
    private List<CombinedTestResultDTO> getByDateTime(int order) {
        // Same descending-or-ascending rule as the destination sort, using the date-time
        // comparator.
        if (order ==SortBy.ORDER_DESC)
            Collections.sort(combinedEnteries, TestResultComparator.ByDateTime
                    .descending());
        else
            Collections.sort(combinedEnteries, TestResultComparator.ByDateTime
                    .ascending());

        return combinedEnteries;
    }

    // Sort by UpLink
    private List<CombinedTestResultDTO> getByUplink(int order) {
        // Same rule again, comparing entries by their uplink values through the ByUpLink
        // comparator.
        if (order ==SortBy.ORDER_DESC)
            Collections.sort(combinedEnteries, TestResultComparator.ByUpLink
                    .descending());
        else
            Collections.sort(combinedEnteries, TestResultComparator.ByUpLink
                    .ascending());

        return combinedEnteries;
    }

    // Sort by DownLink
    private List<CombinedTestResultDTO> getByDownlink(int order) {
        // Same rule, comparing entries by their downlink values through the ByDownLink comparator.
        if (order ==SortBy.ORDER_DESC)
            Collections.sort(combinedEnteries, TestResultComparator.ByDownLink
                    .descending());
        else
            Collections.sort(combinedEnteries, TestResultComparator.ByDownLink
                    .ascending());
        return combinedEnteries;

    }
}
