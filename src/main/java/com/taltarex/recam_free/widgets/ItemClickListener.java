package com.taltarex.recam_free.widgets;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View v, int position);
}
