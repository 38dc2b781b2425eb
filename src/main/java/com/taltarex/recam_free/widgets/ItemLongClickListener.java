package com.taltarex.recam_free.widgets;

import android.view.View;

public interface ItemLongClickListener {
    void onItemLongClick(View v, int position);
}
