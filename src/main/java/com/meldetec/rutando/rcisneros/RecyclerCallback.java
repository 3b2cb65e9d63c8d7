/*
 * Callback that reports the selected item and position from a RecyclerView adapter.
 */
package com.meldetec.rutando.rcisneros;

import android.support.v7.widget.RecyclerView;

public interface RecyclerCallback {
    void onItemSelected(RecyclerView.Adapter adapter, Object item, int position);
}
