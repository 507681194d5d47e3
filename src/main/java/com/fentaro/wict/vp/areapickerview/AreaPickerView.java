/*
 * Three indexes, provinceIndex, cityIndex and districtIndex, hold the current path into
 * addressBeans, with -1 meaning that level is not chosen yet. Each show method puts a new adapter
 * into the one RecyclerView and then redraws the three tabs from those indexes. Choosing a
 * different item at one level clears every level below it. Choosing the last level calls choose,
 * which passes two or three indexes to the callback and dismisses. setSelect sets a path before
 * show, and show then opens at the deepest level that path allows.
 */
package com.fentaro.wict.vp.areapickerview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.CityArea;

import java.util.List;

/**
 * Picks a province, then one of its cities, then one of that city's districts. A city without
 * districts ends the choice at two levels. The callback gets the chosen indexes, and the tabs at
 * the top go back to an earlier level.
 */
public class AreaPickerView extends Dialog {

    private final List<CityArea> addressBeans;
    private TextView tvProvince;
    private TextView tvCity;
    private TextView tvDistrict;
    private RecyclerView rvArea;
    /**
     * -1 means nothing is chosen at this level. cityIndex counts only within the chosen province's
     * children, and districtIndex counts only within the chosen city's children.
     */
    private int provinceIndex = -1;
    private int cityIndex = -1;
    private int districtIndex = -1;
    private AreaPickerViewCallback areaPickerViewCallback;

    public AreaPickerView(Context context, int themeResId, List<CityArea> addressBeans) {
        super(context, themeResId);
        this.addressBeans = addressBeans;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_area_picker);
        tvProvince = findViewById(R.id.tv_province);
        tvCity = findViewById(R.id.tv_city);
        tvDistrict = findViewById(R.id.tv_district);
        rvArea = findViewById(R.id.rv_area);
        rvArea.setLayoutManager(new LinearLayoutManager(getContext()));
        tvProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProvinces();
            }
        });
        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city list needs a province to index into, so before the first province
                // choice this tab does nothing.
                if (provinceIndex >= 0) {
                    showCities();
                }
            }
        });
    }

    /**
     * Opens at the level of the last choice, or at the provinces before the first one.
     */
    @Override
    public void show() {
        super.show();
        // hasDistricts reads addressBeans at provinceIndex, so cityIndex is checked first. For
        // example, setSelect(3, 5, 2) opens the districts of city 5 of province 3, while
        // setSelect(3, 5) for a city with no districts opens the cities of province 3.
        if (cityIndex >= 0 && hasDistricts(cityIndex)) {
            showDistricts();
        } else if (provinceIndex >= 0) {
            showCities();
        } else {
            showProvinces();
        }
    }

    private void showProvinces() {
        ProvinceAdapter adapter = new ProvinceAdapter(R.layout.layout_item_textview2, addressBeans);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping the province that is already chosen keeps its city and district, so the
                // next level opens with the tabs still naming them.
                if (position != provinceIndex) {
                    provinceIndex = position;
                    cityIndex = -1;
                    districtIndex = -1;
                }
                showCities();
            }
        });
        rvArea.setAdapter(adapter);
        updateTabs();
    }

    private void showCities() {
        CityAdapter adapter = new CityAdapter(R.layout.layout_item_textview2, addressBeans.get(provinceIndex).children);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // As with provinces, tapping the same city again keeps its district, so the
                // district tab still shows it.
                if (position != cityIndex) {
                    cityIndex = position;
                    districtIndex = -1;
                }
                if (hasDistricts(position)) {
                    showDistricts();
                } else {
                    // A city with no districts ends the choice with two indexes, and districtIndex
                    // stays -1.
                    choose(provinceIndex, cityIndex);
                }
            }
        });
        rvArea.setAdapter(adapter);
        updateTabs();
    }

    private void showDistricts() {
        AreaAdapter adapter = new AreaAdapter(R.layout.layout_item_textview2, addressBeans.get(provinceIndex).children.get(cityIndex).children);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // This is the last level, so nothing below it needs clearing before the choice is
                // passed on.
                districtIndex = position;
                choose(provinceIndex, cityIndex, districtIndex);
            }
        });
        rvArea.setAdapter(adapter);
        updateTabs();
    }

    private boolean hasDistricts(int city) {
        // A null list and an empty list both count as no districts. This line needs provinceIndex
        // >= 0.
        List<CityArea.City.District> districts = addressBeans.get(provinceIndex).children.get(city).children;
        return districts != null && !districts.isEmpty();
    }

    private void choose(int... position) {
        // The tabs are redrawn before dismissing, so the next show starts with the final choice
        // already in them.
        updateTabs();
        if (areaPickerViewCallback != null) {
            areaPickerViewCallback.callback(position);
        }
        // dismiss keeps all three indexes, so the next show reopens at this choice.
        dismiss();
    }

    private void updateTabs() {
        CityArea province = provinceIndex < 0 ? null : addressBeans.get(provinceIndex);
        // province is null only when provinceIndex is -1, so this line relies on cityIndex being 0
        // or more only while a province is chosen.
        CityArea.City city = cityIndex < 0 ? null : province.children.get(cityIndex);
        // The placeholder text marks the first level the user still has to fill.
        tvProvince.setText(province == null ? "请选择" : province.name);
        // The city tab stays blank until a province is chosen, and shows the placeholder until a
        // city is.
        tvCity.setText(province == null ? "" : city == null ? "请选择" : city.name);
        // The district tab is blank when no city is chosen or the chosen city has no districts.
        // Otherwise it shows the placeholder until a district is picked.
        tvDistrict.setText(city == null || !hasDistricts(cityIndex) ? ""
                : districtIndex < 0 ? "请选择" : city.children.get(districtIndex).name);
    }

    /**
     * Sets the last choice, as the callback gave it; null before the first choice.
     */
    public void setSelect(int... value) {
        // A null array or one with fewer than two values leaves the current path as it is. Exactly
        // two values mean a city with no districts, so districtIndex returns to -1.
        if (value == null || value.length < 2) {
            return;
        }
        provinceIndex = value[0];
        cityIndex = value[1];
        districtIndex = value.length > 2 ? value[2] : -1;
    }

    public void setAreaPickerViewCallback(AreaPickerViewCallback areaPickerViewCallback) {
        this.areaPickerViewCallback = areaPickerViewCallback;
    }

    public interface AreaPickerViewCallback {
        void callback(int... value);
    }
}
