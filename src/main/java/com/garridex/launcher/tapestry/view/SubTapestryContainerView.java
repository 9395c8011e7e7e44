/*
 * Shows a row of tapestry spine views that can be reordered by drag and drop, and keeps a
 * guid-to-view map so spines can be found again for removal and multi-select redraws. Spines are
 * built by createTapestrySpineView, either from the recycle bin or by inflation. They get a hover
 * target and the shared drag handler, and are placed at the start or end of the row depending on
 * mAddToStart. During a drag, insertDragShadowAt moves a shadow view to the pointer's slot, and
 * updateDragShadowInfoOrder gives the dragged item an order between its neighbours, renumbering
 * every spine when no gap is left. swapDragShadowWithItem or reAddDragViewAtOriginalPosition then
 * replaces the shadow with a real spine. The drag handler and the multi-select listener are active
 * only while the view is attached to a window.
 */
package com.garridex.launcher.tapestry.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.launcher2.DragLayer;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.animation.AnimationUtils;
import com.garridex.launcher.drag.DropTargetLayout;
import com.garridex.launcher.drag.HoverTarget;
import com.garridex.launcher.drag.SubTapestryDragHandler;
import com.garridex.launcher.drag.TapestryHoverTarget;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.tapestry.ViewRecycleBin;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A linear layout that supports drag and drop operations for top level tapestries<br>
 * Provides logic highlighting drop targets and adjusting item locations
 */
public class SubTapestryContainerView extends LinearLayout implements DropTargetLayout, MultiSelectManager.OnMultiSelectListener {
    private static final String TAG = SubTapestryContainerView.class.getSimpleName();

    /**
     * Default duration in milliseconds for every layout transition type, applied in init and used
     * again whenever a type is switched on through enableTransitionAnimation.
     */
    public static final int LAYOUT_TRANSITION_DURATION = 100;
    private static final int CREATE_TAPESTRY_SPINE_ANIMATION_DURATION = 100;
    /**
     * Twice the layout transition duration, so 200 ms with the current values.
     */
    public static final int CREATE_TAPESTRY_GAP_CREATION_DURATION = LAYOUT_TRANSITION_DURATION*2;

    /** Percentage of spine width to trigger drag shadow swap  **/
    private static final float DRAG_THRESHOLD_PCT = 0.5f;

    /**
     * The recycle bin is built with one pool, and spines use pool index 0.
     */
    private static final int NUM_VIEW_TYPES = 1;
    private static final int SPINE_VIEW_TYPE = 0;

    /**
     * removeDragShadow uses max(startWidth, 300) as its duration, so wider shadows take one
     * millisecond per pixel: a 450 px shadow collapses in 450 ms, a 40 px one still takes 300 ms.
     */
    private static final int MIN_SHADOW_REMOVE_DURATION = 300;// if shadow width is smaller than this value, scale down will be take 300ms still

    /** Drag handler for spines **/
    private SubTapestryDragHandler mDragHandler;
    /** Recycler that stores and reuses views **/
    private ViewRecycleBin mViewRecycler;
    /** Reference to Launcher activity **/
    private Launcher mLauncher;
    /** Map of tapestry guid to view **/
    private HashMap<String, TapestrySpineView> mTapestryGuidToViews;
    /** Transition affecting adding, removing, and layout transitions **/
    private LayoutTransition mTransition;

    /** Whether new spines are added at the start of the container instead of the end */
    private boolean mAddToStart = false;

    public SubTapestryContainerView(Context context) {
        super(context);
        this.init(context);
    }

