package com.fentaro.wict.vp.bean;

import java.util.List;

/**
 * Three-level area tree: CityArea holds City children and City holds District children. Each
 * node's pid is the id of its parent, e.g. 150903 under 150900 under 150000.
 */
public class CityArea {

    /**
     * id : 210000
     * name : 辽宁省
     * code : 210000
     * pid : 100000
     * level : 1
     * isLeaf : false
     * children : []
     */

    public int id;
    public String name;
    public String code;
    public int pid;
    /**
     * level is a String, even though the sample values are the numbers 1 to 3.
     */
    public String level;
    public boolean isLeaf;
    public List<City> children;

    public static class City {
        /**
         * id : 150900
         * name : 乌兰察布市
         * code : 150900
         * pid : 150000
         * level : 2
         * isLeaf : true
         * children : []
         */

        public int id;
        public String name;
        public String code;
        public int pid;
        public String level;
        public boolean isLeaf;
        public List<District> children;

        public static class District {
            /**
             * id : 150903
             * name : 丰镇市
             * code : 150903
             * pid : 150900
             * level : 3
             * isLeaf : true
             * children : []
             */

            public int id;
            public String name;
            public String code;
            public int pid;
            public String level;
            public boolean isLeaf;
            /**
             * At the leaf level, children is left untyped as Object.
             */
            public Object children;
        }
    }
}
