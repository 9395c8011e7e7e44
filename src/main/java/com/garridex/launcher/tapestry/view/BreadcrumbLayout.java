/*
 * Holds a stack of overlapping breadcrumb tiles for nested tapestries, with an ImageView left
 * anchor fixed at child 0. Each new breadcrumb is inserted at index 1, so the newest, deepest
 * breadcrumb sits at index 1 and the root sits last. addBreadcrumbView gives each tile a left
 * margin that overlaps its predecessor and records that margin as the closest ancestor's scroll
 * position. removeBreadcrumbs pops from index 1 back to a given ancestor, and styleLeftAnchor then
 * places and colors the anchor just past the newest tile.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.drag.HoverTarget;
import com.garridex.launcher.drag.TapestryHoverTarget;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.controller.ThemeController;

import java.util.ArrayList;

public class BreadcrumbLayout extends RelativeLayout {

	private static final int FIRST_BREADCRUMB_INDEX = 1;		// index 0 is reserved for the left anchor
	private View mLeftAnchorView;
	/**
	 * Left margin of the breadcrumb treated as the closest ancestor, set by both add and remove
	 * paths and read through getClosestAncestorScrollX.
	 */
	private int mClosestAncestorScrollX;

	public BreadcrumbLayout(Context context) {
		super(context);
		createLeftAnchor();
	}

	public BreadcrumbLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLeftAnchor();
	}

	public BreadcrumbLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLeftAnchor();
	}
	
	private void createLeftAnchor() {
		// Guards against adding a second anchor, so the anchor stays at child 0 ahead of every
		// breadcrumb.
		if (mLeftAnchorView == null) {
			mLeftAnchorView = new ImageView(getContext());
			addView(mLeftAnchorView);
		}
	}

	/**
	 * Inflates and adds a breadcrumb view for each of the given models.
	 */
	public void addBreadcrumbViews(Launcher launcher, ArrayList<TapestryInfo> breadcrumbModelList) {
		// Reset before rebuilding; with an empty list it stays 0, otherwise each add overwrites
		// it.
		mClosestAncestorScrollX = 0;
		int lastIndex = breadcrumbModelList.size() - 1;
		// Models are added in list order, each at index 1, so the last model in the list ends up
		// nearest the anchor.
		for (int i = 0; i <= lastIndex; i++) {
			TapestryInfo model = breadcrumbModelList.get(i);
			BreadcrumbView view = BreadcrumbView.fromXml(launcher, model, this);
			addBreadcrumbView(launcher, view);
		}
	}

	public void addBreadcrumbView(Launcher launcher, BreadcrumbView breadcrumbView) {
		int defaultLeftMarginForFirstBreadcrumb = 0;
		
		TapestryHoverTarget target = new TapestryHoverTarget(launcher);
		target.setIndicatorsEnabled(false); // so we don't see 'item dropped' indicator on tapestry breadcrumbs
		// Each breadcrumb becomes a hover target so drags can hover over it, with the drop
		// indicators turned off.
		HoverTarget.registerHoverTarget(breadcrumbView, target);

		// Detaches a view that already has a parent, so re-adding it does not fail as a child
		// already attached.
		if (breadcrumbView.getParent() != null) {
			((ViewGroup) breadcrumbView.getParent()).removeView(breadcrumbView);
		}
		
		addView(breadcrumbView, FIRST_BREADCRUMB_INDEX);
		
		int overlapMarginOffset = getResources().getDimensionPixelOffset(R.dimen.tapestry_breadcrumb_overlap_margin);
		// With the anchor plus n breadcrumbs after insertion, offset is n-1, so the root tile gets
		// offset 0.
		int offset = getChildCount() - 2;	// we subtract 1 b/c we're adding another breadcrumb,
											// and again b/c the first breadcrumb doesn't use the offset
		MarginLayoutParams params = (MarginLayoutParams) breadcrumbView.getLayoutParams();
		// Worked example with width 100 and overlap 10: the first non-root tile gets margin 80,
		// the second 80+90=170, and the third 260. The root's own width was already reduced by one
		// overlap in BreadcrumbView.fromXml.
		int rootBreadcrumbWidth = params.width - overlapMarginOffset;
		int firstNonRootBreadcrumbMargin = rootBreadcrumbWidth - overlapMarginOffset;
		int otherNonRootBreadcrumbMargins = (offset - 1) * (params.width - overlapMarginOffset);
		
		params.leftMargin = offset > 0 ? firstNonRootBreadcrumbMargin + otherNonRootBreadcrumbMargins
				: defaultLeftMarginForFirstBreadcrumb;
		// closest ancestor should always be this view, which is now the last one added
		mClosestAncestorScrollX = params.leftMargin;		
	}

	/**
	 * Removes the breadcrumbs for any folder that is lower than the given parent.
	 * Saves the scrollX for the closest ancestor, if there is one.
	 * @param parentGuid
	 */
	public void removeBreadcrumbs(String parentGuid) {
		// Stops when only the anchor remains, so at least one breadcrumb is needed for a match.
		while (getChildCount() > 1) {
			
			BreadcrumbView breadcrumbView = (BreadcrumbView) getChildAt(FIRST_BREADCRUMB_INDEX);
			MarginLayoutParams params = (MarginLayoutParams) breadcrumbView.getLayoutParams();
			// Recorded before the match test, so on break it holds the ancestor's margin. If
			// nothing matches, it holds the last removed tile's margin.
			mClosestAncestorScrollX = params.leftMargin;
			
			TapestryInfo breadcrumbInfo = (TapestryInfo) breadcrumbView.getTag();
			
			// A null parentGuid throws here.
			if (parentGuid.equals(breadcrumbInfo.guid)) {
				// we found the closest ancestor to the skipped one
				break;
			}
			// otherwise, we need to remove this breadcrumb b/c it's a child of the cluster we've entered
			removeViewAt(FIRST_BREADCRUMB_INDEX);
		}
	}

	public void styleLeftAnchor(TapestryInfo model) {
		// Requires at least one breadcrumb at index 1, which is the newest one.
		BreadcrumbView breadcrumbView = (BreadcrumbView) getChildAt(FIRST_BREADCRUMB_INDEX);
		MarginLayoutParams params = (MarginLayoutParams) breadcrumbView.getLayoutParams();
		
		int overlapMarginOffset = getResources().getDimensionPixelOffset(R.dimen.tapestry_breadcrumb_overlap_margin);
		// The anchor starts where the next tile would begin; for example, margin 80 with width 100
		// and overlap 10 gives 170.
		int totalLeftMarginOfLastBreadcrumb = params.leftMargin + (params.width - overlapMarginOffset);
		
		mLeftAnchorView.setBackgroundColor(ThemeController.getAnchorColor(model.colorIndex));
		
		int width = getResources().getDimensionPixelOffset(R.dimen.tapestry_leftanchor_width);
		// A height of -1 is MATCH_PARENT, so the anchor spans the full height of the layout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, -1);
		layoutParams.leftMargin = totalLeftMarginOfLastBreadcrumb;
		mLeftAnchorView.setLayoutParams(layoutParams);
	}
	
	public View getLeftAnchor() {
		return mLeftAnchorView;
	}
	
	public int getClosestAncestorScrollX() {
		return mClosestAncestorScrollX;
	}
	
	public boolean isAtRootTapestry() {
		// Only the anchor left means no breadcrumbs, which is treated as being at the root.
		return getChildCount() == 1;
	}

	/**
	 * Finds the TapestryInfo with the given parent guid.
	 * @param parentGuid
	 */
	public TapestryInfo findBreadcrumbWithParent(String parentGuid) {
		TapestryInfo info = null;
		
		// Matches on the breadcrumb's parent_guid, not its guid. It scans from the newest tile and
		// returns the first hit, or null.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof BreadcrumbView) {
			BreadcrumbView view = (BreadcrumbView) getChildAt(i);
				TapestryInfo breadcrumbInfo = (TapestryInfo) view.getTag();
				if (parentGuid.equals(breadcrumbInfo.parent_guid)) {
					info = breadcrumbInfo;
					break;
				}
			}
		}	
		 
		return info;
	}
	
	/**
	 * Width of the newest tile; this is 0 until that tile has been laid out.
	 */
	public int getBreadcrumbViewWidth() {
		BreadcrumbView breadcrumbView = (BreadcrumbView) getChildAt(FIRST_BREADCRUMB_INDEX);	
		return breadcrumbView.getWidth();
	}

	public View getBreadcrumbView(String guid) {
		View breadcrumbView = null;
		
		// Returns the first breadcrumb whose own guid matches, or null if none does.
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof BreadcrumbView) {
				BreadcrumbView b = (BreadcrumbView) view;
				TapestryInfo tapestryInfo = (TapestryInfo) b.getTag();
				if (guid.equals(tapestryInfo.guid)) {
					breadcrumbView = b;
					break;
				}
			}
		}
		
		return breadcrumbView;
	}
}
