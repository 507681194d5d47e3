/*
 * Renders a health questionnaire in a RecyclerView and collects the answers into one request
 * object. Each HealthReportItem becomes a row of checkboxes, radio buttons or text fields
 * according to its type string, which getItemViewType maps to 1, 2 or 3 for onCreateViewHolder and
 * onBindViewHolder to switch on. All rows share addReq.detailList. Binding rebuilds a row's option
 * views and restores their state by looking entries up with findDetail. The listeners attached
 * during binding add, remove or edit entries as the user answers, and getAddReq hands the live
 * object to the caller for submission.
 */
package com.fentaro.wict.vp.ui.userinfo.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.CustomerHealthReportAddReq;
import com.fentaro.wict.vp.bean.HealthReportItem;

import java.util.ArrayList;
import java.util.List;

public class HealthReportAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<HealthReportItem> datas;
    private CustomerHealthReportAddReq addReq; // 用户更新信息时提交数据
    public HealthReportAdapter(Context context, List<HealthReportItem> datas) {
        this.context = context;
        this.datas = datas;
        // The list starts empty, so on the first bind no option is checked and every text field is
        // blank.
        addReq = new CustomerHealthReportAddReq();
        addReq.detailList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type values come from getItemViewType; any other value, such as the 0 returned for an
        // unknown type string, also gets the text layout.
        switch (viewType) {
            case 1:
                return new SelectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_select, null, false));
            case 2:
                return new RadioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_radio, null, false));
            case 3:
                return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_text, null, false));
        }
        return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_text, null, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, and the casts in doSelect, doRadio and doText
        // rely on it matching the type this holder was created for.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
                doSelect(holder, position);
                break;
            case 2:
                doRadio(holder, position);
                break;
            case 3:
                doText(holder, position);
                break;
        }
    }

    private void doSelect(RecyclerView.ViewHolder holder, int position) {
        SelectViewHolder sh = (SelectViewHolder) holder;
        // 显示标题
        sh.tvTitle.setText(datas.get(position).title);
        final HealthReportItem reportItem = datas.get(position);

        // A holder bound again, to this item or another, starts from no options.
        sh.llItemSelect.removeAllViews();
        for (final HealthReportItem.ReportItem item : reportItem.infoList) {
            // 添加CheckBox
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(item.name);
            // State is restored before the listener is attached, so setting it here adds or
            // removes no entry.
            checkBox.setChecked(findDetail(item) != null);
            sh.llItemSelect.addView(checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        // 移除未选中标签
                        for(CustomerHealthReportAddReq.DetailListBean bean:addReq.detailList){
                            if (bean.infoId == item.id && bean.infoName.equals(item.name)&&bean.infoTitle.equals(item.title)) {
                                    addReq.detailList.remove(bean);
                                    break;
                                }
                            }
                    }else{
                        // Checking appends a new entry copied from the option, with isWarning
                        // turned into its string form.
                        final CustomerHealthReportAddReq.DetailListBean detailListBean = new CustomerHealthReportAddReq.DetailListBean();
                                detailListBean.infoId = item.id;
                                detailListBean.infoName = item.name;
                                detailListBean.infoTitle = item.title;
                                detailListBean.isWarning = String.valueOf(item.isWarning);
                                addReq.detailList.add(detailListBean);
                            }
                        }
            });
        }
    }

    private void doRadio(RecyclerView.ViewHolder holder, final int position) {
        RadioViewHolder rh = (RadioViewHolder) holder;
        // 显示标题
        rh.tvTitle.setText(datas.get(position).title);
        // Captured by the listener below, which maps a button's tag back to its option in this
        // list.
        final List<HealthReportItem.ReportItem> reportItems = datas.get(position).infoList;
        // A holder bound again starts from no options, and its old listener hears none of this.
        rh.radioGroup.setOnCheckedChangeListener(null);
        // clearCheck forgets the old buttons' checked id before removeAllViews throws those
        // buttons away.
        rh.radioGroup.clearCheck();
        rh.radioGroup.removeAllViews();
        // 添加RadioButton
        for (int i = 0; i < reportItems.size(); i++) {
            HealthReportItem.ReportItem item = reportItems.get(i);
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(item.name);
            // The tag holds the option's index because the button's id is one that RadioGroup
            // generates when a button without an id is added.
            radioButton.setTag(i);
            rh.radioGroup.addView(radioButton);
            if (findDetail(item) != null) {
                // check() needs that generated id, which is why the button is added to the group
                // first.
                rh.radioGroup.check(radioButton.getId());
            }
        }
        rh.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton modifiedButton =  group.findViewById(checkedId);
                CustomerHealthReportAddReq.DetailListBean detailListBean = new CustomerHealthReportAddReq.DetailListBean();
                int index = (int) modifiedButton.getTag();
                detailListBean.infoId = reportItems.get(index).id;
                detailListBean.infoName  =reportItems.get(index).name;
                detailListBean.infoTitle = reportItems.get(index).title;
                detailListBean.isWarning = String.valueOf(reportItems.get(index).isWarning);
                // The new pick is added before the old one is removed. Choosing id 5 under a title
                // that held id 3 gives [3, 5], then the loop drops 3 and leaves [5]. The break
                // after one removal keeps the for-each from going on over the changed list.
                addReq.detailList.add(detailListBean);
                // 移除同一标题下之前选中的项
                for(CustomerHealthReportAddReq.DetailListBean bean:addReq.detailList){
                    if(bean.infoTitle.equals(detailListBean.infoTitle)){
                        if(bean.infoId != detailListBean.infoId){
                            addReq.detailList.remove(bean);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Each option gets a fresh EditText and a fresh entry, and any earlier entry for the option is
     * removed first, so binding the row again leaves one entry per field.
     */
    private void doText(RecyclerView.ViewHolder holder, int position) {
        TextViewHolder th = (TextViewHolder) holder;
        // 显示标题
        th.tvTitle.setText(datas.get(position).title);
        // A holder bound again starts from no fields, and an item keeps the answer it has.
        th.llItemText.removeAllViews();
        for (final HealthReportItem.ReportItem item : datas.get(position).infoList) {
            EditText editText = new EditText(context);
            editText.setBackgroundResource(R.drawable.shape_et_input);
            editText.setPadding(10, 10, 10, 10);
            editText.setHint("请输入");
            th.llItemText.addView(editText);
            final CustomerHealthReportAddReq.DetailListBean answer = findDetail(item);
            if (answer != null) {
                // The restored text is set before the watcher is attached and before it is copied
                // into the new entry, so the answer carries over.
                editText.setText(answer.infoName);
                addReq.detailList.remove(answer);
            }
            final CustomerHealthReportAddReq.DetailListBean detail = new CustomerHealthReportAddReq.DetailListBean();
            detail.infoTitle = item.title;
            detail.isWarning = String.valueOf(item.isWarning);
            detail.infoId = item.id;
            // On a first bind the field is empty, so every text option has an entry with an empty
            // infoName even before the user types.
            detail.infoName = editText.getText().toString().trim();
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher edits the entry already in the list, so typing changes the
                    // request without adding entries.
                    detail.infoName = editText.getText().toString().trim();
                }
            });
            addReq.detailList.add(detail);
        }
    }

    /** The answer already given with this option, or null. */
    private CustomerHealthReportAddReq.DetailListBean findDetail(HealthReportItem.ReportItem item) {
        // Matching is on id and title only, not name, so a text entry is still found after the
        // user changes its text. TextUtils.equals lets either title be null, and the first match
        // wins.
        for (CustomerHealthReportAddReq.DetailListBean bean : addReq.detailList) {
            if (bean.infoId == item.id && TextUtils.equals(bean.infoTitle, item.title)) {
                return bean;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // A null type throws here; an unknown string falls through to super, which returns 0.
        if (datas.get(position).type.equals("select")) {
            return 1;
        } else if (datas.get(position).type.equals("radio")) {
            return 2;
        } else if (datas.get(position).type.equals("text")) {
            return 3;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public CustomerHealthReportAddReq getAddReq() {
        // The live object is returned, so entries the listeners change later show up in what the
        // caller holds.
        return addReq;
    }

    /**
     * Each holder looks its views up once by id; the option views inside are made during binding.
     */
    public static class SelectViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItemSelect;
        TextView tvTitle;

        SelectViewHolder(@NonNull View itemView) {
            super(itemView);
            llItemSelect = itemView.findViewById(R.id.ll_item_select);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }

    public static class RadioViewHolder extends RecyclerView.ViewHolder {
        RadioGroup radioGroup;
        TextView tvTitle;

        RadioViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            radioGroup = itemView.findViewById(R.id.rg_item);
        }
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItemText;
        TextView tvTitle;

        TextViewHolder(@NonNull View itemView) {
            super(itemView);
            llItemText = itemView.findViewById(R.id.ll_item_text);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }
}
