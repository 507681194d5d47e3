package com.fentaro.wict.vp.bean;

import java.util.List;

/**
 * One group of report items, such as basic info. infoList holds the items in that group.
 */
public class HealthReportItem {

    /**
     * id : 1
     * title : 基础信息
     * type : basic_info
     * infoList : [{"id":1,"diseaseId":1,"name":"体温","title":"体温","type":"1-input","createTime":1580016241000,"updateTime":1580016241000}]
     */

    public int id;
    public String title;
    public String type;
    public List<ReportItem> infoList;

    public static class ReportItem {
        /**
         * id : 1
         * diseaseId : 1
         * name : 体温
         * title : 体温
         * type : 1-input
         * createTime : 1580016241000
         * updateTime : 1580016241000
         */

        public int id;
        public int diseaseId;
        public String name;
        public String title;
        /**
         * Sample type values join a number and a name, e.g. 1-input.
         */
        public String type;
        public long createTime;
        public long updateTime;
        /**
         * isWarning is not in the sample above. As an int it reads 0 unless set.
         */
        public int isWarning;
    }
}
