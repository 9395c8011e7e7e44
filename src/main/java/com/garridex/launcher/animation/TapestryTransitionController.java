/*
 * Runs the animated transitions between tapestry levels on the launcher wall: opening a
 * sub-tapestry from its spine, closing back to an ancestor, and returning to the root and a home
 * page. An open or close request sets state flags and builds a plain overlay view on the DragLayer
 * that stands in for the spine. It animates that overlay, then asks LauncherModel to navigate.
 * executePostTapestryAnimation reads the flags to pick the matching finish path. Every finish path
 * ends in onTransitionComplete, which runs a pending one-shot callback and clears the flags; while
 * mIsAnimationInProcess is true, new open or close requests are ignored.
 */
package com.garridex.launcher.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.launcher2.DragLayer;
import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.Wall;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.controller.ThemeController;
import com.garridex.launcher.tapestry.view.BreadcrumbLayout;
import com.garridex.launcher.tapestry.view.BreadcrumbView;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.launcher.tapestry.view.CreateTapestryView;
import com.garridex.launcher.tapestry.view.SubTapestryContainerView;
import com.garridex.launcher.tapestry.view.TapestryMainTitleView;
import com.garridex.launcher.tapestry.view.TapestrySpineView;
import com.garridex.readerlibrary.external.IntentContract;

/**
 * Holds the wall views fetched once in the constructor, plus the flags and tapestry references
 * that connect an animation started here to its later finish step.
 */
public class TapestryTransitionController {

	/**
	 * Set when an open or close starts and cleared in onTransitionComplete;
	 * executePostTapestryAnimation reads them to choose the finish path.
	 */
	private boolean mIsTapestryOpening = false;
	private boolean mIsTapestryClosing = false;

	/**
	 * Set by the go-to-root methods. With mIsTapestryClosing false, the home page is shown as soon
	 * as navigation finishes. With it true, the home page waits for onTransitionComplete, after
	 * the closing animation.
	 */
	private boolean mIsTapestryGoingToRoot = false;

	/**
	 * Guard set by onTransitionStarting and cleared only in onTransitionComplete; the public
	 * animate methods do nothing while it is true.
	 */
	private boolean mIsAnimationInProcess = false;

	/**
	 * Refreshed on every executePostTapestryAnimation call; mCurrentTapestry stays null until the
	 * first call, which keeps isAnimationPossible false.
	 */
	private TapestryInfo mParentTapestry;
	private TapestryInfo mCurrentTapestry;

	private TapestryInfo mOpeningTapestry;
	/**
	 * Copied from mCurrentTapestry when a close animation begins; while still null, the close
	 * finish path only restores view visibility and skips the overlay collapse.
	 */
	private TapestryInfo mClosingTapestry;
	/**
	 * Tapestry whose spine the closing overlay collapses into; supplies the overlay colour and the
	 * guid that getClosingTapestryView searches for.
	 */
	private TapestryInfo mClosingTapestryToAnimate;

	/**
	 * Overlay views added to the DragLayer for the duration of a transition and removed by the
	 * finish paths.
	 */
	private View mOpeningTapestryOverlay;
	private View mClosingTapestryOverlay;
	private Launcher mLauncher;
	private DragLayer mDragLayer;
	/**
	 * Breadcrumb copies built on the first opening and reused afterwards with fresh TapestryInfo.
	 * They are added to the DragLayer when the breadcrumb slide ends and removed after the opening
	 * overlay fades.
	 */
	private BreadcrumbView mAnimationBreadcrumb, mAnimationBreadcrumbParent;
	private int mOverlapMarginOffset;
	private int mBreadcrumbWidth;
	/**
	 * Left anchor width plus the overlap margin on both sides; the closing overlay's left edge is
	 * never placed further left than -mAnchorWidth.
	 */
	private int mAnchorWidth;
	/**
	 * Breadcrumb for the tapestry being left, added to the breadcrumb layout partway through an
	 * opening.
	 */
	private BreadcrumbView mNewBreadcrumb;
	private int mSpineHeightShadowOffset;

	/**
	 * One-shot hook, run and then cleared by onTransitionComplete.
	 */
	private AnimationCompleteCallback mAnimationCompleteCallback;

	private Wall mWall;
	private View mCurrentRightAnchorImage;
	private ClusterLayout mClusterLayout;
	private BreadcrumbLayout mBreadcrumbLayout;
	private View mCloseButtonContainer;
	private TapestryMainTitleView mTapestryTitleView;
	private SubTapestryContainerView mSubTapestryContainer;
	private CreateTapestryView mCreateTapestry;

	/**
	 * When true, zoomInClusterLayoutItems does not force the cluster layout visible, so it zooms
	 * items only if the layout is already shown.
	 */
	private boolean mShowSpinner = false;

	public abstract static class AnimationCompleteCallback {
		public abstract void execute();
	};

	/**
	 * Home page to show once the root is reached; null falls back to DASHBOARD, and it is reset to
	 * null after use.
	 */
	private IntentContract.HomePage mTargetReturnHomePage = null;

