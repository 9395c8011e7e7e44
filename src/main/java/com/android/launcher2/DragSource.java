/*
 * Where a drag starts. saveOldPosition records the item's place in the DragObject when the drag
 * begins, and onDropCompleted reports the end of the drag: the target (null when cancelled) and
 * whether the drop succeeded, so a failed drop can put the item back.
 */
package com.android.launcher2;

public interface DragSource {
    boolean supportsFlingToDelete();

    void onFlingToDeleteCompleted();

    void saveOldPosition(DropTarget.DragObject dragObject, ItemInfo info);

    void onDropCompleted(DropTarget target, DropTarget.DragObject d, boolean isFlingToDelete,
            boolean success);
}
