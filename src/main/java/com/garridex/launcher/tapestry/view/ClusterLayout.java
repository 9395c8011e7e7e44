/*
 * Lays out adapter items in two horizontal rows that meet at a center line, where each item sits
 * on the top row, the bottom row or across both. Every item is an ItemLink held in two doubly
 * linked lists, one per row, and indexed by guid in mItemMap. ItemLinkIterator walks both lists at
 * once and gives each item a left edge, so an item on both rows starts only after both rows reach
 * it. onMeasure walks items inside a fill range around the scroll position, creating and measuring
 * their views and working out the total width; onLayout then places those views and recycles any
 * view the measure pass did not mark valid, so measure must run before layout. Drag and drop moves
 * one shared drag-shadow link through the lists and gives a dropped item order values taken from
 * its neighbours, while multi-select callbacks redraw the item views.
 */
package com.garridex.launcher.tapestry.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextClock;

import com.android.launcher2.CheckLongPressHelper;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.PendingAddWidgetInfo;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.drag.AppBarHoverTarget;
import com.garridex.launcher.drag.ClusterHoverTarget;
import com.garridex.launcher.drag.DropTargetLayout;
import com.garridex.launcher.drag.HoverTarget;
import com.garridex.launcher.helpers.BookSortingHelper;
import com.garridex.launcher.item.AppBarInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.resize.gesture.PinchZoomHandler;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.launcher.tapestry.ViewRecycleBin;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An AdapterView that does its own child handling: it creates, measures, places and recycles views
 * from the ItemLink lists, and serves as a drop target, a scroll listener and a multi-select
 * listener.
 */
public class ClusterLayout extends AdapterView<ClusterAdapter> implements DropTargetLayout, DynamicScrollView.ScrollChangeListener, MultiSelectManager.OnMultiSelectListener
{

   private static final String TAG = "ClusterLayout";

   // constants.
   private static final String DIGITAL_CLOCK_WIDGET_PROVIDER_CLASS_NAME = "com.android.alarmclock.DigitalAppWidgetProvider";

   /**
    * Sentinel for an unmeasured width, an unknown left edge or an unset order value.
    */
   private static final int INVALID = -1;

   /**
    * Transition durations in milliseconds; STANDARD is set in init, and SORT is the longer value
    * offered for setTransitionAnimationDuration.
    */
   public static final int LAYOUT_TRANSITION_DURATION_STANDARD = 100;
   public static final int LAYOUT_TRANSITION_DURATION_SORT = 600;

   // Private data members
   private ClusterAdapter mAdapter;
   /**
    * Created in setAdapter with the adapter's view type count; cleanUpOldLayout puts released
    * views in and getAdapterView takes them back out by view type.
    */
   private ViewRecycleBin mRecycleBin;
   /**
    * Runs once at the end of the next onLayout that has an adapter, after views are placed and
    * before cleanup, then is cleared.
    */
   private Runnable mRunAfterLayoutComplete;

   /**
    * Every transition type starts disabled in init; enableTransitionAnimation turns chosen types
    * back on.
    */
   private LayoutTransition mTransition;
   
   /**
    * Rebuilt on each data change; the previous map is passed to the rebuild so existing links keep
    * their widths and views.
    */
   private HashMap<String, ItemLink> mItemMap;
   /**
    * Heads of the top and bottom row lists, null when a row is empty; collapseLink and expandLink
    * move them when the first link changes.
    */
   private ItemLink mTopStart;
   private ItemLink mBottomStart;
   /**
    * The one drag-shadow link. It never goes into mItemMap, its info is null except while orders
    * are computed, and its rows are cleared on every data rebuild.
    */
   private ItemLink mDragShadowItem = new ItemLink();

   /**
    * Views used by the latest measure pass; cleanUpOldLayout removes the view of any link in
    * mItemsWithView whose view is not in this set.
    */
   private HashSet<View> mValidViews = new HashSet<View>();
   private HashSet<ItemLink> mItemsWithView = new HashSet<ItemLink>();

   private ClusterDataSetObserver mObserver = new ClusterDataSetObserver();
   /**
    * Scroll offset the fill range is centred on. onScrollChange changes it only after the scroll
    * has moved more than half a visible width.
    */
   private int mScrollAmount = 0;
   private int mMinWidth = 0;
   private int mWidth = 0;

   /**
    * -1 means the width is unknown, which makes the next measure pass walk every item instead of
    * stopping at the end of the fill range.
    */
   private int mTotalContentWidth = 0;
   /**
    * Pixel window [left, right] in which item views are created and kept, computed by
    * updateFillRange.
    */
   private int[] mFillRange = new int[2];
   /**
    * Set from outside through setVisibleWidth; it does not request a layout itself.
    */
   private int mVisibleWidth;

   private ClusterDragHandler mDragHandler;
   private CheckLongPressHelper mLongPressHelper;

   private PinchZoomHandler mPinchZoomHandler;
   private int mItemSpacing;

   /**
    * Number of visible widths buffered on each side of the view: 3 in portrait and 2 in landscape,
    * chosen once in init.
    */
   private int mBufferMultiplier = 2;

   /**
    * One iterator reused by every walk and reset at the start of each, so two walks cannot run
    * interleaved.
    */
   private ItemLinkIterator mItemIterator = new ItemLinkIterator();

   /**
    * Membership and neighbours of a link within one row.
    */
   private static class RowData
   {
      public boolean isOnRow = false;
      public ItemLink prev;
      public ItemLink next;

      /**
       * Gives the previous neighbour when usePrev is true, otherwise the next one.
       */
      public ItemLink getLink(boolean usePrev)
      {
         return usePrev ? prev : next;
      }
   }

   /*
    * This class represents an item in the cluster. An item may be on the top
    * row, the bottom row or both, and its width is shared by both rows
    */
   private static class ItemLink
   {
      public ItemInfo info = null;
      /**
       * INVALID until measured. Once a view is measured it includes the horizontal margins, and
       * during smooth removal an animator drives it down to 0.
       */
      public int width = INVALID;
      /**
       * Written by the iterator on each walk; it keeps the edge from the last walk that reached
       * this link.
       */
      public int currentLeftEdge = INVALID; // only set during traversal using
                                            // the iterator
      public View view = null;
      /**
       * While set, measureItem and addAndMeasureView leave width alone so a running removal
       * animation keeps control of it.
       */
      public boolean isBeingRemoved = false;
      private RowData top = new RowData();
      private RowData bottom = new RowData();

      /**
       * Resets only this link's own row fields; neighbours that still point at it are not touched,
       * so callers relink it afterwards.
       */
      public void initRows()
      {
         initRow(top);
         initRow(bottom);
      }

      private void initRow(RowData row)
      {
         row.isOnRow = false;
         row.prev = null;
         row.next = null;
      }

      public RowData getRow(boolean useTop)
      {
         return useTop ? top : bottom;
      }

      public boolean isOnlyOnTop()
      {
         return top.isOnRow && !bottom.isOnRow;
      }

      public boolean isOnlyOnBottom()
      {
         return !top.isOnRow && bottom.isOnRow;
      }

      public boolean isDouble()
      {
         return top.isOnRow && bottom.isOnRow;
      }
   }

   /**
    * Joins the two row lists into one sequence ordered by left edge. It returns itself from
    * iterator(), so it works in a for-each loop but only one walk can run at a time.
    */
   private static class ItemLinkIterator implements Iterable<ItemLink>, Iterator<ItemLink>
   {
      private ItemLink mNextTop = null;
      private ItemLink mNextBottom = null;
      private int mTopLeftEdge = INVALID;
      private int mBottomLeftEdge = INVALID;
      private ItemLink mCurrent = null;
      private int mCurrentLeftEdge = INVALID;
      private boolean mNeedAdvancement = true;