	/**
	 * Dimensions and wall child views are read once here, so every later animation acts on these
	 * same view instances.
	 */
	public TapestryTransitionController(Launcher launcher) {
		this.mLauncher = launcher;
		this.mDragLayer = mLauncher.getDragLayer();
		this.mOverlapMarginOffset = launcher.getResources().getDimensionPixelOffset(
				R.dimen.tapestry_breadcrumb_overlap_margin);
		this.mBreadcrumbWidth = launcher.getResources().getDimensionPixelSize(
				R.dimen.tapestry_breadcrumb_width);
		this.mAnchorWidth = launcher.getResources().getDimensionPixelSize(
				R.dimen.tapestry_leftanchor_width) + (mOverlapMarginOffset * 2);

		this.mSpineHeightShadowOffset = launcher.getResources().getDimensionPixelSize(
				R.dimen.tapestry_transition_spine_shadow_offset);

		this.mWall = launcher.getWall();
		this.mCurrentRightAnchorImage = mWall.getRightAnchorView();
		this.mClusterLayout = mWall.getClusterLayout();
		this.mBreadcrumbLayout = mWall.getBreadcrumbLayout();
		this.mCloseButtonContainer = mWall.getCloseButtonContainer();
		this.mTapestryTitleView = mWall.getTapestryTitleView();
		this.mSubTapestryContainer = mWall.getSubtapestryContainer();
		this.mCreateTapestry = mWall.getCreateTapestry();
	}

	public boolean isTapestryOpening() {
		return mIsTapestryOpening;
	}

	public boolean isTapestryClosing() {
		return mIsTapestryClosing;
	}

