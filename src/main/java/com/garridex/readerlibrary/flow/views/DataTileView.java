/*
 * A tile view filled from its tile's display data: the main_text, sub_text and header_text views
 * show the values under the same keys and the image view shows the picture named by image_key.
 * A view whose value the tile lacks is hidden; views with fixed content are left as they are.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.util.CachingImageLoader;

public class DataTileView extends AbstractTileView {

    private static final int[] TEXT_IDS = {R.id.main_text, R.id.sub_text, R.id.header_text};
    private static final String[] TEXT_KEYS = {"main_text", "sub_text", "header_text"};

    public DataTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBind(FlowTile tile, CachingImageLoader imageLoader) {
        for (int i = 0; i < TEXT_IDS.length; i++) {
            TextView text = (TextView) findViewById(TEXT_IDS[i]);
            if (text != null) {
                String value = tile.getText(TEXT_KEYS[i]);
                text.setText(value);
                text.setVisibility(value != null ? VISIBLE : GONE);
            }
        }
        ImageView image = (ImageView) findViewById(R.id.image);
        if (image != null) {
            String imageKey = tile.getText("image_key");
            image.setVisibility(imageKey != null ? VISIBLE : GONE);
            imageLoader.loadImage(imageKey, image);
        }
    }
}
