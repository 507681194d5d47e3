/*
 * Shows CityArea entries in a list, one row per entry from the given layout, with each entry's
 * name in dark grey.
 */
package com.fentaro.wict.vp.areapickerview;

import android.graphics.Color;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.CityArea;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ProvinceAdapter extends BaseQuickAdapter<CityArea,BaseViewHolder>
{


    public ProvinceAdapter(int layoutResId, List<CityArea> data)
    {
        // The base adapter holds this list and calls convert for each row it binds, passing that
        // row's item.
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CityArea item)
    {
        helper.setText(R.id.textview,item.name);
        helper.setTextColor(R.id.textview, Color.parseColor("#444444"));
    }
}
