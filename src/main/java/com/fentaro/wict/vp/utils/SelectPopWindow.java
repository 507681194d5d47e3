/*
 * A ListPopupWindow that adds nothing and only passes the context to the framework constructor.
 */
package com.fentaro.wict.vp.utils;

import android.content.Context;
import android.widget.ListPopupWindow;

public class SelectPopWindow extends ListPopupWindow {
    public SelectPopWindow(Context context) {
        super(context);
    }
}
