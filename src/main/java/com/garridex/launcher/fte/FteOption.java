/*
 * Plain holder for one dialog option: an image, a description and an optional icon, which callers
 * pass as int resource ids; an order value that callers also use as the option's key when handling
 * clicks; and an arrow flag.
 */
package com.garridex.launcher.fte;

public class FteOption {

    private int mImageId;
    private int mDescription;
    /**
     * Stays 0 unless set; InteractiveJITSubdialogView treats 0 as no icon.
     */
    private int mDescriptionIcon;
    private int mOrder;
    private boolean mShowArrow;

    public FteOption(int imageId, int description, int order, boolean showArrow) {
        this.mImageId = imageId;
        this.mDescription = description;
        this.mOrder = order;
        this.mShowArrow = showArrow;
    }

    public FteOption(int imageId, int description, int order) {
        // Without a flag the arrow is shown, and without an order the order is 0.
        this(imageId, description, order, true);
    }

    public FteOption(int imageId, int description) {
        this(imageId, description, 0);
    }

    public int getImageId() {
        return mImageId;
    }

    public void setImageId(int imageId) {
        this.mImageId = imageId;
    }

    public int getDescription() {
        return mDescription;
    }

    public void setDescription(int description) {
        this.mDescription = description;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public int getDescriptionIcon() {
        return mDescriptionIcon;
    }

    public void setDescriptionIcon(int descriptionIcon) {
        this.mDescriptionIcon = descriptionIcon;
    }

    public boolean showArrow() {
        return mShowArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.mShowArrow = showArrow;
    }
}
