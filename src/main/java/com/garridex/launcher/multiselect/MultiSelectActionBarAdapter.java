/*
 * Adapter that turns a list of action ids into rows of the bar, each showing the action's title
 * with its icon on the left. Most titles come from the id's label resource, but the open and
 * dismiss tile actions first ask the Launcher's flow adapter for a title.
 */
package com.garridex.launcher.multiselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.multiselect.actions.MultiSelectAction.ActionID;

import java.util.List;

public class MultiSelectActionBarAdapter extends ArrayAdapter<ActionID> {

    private Context mContext;

    public MultiSelectActionBarAdapter(Context context, int resource, List<ActionID> objects) {
        super(context, resource, objects);
        mContext = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionID actionId = getItem(position);
        // Reuses a recycled row when one is given and inflates a new one only when needed.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.multiselect_action_view, parent, false);
        }
        MultiSelectActionView text = (MultiSelectActionView) convertView;
        String title = getTitle(actionId);
        text.setText(title);
        text.setCompoundDrawablesWithIntrinsicBounds(actionId.iconResource, 0, 0, 0);
        return convertView;
    }

    private String getTitle(ActionID actionId) {
        String title = null;
        switch (actionId) {
        case OPEN_TILE:
            // This cast requires the adapter's context to be a Launcher.
            title = ((Launcher) mContext).getFlowAdapter().getOpenTileTitle();
            break;
        case DISMISS_TILE:
            title = ((Launcher) mContext).getFlowAdapter().getDismissTileTitle();
            break;
        default:
            break;
        }
        // Any case that yields null, including a null flow-adapter title, falls back to the id's
        // label resource.
        if (title == null) {
            title = mContext.getString(actionId.labelResource);
        }
        return title;
    }

}
