/*
 * Hosts the launcher's activity feed as a retained fragment. onCreate builds one
 * LauncherFlowAdapter and starts its data load off the main thread, and onCreateView binds that
 * adapter to a FlowView each time a view is created. Because the instance outlives activity
 * recreation, onActivityCreated attaches the adapter to the current activity and onDetach releases
 * it, so these two must stay paired. The view also catches touch-downs that end the launcher's
 * single-select mode.
 */
package com.garridex.launcher.activityfeed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.ImageHelper;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.view.ContextMenuLayout;
import com.garridex.readerlibrary.flow.ui.AbstractContextMenuFactory;
import com.garridex.readerlibrary.flow.ui.FlowAdapter;
import com.garridex.readerlibrary.flow.views.FlowView;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.CachingImageLoader;

public class ActivityFeedFragment extends Fragment {

    @SuppressWarnings("unused")
    private static final String TAG = "ActivityFeedFragment";

    public static final String TRACKING_URL = "/LauncherHome";

    private FlowAdapter mFlowAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mFlowAdapter and its loaded data across configuration
        // changes, so this setup and the load below run once rather than once per activity.
        setRetainInstance(true);

        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        CachingImageLoader imageLoader = ImageHelper.getCachingImageLoader(context);

        // init the adapter
        mFlowAdapter = new LauncherFlowAdapter(activity, imageLoader);
        mFlowAdapter.setTrackingUrl(TRACKING_URL);
        mFlowAdapter.setContextMenuFactory(new LauncherTileContextMenuFactory());

        // load data on a background thread
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                mFlowAdapter.loadData();
            }
        }.submit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs for every new host activity; for a Launcher host, setActivity also registers the
        // adapter with the launcher and its MultiSelectManager.
        mFlowAdapter.setActivity(getActivity());
        mFlowAdapter.registerReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes onActivityCreated: the old view's observers go first, then the receiver, and last
        // the activity reference, which the retained adapter would otherwise keep.
        mFlowAdapter.clearAllDataSetObservers();
        mFlowAdapter.unregisterReceiver();
        mFlowAdapter.setActivity(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_feed, container, false);

        // set the adapter
        FlowView flowView = (FlowView) view.findViewById(R.id.flow_view);

        int topItemMargin = getResources().getDimensionPixelSize(R.dimen.activity_feed_global_spacing);
        int bottomItemMargin = getResources().getDimensionPixelSize(R.dimen.activity_feed_bottom_margin);
        flowView.setContentPadding(0, topItemMargin, 0, bottomItemMargin);


        flowView.setAdapter(mFlowAdapter);

        // This delegate is asked first when FlowView's own touch handling runs, and returning true
        // consumes the event. Only ACTION_DOWN on a Launcher host with multi-select active is
        // swallowed. If that mode is single-select it is also ended, so a tap on the feed after a
        // long press clears the selection.
        flowView.setTouchDelegate(new TouchDelegate(null, flowView) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN && getActivity() instanceof Launcher) {
                    Launcher launcher = (Launcher) getActivity();
                    MultiSelectManager multiSelectManager = launcher.getMultiSelectManager();
                    if(multiSelectManager.isActive()) {
                        if(multiSelectManager.isSingleSelectEnabled()) {
                            multiSelectManager.finishMultiSelect();
                        }
                        return true;
                    }
                }

                return false;
            }
        });

        return view;
    }

    private class LauncherTileContextMenuFactory extends AbstractContextMenuFactory {

        @Override
        public void showContextMenu(final OnItemSelectedListener listener, final String title, final String... items) {
            // Each runnable captures its own index, so picking the third entry calls
            // listener.onItemSelected(items[2], 2). An empty items array gives a menu with no
            // options.
            ContextMenuLayout.Option[] options = new ContextMenuLayout.Option[items.length];
            for(int i=0; i<options.length; i++) {
                final int index = i;
                Runnable onClickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemSelected(items[index], index);
                    }
                };

                options[i] = new ContextMenuLayout.Option(items[i], onClickRunnable);
            }

            ContextMenuLayout.createContextMenu(getActivity(), options).show();
        }
    }

}