      @Override
      public Iterator<ItemLink> iterator()
      {
         return this;
      }

      public void reset(ItemLink topStart, ItemLink bottomStart)
      {
         // Filtered items at the head of a row are skipped from the start, so they take no width.
         mNextTop = getUnfilteredItemLinkInRow(topStart, true);
         mNextBottom = getUnfilteredItemLinkInRow(bottomStart, false);
         mCurrent = null;
         mCurrentLeftEdge = INVALID;
         mBottomLeftEdge = INVALID;
         mTopLeftEdge = INVALID;
         mNeedAdvancement = true;
      }

      /**
       * Skips links whose info is filtered; links with null info, such as the drag shadow, are
       * kept.
       */
      private ItemLink getUnfilteredItemLinkInRow(ItemLink itemLink, boolean useTop)
      {
         while (itemLink != null && itemLink.info != null && itemLink.info.isFiltered)
         {
            itemLink = itemLink.getRow(useTop).next;
         }
         return itemLink;
      }

      @Override
      public boolean hasNext()
      {
         // hasNext first moves past the item returned last, so calling it is what moves the walk
         // forward.
         return advanceState() && (mNextTop != null || mNextBottom != null);
      }

      /**
       * Moves the row heads past the current item and returns whether the next item is ready. If
       * the current item's width is still INVALID it cannot move, it returns false and the walk
       * ends there; callers that need every item must measure it inside the loop body, as
       * createAndMeasureItemLinkViews does.
       */
      private boolean advanceState()
      {
         if (mNeedAdvancement)
         {
            // On the first call, single-row heads start at 0, while a double-row head keeps an
            // INVALID edge until the other row reaches it.
            if (mCurrent == null)
            {
               if (mNextTop != null && !mNextTop.isDouble())
               {
                  mTopLeftEdge = 0;
               }
               if (mNextBottom != null && !mNextBottom.isDouble())
               {
                  mBottomLeftEdge = 0;
               }
               // When both rows start with the same double item, both edges are 0.
               if (mNextTop == mNextBottom)
               {
                  mBottomLeftEdge = 0;
                  mTopLeftEdge = 0;
               }

               // Get things started by pulling in items into mNextTop and
               // mNextBottom.
               mNeedAdvancement = false;
            }
            else
            {
               if (mCurrent.width != INVALID)
               {
                  // Example: the current item at 120 with width 80 moves its row's edge to 200. A
                  // double item moves both rows, since it is the head of each.
                  int newLeftEdge = mCurrentLeftEdge + mCurrent.width;
                  if (mCurrent == mNextTop)
                  {
                     mTopLeftEdge = newLeftEdge;
                     mNextTop = getUnfilteredItemLinkInRow(mCurrent.top.next, true);
                  }
                  if (mCurrent == mNextBottom)
                  {
                     mBottomLeftEdge = newLeftEdge;
                     mNextBottom = getUnfilteredItemLinkInRow(mCurrent.bottom.next, false);
                  }
                  mNeedAdvancement = false;
               }
            }
         }

         // Once we reach here we should have the next two items in
         // mNextTop/mNextBottom
         return !mNeedAdvancement;
      }

      @Override
      public ItemLink next()
      {
         if (!hasNext())
         {
            throw new NoSuchElementException();
         }

         mCurrent = null;
         mCurrentLeftEdge = INVALID;
         // Three cases: the same double item heads both rows; a single-row top head, checked
         // against the bottom head; otherwise the bottom head.
         if (mNextTop == mNextBottom)
         {
            // Item on both rows: it starts where the later of the two rows
            // ends
            mCurrent = mNextTop;
            // Example: top row ends at 200 and bottom at 150, so the double item starts at 200 and
            // leaves a 50 px gap on the bottom row.
            mCurrentLeftEdge = Math.max(mTopLeftEdge, mBottomLeftEdge);
         }
         else if (mNextTop != null && !mNextTop.isDouble())
         {
            // A double item has to wait until both rows reach it, so take the
            // single-row item that starts first
            if (mNextBottom != null && !mNextBottom.isDouble())
            {
               // On a tie the top item comes first.
               if (mTopLeftEdge <= mBottomLeftEdge)
               {
                  mCurrent = mNextTop;
                  mCurrentLeftEdge = mTopLeftEdge;
               }
               else
               {
                  mCurrent = mNextBottom;
                  mCurrentLeftEdge = mBottomLeftEdge;
               }
            }
            else
            {
               mCurrent = mNextTop;
               mCurrentLeftEdge = mTopLeftEdge;
            }
         }
         else
         {
            // Also covers a double top head that is still waiting for the bottom row to catch up
            // with it.
            mCurrent = mNextBottom;
            mCurrentLeftEdge = mBottomLeftEdge;
         }

         // Stored on the link so getLastKnownLeftEdgeForGuid can report it after the walk.
         mCurrent.currentLeftEdge = mCurrentLeftEdge;
         // The next hasNext call then moves past this item.
         mNeedAdvancement = true;
         return mCurrent;
      }

      public int getCurrentLeftEdge()
      {
         return mCurrentLeftEdge;
      }

      @Override
      public void remove()
      {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Adapter change notifications end up in dataSetChanged, which rebuilds the links and requests
    * a layout.
    */
   private class ClusterDataSetObserver extends DataSetObserver
   {

      @Override
      public void onChanged()
      {
         dataSetChanged();
      }
   }

   public ClusterLayout(Context context)
   {
      super(context);
      init(context);
   }

   public ClusterLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(context);
   }

   public ClusterLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      init(context);
   }

   private void init(Context context)
   {
      // Orientation is read once when the view is built, so the buffer size does not follow later
      // rotations of the same instance.
      final int orientation = context.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         mBufferMultiplier = 3;
      }
      else
      {
         mBufferMultiplier = 2;
      }

      mDragHandler = new ClusterDragHandler(this);
      mLongPressHelper = new CheckLongPressHelper(this);
      // The pinch handler wraps the drag handler and is set as the touch listener of every item
      // view in getAndAddView.
      mPinchZoomHandler = new PinchZoomHandler(mDragHandler);

      mItemSpacing = context.getResources().getDimensionPixelSize(R.dimen.cluster_item_spacing);

