/*
 * Carries a sort key and direction to SortingTask; SortBy holds the integer codes for both fields.
 */
package com.cydebex.speedflex.async;

public class SortingParam {

    public interface SortBy{
        public int DESTINATION=1;
        public int DOWNLINK=2;
        public int UPLINK=3;
        public int DATE_TIME=4;
        public int ORDER_ASC=1;
        public int ORDER_DESC=2;
    }

    public int queryID;
    public int order;
}
