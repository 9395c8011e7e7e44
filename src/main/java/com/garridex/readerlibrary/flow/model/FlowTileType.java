/*
 * The kinds of activity feed tile, each with the layout its view is inflated from. A tile row names
 * its kind by the constant's name.
 */
package com.garridex.readerlibrary.flow.model;

import com.garridex.readerlibrary.R;

public enum FlowTileType {
    CROWDCARE(R.layout.arl__flow_crowdcare),
    POCKET_FTE(R.layout.arl__flow_pocket_fte),
    POCKET_LATEST_ITEM(R.layout.arl__flow_pocket_latest_item);

    private final int mLayoutId;

    FlowTileType(int layoutId) {
        mLayoutId = layoutId;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    /**
     * Returns null for a name that is no known kind.
     */
    public static FlowTileType fromName(String name) {
        for (FlowTileType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
