/*
 * Shows districts in a list: each row is inflated from the given layout and filled with the
 * district's name in dark grey text.
 */
package com.fentaro.wict.vp.areapickerview;

import android.graphics.Color;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.CityArea;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class AreaAdapter extends BaseQuickAdapter<CityArea.City.District,BaseViewHolder>
{

    public AreaAdapter(int layoutResId, List<CityArea.City.District> data)
    {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CityArea.City.District item)
    {
        // The row layout is expected to hold a view with id textview, which receives the name.
        helper.setText(R.id.textview,item.name);
        helper.setTextColor(R.id.textview, Color.parseColor("#444444"));
    }
}