      // All transition types are disabled here; the listener stays installed so drag code can
      // enable single types later.
      mTransition = new LayoutTransition();
      mTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
      mTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
      mTransition.disableTransitionType(LayoutTransition.APPEARING);
      mTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
      mTransition.disableTransitionType(LayoutTransition.CHANGING);
      mTransition.setDuration(LAYOUT_TRANSITION_DURATION_STANDARD);
      setLayoutTransition(mTransition);
   }

   /**
    * Set a Runnable to be run after the next layout completes
    * 
    * @param runnable The Runnable to perform after layout completes
    */
   public void setOnLayoutCompleteRunnable(Runnable runnable)
   {
      mRunAfterLayoutComplete = runnable;
   }

   @Override
   public ClusterAdapter getAdapter()
   {
      return mAdapter;
   }

   /**
    * The line along which top and bottom row items are "connected". The item
    * will be positioned above or below this based on whether it is in the top
    * or bottom row
    * 
    * @return The line where items in the top and bottom rows are "connected"
    */
   public int getCenterLinePosition()
   {
      // Half the height. Top-row items end above it, bottom-row items start below it, and double
      // items are centred on it.
      return getHeight() / 2;
   }

   /**
    * Returns the link for adapter index and appends it after prev on the given row. A link already
    * in the new map, for example the same item in the top range and then in the bottom range, is
    * reused without clearing its rows. Otherwise a link from oldItems is reused with its rows
    * cleared, keeping its width and view; if neither exists a new link is made.
    */
   private ItemLink initItem(ItemLink prev, int index, boolean useTop, HashMap<String, ItemLink> oldItems)
   {
      ItemInfo info = mAdapter.getItem(index);
      ItemLink item = mItemMap.get(info.guid);
      if (item == null)
      {
         // Note that rows should only be initialized once for each item, so
         // only check the old items if a new item is created (since initializing
         // rows will destroy all order information)
         if (oldItems != null)
         {
            // if a layout change occurs, we just want to reset all item rows
            // so that we have guaranteed initialized state
            item = oldItems.get(info.guid);
         }
         if (item != null)
         {
            // Initialize both rows at the same time so that we guarantee
            // initialized state. If the item is being added to a new row, it
            // must be null already, so it doesn't matter.
            item.initRows();
         }
         else
         {
            item = new ItemLink();
         }
         mItemMap.put(info.guid, item);
      }
      
      // Info is refreshed from the adapter on every call, including reused links.
      item.info = info;

      RowData rowData = item.getRow(useTop);
      rowData.isOnRow = true;
      rowData.prev = prev;
      if (prev != null)
      {
         // Sets the forward pointer; the backward pointer was set on the row data just above.
         prev.getRow(useTop).next = item;
      }

      return item;
   }

   // WIDTH INITIALIZED ON DEMAND
   private void initDataSensitiveMembers(HashMap<String, ItemLink> oldItems)
   {
      // set the total width so we know that we have to recalculate
      mTotalContentWidth = -1;

      ItemLink prev;
      // count is only the capacity hint for the new map.
      int count = mAdapter.getCount();
      mItemMap = new HashMap<String, ItemLink>(count);

      // initialize top start
      prev = null;
      // Each row covers the adapter index range [start, end); the prev chain builds that row's
      // list in adapter order.
      for (int i = mAdapter.getTopStartIndex(); i < mAdapter.getTopEndIndex(); ++i)
      {
         prev = initItem(prev, i, true, oldItems);
      }

      // initialize bottom start
      prev = null;
      for (int i = mAdapter.getBottomStartIndex(); i < mAdapter.getBottomEndIndex(); ++i)
      {
         prev = initItem(prev, i, false, oldItems);
      }

      // Heads are looked up by guid and stay null when a row's range is empty.
      mTopStart = null;
      if (mAdapter.getTopStartIndex() < mAdapter.getTopEndIndex())
      {
         ItemInfo topStartInfo = mAdapter.getItem(mAdapter.getTopStartIndex());
         mTopStart = mItemMap.get(topStartInfo.guid);
      }

      mBottomStart = null;
      if (mAdapter.getBottomStartIndex() < mAdapter.getBottomEndIndex())
      {
         ItemInfo bottomStartInfo = mAdapter.getItem(mAdapter.getBottomStartIndex());
         mBottomStart = mItemMap.get(bottomStartInfo.guid);
      }

      if (mDragShadowItem != null)
      {
         // The shadow is not in the adapter data, so the rebuild drops it from both rows.
         mDragShadowItem.initRows();
      }
   }

   @Override
   public void setAdapter(ClusterAdapter adapter)
   {
      if (mAdapter != null)
      {
         // Stops change events from the previous adapter reaching this view.
         mAdapter.unregisterDataSetObserver(mObserver);
      }

      mAdapter = adapter;
      mAdapter.registerDataSetObserver(mObserver);

      mRecycleBin = new ViewRecycleBin(mAdapter.getViewTypeCount());

      // A new adapter starts at scroll 0 and at the minimum width.
      mScrollAmount = 0;
      mMinWidth = getResources().getDimensionPixelOffset(R.dimen.cluster_min_width);
      mWidth = mMinWidth;
      // null: no old links, so every width and view is created again.
      initDataSensitiveMembers(null);
      removeAllViewsInLayout(); // empty our contents
      requestLayout(); // request new layout
   }

   /**
    * Passes the current map so links for guids that are still present keep their measured width
    * and view.
    */
   private void dataSetChanged()
   {
      // reinitialize
      initDataSensitiveMembers(mItemMap);
      requestLayout();
   }

   @Override
   public View getSelectedView()
   {
      // Selection is not used in cluster view
      return null;
   }

   @Override
   public void setSelection(int position)
   {
      // Selection is not used in cluster view
   }

   @Override
   public void setMinimumWidth(int minWidth)
   {
      mMinWidth = minWidth;
      requestLayout();
   }

   @Override
   public int getMinimumWidth()
   {
      return mMinWidth;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // Need to calculate range before measuring as we might need to measure
      // affected views
      updateFillRange();

      // Walk the linked list and measure the items as we go
      int rightBound = createAndMeasureItemLinkViews();
      // A larger result is always taken. A smaller result is taken only when it ends before the
      // fill range's right edge, meaning the walk reached the end of the content. Example: fill
      // right 3000 and the content ends at 2400, so the total becomes 2400; a walk cut at 3000
      // that reached 3100 keeps an older total of 5000.
      if (rightBound > mTotalContentWidth || rightBound < mFillRange[1])
      {
         mTotalContentWidth = rightBound;
      }
      if (mWidth != mTotalContentWidth)
      {
         // Total width may have changed along with the data set
         mWidth = mTotalContentWidth;
      }

      // Base our overall size on a minimum and the contents of this layout.
      int width = Math.max(mMinWidth, mWidth);

      super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      super.onLayout(changed, l, t, r, b);

      if (mAdapter != null)
      {
         mItemIterator.reset(mTopStart, mBottomStart);
         for (ItemLink item : mItemIterator)
         {
            int itemLeftEdge = mItemIterator.getCurrentLeftEdge();
            // Items are in left-edge order, so the first item past the range ends the walk.
            if (itemLeftEdge > mFillRange[1])
            {
               break;
            }
            else if ((item.view != null)
                  && ((item.width + itemLeftEdge >= mFillRange[0]) || (item.view == mDragHandler
                        .getChildDragView())))
            {
               if (item.view.getParent() != this)
               {
                  // Adding in layout does not request another layout; -1 appends the view as the
                  // last child.
                  addViewInLayout(item.view, -1, updateItemViewLayoutParams(item.view), true);
               }
               positionLink(item, itemLeftEdge);
            }
         }

         if (mRunAfterLayoutComplete != null)
         {
            mRunAfterLayoutComplete.run();
            mRunAfterLayoutComplete = null;
         }

         // Clean up any remaining views that weren't validated
         cleanUpOldLayout();

         // Redraws because views may have moved or been removed without a new layout request.
         invalidate();
      }
   }

   // The range around the current scroll position in which item views are
   // created
   private void updateFillRange()
   {
      // Example: visible 800, multiplier 3 and scroll 1600 give a buffer of 2400 and a range of
      // [-800, 4800].
      int bufferWidth = mVisibleWidth * mBufferMultiplier;
      mFillRange[0] = mScrollAmount - bufferWidth;
      mFillRange[1] = mScrollAmount + mVisibleWidth + bufferWidth;
   }

   /**
    * Walks all items in order, measuring widths and creating views for items in range. It returns
    * the largest right edge seen, which onMeasure uses as the content width.
    */
   private int createAndMeasureItemLinkViews()
   {
      mValidViews.clear();
      int finalRight = 0;

      mItemIterator.reset(mTopStart, mBottomStart);

      Launcher launcher = (Launcher) getContext();
      MultiSelectManager manager = launcher.getMultiSelectManager();
      for (ItemLink item : mItemIterator)
      {
         final int itemLeftEdge = mItemIterator.getCurrentLeftEdge();
         // When the total is unknown (-1) the walk goes past the range and gets every width from
         // the adapter, but views are still made only for items in range.
         if (itemLeftEdge > mFillRange[1] && mTotalContentWidth >= 0)
         {
            // If this item is out of our range, then short-circuit (as long as
            // we have the total width). This is the primary reason we keep both
            // the top and bottom row in one pass rather than separate passes.
            // In other words, we do end up pulling a few extra items than we
            // actually need to display.
            break;
         }

         // Until a view exists the width comes from the adapter's estimate; addAndMeasureView then
         // replaces it with the measured width plus margins.
         if (item.width == INVALID)
         {
            measureItem(item);
         }

         // Check to see if we should create a view for the item. It's true when
         // item.width is still INVALID (so it is before our first validated
         // item or we couldn't measure it somehow). Also true when this item
         // falls within the mFillRange either in starting there or crossing
         // that point, as either case indicates that the item is in the visible
         // range. Finally the drag shadow and the dragged view are always kept
         // on the valid view list so they are never removed.
         if (item.width == INVALID || (item.width + itemLeftEdge >= mFillRange[0] && itemLeftEdge < mFillRange[1])
                  || item == mDragShadowItem
                  || (item.view != null && item.view == mDragHandler.getChildDragView()))
         {
            fixTextClockWidthForWidgets(item.info);
            addAndMeasureView(item);

            // Each view created or refreshed gets its selection state drawn again for the current
            // multi-select state.
            MultiSelectUtils.redrawSelectableView(manager, item.view, true);
         }
         // Items out of range add to the total through their estimated width alone.
         int right = getItemLinkRightBoundary(item, itemLeftEdge);
         finalRight = Math.max(finalRight, right);
      }

      return finalRight;
   }

   private int getItemLinkRightBoundary(ItemLink item, int leftBoundary)
   {
      // Example: width 100 and a left margin of 120 give a right edge at left + 120.
      int marginFromView = 0;
      if (item.view != null)
      {
         // If we have that margin available, we need to use that as well since
         // it may be bigger than the width of the view itself.
         final int[] margins = getMarginsFromView(item.view);
         marginFromView = margins[0];
      }

      // Take the biggest of the two to get a right boundary that encompasses
      // what we may need.
      return Math.max(item.width, marginFromView) + leftBoundary;
   }

   /**
    * Gets or creates the view for a link, records it as valid for this pass and measures it at the
    * height its rows allow.
    */
   private View addAndMeasureView(ItemLink item)
   {
      View child = getAndAddView(item);
      // Store view for later re-use
      item.view = child;
      mItemsWithView.add(item);

      // Store view as valid for later cleanup
      mValidViews.add(child);

      ViewGroup.LayoutParams lp = child.getLayoutParams();
      final int[] margins = getMarginsFromView(child);

      // Example: height 600 and spacing 10 give single-row items 290 px and double items 600 px.
      int childHeight = item.isDouble() ? getHeight() : getCenterLinePosition() - mItemSpacing;
      
      // Unspecified width and exact height, so the child chooses its own
      // width while its height is fixed by the row
      int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
      // With a WRAP_CONTENT width the spec stays unspecified; an exact layout width turns into an
      // exact spec.
      childWidthSpec = getChildMeasureSpec(childWidthSpec, 0, lp.width);
      childHeightSpec = getChildMeasureSpec(childHeightSpec, 0, lp.height);
      child.measure(childWidthSpec, childHeightSpec);

      // Set the width if we're not being removed, otherwise leave it be, since
      // the removal animation controls it
      if (!item.isBeingRemoved)
      {
         // Example: measured 200 with margins of 12 on each side gives a width of 224.
         item.width = child.getMeasuredWidth() + margins[0] + margins[1];
      }

      return child;
   }

   private void measureItem(ItemLink item)
   {
      // Do not try to measure while the item is being removed, since it may
      // have an invalid ItemInfo if it was removed from the data set without
      // prior notice
      if (item.info != null && !item.isBeingRemoved)
      {
         // The adapter's width estimate, used before a view exists.
         item.width = mAdapter.getItemWidth(item.info);
      }
   }

   /*
    * Digital clock widgets need their TextClock views laid out again so they
    * display with the right width
    */
   private void fixTextClockWidthForWidgets(ItemInfo itemInfo)
   {
      // Only the digital clock provider's host view is walked; other widgets are left unchanged.
      if (itemInfo instanceof LauncherAppWidgetInfo)
      {
         LauncherAppWidgetInfo appWidgetInfo = (LauncherAppWidgetInfo) itemInfo;
         if (DIGITAL_CLOCK_WIDGET_PROVIDER_CLASS_NAME.equals(appWidgetInfo.getProviderClassName())
                  && appWidgetInfo.hostView != null)
         {
            remeasureTextClockViews(appWidgetInfo.hostView);
         }
      }
   }

   /**
    * Walks the view tree depth first and requests a layout on each TextClock it finds.
    */
   private void remeasureTextClockViews(ViewGroup viewGroup)
   {
      for (int i = 0; i < viewGroup.getChildCount(); i++)
      {
         View childView = viewGroup.getChildAt(i);

         if (childView instanceof ViewGroup)
         {
            remeasureTextClockViews((ViewGroup) childView);
         }
         else if (childView instanceof TextClock)
         {
            childView.requestLayout();
         }
      }
   }

   private void registerHoverTargetForView(View view)
   {
      final Context context = getContext();
      final Launcher launcher = (Launcher) context;
      // Every item view gets a cluster hover target, except app bar views, which get an app bar
      // target.
      HoverTarget hoverTarget = new ClusterHoverTarget(launcher);
      if (view instanceof AppBarView)
      {
         hoverTarget = new AppBarHoverTarget(launcher);
      }
      HoverTarget.registerHoverTarget(view, hoverTarget);
   }

   /**
    * An existing view is refreshed from the adapter, except the shadow view, which is reused as it
    * is. A missing view is either the drag handler's shadow view with item spacing as its side
    * margins, or an adapter view with hover, touch and long-click handlers attached.
    */
   private View getAndAddView(ItemLink item)
   {
      View child = item.view;
      if (child == null)
      {
         if (item == mDragShadowItem)
         {
            child = mDragHandler.getDragShadowView();
            // The result is always MarginLayoutParams, because checkLayoutParams requires that
            // type and both generate methods produce it.
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) updateItemViewLayoutParams(child);
            marginParams.leftMargin = marginParams.rightMargin = mItemSpacing;
            child.setLayoutParams(marginParams);
         }
         else
         {
            child = getAdapterView(item);
            registerHoverTargetForView(child);
            // configure the dragStart listener on the new view
            child.setOnTouchListener(mPinchZoomHandler);
            // A long click on an item view goes to the drag handler.
            child.setOnLongClickListener(mDragHandler);
         }
      }
      else if (item != mDragShadowItem)
      {
         refreshAdapterView(item);
      }

      return child;
   }

   private LayoutParams updateItemViewLayoutParams(View itemView)
   {
      // Only builds the params; the caller sets them on the view or passes them to
      // addViewInLayout.
      ViewGroup.LayoutParams params = itemView.getLayoutParams();
      if (params == null)
      {
         params = generateDefaultLayoutParams();
      }
      else if (!checkLayoutParams(params))
      {
         params = generateLayoutParams(params);
      }
      return params;
   }

   @Override
   protected boolean checkLayoutParams(LayoutParams p)
   {
      // Margin params are required so getMarginsFromView can read the side margins.
      return super.checkLayoutParams(p) && p instanceof MarginLayoutParams;
   }

   @Override
   protected LayoutParams generateDefaultLayoutParams()
   {
      return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
   }

   @Override
   public LayoutParams generateLayoutParams(LayoutParams p)
   {
      return new MarginLayoutParams(p);
   }

   @Override
   public LayoutParams generateLayoutParams(AttributeSet attrs)
   {
      return new MarginLayoutParams(getContext(), attrs);
   }

   private View getAdapterView(ItemLink item)
   {
      // Get a view from the stack
      View recycleView = mRecycleBin.getViewForType(mAdapter.getItemViewType(item.info));
      return mAdapter.getView(item.info, recycleView, this);
   }

   private void refreshAdapterView(ItemLink item)
   {
      // Rebinds the item's current info onto its existing view.
      mAdapter.refreshView(item.info, item.view);
   }

   private int[] getMarginsFromView(View v)
   {
      // Returns {left, right}, both 0 when the view has no margin params.
      int[] rv = { 0, 0 };

      if (v != null)
      {
         LayoutParams lp = v.getLayoutParams();
         if (lp != null && lp instanceof MarginLayoutParams)
         {
            MarginLayoutParams mlp = (MarginLayoutParams) lp;
            rv[0] = mlp.leftMargin;
            rv[1] = mlp.rightMargin;
         }
      }

      return rv;
   }

   /**
    * Places the view inside its slot. Example: left edge 100, width 224 and margins of 12 give
    * left 112, slot end 324 and right 312; while removal shrinks the width to 5, the slot end is
    * max(105, 112) = 112, so right is 112 and the view has zero width.
    */
   private void positionLink(ItemLink item, int leftBoundary)
   {
      // This should be created by now so we can safely assume its margins are
      // available.
      final int[] margins = getMarginsFromView(item.view);
      int left = leftBoundary + margins[0];
      int rightBoundary = Math.max(item.width + leftBoundary, left);
      // The right boundary needs to be updated to account for the right margin.
      // Must ensure that the right boundary; since it could have dropped as a
      // result of applying the right margin, could not be too small as to the
      // point that it's smaller than left!
      int right = Math.max(rightBoundary - margins[1], left);
      int measuredHeight = item.view.getMeasuredHeight();
      int dividerLine = getCenterLinePosition();
      int top;
      if (item.isOnlyOnTop())
      {
         top = dividerLine - measuredHeight - mItemSpacing;
      }
      else if (item.isOnlyOnBottom())
      {
         top = dividerLine + mItemSpacing;
      }
      else
      {
         top = dividerLine - measuredHeight / 2;
      }

      item.view.layout(left, top, right, top + measuredHeight);
   }

   /**
    * Walk the list and remove any out-of-range views
    */
   private void cleanUpOldLayout()
   {
      Iterator<ItemLink> itemIter = mItemsWithView.iterator();
      while (itemIter.hasNext())
      {
         ItemLink item = itemIter.next();
         if (!mValidViews.contains(item.view))
         {
            // Ask framework to remove from its layout without animation.
            removeViewInLayout(item.view);

            // Don't bother recycling the DragShadowView, it is a special case
            if (item != mDragShadowItem)
            {
               // Release completed view
               mAdapter.unbindView(item.view, item.info);
               mRecycleBin.recycleView(item.view, mAdapter.getItemViewType(item.info));
            }
            // The item no longer has a view
            item.view = null;
            // Removing through the iterator keeps mItemsWithView in step with links that hold a
            // view.
            itemIter.remove();
         }
      }
   }

   /**
    * Throws when the link's neighbours on this row do not point back at it, before any pointer is
    * changed.
    */
   private void validateLinkToCollapse(ItemLink link, boolean useTop)
   {
      RowData rowData = link.getRow(useTop);
      if (rowData.prev != null && rowData.prev.getRow(useTop).next != link)
      {
         throw new IllegalArgumentException("Cannot collapse link: link.prev.next != link");
      }
      else if (rowData.next != null && rowData.next.getRow(useTop).prev != link)
      {
         throw new IllegalArgumentException("Cannot collapse link: link.next.prev != link");
      }
   }

   /**
    * Throws unless prev and next are adjacent on this row and the link is not already joined
    * between neighbours there.
    */
   private void validateLinksToExpand(ItemLink link, ItemLink prev, ItemLink next, boolean useTop)
   {
      if (prev != null && prev.getRow(useTop).next != next)
      {
         throw new IllegalArgumentException("Cannot expand link: prev.next != next");
      }
      else if (next != null && next.getRow(useTop).prev != prev)
      {
         throw new IllegalArgumentException("Cannot expand link: next.prev != prev");
      }

      RowData rowData = link.getRow(useTop);
      if ((rowData.next != null && rowData.next.getRow(useTop).prev == link)
               || (rowData.prev != null && rowData.prev.getRow(useTop).next == link))
      {
         throw new IllegalArgumentException("Cannot expand link: link is already in the list");
      }
   }

   /**
    * Unlinks the link from one row, joins its neighbours and moves the row head on if the link was
    * first.
    */
   private void collapseLink(ItemLink link, boolean useTop)
   {
      validateLinkToCollapse(link, useTop);
      RowData rowData = link.getRow(useTop);
      if (rowData.prev != null)
      {
         rowData.prev.getRow(useTop).next = rowData.next;
      }
      if (rowData.next != null)
      {
         rowData.next.getRow(useTop).prev = rowData.prev;
      }

      // A head that is removed passes to its next link, which is null when the row becomes empty.
      if (useTop && mTopStart == link)
      {
         mTopStart = rowData.next;
      }
      else if (!useTop && mBottomStart == link)
      {
         mBottomStart = rowData.next;
      }
      rowData.next = null;
      rowData.prev = null;
      rowData.isOnRow = false;
   }

   /**
    * Takes the item off both rows; collapseLink leaves the row data reset even where the item was
    * not on a row.
    */
   protected void collapseBothLinks(ItemLink item)
   {
      collapseLink(item, true);
      collapseLink(item, false);
   }

   /**
    * Inserts the link between prev and next on one row. It does nothing when prev or next is the
    * link itself, which happens when an item is put back where it already is.
    */
   private void expandLink(ItemLink link, ItemLink prev, ItemLink next, boolean useTop)
   {
      // as a safety measure, insert in the same position
      if (prev == link || next == link)
      {
         return;
      }
      validateLinksToExpand(link, prev, next, useTop);
      RowData rowData = link.getRow(useTop);
      if (prev != null)
      {
         prev.getRow(useTop).next = link;
      }
      if (next != null)
      {
         next.getRow(useTop).prev = link;
      }

      // A link placed before the head becomes the head; in an empty row next and the head are both
      // null, so the link becomes the head.
      if (useTop && next == mTopStart)
      {
         mTopStart = link;
      }
      else if (!useTop && next == mBottomStart)
      {
         mBottomStart = link;
      }
      rowData.prev = prev;
      rowData.next = next;
      rowData.isOnRow = true;
   }

   /**
    * Finds next from prev's row, or uses the row head when prev is null, so the link goes in right
    * after prev or first.
    */
   private void expandLink(ItemLink link, ItemLink prev, boolean useTop)
   {
      ItemLink next;
      if (prev != null)
      {
         next = prev.getRow(useTop).next;
      }
      else if (useTop)
      {
         next = mTopStart;
      }
      else
      {
         next = mBottomStart;
      }
      expandLink(link, prev, next, useTop);
   }

   /**
    * Moves an item to the slot for a pixel x: it walks until an item's midpoint is at or right of
    * x and remembers the last top-row and bottom-row items before that point. Example: A at 0 and
    * B at 200, both 200 wide, with x 250: A's midpoint 100 is passed, B's 300 stops the walk, so
    * the item goes after A.
    */
   private boolean insertItemAt(int pixelX, ItemLink item, boolean shownOnTop, boolean shownOnBottom)
   {
      boolean wasInserted = true;
      ItemLink lastTop = null;
      ItemLink lastBottom = null;

      mItemIterator.reset(mTopStart, mBottomStart);
      for (ItemLink current : mItemIterator)
      {
         int leftEdge = mItemIterator.getCurrentLeftEdge();

         // Only point of failure: non-initialized ItemLink reached
         if (current.width == INVALID)
         {
            // The walk can only place items after measured ones, so an unmeasured link ends it
            // without any change.
            wasInserted = false;
            break;
         }

         if (leftEdge + (current.width / 2) >= pixelX)
         {
            break;
         }
         else if (current.isDouble() || current.isOnlyOnTop())
         {
            lastTop = current;
         }

         if (current.isDouble() || current.isOnlyOnBottom())
         {
            lastBottom = current;
         }
      }

      if (wasInserted)
      {
         // Neighbours and row state before the move, used below to tell whether anything changed.
         ItemLink topBeforeChange = item.top.prev;
         ItemLink bottomBeforeChange = item.bottom.prev;
         boolean onTopRowBeforeChange = item.isOnlyOnTop();
         boolean onBotRowBeforeChange = item.isOnlyOnBottom();
         boolean onBothRowsBeforeChange = item.isDouble();

         // Handle case where we are inserting it immediately to the right of
         // the one we're currently over
         if (lastTop == item)
         {
            // Ok, take its previous since it was current.
            lastTop = item.top.prev;
         }
         if (lastBottom == item)
         {
            // Ok, take its previous since it was current.
            lastBottom = item.bottom.prev;
         }

         // Taken off both rows, then put back only on the rows requested.
         collapseBothLinks(item);
         if (shownOnTop)
         {
            expandLink(item, lastTop, true);
         }
         if (shownOnBottom)
         {
            expandLink(item, lastBottom, false);
         }

         // Only notify if we actually moved.
         if (item.top.prev != topBeforeChange || item.bottom.prev != bottomBeforeChange
                  || onTopRowBeforeChange != item.isOnlyOnTop() || onBotRowBeforeChange != item.isOnlyOnBottom()
                  || onBothRowsBeforeChange != item.isDouble())
         {
            //Notify drag handler, changes in layout invalidate multi select
            mDragHandler.notifyDisableMultiselectActivation();
            
            mDragHandler.enableSaveCustomSortOnDrop();
            requestLayout();
         }
      }
      else
      {
         android.util.Log.w(TAG, "Could not insert item at " + pixelX);
      }
      return wasInserted;
   }

   /**
    * Works out the top and bottom order of the link's info from its neighbours. Any items
    * renumbered along the way are gathered in the map and reported to LauncherModel in one call.
    */
   private void setItemOrderFromPrevNextLinks(ItemLink itemLink)
   {
      HashMap<String, ItemInfo> itemsToUpdateMap = new HashMap<String, ItemInfo>();
      itemLink.info.topOrder = calculateNewItemOrder(itemLink, true, itemsToUpdateMap);
      itemLink.info.bottomOrder = calculateNewItemOrder(itemLink, false, itemsToUpdateMap);

      if (itemsToUpdateMap.size() > 0)
      {
         LauncherModel.notifyItemsChanged(getContext(), itemsToUpdateMap);
      }
   }

   // we assume that the order set here also affects the order of the items in
   // the cluster
   private int calculateNewItemOrder(ItemLink itemLink, boolean isForTop, HashMap<String, ItemInfo> itemsToUpdateMap)
   {
      int newItemOrder = INVALID;
      RowData rowData = itemLink.getRow(isForTop);

      if (rowData.isOnRow)
      {
         int prevOrder = getAdjacentOrder(itemLink, isForTop, true);
         int nextOrder = getAdjacentOrder(itemLink, isForTop, false);

         if (prevOrder == INVALID && nextOrder == INVALID)
         {
            // we are the only item, so our id does not matter
            newItemOrder = 128;
         }
         else if (nextOrder == INVALID)
         {
            // we are at the end of the list, so just add it at end; The gap is
            // needed to be able to add items between the new last item and the
            // second to last one
            newItemOrder = prevOrder + 128;
         }
         else
         {
            newItemOrder = ((prevOrder != INVALID ? prevOrder : 0) + nextOrder) / 2;
         }

         if ((newItemOrder == prevOrder || newItemOrder == nextOrder) && itemsToUpdateMap != null)
         {
            Log.w(
                     TAG,
                     "Calculated order for new item is same as adjacent items. prevOrder: " + prevOrder
                              + " nextOrder: " + nextOrder);
            // The adapter renumbers the row's orders and adds the changed items to the map; the
            // retry passes null so it cannot renumber again.
            mAdapter.normalizeAndGetNewItemOrder(isForTop, itemsToUpdateMap);
            // the orders were normalized, so calculate again; the null map
            // keeps this from normalizing a second time
            newItemOrder = calculateNewItemOrder(itemLink, isForTop, null);
         }
      }

      return newItemOrder;
   }

   /**
    * Returns the order of the nearest neighbour that has info, or INVALID when no such neighbour
    * exists.
    */
   private int getAdjacentOrder(ItemLink itemLink, boolean isForTop, boolean getPrev)
   {
      int orderForAdjacent = INVALID;

      ItemLink adjacent = itemLink.getRow(isForTop).getLink(getPrev);
      while (adjacent != null && adjacent.info == null)
      {
         // This could be null if an item is being dragged over the cluster. In
         // that case we should skip over those items that don't have an info
         // associated with them
         adjacent = adjacent.getRow(isForTop).getLink(getPrev);
      }
      if (adjacent != null)
      {
         orderForAdjacent = adjacent.info.getOrder(isForTop);
      }
      return orderForAdjacent;
   }

   public int getScrollAmount()
   {
      return mScrollAmount;
   }

   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      // Enable here and disable on detach keep the drag handler active only while attached.
      mDragHandler.enableHandler();

      // subscribe for change in selection state of all items
      Launcher launcher = (Launcher) getContext();
      MultiSelectManager manager = launcher.getMultiSelectManager();
      // Registers for selection changes across all items; removed again on detach.
      manager.addListener(this);
   }

   // Now we disable it to maintain symmetry with enable having been in
   // "onAttachedToWindow"
   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      mDragHandler.disableHandler();

      // clean up any selection listener
      Launcher launcher = (Launcher) getContext();
      MultiSelectManager manager = launcher.getMultiSelectManager();
      manager.removeListener(this);
   }

   /**
    * Puts the drag shadow on the chosen rows at the slot for xpos.
    */
   public void insertDragShadowAtPosition(int xpos, boolean shownOnTop, boolean shownOnBottom)
   {
      insertItemAt(xpos, mDragShadowItem, shownOnTop, shownOnBottom);
   }

   /**
    * left is the scroll offset relative to this view. The fill range is moved only after a scroll
    * of more than half a visible width in either direction, which limits how often layout runs.
    * Example: visible 800 and mScrollAmount 0 with left at 401 moves it to 401.
    */
   @Override
   public void onScrollChange(int scrollX, int scrollY, int oldx, int oldy)
   {
      int left = scrollX - getLeft();
      int delta = (oldx - getLeft()) - left;
      if (delta < 0)
      {
         // Only change layout buffer if enough has changed
         if (left > mScrollAmount + (mVisibleWidth / 2))
         {
            mScrollAmount = left;
            requestLayout();
         }
      }
      else if (delta > 0)
      {
         // Only change layout buffer if enough has changed
         if (left < mScrollAmount - (mVisibleWidth / 2))
         {
            mScrollAmount = left;
            requestLayout();
         }
      }
   }

   @Override
   public void setVisibleWidth(int width)
   {
      // Takes effect at the next layout, when updateFillRange uses it.
      mVisibleWidth = width;
   }

   public static int getClusterRowItemMaxHeight(Context context)
   {
      return context.getResources().getDimensionPixelSize(R.dimen.cluster_row_item_max_height);
   }

   /**
    * @return Maximum height of a pinned item
    */
   public static int getItemMaxHeight(Context context)
   {
      return context.getResources().getDimensionPixelSize(R.dimen.pinned_item_max_height);
   }

   /**
    * For widgets the height comes from WidgetController for spanY; for other items spanY itself is
    * compared with the row maximum.
    */
   public static boolean isDoubleItemHeight(Context context, ItemInfo info)
   {
      int layoutMaxHeight = info.spanY;
      if (info instanceof PendingAddWidgetInfo || info instanceof LauncherAppWidgetInfo)
      {
         layoutMaxHeight = WidgetController.getWidgetLayoutMaxHeight(context, info.spanY);
      }

      return (layoutMaxHeight > getClusterRowItemMaxHeight(context));
   }

   @Override
   public void cancelLongPress()
   {
      // Cancels pending long presses on this view, its helper, the resize view and every child.
      super.cancelLongPress();
      mLongPressHelper.cancelLongPress();

      mDragHandler.resetResizeView();

      final int count = getChildCount();
      for (int i = 0; i < count; i++)
      {
         final View child = getChildAt(i);
         child.cancelLongPress();
      }

   }

   @Override
   public void removeDragShadow(View dragShadow)
   {
      SmoothClusterRemoveListener listener = new SmoothClusterRemoveListener()
      {

         @Override
         public void onFinish()
         {
            // remove shadow from links
            collapseBothLinks(mDragShadowItem);
            // force layout to let UI know about the collapse
            requestLayout();
         }
      };

      Launcher launcher = (Launcher) getContext();
      // When a non-custom sort is in use the sorting helper removes the item,
      // otherwise animate its removal here
      if (!BookSortingHelper.removeSortedItemIfUsingNonCustomSort(launcher, mDragShadowItem.info))
      {
         smoothRemoveItem(mDragShadowItem.info, listener);
      }
   }

   @Override
   public void insertDragShadowAt(View dragShadow, ItemInfo itemInfo, int x, int y)
   {
      int xpos = x;
      boolean shownOnTop = true;
      boolean shownOnBottom = true;
      boolean isBelowCenterLine = y > getCenterLinePosition();

      if (itemInfo.isOnlyOnTopRow() || itemInfo.isOnlyOnBottomRow())
      {
         // only one row for existing items
         shownOnTop = !isBelowCenterLine;
         shownOnBottom = isBelowCenterLine;
      }
      else if (!itemInfo.isOnBothRows() && itemInfo instanceof PendingAddItemInfo
               && !isDoubleItemHeight(getContext(), itemInfo))
      {
         // new items that fit into a single row go on the row they are
         // dropped on
         shownOnTop = !isBelowCenterLine;
         shownOnBottom = isBelowCenterLine;
      }

      insertDragShadowAtPosition(xpos, shownOnTop, shownOnBottom);
   }

   @Override
   public void updateDragShadowInfoOrder(View dragShadow, ItemInfo info)
   {
      // Set the order of the given info from the drag shadow's position in
      // the rows
      mDragShadowItem.info = info;
      setItemOrderFromPrevNextLinks(mDragShadowItem);
      mDragShadowItem.info = null;
   }

   @Override
   public View swapDragShadowWithItem(View dragShadow, ItemInfo info, View originalDraggedView)
   {
      // Swap items in the data set
      ItemLink newLink = new ItemLink();
      swapItemLinks(mDragShadowItem, newLink);
      newLink.info = info;
      newLink.view = originalDraggedView;
      mItemMap.put(info.guid, newLink);

      View newView = addAndMeasureView(newLink);
      getAdapter().insertItem(info);

      return newView;
   }

   @Override
   public void swapViewWithShadowView(View child, ItemInfo info, View shadowView)
   {
      // Swap in the shadow view in the layout and data set
      ItemLink link = mItemMap.get(info.guid);

      // Remove the item from the data side first
      getAdapter().removeItem(info);

      // Use the given view for the shadow item
      mDragShadowItem.view = shadowView;

      // Manually use this so that we don't accidentally change widths while
      // measuring
      mDragShadowItem.width = child.getMeasuredWidth();

      // The shadow goes right after the item's previous neighbour on each row the item occupies.
      if (link.isDouble() || link.isOnlyOnTop())
      {
         expandLink(mDragShadowItem, link.top.prev, true);
      }
      if (link.isDouble() || link.isOnlyOnBottom())
      {
         expandLink(mDragShadowItem, link.bottom.prev, false);
      }
      link.view = null;
      // Dropping the link from mItemsWithView stops cleanUpOldLayout from removing or recycling
      // the child, which is taken out of the layout directly here.
      mItemsWithView.remove(link);
      removeViewInLayout(child);
   }

   /**
    * Places the replacement right after the source on each of the source's rows, then unlinks the
    * source, so the replacement ends up in exactly its place.
    */
   private void swapItemLinks(ItemLink sourceLink, ItemLink replacementLink)
   {
      if (sourceLink.isDouble() || sourceLink.isOnlyOnTop())
      {
         expandLink(replacementLink, sourceLink, true);
      }
      if (sourceLink.isDouble() || sourceLink.isOnlyOnBottom())
      {
         expandLink(replacementLink, sourceLink, false);
      }

      collapseBothLinks(sourceLink);
   }

   @Override
   public void enableTransitionAnimation(int transitionType)
   {
      mTransition.enableTransitionType(transitionType);
   }

   @Override
   public void disableTransitionAnimation(int transitionType)
   {
      mTransition.disableTransitionType(transitionType);
   }

   public void setTransitionAnimationDuration(long duration)
   {
      mTransition.setDuration(duration);
   }

   /**
    * Called once when a smooth removal animation ends, before the item is removed from the
    * adapter.
    */
   public static abstract class SmoothClusterRemoveListener
   {
      public abstract void onFinish();
   }

   /**
    * Shrinks an item's slot to zero with a layout on every frame, then calls the handler, removes
    * the item from the adapter and clears isBeingRemoved. When no link is found nothing runs and
    * the handler is never called.
    */
   public void smoothRemoveItem(final ItemInfo info, final SmoothClusterRemoveListener handler)
   {
      ItemLink item = null;
      // the info may be null when removing drag shadow that would be dropped
      // back into this cluster.
      if (info == mDragShadowItem.info)
      {
         item = mDragShadowItem;
      }
      else
      {
         item = mItemMap.get(info.guid);
      }

      if (item != null)
      {
         // Set this for the case that we're removed while onMeasure is
         // happening since it isn't possible to protect against all cases in
         // our subclasses.
         item.isBeingRemoved = true;
         int startWidth = item.width;

         // The duration follows the item's width in density-independent
         // pixels, so items shrink at the same speed
         float density = getResources().getDisplayMetrics().density;
         // The duration in ms equals the width in density-independent pixels. Example: 300 px at
         // density 2 gives 150 ms; an INVALID width gives 0.
         final int duration = Math.max((int) (startWidth / density), 0);

         ValueAnimator va = ValueAnimator.ofInt(startWidth, 0);
         va.setDuration(duration);

         final ItemLink link = item;
         ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener()
         {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
               Integer val = (Integer) animation.getAnimatedValue();
               // isBeingRemoved keeps measuring from overwriting this animated width.
               link.width = val;
               requestLayout();
            }
         };
         AnimatorListenerAdapter adapter = new AnimatorListenerAdapter()
         {

            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
               if (handler != null)
               {
                  handler.onFinish();
               }
               mAdapter.removeItem(info);

               link.isBeingRemoved = false;
            }
         };

         va.addUpdateListener(listener);
         va.addListener(adapter);
         va.start();

      }
   }

   /**
    * Removes without animation; a null info means the drag shadow. The flag stays set only for the
    * duration of the adapter call.
    */
   public void removeItem(ItemInfo info)
   {
      ItemLink item = null;
      // the info may be null when removing drag shadow that would be dropped
      // back into this cluster.
      if (info == null)
      {
         item = mDragShadowItem;
      }
      else
      {
         item = mItemMap.get(info.guid);
      }

      if (item != null)
      {
         // Set this for the case that we're removed while onMeasure is
         // happening since it isn't possible to protect against all cases in
         // our subclasses.
         item.isBeingRemoved = true;
         mAdapter.removeItem(info);
         item.isBeingRemoved = false;
      }
   }

   /**
    * Retrieves the view being used as drag shadow.
    * 
    * @return The Drag shadow view used during drag and drop operations
    */
   public View getDragShadowView()
   {
      return mDragHandler.getDragShadowView();
   }

   /**
    * Only watches touches: a down event checks the resize view and starts long-press detection,
    * while up and cancel reset the resize view and then fall through to cancel long press. Every
    * other action, including moves, cancels it too. It always returns false, so children still get
    * the events.
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev)
   {
      // take control of long press selection
      switch (ev.getAction())
      {
         case MotionEvent.ACTION_DOWN:
            handleTouchDown(ev);
            break;
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
             mDragHandler.resetResizeView();
         default:
            mLongPressHelper.cancelLongPress();
            break;
      }
      // intercept just listens to the event, but does not consume it
      return false;
   }

   /**
    * Dismisses the resize view when the touch is outside its hit rect, then posts a long-press
    * check.
    */
   private void handleTouchDown(MotionEvent ev)
   {
      // let's check if touch event is out of handled resize view, if so
      // dismiss it
      View view = mDragHandler.getResizeView();
      if (view != null)
      {
         Rect rect = new Rect();
         view.getHitRect(rect);

         int x = (int) ev.getRawX();
         int y = (int) ev.getRawY();

         if (!rect.contains(x, y))
         {
            mDragHandler.resetResizeView();
         }
      }
      mLongPressHelper.postCheckForLongPress();
   }

   /**
    * The long click goes to the resize view only when its tagged item is still in this cluster;
    * otherwise normal handling runs.
    */
   @Override
   public boolean performLongClick()
   {
      // only pass the long click to the resize view if its item is still in
      // this cluster
      View resizeView = mDragHandler.getResizeView();
      if (resizeView != null)
      {
         ItemInfo itemInfo = (ItemInfo) resizeView.getTag();
         if (itemInfo != null && mItemMap.containsKey(itemInfo.guid))
         {
            return resizeView.performLongClick();
         }
      }
      return super.performLongClick();
   }

   /**
    * Linear scan of the attached children, matching the tag by reference; items without an
    * attached view give null.
    */
   public View findViewByItemInfo(ItemInfo itemInfo)
   {
      for (int i = 0, count = getChildCount(); i < count; i++)
      {
         final View view = getChildAt(i);
         final Object tag = view.getTag();

         if (tag == itemInfo)
         {
            return view;
         }
      }

      return null;
   }

   @Override
   public boolean shouldDelayChildPressedState()
   {
      // False so children show their pressed state at once instead of waiting for a possible
      // scroll.
      return false;
   }

   /**
    * Attempt to find the View associated with the supplied Item in this layout
    * 
    * @param itemGuid GUID of the item to retrieve views for
    * @return The View associated with itemInfo or null if none was found
    */
   public View findViewByGuid(String itemGuid)
   {
      // Null when the guid is unknown or the item currently has no view.
      View rv = null;
      ItemLink link = mItemMap.get(itemGuid);
      if (link != null)
      {
         rv = link.view;
      }
      return rv;
   }

   /**
    * Finds the last known position of the left edge of the item
    * 
    * @param itemGuid The GUID associated with the item
    * @return the last noted left edge of specified item's view
    */
   public int getLastKnownLeftEdgeForGuid(String itemGuid)
   {
      // Reports the edge from the last walk that reached the item, or INVALID if no walk has.
      ItemLink link = mItemMap.get(itemGuid);
      return link.currentLeftEdge;
   }

   /**
    * Tells you if the given `source` is left of the beyond-buffer zone
    * 
    * @param source - The given ItemInfo to check against the buffer zone
    * @return - If buffer zone is to the left, return true; otherwise, false
    */
   public boolean isItemInfoLeftOfBuffer(ItemInfo source)
   {
      mItemIterator.reset(mTopStart, mBottomStart);
      Launcher launcher = (Launcher) getContext();
      int offset[] = new int[2];
      launcher.getDragLayer().getLocationInDragLayer(this, offset);
      for (ItemLink item : mItemIterator)
      {
         if (item.info == source)
         {
            return (mItemIterator.getCurrentLeftEdge() + offset[0]) <= 0;
         }
         else if ((mItemIterator.getCurrentLeftEdge() + offset[0]) > 0)
         {
            break;
         }
      }
      return false;
   }

   /**
    * The selection mode changed, so all valid item views are redrawn with the state-change flag.
    */
   @Override
   public void onBeginMultiSelect()
   {
      // no need to notify children views as multi select change, each child
      // has custom view and this may be invalidate per child view basis
      invalidateAllItemViews(true);
   }

   @Override
   public void onFinishMultiSelect()
   {
      // no need to notify children views as multi select change, each child
      // has custom view and this may be invalidate per child view basis
      invalidateAllItemViews(true);
   }

   /**
    * Redraws just the one item's view; other selectable types are ignored.
    */
   @Override
   public void onItemSelected(MultiSelectable item)
   {
      // if not already intercepted
      if (item instanceof ItemInfo)
      {
         invalidateItemView((ItemInfo) item);
      }
   }

   @Override
   public void onAllItemsSelected()
   {

      // Redraws every valid view without the state-change flag.
      invalidateAllItemViews(false);
   }

   @Override
   public void onItemDeselected(MultiSelectable item)
   {
      // if not already intercepted
      if (item instanceof ItemInfo)
      {
         invalidateItemView((ItemInfo) item);
      }
   }

   @Override
   public void onAllItemsDeselected()
   {

      invalidateAllItemViews(false);
   }

   /**
    * Adds selectable items from the adapter's unique items. App bars are opened up into their
    * selectable shortcuts, which are not checked for filtering, and other items are added only
    * when not filtered.
    */
   @Override
   public void appendSelectableItems(HashSet<MultiSelectable> selectableItems)
   {
      // since app bar may be contained inside the cluster, use the adapter to
      // find all unique items (non-managed children views)
      for (ItemInfo item : mAdapter.getUniqueItems())
      {
         if (item instanceof AppBarInfo)
         {
            ArrayList<ShortcutInfo> shortcuts = ((AppBarInfo) item).getContents();
            for (ShortcutInfo shortcut : shortcuts)
            {
               if (shortcut.isSelectable())
               {
                  selectableItems.add(shortcut);
               }
            }
         }
         else if (item.isSelectable() && !item.isFiltered)
         {
            selectableItems.add(item);
         }
      }

   }

   /**
    * Returns the cluster drag handler
    * 
    * @return The drag handler of this cluster
    */
   public ClusterDragHandler getClusterDragHandler()
   {
      return mDragHandler;
   }

   /**
    * Only views used in the last measure pass are redrawn; items outside the fill range have no
    * view.
    */
   private void invalidateAllItemViews(boolean isStateChange)
   {
      // multi select changes state on views, refresh graphics
      Launcher launcher = (Launcher) getContext();
      MultiSelectManager manager = launcher.getMultiSelectManager();

      MultiSelectUtils.redrawSelectableViews(manager, mValidViews, isStateChange);
   }

   /**
    * The view is null when the item has none in the current fill range.
    */
   private void invalidateItemView(ItemInfo item)
   {
      // refresh item view
      View view = findViewByGuid(item.guid);

      Launcher launcher = (Launcher) getContext();
      MultiSelectManager manager = launcher.getMultiSelectManager();

      MultiSelectUtils.redrawSelectableView(manager, view, false);
   }

}
