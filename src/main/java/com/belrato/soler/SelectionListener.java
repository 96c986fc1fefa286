/*
 * Callback with one method, fired to signal that a selection changed.
 */
package com.belrato.soler;

public interface SelectionListener {
    void onSelectionChanged();
}
