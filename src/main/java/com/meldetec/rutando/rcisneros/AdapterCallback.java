/*
 * Callback that reports the item and position an adapter selected.
 */
package com.meldetec.rutando.rcisneros;

import android.widget.Adapter;

public interface AdapterCallback {
    void onAdapterItemSelected(Adapter adapter, Object item, int position);
}
