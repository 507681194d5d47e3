/*
 * Holds a customer id, a disease id and a list of detail entries, each with an info id, title,
 * name and warning flag.
 */
package com.fentaro.wict.vp.bean;

import java.util.List;

public class CustomerHealthReportAddReq {

    /**
     * diseaseId : 1
     * customerId : 1001
     * detailList : [{"infoId":1,"infoTitle":"体温","infoName":"40","isWarning":"0"},{"infoId":2,"infoTitle":"是否有以下症状","infoName":"发热,咳嗽","isWarning":"1"}]
     */

    public int customerId;
    public int diseaseId;
    public List<DetailListBean> detailList;

    /**
     * isWarning here is a String, while the matching field in CustomerDetailRsp's DetailListBean
     * is an int.
     */
    public static class DetailListBean {

        /**
         * infoId : 1
         * infoName : 40
         * infoTitle : 体温
         * isWarning : 0
         */

        public int infoId;
        public String infoName;
        public String infoTitle;
        //是否预警 0-否 1-是
        public String isWarning;
    }

}
