/*
 * The texts live in fields, and refreshView copies them to the views. A setter called before
 * onCreate only stores its value, and show applies it once super.show has built the views. A
 * setter called on a showing dialog updates it at once. Neither button dismisses the dialog, so
 * the listener has to.
 */
package com.fentaro.wict.vp.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentaro.wict.vp.R;

/**
 * Dialog with a title, a message and two buttons, positive on the right. Single shows the positive
 * button alone. The setters return the dialog, so calls chain; they apply to a showing dialog too.
 */
public class CommonDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvMessage;
    private Button btPositive;
    private Button btNegtive;

    private String title;
    private String message;
    private String positive;
    private String negtive;
    /**
     * Single mode hides only the negative button. The positive button is always visible.
     */
    private boolean isSingle = false;
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // A touch outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
        tvTitle = findViewById(R.id.tv_dialog_title);
        tvMessage = findViewById(R.id.tv_dialog_message);
        btPositive = findViewById(R.id.bt_dialog_positive);
        btNegtive = findViewById(R.id.bt_dialog_negtive);
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        btNegtive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
    }

    @Override
    public void show() {
        // super.show runs onCreate the first time, so refreshView here finds the views assigned.
        super.show();
        refreshView();
    }

    private void refreshView() {
        // tvTitle is null only before onCreate. All the views are assigned there together, so this
        // one check covers all of them.
        if (tvTitle == null) {
            return;
        }
        tvTitle.setText(title);
        // A null or empty title hides the title row. The message view stays visible either way.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        tvMessage.setText(message);
        // An empty or null label falls back to the default text for that button.
        btPositive.setText(TextUtils.isEmpty(positive) ? "确定" : positive);
        btNegtive.setText(TextUtils.isEmpty(negtive) ? "取消" : negtive);
        btNegtive.setVisibility(isSingle ? View.GONE : View.VISIBLE);
    }

    public CommonDialog setTitle(String title) {
        this.title = title;
        refreshView();
        return this;
    }

    public CommonDialog setMessage(String message) {
        this.message = message;
        refreshView();
        return this;
    }

    public CommonDialog setPositive(String positive) {
        this.positive = positive;
        refreshView();
        return this;
    }

    public CommonDialog setNegtive(String negtive) {
        this.negtive = negtive;
        refreshView();
        return this;
    }

    public CommonDialog setSingle(boolean isSingle) {
        this.isSingle = isSingle;
        refreshView();
        return this;
    }

    /**
     * The listener is read at click time, so it can be set before or after show. No redraw is
     * needed because it has no view.
     */
    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
