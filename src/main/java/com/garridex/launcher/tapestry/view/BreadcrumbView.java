/*
 * Shows one breadcrumb tile inflated from a layout, bound to a TapestryInfo that it keeps as its
 * view tag. fromXml inflates the tile, binds the model, sets the accessibility description, routes
 * clicks to the Launcher and narrows the root tile by one overlap. setTapestryInfo styles the root
 * as a text-less home tile and other tapestries with themed colors and a translated title.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.TranslationHelper;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.controller.ThemeController;
import com.garridex.launcher.view.VerticalTextView;

public class BreadcrumbView extends RelativeLayout {

	private VerticalTextView mPrimaryText;

	public BreadcrumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BreadcrumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BreadcrumbView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs during inflation, so mPrimaryText is set before fromXml calls setTapestryInfo.
		mPrimaryText = (VerticalTextView) findViewById(R.id.primary_text);
	}

	public static BreadcrumbView fromXml(Launcher launcher, TapestryInfo model,
			ViewGroup parent) {
		// Not attached to parent, but the parent supplies layout params; BreadcrumbLayout adds the
		// view itself.
		BreadcrumbView view = (BreadcrumbView) LayoutInflater.from(launcher).inflate(
				R.layout.breadcrumb_view, parent, false);
		view.setTapestryInfo(model);
		// The root tile has no visible title, so it gets the fixed home description for TalkBack.
		if (LauncherSettings.Favorites.isRootTapestry(model.guid)) {
			view.setContentDescription(launcher.getString(R.string.talkback_home));
		} else {
			view.setContentDescription(TranslationHelper.getTapestryTitle(launcher, model));
		}
		view.setOnClickListener(launcher);
		
		if (model.isRootTapestry()) {
			// for the root breadcrumb, we use less margin
			int overlapMarginOffset = launcher.getResources().getDimensionPixelOffset(R.dimen.tapestry_breadcrumb_overlap_margin);
			// Changes the inflated layout width in place, so the root tile is one overlap
			// narrower, which matches the margin math in BreadcrumbLayout.
			view.getLayoutParams().width -= overlapMarginOffset;
		}
		
		return view;
	}
	
	public void setTapestryInfo(TapestryInfo model) {
		
		if (model.isRootTapestry()) {
			setBackground(ThemeController.getHomeBreadcrumbStateListDrawable(getResources()));
			mPrimaryText.setVisibility(GONE);
		} else {
			setBackground(ThemeController.getBreadcrumbStateListDrawable(getResources(), model.colorIndex));

			int textColor = ThemeController.getTextColor(model.colorIndex);
			mPrimaryText.setTextColor(textColor);
			mPrimaryText.setText(TranslationHelper.getTapestryTitle(getContext(), model));
			mPrimaryText.setVisibility(VISIBLE);
		}
		
		// The tag is how BreadcrumbLayout and its callers recover the model and guids from each
		// tile.
		setTag(model);
	}
	
	public VerticalTextView getTitleView() {
		return mPrimaryText;
	}
}
