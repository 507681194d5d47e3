/*
 * Holds six integer counters and a long lastUpdateTime as public fields, with no behaviour of
 * their own.
 */
package com.fentaro.wict.vp.bean;

public class CountryData {

    /**
     * infection : 93250
     * cure : 90590
     * death : 4746
     * suspect : 37
     * observed : 0
     * fit : 0
     * lastUpdateTime : 1583288064905
     */

    public int infection;
    public int cure;
    public int death;
    public int suspect;
    public int observed;
    public int fit;
    public long lastUpdateTime;
}
