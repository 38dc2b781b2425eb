package com.taltarex.recam_free.widgets;

import android.view.View;

public interface ItemToggleListener {
    void onItemToggle(View v, boolean isChecked, int position);
}
