/*
 * Shows the user's albums in a list whose header row opens a dialog for creating a new album, and
 * hooks both into the activity's pull-to-refresh. The hosting activity must implement
 * AlbumListFragmentListener and HasPullToRefreshAttacher, and its application must be a
 * MidaFenApplication, or the casts in onAttach, onActivityCreated and onStart fail. Between
 * onStart and onStop the fragment is registered with the AlbumManager, which pushes new lists and
 * user-refresh begin and end events into it. Creating an album runs off the UI thread and then
 * waits for the next list update before reporting the new album to the activity as newly created.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.midafen.shotvibelib.APIException;
import com.midafen.shotvibelib.AlbumBase;
import com.midafen.shotvibelib.AlbumContents;
import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class AlbumListFragment extends SherlockFragment
                               implements AlbumManager.AlbumListListener,
                                          PullToRefreshAttacher.OnRefreshListener {
	private static final Logger LOG = LoggerFactory.getLogger(AlbumListFragment.class.getSimpleName());

	/**
	 * Implemented by the hosting activity; newlyCreated is true only when the album was just made
	 * through the header dialog.
	 */
	public interface AlbumListFragmentListener {
		public void onAlbumClick(AlbumBase album, boolean newlyCreated);
	}

	private AlbumListAdapter adapter;
	/**
	 * Backs the adapter and is only ever cleared and refilled in place, so the adapter's reference
	 * stays valid; call notifyDataSetChanged after each refill.
	 */
	private final ArrayList<AlbumSummary> albums = new ArrayList<AlbumSummary>();

	private AlbumManager albumManager;

	private AlbumListFragmentListener albumListFragmentListener;

	private ListView listView;
	private View headerView;

	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher pullToRefreshAttacher;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails early so the cast below can't throw a ClassCastException later.
		if (getActivity() instanceof AlbumListFragmentListener) {
			// All is good, do nothing
		} else {
			throw new IllegalStateException("Parent activity must implement " + AlbumListFragmentListener.class);
		}

		albumListFragmentListener = (AlbumListFragmentListener) getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that fireAlbumClick, which can run from a finished background task, does
		// nothing once the activity is gone.
		albumListFragmentListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent because the ListView adds it as a header in onActivityCreated.
		headerView = inflater.inflate(R.layout.album_list_header, null, false);
		return inflater.inflate(R.layout.fragment_album_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		adapter = new AlbumListAdapter(getActivity(), albums);

		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final EditText input = new EditText(getActivity());
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.create_album))
					.setMessage(getActivity().getString(R.string.name_the_album))
					.setView(input)
					.setPositiveButton(getActivity().getString(R.string.create), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String albumName = input.getText().toString();
							// An empty name closes the dialog without creating anything.
							if (albumName.length() > 0) {
								createNewAlbum(albumName);
							}
						}
					}).setNegativeButton(getActivity().getString(R.string.cancel), null);
				alert.show();
			}
        });


		listView = (ListView) getActivity().findViewById(R.id.listView);
		// The header is added before setAdapter, which older platform versions require.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition on the parent accounts for the header row, so position maps to
				// the right album without subtracting one.
				fireAlbumClick((AlbumSummary) parent.getItemAtPosition(position), false);
			}
		});

		pullToRefreshAttacher = ((HasPullToRefreshAttacher) getActivity()).getPullToRefreshAttacher();
		pullToRefreshAttacher.addRefreshableView(headerView, this);
		// Both the header and the list start a refresh, so a pull works even when the list is
		// empty.
		pullToRefreshAttacher.addRefreshableView(listView, this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Kept in a field because onRefreshStarted and createNewAlbum use it after onStart.
		albumManager = ((MidaFenApplication) getActivity().getApplication()).getAlbumManager();

		// Registering returns the manager's cached list, so the screen fills at once before any
		// network reply.
		List<AlbumSummary> cachedAlbums = albumManager.addAlbumListListener(this);
		albums.clear();
		albums.addAll(cachedAlbums);
		adapter.notifyDataSetChanged();

		// The false flag marks an automatic refresh; onRefreshStarted passes true for a user pull.
		albumManager.refreshAlbumList(false);
	}

	@Override
	public void onStop() {
		super.onStop();

		AlbumManager albumManager = ((MidaFenApplication) getActivity().getApplication()).getAlbumManager();
		albumManager.removeAlbumListListener(this);
	}

	@Override
	public void onAlbumListBeginUserRefresh() {
		pullToRefreshAttacher.setRefreshing(true);
	}

	@Override
	public void onAlbumListNewContent(com.midafen.shotvibelib.ArrayList<AlbumSummary> albums) {
		this.albums.clear();
		this.albums.addAll(albums);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAlbumListEndUserRefresh(APIException error) {
		// Any error is ignored here; only the refresh indicator is stopped.
		pullToRefreshAttacher.setRefreshComplete();
	}

	/**
	 * This is for when the user presses Pull to Refresh
	 */
	@Override
	public void onRefreshStarted(View view) {
		albumManager.refreshAlbumList(true);
	}

	private void createNewAlbum(final String albumName) {
		// call runs in the background and onResult receives its return value afterwards, with a
		// blocking progress message meanwhile.
		new BlockingAsyncTask<AlbumContents>(getActivity(), "Creating album...") {
			@Override
			public AlbumContents call() throws Exception {
				return albumManager.getMidaFenAPI().createNewBlankAlbum(albumName);
			}

			@Override
			public void onResult(final AlbumContents result) {
				// Holds the temporary listener so its own helper can unregister it after the first
				// update.
				final AtomicReference<AlbumManager.AlbumListListener> albumListListener = new AtomicReference<AlbumManager.AlbumListListener>();
				albumListListener.set(new AlbumManager.AlbumListListener() {
					@Override
					public void onAlbumListBeginUserRefresh() {
					}

					@Override
					public void onAlbumListNewContent(com.midafen.shotvibelib.ArrayList<AlbumSummary> albums) {
						fireAlbumListUpdated();
					}

					@Override
					public void onAlbumListEndUserRefresh(APIException error) {
					}

					private void fireAlbumListUpdated() {
						albumManager.removeAlbumListListener(albumListListener.get());
						// The album is opened only after the refreshed list has arrived, so the
						// new album is already known to the manager; the listener fires once and
						// then removes itself.
						fireAlbumClick(result, true);
					}
				});

				albumManager.addAlbumListListener(albumListListener.get());

				// Triggers the update the temporary listener is waiting for.
				albumManager.refreshAlbumList(false);
			}
		}.execute();
	}

	private void fireAlbumClick(AlbumBase album, boolean newlyCreated) {
		if (albumListFragmentListener != null) {
			albumListFragmentListener.onAlbumClick(album, newlyCreated);
		}
	}
}