    public SubTapestryContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public SubTapestryContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * The context is cast to Launcher, so this view must be created with the Launcher activity as
     * its context or construction throws ClassCastException. All five transition types start
     * disabled, so adds and removes snap into place until a caller switches a type on with
     * enableTransitionAnimation.
     */
    private void init(Context context) {
        this.mLauncher = (Launcher)context;
        mDragHandler = new SubTapestryDragHandler(this);
        mViewRecycler = new ViewRecycleBin(NUM_VIEW_TYPES);
        mTapestryGuidToViews = new HashMap<>();

        mTransition = new LayoutTransition();
        mTransition.disableTransitionType(LayoutTransition.APPEARING);
        mTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        mTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        mTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        mTransition.disableTransitionType(LayoutTransition.CHANGING);
        mTransition.setDuration(LAYOUT_TRANSITION_DURATION);
        this.setLayoutTransition(mTransition);
    }

    /**
     * Besides choosing where addTapestrySpineView inserts, this flag flips the order direction
     * used by updateDragShadowInfoOrder and normalizeSpineOrders, so it should be set before
     * spines are added or reordered.
     */
    public void setAddToStart(boolean value) {
        mAddToStart = value;
    }

    public boolean isAddToStart() {
        return mAddToStart;
    }

    /**
     * Adds a tapestry spine view to the container and registers it with the hover manager to receive callbacks<br>
     * for hovering events
     * @param model Model of data used to populate view
     * @param createNewTapestry If this is for create the new tapestry, we need to hide the view first
     * @return TapestrySpineView that was added
     */
    public TapestrySpineView  addTapestrySpineView(TapestryInfo model, boolean createNewTapestry) {
        TapestrySpineView view = createTapestrySpineView(model);

        // Each spine gets its own hover target with indicators turned on, registered against that
        // view so hover callbacks can reach it.
        TapestryHoverTarget hoverTarget = new TapestryHoverTarget(mLauncher);
        hoverTarget.setIndicatorsEnabled(true);
        HoverTarget.registerHoverTarget(view, hoverTarget);
        // INVISIBLE rather than GONE keeps the spine's slot in the layout, which
        // animateCreateTapestry needs in order to measure its position and grow a placeholder over
        // it.
        if (createNewTapestry) {
            view.setVisibility(View.INVISIBLE);
        }

        if (mAddToStart)
            addView(view,0);
        else
            addView(view);
        // Keyed by guid: adding a second spine with the same guid replaces the map entry, and the
        // earlier view stays in the layout without being tracked for removal or multi-select.
        mTapestryGuidToViews.put(model.guid, view);

        return view;
    }

    public TapestrySpineView addTapestrySpineView(TapestryInfo model) {
        return addTapestrySpineView(model, false);
    }

