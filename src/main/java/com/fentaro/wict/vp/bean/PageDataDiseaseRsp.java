/*
 * Holds one page of disease entries together with the paging fields that describe it, with no
 * logic.
 */
package com.fentaro.wict.vp.bean;

import java.util.List;

/**
 * count is a boolean flag here, not a number; the number of entries is in total.
 */
public class PageDataDiseaseRsp {

    /**
     * count : true
     * total : 2
     * lastPage : 1
     * currentPage : 1
     * pageSize : 10000
     * orderKey : serialNo
     * data : [{"id":1,"serialNo":"BAT-0001","name":"鹅口疮","description":null,"incubationPeriod":2,"incubationToInfectionRate":30,"incubationCureRate":10,"incubationInfectOthersRate":3,"infectionCureRate":10,"infectionToDeathRate":0,"infectionInfectOthersRate":3,"state":"0","createTime":"2020-01-21 10:55:19","updateTime":"2020-01-29 11:00:01"},{"id":2,"serialNo":"BAT-0002","name":"新冠病毒","description":"","incubationPeriod":2,"incubationToInfectionRate":30,"incubationCureRate":10,"incubationInfectOthersRate":3,"infectionCureRate":10,"infectionToDeathRate":1,"infectionInfectOthersRate":3,"state":"0","createTime":"2020-02-11 15:00:02","updateTime":"2020-02-11 15:00:02"}]
     */

    public boolean count;
    /**
     * In the sample, total 2 with pageSize 10000 puts both entries on one page, so currentPage and
     * lastPage are both 1.
     */
    public int total;
    public int lastPage;
    public int currentPage;
    public int pageSize;
    public String orderKey;
    public List<DiseaseRsp> data;

    /**
     * One disease entry; the rate fields are plain ints with no scale applied here, and
     * description may be null, as the sample shows.
     */
    public static class DiseaseRsp {
        /**
         * id : 1
         * serialNo : BAT-0001
         * name : 鹅口疮
         * description : null
         * incubationPeriod : 2
         * incubationToInfectionRate : 30
         * incubationCureRate : 10
         * incubationInfectOthersRate : 3
         * infectionCureRate : 10
         * infectionToDeathRate : 0
         * infectionInfectOthersRate : 3
         * state : 0
         * createTime : 2020-01-21 10:55:19
         * updateTime : 2020-01-29 11:00:01
         */

        public int id;
        public String serialNo;
        public String name;
        public String description;
        public int incubationPeriod;
        public int incubationToInfectionRate;
        public int incubationCureRate;
        public int incubationInfectOthersRate;
        public int infectionCureRate;
        public int infectionToDeathRate;
        public int infectionInfectOthersRate;
        public String state;
        /**
         * Times are kept as the reply's date-time text, not as epoch milliseconds like the long
         * times in other beans.
         */
        public String createTime;
        public String updateTime;
    }
}
