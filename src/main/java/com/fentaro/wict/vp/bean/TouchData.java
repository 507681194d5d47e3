/*
 * Holds five integer counters with no logic; allCount is stored on its own rather than summed from
 * the other four.
 */
package com.fentaro.wict.vp.bean;

public class TouchData {

    /**
     * allCount : 839
     * directInfectionCount : 16
     * indirectInfectionCount : 10
     * directSuspectedCount : 23
     * indirectSuspectedCount : 792
     */

    public int allCount;
    public int directInfectionCount;
    public int indirectInfectionCount;
    public int directSuspectedCount;
    public int indirectSuspectedCount;
}