    /**
     * Grows a plain placeholder with the spine's background in the drag layer from zero width to
     * the spine's width, centred on the spine, then reveals the real spine. The spine's layout
     * params must hold an explicit pixel width, because that width sets both the centre point and
     * the final size. Example: a spine at x 200 with width 60 gives originX 230; at animated width
     * 30 the placeholder sits at x 215, and at width 60 it covers 200 to 260.
     */
    public void animateCreateTapestry(final TapestrySpineView view, final boolean setAllToVisible) {
        //we need to hide the all view in the main title
        view.setContentVisibility(false);
        final View animationView = new View(mLauncher);
        animationView.setBackground(view.getBackground());

        final LayoutParams params = (LayoutParams) view.getLayoutParams();
        final DragLayer dragLayer = mLauncher.getDragLayer();
        final int[] viewLocation = new int[2];
        // The position is taken in drag layer coordinates because the placeholder is a child of
        // the drag layer, not of this container.
        dragLayer.getLocationInDragLayer(view, viewLocation);

        final int originX = viewLocation[0] + params.width / 2;
        animationView.setX(originX);
        animationView.setY(viewLocation[1]);
        final DragLayer.LayoutParams dragLayerParams = new DragLayer.LayoutParams(params.width, params.height);
        dragLayerParams.width = 0;
        animationView.setLayoutParams(dragLayerParams);
        dragLayer.addView(animationView);
        // Posting defers the animation until the placeholder has been attached to the drag layer.
        animationView.post(new Runnable() {

            @Override
            public void run() {
                ValueAnimator widthAnimator = ValueAnimator.ofInt(dragLayerParams.width, params.width);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        dragLayerParams.width = value;
                        // The left edge moves left by half the current width, so the placeholder
                        // expands outward from the centre instead of from its left side.
                        animationView.setX(originX - value/2);
                        animationView.setLayoutParams(dragLayerParams);
                    }
                });

                widthAnimator.setDuration(CREATE_TAPESTRY_SPINE_ANIMATION_DURATION);
                widthAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //set the view to visible
                        view.setVisibility(VISIBLE);
                        //remove the animation view
                        dragLayer.removeView(animationView);
                        // With setAllToVisible the spine's content appears at once; otherwise only
                        // the primary text is animated in.
                        if (setAllToVisible)
                            view.setContentVisibility(true);
                        else
                            view.animateShowView(view.mPrimaryText);
                    }
                });
                widthAnimator.start();
            }
        });
    }

    /**
     * Creates a tapestry spine view using a recycled view or generating from the inflater<br>
     * Sets long click listener and tag
     * @param model Model of data used to populate view
     * @return TapestrySpineView created or recycled and repopulated with model data
     */
    public TapestrySpineView createTapestrySpineView(TapestryInfo model) {
        // A recycled spine is repopulated by fromView, and a new one is inflated only when the
        // pool is empty. The view is neither added to the layout nor put in the guid map here;
        // addTapestrySpineView does both.
        View recycledView = mViewRecycler.getViewForType(SPINE_VIEW_TYPE);
        TapestrySpineView view = null;

        if (recycledView == null) { view = TapestrySpineView.fromXml(mLauncher, model, this); }
        else { view = TapestrySpineView.fromView(mLauncher, model, (TapestrySpineView)recycledView); }

        view.setOnLongClickListener(mDragHandler);
        // The model stored as the tag is what updateDragShadowInfoOrder,
        // reAddDragViewAtOriginalPosition and the multi-select helpers read back, so every spine
        // child must carry its TapestryInfo here.
        view.setTag(model);

        return view;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is tied to attachment, and onDetachedFromWindow undoes both steps, so the
        // container reacts to drags and multi-select only while it is on screen.
        mDragHandler.enableHandler();
        mLauncher.getMultiSelectManager().addListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mDragHandler.disableHandler();
        mLauncher.getMultiSelectManager().removeListener(this);
    }

    /**
     * Sets the transition duration for a specifed layout change type. Use {@link LayoutTransition#CHANGE_APPEARING} etc.
     * @param transitionType Specified layout change type
     * @param duration Time in milliseconds
     */
    public void setTransitionDuration(int transitionType, long duration) {
        // -1 acts as "all types" and sets the duration for every transition type at once.
        if (transitionType == -1) { mTransition.setDuration(duration); }
        else { mTransition.setDuration(transitionType, duration); }
    }

    /**
     * Animates drag shadow sliding out of the container
     * @param dragShadow View representing drop shadow target
     */
    @Override
    public void removeDragShadow(final View dragShadow) {
        // A copy of the original params is taken before the margins are zeroed, so the shadow can
        // be restored for reuse when the animation ends.
        final LayoutParams currentParams = (LayoutParams) dragShadow.getLayoutParams();
        final LayoutParams origLayoutParams = new LayoutParams((ViewGroup.MarginLayoutParams) currentParams);

        // save view size for animation purpose
        final int margins = currentParams.leftMargin + currentParams.rightMargin;
        currentParams.leftMargin = 0;
        currentParams.rightMargin = 0;
        dragShadow.setLayoutParams(currentParams);
        // The margins are folded into the width so the shadow starts at the same total footprint:
        // a 60 px shadow with 5 px margins on each side starts at 70 px and shrinks to 0.
        final int startWidth = dragShadow.getMeasuredWidth() + margins;
        dragShadow.getLayoutParams().width = startWidth;
        // Posting lets the zero-margin, fixed-width params take effect in a layout pass before
        // shrinking starts.
        post(new Runnable() {

            @Override
            public void run() {
                ValueAnimator va = ValueAnimator.ofInt(startWidth, 0);
                va.setDuration(Math.max(startWidth, MIN_SHADOW_REMOVE_DURATION));
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer val = (Integer) animation.getAnimatedValue();
                        dragShadow.getLayoutParams().width = val;
                        // A layout is requested on every frame so the neighbouring spines slide
                        // into the space as it closes.
                        dragShadow.requestLayout();
                    }
                });
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // reset original layoutparams for later use
                        dragShadow.setLayoutParams(origLayoutParams);
                        // remove the shadow from the container
                        removeView(dragShadow);
                    }

                });
                va.start();
            }
        });
    }

    /**
     * Animates spine shrinking out of the container
     * @param info The item that was deleted
     */
    public void animateRemoveTapestry(TapestryInfo info) {
        // If the guid has no spine, nothing is animated, but the map entry is still removed.
        final TapestrySpineView spine = mTapestryGuidToViews.get(info.guid);
        if (spine != null) {
            spine.setContentVisibility(false);
            // The spine shrinks from its current width to 0 with the animator's default duration,
            // and only then is it removed from the layout and handed to the recycle bin.
            ValueAnimator va = ValueAnimator.ofInt(spine.getWidth(), 0);
            va.addUpdateListener(AnimationUtils.createWidthAnimationUpdateListener(spine));
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    SubTapestryContainerView.this.removeView(spine);
                    mViewRecycler.recycleView(spine, SPINE_VIEW_TYPE);
                }
            });
            va.start();
        }
        // The map entry is dropped at once, not at animation end, so multi-select redraws and
        // selectable-item lists stop including the spine while it is still shrinking.
        mTapestryGuidToViews.remove(info.guid);
    }

    @Override
    public void insertDragShadowAt(View dragShadow, ItemInfo info, int newLocationX, int newLocationY) {
        // The index is -1 when the shadow is not yet a child, and in that case it is simply
        // inserted.
        final int dragShadowIndex = indexOfChild(dragShadow);

        //Find new location
        final int numChildren = getChildCount();
        int newLocationIndex = 0;

        // The target index counts the children whose horizontal midpoint is at or left of x, the
        // shadow included. Example: three 100 px children at 0, 100 and 200 with x = 160 give
        // thresholds 50, 150 and 250, so the index is 2.
        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            float threshold = (float) child.getLeft() + DRAG_THRESHOLD_PCT * child.getWidth();
            if (newLocationX < threshold) {
                break;
            } else {
                newLocationIndex++;
            }
        }


        if (dragShadowIndex >= 0) {
            // An index equal to the shadow's own index, or one past it, means the pointer is still
            // over the shadow's slot, so nothing moves.
            if (newLocationIndex == dragShadowIndex)
                return;
            else if (newLocationIndex == dragShadowIndex + 1) // Inserting right after the shadow leaves it where it is
                return;

            //shadow view exists, we need to move it
            removeViewAt(dragShadowIndex);
            // Removing the shadow shifts every later child left by one: a shadow at 1 targeted to
            // index 3 is reinserted at 2.
            if (newLocationIndex > dragShadowIndex) {
                //Corrects the index since the shadow in front of it was removed
                --newLocationIndex;
            }

            // The drag handler is told only when the shadow really moves to a different slot.
            mDragHandler.notifyDisableMultiselectActivation();
        }

        addView(dragShadow, newLocationIndex);
    }

    @Override
    public void updateDragShadowInfoOrder(View dragShadow, ItemInfo info) {
        // Gives the dragged item an order halfway between its neighbours' topOrder, using integer
        // division. A missing neighbour counts as 0, except on the side where new spines are
        // added, where it is taken as the other neighbour plus 256. Example without add-to-start:
        // a shadow in last place after order 512 gets next = 768 and order 640. A shadow at index
        // 0 before order 128 gets 64. A lone shadow gets 128. Every neighbouring child's tag must
        // be an ItemInfo.
        final int dragShadowIndex = indexOfChild(dragShadow);
        final boolean itemIsLeftOfContainer = dragShadowIndex == 0;
        final boolean itemIsRightOfContainer = dragShadowIndex == getChildCount() - 1;

        int previousOrder = 0;
        int nextOrder = 0;

        if (!itemIsLeftOfContainer) {
            ItemInfo itemInfo = (ItemInfo) (getChildAt(dragShadowIndex - 1).getTag());
            previousOrder = itemInfo.topOrder;
        }

        if (!itemIsRightOfContainer) {
            ItemInfo itemInfo = (ItemInfo) (getChildAt(dragShadowIndex + 1).getTag());
            nextOrder = itemInfo.topOrder;
        }

        if (itemIsRightOfContainer && !mAddToStart) {
            nextOrder = previousOrder + 256;
        }
        if (itemIsLeftOfContainer && mAddToStart) {
            previousOrder = nextOrder + 256;
        }

        int averageOrder = (nextOrder + previousOrder) / 2;
        // Normalize shadow order
        if (nextOrder == averageOrder || previousOrder == averageOrder) {
            Log.w(TAG, "Calculated order for new item is same as adjacent items. previousOrder: " + previousOrder + " nextOrder: " + nextOrder);
            normalizeSpineOrders(dragShadow, info);
            return;
        }
        info.bottomOrder = averageOrder;
        info.topOrder = averageOrder;
    }

    /**
     * Recalculates and updates all top and bottom orders for spines in the container
     * @param dragShadow View representing drop shadow target
     * @param dragItemInfo ItemInfo representing dragged item
     */
    private void normalizeSpineOrders(View dragShadow, ItemInfo dragItemInfo) {
        // Assigns 128, 256, 384 and so on from left to right, or in add-to-start mode counts down
        // from 128 times the child count: three children get 384, 256 and 128. The shadow's slot
        // takes the dragged item's info, and only items whose top or bottom order actually changed
        // are collected and written in one database update. Any child other than the shadow must
        // carry a TapestryInfo tag.
        int orderStart = 128;
        int orderDelta = 128;
        if (mAddToStart) {
            orderStart = 128*getChildCount();
            orderDelta = -128;
        }
        ArrayList<ItemInfo> itemInfos = new ArrayList<>();
        int order = orderStart;
        for (int i = 0; i < getChildCount(); ++i) {
            View item = getChildAt(i);
            ItemInfo itemInfo;
            if (item == dragShadow)
                itemInfo = dragItemInfo;
            else
                itemInfo = (TapestryInfo)item.getTag();
            if (order != itemInfo.topOrder || order != itemInfo.bottomOrder) {
                itemInfo.bottomOrder = order;
                itemInfo.topOrder = order;
                itemInfos.add(itemInfo);
            }
            order += orderDelta;
        }
        if (!itemInfos.isEmpty()) {
            LauncherModel.updateItemsInDatabase(getContext(), itemInfos, ItemInfo.FIELDS_POSITION);
        }
    }

    @Override
    public View swapDragShadowWithItem(View dragShadow, ItemInfo info, View originalDraggedView) {
        // The info is cast to TapestryInfo, so only tapestry items can be dropped here.
        TapestryInfo tapestryInfo = (TapestryInfo)info;

        //Check if originalView exists, if not create an create it
        if (originalDraggedView == null) {
            // A newly created spine is not put in the guid map and gets no hover target here,
            // unlike spines added through addTapestrySpineView.
            originalDraggedView = createTapestrySpineView(tapestryInfo);
        } else {
            LayoutParams layoutParams = (LayoutParams)originalDraggedView.getLayoutParams();
            // An existing dragged view has its height recomputed from the model's height index, so
            // a spine dropped after its height index changed takes the matching height.
            layoutParams.height = TapestrySpineView.getSpineHeightForHeightIndex(mLauncher, tapestryInfo.getHeightIndex());
        }

        //insert item. Since this is a 'drop' animation, we don't apply any scope changes (only re-add the view)
        int newDraggedViewIndex = indexOfChild(dragShadow);

        //check if shadow existed if not, put it at the start
        if (newDraggedViewIndex == -1)
            newDraggedViewIndex = 0;
        else
            removeViewAt(newDraggedViewIndex);  //we have to remove the shadow view

        // The real spine takes exactly the shadow's slot, or slot 0 when there was no shadow.
        addView(originalDraggedView, newDraggedViewIndex);

        //Return reference to originalDraggedView
        return originalDraggedView;
    }

    /**
     * Removes view from container
     * @param child Reference of view to be removed
     * @param dragShadow Not used
     * @param info Not used
     */
    @Override
    public void swapViewWithShadowView(View child, ItemInfo info, View dragShadow) {
        // Only the child is removed; inserting the shadow happens elsewhere, for example through
        // insertDragShadowAt.
        removeView(child);
    }

    /**
     * Removes shadow view and re-adds the {@code originalDraggedView} or creates a new view for it and adds it to the correct position.
     * @param dragShadow The shadow for the item to be dropped.
     * @param info The info associated with the shadow
     * @param originalDraggedView The original view we should re-add, but may be null
     * @return The view being added.
     */
    public View reAddDragViewAtOriginalPosition(View dragShadow, ItemInfo info, View originalDraggedView) {
        // The spine is placed before the first child whose topOrder is greater than the dragged
        // item's. Example: children with orders 128 and 384 and a dragged order of 256 give index
        // 1. Every remaining child must carry a TapestryInfo tag.
        removeView(dragShadow);
        TapestryInfo tapestryInfo = (TapestryInfo)info;

        if(originalDraggedView == null) {
            originalDraggedView = createTapestrySpineView(tapestryInfo);
        }

        //find the right index for it in the hierarchy by finding the first child that is the "next" after the dragged view
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            TapestryInfo newInfo = (TapestryInfo)view.getTag();
            if (newInfo.topOrder > tapestryInfo.topOrder) {
                addView(originalDraggedView, i);
                break;
            }
        }
        // A spine with no parent here means no child had a larger order, or the container was
        // empty, so it is appended at the end.
        if (originalDraggedView.getParent() == null)
            addView(originalDraggedView);
        return originalDraggedView;
    }

    /**
     * Adds layout transition animation with a specified type
     * @param layoutTransitionType Specified layout change type (e.g. LayoutTransition#APPEARING)
     */
    @Override
    public void enableTransitionAnimation(int layoutTransitionType) {
        mTransition.enableTransitionType(layoutTransitionType);
    }

    /**
     * Disables layout transition animation with a specified type
     * @param layoutTransitionType Specified layout change type (e.g. LayoutTransition#APPEARING)
     */
    @Override
    public void disableTransitionAnimation(int layoutTransitionType) {
        mTransition.disableTransitionType(layoutTransitionType);
    }

    /**
     * Removes all existing views and re-generates spines based on list of {@code subTapestries}
     * @param subTapestries Tapestries to show as spines
     */
    public void setSubTapestries(ArrayList<TapestryInfo> subTapestries) {
        //recycle existing views if they exist
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof TapestrySpineView) {
                mViewRecycler.recycleView(v, SPINE_VIEW_TYPE);
            }
        }
        // removeAllViews goes through the overridden removeAllViewsInLayout, which also clears the
        // guid map before the new spines are registered.
        this.removeAllViews();
        //regardless if views are recycled, re-add tapestry views.
        for (TapestryInfo subTapestry : subTapestries) {
            this.addTapestrySpineView(subTapestry);
        }
    }

    /**
     * Obtain the relative drag handler for this container
     */
    public SubTapestryDragHandler getSubtapestryDragHandler() {
        return mDragHandler;
    }


    @Override
    public void removeAllViewsInLayout() {
        // The guid map is cleared together with the children, so no entry outlives its view when
        // every child is removed.
        mTapestryGuidToViews.clear();
        super.removeAllViewsInLayout();
    }


    @Override
    public void onBeginMultiSelect() {
        // Entering or leaving multi-select redraws every tracked spine with the state-change flag
        // set, while select-all and deselect-all redraw them with the flag cleared.
        invalidateAllItemViews(true);
    }

    @Override
    public void onFinishMultiSelect() {
        //Ensure views that are not multi-selectable are drawn in accordance to the current state
        invalidateAllItemViews(true);
    }

    @Override
    public void onItemSelected(MultiSelectable item) {
        // Only tapestry items map to spines here, so other selectable types are ignored.
        if (item instanceof TapestryInfo)
            invalidateItemView((TapestryInfo) item);
    }

    @Override
    public void onAllItemsSelected() {
        invalidateAllItemViews(false);
    }

    @Override
    public void onItemDeselected(MultiSelectable item) {
        if (item instanceof TapestryInfo)
            invalidateItemView((TapestryInfo) item);
    }

    @Override
    public void onAllItemsDeselected() {
        invalidateAllItemViews(false);
    }

    @Override
    public void appendSelectableItems(HashSet<MultiSelectable> selectableItems) {
        // On the root tapestry, no spines are offered when areAllStandroidItemsSelected returns
        // true or when the current home page is not the tapestries page.
        if (mLauncher.onRootTapestry()) {
            if (mLauncher.getWall().areAllStandroidItemsSelected()) {
                return;
            }

            // don't show sub-tapestries if we are on the standroid secondary tab
            if (mLauncher.getWall().getCurrentHomeScreenPage() != IntentContract.HomePage.TAPESTRIES) {
                return;
            }
        }

        //get selectable subtapestries
        appendSelectableTapestries(selectableItems);
    }

    /**
     * Adds all tapestries considered selectable into collection eligible for multi-selection
     */
    private void appendSelectableTapestries(HashSet<MultiSelectable> selectableItems) {
        // Candidates come from the guid map, not from the children, so only spines added through
        // addTapestrySpineView are offered, and only when their tag is a MultiSelectable that
        // reports itself selectable.
        for (Map.Entry<String, TapestrySpineView> entry : mTapestryGuidToViews.entrySet()) {
            Object item = entry.getValue().getTag();
            if (item instanceof MultiSelectable) {
                if (((MultiSelectable)item).isSelectable())
                    selectableItems.add((MultiSelectable) item);
            }
        }
    }

    /**
     * Check if all selectable tapestries are selected
     */
    public boolean areAllTapestriesSelected() {
        // Returns true when there are no selectable spines, because the loop then has nothing to
        // reject.
        final MultiSelectManager selectManager = mLauncher.getMultiSelectManager();

        HashSet<MultiSelectable> selectables = new HashSet<>();
        appendSelectableTapestries(selectables);
        for (MultiSelectable selectable : selectables) {
            if (!selectManager.isItemSelected(selectable)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Redraws all selectable views
     * @param isStateChange Whether this operation occurs due to changing in multi-select state
     */
    private void invalidateAllItemViews(boolean isStateChange) {
        MultiSelectManager multiSelectManager = ((Launcher) this.getContext()).getMultiSelectManager();
        // The map's values are copied into a new set before being passed on.
        MultiSelectUtils.redrawSelectableViews(multiSelectManager, new HashSet<>(mTapestryGuidToViews.values()), isStateChange);
    }

    /**
     * Redraws a single selectable item
     */
    private void invalidateItemView(TapestryInfo item) {
        // v is null when the guid is not tracked in the map.
        View v = mTapestryGuidToViews.get(item.guid);

        MultiSelectManager multiSelectManager = ((Launcher) this.getContext()).getMultiSelectManager();
        MultiSelectUtils.redrawSelectableView(multiSelectManager, v, false);
    }
}
