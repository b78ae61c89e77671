/*
 * Stand-in for the ActionBar-PullToRefresh library, ActionBarSherlock extras: one attacher per
 * activity, made by get(Activity). The refreshing bar goes over the top of android.R.id.content.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    // Values are weak too, since each attacher refers to its activity's views.
    private static final WeakHashMap<Activity, WeakReference<PullToRefreshAttacher>> sAttachers =
            new WeakHashMap<Activity, WeakReference<PullToRefreshAttacher>>();

    private PullToRefreshAttacher(Activity activity) {
        super(activity);
    }

    /**
     * Returns the activity's attacher, making it on the first call. Call after setContentView.
     */
    public static PullToRefreshAttacher get(Activity activity) {
        WeakReference<PullToRefreshAttacher> ref = sAttachers.get(activity);
        PullToRefreshAttacher attacher = ref != null ? ref.get() : null;
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity);
            sAttachers.put(activity, new WeakReference<PullToRefreshAttacher>(attacher));
        }
        return attacher;
    }
}
