/*
 * Lets a component hand out its pull-to-refresh attacher.
 */
package com.midafen.midafen;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public interface HasPullToRefreshAttacher {

    PullToRefreshAttacher getPullToRefreshAttacher();
}
