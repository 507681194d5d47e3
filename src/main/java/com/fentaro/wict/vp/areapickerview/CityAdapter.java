/*
 * Shows cities in a list, filling each row of the given layout with the city's name in dark grey.
 */
package com.fentaro.wict.vp.areapickerview;

import android.graphics.Color;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.CityArea;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class CityAdapter extends BaseQuickAdapter<CityArea.City,BaseViewHolder>
{

    public CityAdapter(int layoutResId, List<CityArea.City> data)
    {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CityArea.City item)
    {
        helper.setText(R.id.textview,item.name);

        // Set on every bind, so a recycled row always gets this fixed color whatever the layout
        // declares.
        helper.setTextColor(R.id.textview, Color.parseColor("#444444"));
    }
}
