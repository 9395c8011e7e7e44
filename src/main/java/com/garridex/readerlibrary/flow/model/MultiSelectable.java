/*
 * Something the user can pick in the launcher's selection mode (items on the wall, flow tiles).
 */
package com.garridex.readerlibrary.flow.model;

public interface MultiSelectable {
    boolean isSelectable();
}