	/**
	 * Opening timeline: spine content and, inside a sub-tapestry, cluster items fade out over
	 * 0–100 ms. The overlay then shrinks to 75% width over 100–300 ms. At 300 ms the breadcrumbs
	 * slide while the overlay widens past both screen edges over 300–500 ms, and navigation starts
	 * when that widening ends.
	 */
	public void animateOpeningTapestry(final TapestrySpineView openingSpineView) {

		if (!mIsAnimationInProcess) {
			boolean isRootTapestry = mBreadcrumbLayout.isAtRootTapestry();

			openingSpineView.setEnabled(false);

			// notify transition is starting
			onTransitionStarting();

			mIsTapestryOpening = true;
			// The spine's tag must be a TapestryInfo, or this cast throws.
			mOpeningTapestry = (TapestryInfo) openingSpineView.getTag();

			int[] coord = new int[2];

			// Overlay takes the spine's size and DragLayer coordinates, so it covers the spine
			// exactly before the animation moves it.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(openingSpineView.getWidth(),
					openingSpineView.getHeight());

			mDragLayer.getLocationInDragLayer(openingSpineView, coord);
			mOpeningTapestryOverlay = createTapestryOverlay(coord, params);

			setTapestryOverlayBackground(mOpeningTapestryOverlay, openingSpineView);

			int animationStartDelay = 0;
			int animationDuration = 100;

			// Cluster items all fade together (delay increment 0) over 100 ms; the timing reset
			// below makes the spine fade run alongside it.
			if (!isRootTapestry) {
				animationStartDelay = fadeContainerItems(animationStartDelay, 0,
						100, mClusterLayout, 1, 0);
			}

			animationStartDelay = 0;
			animationDuration = 100;

			// The spine is hidden and the overlay attached only after the spine's children have
			// faded, so the overlay seamlessly takes the spine's place.
			fadeAllChildViews(0, openingSpineView, animationStartDelay, animationDuration,
					new Runnable() {
						@Override
						public void run() {
							openingSpineView.setVisibility(View.INVISIBLE);
							insertTapestryOverlayOnDragLayer(mOpeningTapestryOverlay);
						}
					});

			animationStartDelay += animationDuration;
			animationDuration = 200;

			// Example: a 200 px spine gives scaledWidth 150 and scaledOffset 25, so innerLeftPosX
			// is overlay x + 12 (integer division of 25 by 2).
			int spineViewWidth = openingSpineView.getWidth();
			int scaledWidth = (spineViewWidth * 75) / 100;

			int scaledOffset = ((spineViewWidth - scaledWidth) / 2);
			// final position X
			int innerLeftPosX = (int) (mOpeningTapestryOverlay.getX() + (scaledOffset / 2));
			// Example: wall width 1000, overlay x 300, width 200, offset 25 gives 1000 - 300 - 200
			// + 12 = 512.
			int innerRightPosX = (int) (getScreenWidth() - mOpeningTapestryOverlay.getX()
					- spineViewWidth + (scaledOffset / 2));

			// 1: Zoom Out
			AnimationUtils.resizeAnimation(mOpeningTapestryOverlay, getScreenHeight() + mSpineHeightShadowOffset,
					spineViewWidth, scaledWidth, animationStartDelay, animationDuration).start();

			AnimationUtils.fadeAnimation(0, mTapestryTitleView, animationStartDelay, animationDuration).start();

			animationStartDelay += animationDuration;
			animationDuration = 200;

			// 2: Slide the breadcrumbs and the sub-tapestries
			animateBreadcrumbsAndTranslateSubtapestries(openingSpineView, isRootTapestry,
					scaledOffset, -innerLeftPosX, innerRightPosX,
					animationStartDelay, animationDuration);

			// At the root the overlay's left edge goes one eighth of the wall width past the left
			// side; otherwise it stops at the breadcrumb width so the breadcrumb strip stays
			// uncovered. Example: wall 1000 px gives a buffer of 125, so the width grows to 1250
			// and the left edge goes to -125 at the root.
			int breadcrumbToRemove = (isRootTapestry) ? 0 : mBreadcrumbWidth;

			int horizontalBuffer = (getScreenWidth() / 8);
			int leftOverflow = (isRootTapestry) ? -(horizontalBuffer) : breadcrumbToRemove;
			int rightOverflow = getScreenWidth() + horizontalBuffer + horizontalBuffer;

			// 3: Expand the overlay past the screen edges
			AnimatorSet scaleAnimation = expandOverlay(mOpeningTapestryOverlay, leftOverflow,
					scaledWidth,
					rightOverflow, 1f, animationStartDelay, animationDuration
							);

			// Navigation waits for the expansion to end, so the overlay already covers the whole
			// wall when the model switches tapestries. The current scroll position and orientation
			// are handed to the model with it.
			scaleAnimation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {

					translateTapestryViews(0);

					mClusterLayout.setVisibility(View.INVISIBLE);

					Wall wall = mLauncher.getWall();
					int wallScrollPos = wall.getScrollPosition();

					mLauncher.getModel().navigateToTapestry(mOpeningTapestry, wallScrollPos,
							wall.getResources().getConfiguration().orientation);

					mLauncher.getSearchContainer().hideSearchBar();
					mLauncher.getMultiSelectManager().finishMultiSelect();

					AnalyticsHelper.onTapestryOpenNormal(mLauncher, mOpeningTapestry, wall);
				};
			});

			scaleAnimation.start();
		}
	}

	/**
	 * All breadcrumb layout work is deferred by animationStartDelay (300 ms from the opening), so
	 * the slide begins together with the overlay expansion.
	 */
	private void animateBreadcrumbsAndTranslateSubtapestries(final TapestrySpineView openingSpineView, final boolean isRootTapestry, int finalXpos,
			final int subtapestryTranslateAmount, final int secondBreadcrumbOverlay, int animationStartDelay, final int animationDuration) {

		final View leftAnchor = mBreadcrumbLayout.getLeftAnchor();

		// The new breadcrumb starts shifted left by the breadcrumb width minus the anchor width;
		// with 80 and 30 it slides from -50 to 0.
		final int newBreadcrumbStartX = -mBreadcrumbWidth + leftAnchor.getWidth();

		mNewBreadcrumb = BreadcrumbView.fromXml(mLauncher, mCurrentTapestry, mBreadcrumbLayout);

		if (mAnimationBreadcrumb != null && mAnimationBreadcrumbParent != null) {
			mAnimationBreadcrumb.setTapestryInfo(mCurrentTapestry);
			mAnimationBreadcrumbParent.setTapestryInfo(mParentTapestry);
		} else {
			mAnimationBreadcrumb = BreadcrumbView.fromXml(mLauncher, mCurrentTapestry, mBreadcrumbLayout);
			mAnimationBreadcrumb.setOnClickListener(null);

			mAnimationBreadcrumbParent = BreadcrumbView.fromXml(mLauncher, mParentTapestry,
					mBreadcrumbLayout);
			// The parent copy never shows a title, so only its edge peeks out from behind the
			// current copy.
			mAnimationBreadcrumbParent.getTitleView().setVisibility(View.GONE);
			mAnimationBreadcrumbParent.setOnClickListener(null);
		}

		mAnimationBreadcrumb.getTitleView().setVisibility(View.GONE);

		mBreadcrumbLayout.postDelayed(new Runnable() {
			@Override
			public void run() {

				// The left anchor stays hidden until executePostOpenTapestryAnimation fades it
				// back in over 100 ms.
				leftAnchor.setAlpha(0f);
				mNewBreadcrumb.getTitleView().setVisibility(View.GONE);

				mBreadcrumbLayout.addBreadcrumbView(mLauncher, mNewBreadcrumb);
				mBreadcrumbLayout.styleLeftAnchor(mOpeningTapestry);
				// This local shadows the parameter of the same name. The whole breadcrumb layout
				// slides from 0 to the wall scroll position minus its own width plus the anchor
				// width.
				int finalXpos = mWall.getScrollPosition() - mBreadcrumbLayout.getWidth() + leftAnchor.getWidth();
				AnimationUtils.translateAnimationFromXtoX(0, finalXpos, mBreadcrumbLayout, 0, animationDuration);

				// When the slide ends, both copies are placed at the DragLayer's top-left, sized
				// like the new breadcrumb. The parent copy sits to the left, overlapping by the
				// margin: width 80 and margin 6 put it at x -74.
				AnimationUtils.translateAnimationFromXtoX(newBreadcrumbStartX, 0, mNewBreadcrumb, 0, animationDuration).addListener(
						new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								int finalWidth = mNewBreadcrumb.getWidth();

								final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
										finalWidth, mNewBreadcrumb.getHeight());

								mAnimationBreadcrumb.setLayoutParams(params);
								mAnimationBreadcrumb.setX(0);
								mAnimationBreadcrumb.setY(0);
								mDragLayer.addView(mAnimationBreadcrumb);

								mAnimationBreadcrumbParent.setLayoutParams(params);
								mAnimationBreadcrumbParent.setX(-finalWidth + mOverlapMarginOffset);
								mAnimationBreadcrumbParent.setY(0);
								mDragLayer.addView(mAnimationBreadcrumbParent);
								mNewBreadcrumb.getTitleView().setVisibility(View.VISIBLE);
							}
						});

				// Outside the root, the sub-tapestry views shift left by the breadcrumb width
				// minus the overlap margin; the expansion end listener resets them to 0.
				int subtapestryShift = 0;
				if (isRootTapestry) {
					subtapestryShift = 0;
				} else {
					subtapestryShift = mBreadcrumbWidth - mOverlapMarginOffset;
				}

				translateTapestryViews(-subtapestryShift);
			}
		}, animationStartDelay);
	}

	/**
	 * Applies one horizontal translation to the sub-tapestry container, create button, close
	 * button container and right anchor, so they move as a block.
	 */
	private void translateTapestryViews(int translateAmount) {
		mSubTapestryContainer.setTranslationX(translateAmount);
		mCreateTapestry.setTranslationX(translateAmount);
		mCloseButtonContainer.setTranslationX(translateAmount);
		mCurrentRightAnchorImage.setTranslationX(translateAmount);
	}

	/**
	 * Closes over mCurrentTapestry towards whatever tapestry is passed. Unlike
	 * animateClosingToAncestorTapestry, it logs no analytics and always collapses into the current
	 * tapestry's spine.
	 */
	public void animateClosingToParentTapestry(TapestryInfo rootInfo) {
		if (!mIsAnimationInProcess) {
			onTransitionStarting();
			mIsTapestryClosing = true;
			mClosingTapestryToAnimate = mCurrentTapestry;
			closeTapestryAnimation(rootInfo);
		}
	}

	/**
	 * Builds an overlay from the target's breadcrumb to the wall's right edge and fades it in over
	 * 300 ms while the controls fade out. Navigation starts once the 200 ms sub-tapestry fade
	 * ends, which is before the 300 ms fades finish.
	 */
	private void closeTapestryAnimation(final TapestryInfo closingInfo) {
		boolean isRoot = closingInfo.isRootTapestry();

		int[] coord = new int[2];
		int rightAnchorXPos = getScreenWidth();

		// With no breadcrumb for the target guid, coord stays {0, 0}, and the overlay is measured
		// from the left screen edge.
		View breadcrumbView = mBreadcrumbLayout.getBreadcrumbView(closingInfo.guid);
		if (breadcrumbView != null) {
			breadcrumbView.getLocationOnScreen(coord);
		}

		// Example: a breadcrumb at screen x -500 with an anchor width of 40 and a margin of 6 is
		// clamped to -52.
		int leftAnchorXPos = (coord[0] >= -mAnchorWidth) ? coord[0] : -mAnchorWidth;

		// Example: wall width 1000, left edge -52, non-root margin 6 gives a width of 1058 - 6 =
		// 1052.
		int width = rightAnchorXPos - leftAnchorXPos - ((isRoot) ? 0 : mOverlapMarginOffset);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, mBreadcrumbLayout.getHeight() + mSpineHeightShadowOffset);

		int[] viewLoc = new int[2];

		// For a non-root target the overlay begins just right of the left anchor; viewLoc[1] stays
		// 0, so the overlay is pinned to the top.
		int leftAnchorOffset = (isRoot) ? 0 : mBreadcrumbLayout.getLeftAnchor().getWidth();

		viewLoc[0] = leftAnchorOffset + leftAnchorXPos;

		mClosingTapestry = mCurrentTapestry;

		mClosingTapestryOverlay = createTapestryOverlay(viewLoc, layoutParams);
		// Colour index 0 is used when there is no tapestry to animate into.
		setTapestryOverlayBackground(mClosingTapestryOverlay,
				(mClosingTapestryToAnimate != null) ? mClosingTapestryToAnimate.colorIndex : 0);
		mClosingTapestryOverlay.setAlpha(0);

		int duration = 300;
		AnimationUtils.fadeAnimation(0, mCloseButtonContainer, 0, duration);

		AnimationUtils.fadeAnimation(0, mTapestryTitleView, 0, duration);

		AnimationUtils.fadeAnimation(0, mCreateTapestry, 0, duration);

		insertTapestryOverlayOnDragLayer(mClosingTapestryOverlay);

		AnimationUtils.fadeAnimation(1, mClosingTapestryOverlay, 0, duration);

		AnimationUtils.fadeAnimation(0, mSubTapestryContainer, 0, 200).withEndAction(new Runnable() {
			@Override
			public void run() {
				mLauncher.getModel().navigateToAncestorTapestry(closingInfo);

				mLauncher.getSearchContainer().hideSearchBar();
				mLauncher.getMultiSelectManager().finishMultiSelect();
			}
		});
	}

	/**
	 * Inserting at the drag view's index places the overlay beneath an item being dragged, which
	 * then stays drawn on top; with no drag in progress the overlay is appended above everything.
	 */
	private void insertTapestryOverlayOnDragLayer(final View view) {
		View currentDragView = mLauncher.getDragController().getDragView();
		if (currentDragView != null) {
			mDragLayer.addView(view, mDragLayer.indexOfChild(currentDragView));
		} else {
			mDragLayer.addView(view);
		}
	}

	/**
	 * Picks the breadcrumb whose parent is the target, which is the target's child on the current
	 * path. The overlay then collapses into that child's spine once the target is shown. It falls
	 * back to the current tapestry when no such breadcrumb exists.
	 */
	public void animateClosingToAncestorTapestry(final TapestryInfo closingToTapestryInfo) {

		if (!mIsAnimationInProcess) {

			onTransitionStarting();

			mIsTapestryClosing = true;

			AnalyticsHelper.onTapestryCloseBreadcrumb(mLauncher);

			mClosingTapestryToAnimate = mBreadcrumbLayout.findBreadcrumbWithParent(closingToTapestryInfo.guid);

			if (mClosingTapestryToAnimate == null) {
				mClosingTapestryToAnimate = mCurrentTapestry;
			}
			closeTapestryAnimation(closingToTapestryInfo);

			Wall wall = mLauncher.getWall();
			AnalyticsHelper.onTapestryOpenBreadcrumb(mLauncher, closingToTapestryInfo, wall);
		}
	}

	/**
	 * The parent falls back to the model's root tapestry when none exists. A no-animation trip to
	 * the root goes straight to the home page. Every other non-opening case, including an animated
	 * trip to the root, uses the close finish path, and onTransitionComplete then shows the home
	 * page.
	 */
	public void executePostTapestryAnimation(boolean isRootTapestry, TapestryInfo currentTapestry, LauncherModel.BreadcrumbData breadcrumbData, boolean showSpinner) {

		mParentTapestry = mLauncher.getModel().getParentTapestry();

		mShowSpinner = showSpinner;

		if (mParentTapestry == null) {
			mParentTapestry = mLauncher.getModel().getRootTapestry();
		}

		mCurrentTapestry = currentTapestry;

		if (mIsTapestryOpening) {
			executePostOpenTapestryAnimation(isRootTapestry);
		} else if (mIsTapestryGoingToRoot && !mIsTapestryClosing) {
			executePostGoingToRoot(false);
		} else {
			executePostCloseTapestryAnimation(isRootTapestry, breadcrumbData);
		}

	}

	/**
	 * Restores the translations and visibility changed during opening, then scrolls the wall to
	 * the closest ancestor's saved position. The transition completes once the staggered cluster
	 * zoom has been scheduled; at the root that delay is 0, so completion comes on the next post.
	 */
	private void executePostOpenTapestryAnimation(final boolean isRootTapestry) {
		int animationDuration;
		int subTapestryDelay = 0;
		mCreateTapestry.setTranslationX(0);
		mBreadcrumbLayout.setTranslationX(0);
		mBreadcrumbLayout.setVisibility(View.VISIBLE);
		mTapestryTitleView.setVisibility(View.VISIBLE);

		mCloseButtonContainer.setVisibility(View.VISIBLE);

		mLauncher.getWall().setScrollPosition(mBreadcrumbLayout.getClosestAncestorScrollX());

		// Cross-fades over 400 ms from the overlay and breadcrumb copies to the new title; at the
		// end the copies and overlay leave the DragLayer. The breadcrumb's alpha is first restored
		// to 1, so its next reuse starts opaque.
		if (!isRootTapestry) {
			animationDuration = 200;
			AnimationUtils.fadeAnimation(0, mAnimationBreadcrumb, 0, animationDuration * 2);
			AnimationUtils.fadeAnimation(1, mTapestryTitleView, 0, animationDuration * 2);
			AnimationUtils.fadeAnimation(1, mBreadcrumbLayout.getLeftAnchor(), 0, animationDuration / 2);
			if (mOpeningTapestryOverlay != null) {
				AnimationUtils.fadeAnimation(0, mOpeningTapestryOverlay, 0, animationDuration * 2).withEndAction(
						new Runnable() {
							@Override
							public void run() {
								mAnimationBreadcrumb.setAlpha(1f);
								mDragLayer.removeView(mOpeningTapestryOverlay);
								mDragLayer.removeView(mAnimationBreadcrumb);
								mDragLayer.removeView(mAnimationBreadcrumbParent);
							}
						});
			}

			subTapestryDelay += zoomInClusterLayoutItems();

			// Create-tapestry button fades in after 100 ms over 400 ms.
			AnimationUtils.fadeAnimation(1, mCreateTapestry, 100, 200 * 2);

		}

		mSubTapestryContainer.setVisibility(View.VISIBLE);

		mClusterLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				mCurrentRightAnchorImage.setTranslationX(0);
				mCurrentRightAnchorImage.setAlpha(1);
				mCloseButtonContainer.setAlpha(1);
				onTransitionComplete();
			}
		}, subTapestryDelay);

		// The books tapestry enters INSIDE_LIBRARY_EVENT; every other tapestry enters
		// INSIDE_TAPESTRY_EVENT.
		if (LauncherSettings.Favorites.BOOKS_TAPESTRY_GUID.equals(mCurrentTapestry.guid)) {
			LauncherApplication.getJITController().enter("INSIDE_LIBRARY_EVENT", mLauncher);
		} else {
			LauncherApplication.getJITController().enter("INSIDE_TAPESTRY_EVENT", mLauncher);
		}

	}

	/**
	 * Called directly for a no-animation trip to the root (isFromClosing false) and from
	 * onTransitionComplete after a closing animation (true). It clears the target home page and
	 * the go-to-root flag, so each request is served once.
	 */
	private void executePostGoingToRoot(boolean isFromClosing) {

		handleBreadcrumbsOnClosing();

		mSubTapestryContainer.setVisibility(View.VISIBLE);

		IntentContract.HomePage homePageReturnType = (mTargetReturnHomePage != null)? mTargetReturnHomePage : IntentContract.HomePage.DASHBOARD;

		mLauncher.getWall().gotoHomePage(isFromClosing,
				homePageReturnType);

		mTargetReturnHomePage = null;
		mIsTapestryGoingToRoot = false;
	}

	/**
	 * Breadcrumbs are trimmed first, for both branches. Without a closing tapestry, the transition
	 * completes immediately, and visibility is restored on a later post; title, breadcrumbs and
	 * cluster are shown again only outside the root.
	 */
	private void executePostCloseTapestryAnimation(final boolean isRootTapestry, final LauncherModel.BreadcrumbData breadcrumbData) {

		handleBreadcrumbsOnClosing();

		if (mClosingTapestry == null) {
			onTransitionComplete();

			mClusterLayout.post(new Runnable() {
				@Override
				public void run() {

					mSubTapestryContainer.setVisibility(View.VISIBLE);

					if (!isRootTapestry) {
						mTapestryTitleView.setVisibility(View.VISIBLE);
						mBreadcrumbLayout.setVisibility(View.VISIBLE);
						mClusterLayout.setVisibility(View.VISIBLE);
					}

					mWall.setScrollPositionRestored();
				}
			});
		} else {

			final int closeButtonAnimationDuration = 200;

			mDragLayer.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isRootTapestry) {
						AnimationUtils.fadeAnimation(1, mCloseButtonContainer, 0, closeButtonAnimationDuration);
					}
				}
			}, AnimationConstants.DELAY_FADE_IN_ITEMS_POST_CLOSE);

			// May be null when the target spine is not among the sub-tapestry container's
			// children; shiftAndLockAnchorsOnClosing then finishes immediately.
			final TapestrySpineView closingTapestry = getClosingTapestryView();

			shiftAndLockAnchorsOnClosing(closingTapestry, isRootTapestry, breadcrumbData);

		}

	}

	/**
	 * The spine is hidden, with its children at alpha 0, so the overlay can stand in for it. On a
	 * later post the wall scroll is restored and the overlay collapses horizontally onto the spine
	 * over 200 ms, then shifts vertically to its y and height, then onClosingTapestryAnimationEnd
	 * runs. With no spine it finishes at once.
	 */
	private void shiftAndLockAnchorsOnClosing(final TapestrySpineView closingTapestry, final boolean isRootTapestry, final LauncherModel.BreadcrumbData breadcrumbData) {

		if (closingTapestry != null) {
			closingTapestry.setVisibility(View.INVISIBLE);
			for (int i = 0; i < closingTapestry.getChildCount(); i++) {
				closingTapestry.getChildAt(i).setAlpha(0);
			}

			final int animationDuration = 200;

			mDragLayer.post(new Runnable() {
				@Override
				public void run() {

					// Posted so the scroll change and spine location are read on a later
					// main-thread pass rather than during this call.
					int closingTapestryNewScrollPos = 0;
					int beforeScrollX = mWall.getScrollPosition();
					// A saved scroll position is reused only when it was recorded in the current
					// orientation; otherwise the wall scrolls to the spine itself.
					if (breadcrumbData.orientation == mWall.getResources().getConfiguration().orientation) {
						closingTapestryNewScrollPos = breadcrumbData.scrollPosition;
						mWall.setScrollPosition(closingTapestryNewScrollPos);
					} else {
						mWall.setScrollPositionToView(closingTapestry);
					}

					int afterScrollX = mWall.getScrollPosition();

					// The breadcrumb layout starts offset by the scroll change and slides back to
					// 0; a scroll from 0 to 600 starts it at x 600.
					int animationOffset = afterScrollX - beforeScrollX;

					AnimationUtils.translateAnimationFromXtoX(animationOffset, 0, mBreadcrumbLayout, 0, animationDuration);

					final int[] closingTapestryLoc = new int[2];

					mDragLayer.getLocationInDragLayer(closingTapestry, closingTapestryLoc);

					int calculatedFinalPosition = closingTapestryLoc[0];
					int calculatedFinalWidth = closingTapestry.getWidth();

					AnimatorSet closeAnimation = collapseOverlay(mClosingTapestryOverlay, calculatedFinalPosition, calculatedFinalWidth, 1f);

					closeAnimation.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {
							mCreateTapestry.setAlpha(1);
							final AnimatorSet scaleOut = AnimationUtils.shiftAnimationByY(mClosingTapestryOverlay, 0, 200, (int) mClosingTapestryOverlay.getY(), closingTapestryLoc[1], closingTapestry.getHeight());

							scaleOut.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									onClosingTapestryAnimationEnd(closingTapestry, isRootTapestry);
								};
							});

							scaleOut.start();
						}
					});

					closeAnimation.start();
				}
			});

			mSubTapestryContainer.setAlpha(1.0f);
			mSubTapestryContainer.setVisibility(View.VISIBLE);

		} else {
			mSubTapestryContainer.setAlpha(1.0f);
			mSubTapestryContainer.setVisibility(View.VISIBLE);
			mCreateTapestry.animate().cancel();
			mCreateTapestry.setAlpha(1);
			onClosingTapestryAnimationEnd(closingTapestry, isRootTapestry);
		}

	}

	/**
	 * Shows the spine again, removes the overlay, fades the spine's children from 0 back to 1 over
	 * 100 ms, and outside the root brings back the title, breadcrumbs and cluster zoom. The
	 * transition is marked complete 300 ms later.
	 */
	private void onClosingTapestryAnimationEnd(final TapestrySpineView closingTapestry, boolean isRootTapestry) {

		if (closingTapestry != null) {
			closingTapestry.setVisibility(View.VISIBLE);
		}

		mDragLayer.removeView(mClosingTapestryOverlay);

		if (!isRootTapestry) {
			mBreadcrumbLayout.setVisibility(View.VISIBLE);
			AnimationUtils.fadeAnimation(1, mTapestryTitleView, 0, 200);
			zoomInClusterLayoutItems();
		}

		if (closingTapestry != null) {
			fadeAllChildViews(1, closingTapestry, 0, 100, null);
		}

		mDragLayer.postDelayed(new Runnable() {
			@Override
			public void run() {
				onTransitionComplete();
			}
		}, 300);


	}

	/**
	 * Requires mCurrentTapestry to be set. Breadcrumbs are removed relative to its parent guid.
	 * Outside the root the left anchor is restyled for it; at the root the whole breadcrumb layout
	 * is hidden.
	 */
	private void handleBreadcrumbsOnClosing() {
		mBreadcrumbLayout.removeBreadcrumbs(mCurrentTapestry.parent_guid);

		if (!mCurrentTapestry.isRootTapestry()) {

			mBreadcrumbLayout.styleLeftAnchor(mCurrentTapestry);

		} else {

			mBreadcrumbLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * The go-to-root home page is shown before the callback runs, and the callback runs while the
	 * flags are still set; the flags are cleared last.
	 */
	private void onTransitionComplete() {

		if (mIsTapestryGoingToRoot && mIsTapestryClosing) {
			executePostGoingToRoot(true);
		}

		if (mAnimationCompleteCallback != null) {
			mAnimationCompleteCallback.execute();
			mAnimationCompleteCallback = null;
		}

		mIsAnimationInProcess = false;
		mIsTapestryClosing = false;
		mIsTapestryOpening = false;
	}

	/**
	 * @return true if we are either closing or opening a tapestry
	 */
	public boolean isTapestryTransitionInProcess() {
		return mIsTapestryOpening || mIsTapestryClosing;
	}

	private void onTransitionStarting() {
		mIsAnimationInProcess = true;
	}

	public boolean isAnimationInProcess() {
		return mIsAnimationInProcess;
	}

	/**
	 * Besides no running animation, requires executePostTapestryAnimation to have run at least
	 * once.
	 */
	public boolean isAnimationPossible() {
		return !mIsAnimationInProcess && mCurrentTapestry != null;
	}

	/**
	 * Linear scan of the container for the spine whose tagged guid matches
	 * mClosingTapestryToAnimate; every spine's tag must be a TapestryInfo.
	 */
	private TapestrySpineView getClosingTapestryView() {
		for (int i = 0; i < mSubTapestryContainer.getChildCount(); i++) {
			if (mSubTapestryContainer.getChildAt(i) instanceof TapestrySpineView) {
				TapestrySpineView spine = (TapestrySpineView) mSubTapestryContainer.getChildAt(i);
				TapestryInfo tapestry = (TapestryInfo) spine.getTag();
				if (tapestry.guid.equals(mClosingTapestryToAnimate.guid)) {
					return spine;
				}
			}
		}
		return null;
	}

	/*
	 * This method will handle the zooming in on cluster layout items once the return animation
	 * is finished. 
	 */
	public int zoomInClusterLayoutItems() {
		// The returned stagger is what executePostOpenTapestryAnimation waits for before
		// completing the transition.
		int delay = 0;

		if (!mShowSpinner) {
			mWall.getClusterLayout().setVisibility(View.VISIBLE);
		}

		if (mClusterLayout.getVisibility() == View.VISIBLE) {
			delay += zoomContainerItems(mClusterLayout, 0, 1);
		}

		return delay;
	}

	/**
	 * Only children with a visible local rect are zoomed. Each starts at startingScale and scales
	 * over 300 ms, each 50 ms after the previous one. Six visible items start at 0 through 250 ms,
	 * and the method returns 300.
	 */
	private int zoomContainerItems(ViewGroup viewGroup, int startingScale, int finalScale) {
		int delay = 0;
		Rect viewVisibleRect = new Rect();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View clusterLayoutItem = viewGroup.getChildAt(i);
			if (clusterLayoutItem.getLocalVisibleRect(viewVisibleRect)) {
				clusterLayoutItem.setScaleX(startingScale);
				clusterLayoutItem.setScaleY(startingScale);
				AnimationUtils.scaleAnimation(clusterLayoutItem, delay, AnimationConstants.DURATION_ZOOM_ITEMS, finalScale, finalScale);
				delay += AnimationConstants.DELAY_ZOOM_ITEMS;
			}
		}

		return delay;
	}

	/**
	 * Shows the container at full alpha, sets each child to startingAlpha and fades it, stepping
	 * the delay per child. It returns delay + childCount * delayIncrement.
	 */
	private int fadeContainerItems(int delay, int delayIncrement, int duration, ViewGroup viewGroup, int startingAlpha, int finalAlpha) {
		int currentViewDelay = delay;
		viewGroup.setVisibility(View.VISIBLE);
		viewGroup.setAlpha(1);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View clusterLayoutItem = viewGroup.getChildAt(i);
			clusterLayoutItem.setAlpha(startingAlpha);
			AnimationUtils.fadeAnimation(finalAlpha, clusterLayoutItem, currentViewDelay, duration);
			currentViewDelay += delayIncrement;
		}

		return currentViewDelay;
	}

	/**
	 * Width animates from midRadius to finalRadius through a layout-width update listener, while x
	 * moves to finalPosition over the same duration. The start delay is set on the set, not on
	 * each animator.
	 */
	public static AnimatorSet expandOverlay(final View overlay, int finalPosition, int midRadius, int finalRadius, float finalAlpha, int delay, int duration) {

		AnimatorSet fullAnimatorSet = new AnimatorSet();

		ValueAnimator scaleAnimation = ValueAnimator.ofInt(midRadius, finalRadius);
		scaleAnimation.setDuration(duration);
		scaleAnimation.addUpdateListener(AnimationUtils.createWidthAnimationUpdateListener(overlay));

		ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(overlay, "x", finalPosition);
		translateAnimation.setDuration(duration);

		fullAnimatorSet.setStartDelay(delay);
		fullAnimatorSet.playTogether(scaleAnimation, translateAnimation);

		return fullAnimatorSet;

	}

	/**
	 * Width animates from the overlay's current layout width to midRadius while x moves to
	 * finalPosition, both over 200 ms with no delay.
	 */
	private AnimatorSet collapseOverlay(final View overlay, int finalPosition, int midRadius, float finalAlpha) {

		AnimatorSet fullAnimatorSet = new AnimatorSet();

		ValueAnimator scaleAnimation = ValueAnimator.ofInt(overlay.getLayoutParams().width, midRadius);
		scaleAnimation.setDuration(AnimationConstants.DURATION_TAPESTRY_COLLAPSE);
		scaleAnimation.addUpdateListener(AnimationUtils.createWidthAnimationUpdateListener(overlay));

		ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(overlay, "x", finalPosition);
		translateAnimation.setDuration(AnimationConstants.DURATION_TAPESTRY_COLLAPSE);

		fullAnimatorSet.setStartDelay(0);
		fullAnimatorSet.playTogether(scaleAnimation, translateAnimation);

		return fullAnimatorSet;

	}

	/**
	 * Creates an unattached horizontal LinearLayout placed by absolute x and y; callers attach it
	 * with insertTapestryOverlayOnDragLayer.
	 */
	private View createTapestryOverlay(int[] coord, ViewGroup.LayoutParams params) {

		LinearLayout currentTapestry = new LinearLayout(mLauncher);
		currentTapestry.setOrientation(LinearLayout.HORIZONTAL);
		currentTapestry.setLayoutParams(params);
		currentTapestry.setX(coord[0]);
		currentTapestry.setY(coord[1]);
		return currentTapestry;
	}

	/**
	 * The overlay reuses the spine's own background Drawable instance.
	 */
	private void setTapestryOverlayBackground(View overlay, View tapestry) {
		overlay.setBackground(tapestry.getBackground());
	}

	private void setTapestryOverlayBackground(View overlay, int colorIndex) {
		overlay.setBackground(ThemeController.getBackgroundLayerDrawable(overlay.getResources(), colorIndex));
	}

	/**
	 * Only children already visible are faded. The callback is posted for duration ms from now,
	 * not counting startDelay; the callers pass a start delay of 0, so it lands as the fades end.
	 */
	private void fadeAllChildViews(int alpha, ViewGroup viewGroup, int startDelay, int duration,
			Runnable onAnimateEnd) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				AnimationUtils.fadeAnimation(alpha, child, startDelay, duration);
			}
		}

		if (onAnimateEnd != null) {
			viewGroup.postDelayed(onAnimateEnd, duration);
		}
	}

	/**
	 * Screen dimensions here are the wall view's own size.
	 */
	private int getScreenHeight() {
		return mLauncher.getWall().getHeight();
	}

	private int getScreenWidth() {
		return mLauncher.getWall().getWidth();
	}

	/**
	 * Already at the root, the home page is shown without animation; otherwise the closing
	 * animation runs first, and the home page follows in executePostGoingToRoot.
	 */
	public void gotoRootThenHomePage(IntentContract.HomePage homepage) {
		mTargetReturnHomePage = homepage;
		if (LauncherSettings.Favorites.isRootTapestry(mWall.getCurrentTapestryGuid())) {
			gotoRootThenHomePageWithoutAnimation(homepage);
		} else {
			gotoRootWithClosingAnimation();
		}
	}

	/**
	 * A null id behaves like gotoRootThenHomePage. Otherwise the wall scrolls to that tapestry
	 * once the root is shown: on the next looper pass when already there, or 50 ms after the
	 * closing transition completes, through the one-shot callback.
	 */
	public void gotoRootThenHomePageToASpecificTapestry(IntentContract.HomePage homepage, final String tapestryId) {
		mTargetReturnHomePage = homepage;
		if (tapestryId == null) {
			gotoRootThenHomePage(homepage);
		} else {
			final Runnable scrollToTapestryRunner = new Runnable() {
				@Override
				public void run() {
					mWall.scrollIntoTapestryIfVisible(tapestryId, false);
				}
			};
			if (LauncherSettings.Favorites.isRootTapestry(mWall.getCurrentTapestryGuid())) {
				Handler handler = new Handler();
				handler.post(scrollToTapestryRunner);
			} else {
				AnimationCompleteCallback callback = new AnimationCompleteCallback() {
					@Override
					public void execute() {
						Handler handler = new Handler();
						handler.postDelayed(scrollToTapestryRunner, 50);
					}
				};
				mAnimationCompleteCallback = callback;
				gotoRootWithClosingAnimation();
			}
		}
	}

	public void gotoRootThenHomePageWithoutAnimation(IntentContract.HomePage homepage) {
		mTargetReturnHomePage = homepage;
		gotoRootWithoutAnimating();
	}

	/**
	 * The closing flag is not set here, so executePostTapestryAnimation takes the immediate
	 * go-to-root branch with isFromClosing false.
	 */
	public void gotoRootWithoutAnimating() {
		mIsTapestryGoingToRoot = true;
		mLauncher.getModel().navigateToAncestorTapestry(mLauncher.getModel().getRootTapestry());
	}

	/**
	 * The close path sets mIsTapestryClosing, so the home page is shown from onTransitionComplete
	 * once the collapse animation ends.
	 */
	public void gotoRootWithClosingAnimation() {
		mIsTapestryGoingToRoot = true;
		animateClosingToAncestorTapestry(mLauncher.getModel().getRootTapestry());
	}
}
