package com.zalnovio.ubrowser.fragments.viewers;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.fragments.ContextActionsFragment;
import com.zalnovio.ubrowser.timeline.ContextOptions;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the item viewers. Offers delete (after confirmation) and share for the item getItem
 * returns, and leaves the viewer once that item is deleted.
 */
public abstract class ViewerFragment extends Fragment {

	public ViewerFragment() {
		setHasOptionsMenu(true);
	}

	/**
	 * The item shown now; delete and share act on it.
	 */
	protected abstract TimelineItem getItem();

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_delete, menu);
		inflater.inflate(R.menu.action_share, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_share:
				// On error no sharing dialog is shown.
				ServiceLocator.getService(ITimelineManager.class).getContextIntent(getItem(), new Callback<ContextOptions>() {
					@Override
					public void callback(ContextOptions options) {
						new ContextActionsFragment(options).show(getFragmentManager(), "share");
					}

					@Override
					public void error(Throwable ex) {
						Logger.e(ex);
					}
				});
				return true;
			case R.id.action_delete:
				// Shared with the dialog: set on confirm, read when the dialog is dismissed.
				final AtomicBoolean deleted = new AtomicBoolean(false);
				new DeleteDialogFragment(new DeleteDialogFragment.Viewer() {
					@Override
					public TimelineItem getItem() {
						return ViewerFragment.this.getItem();
					}

					@Override
					public void onDeleted() {
						ViewerFragment.this.onDeleted();
					}
				}, deleted, getItem()).show(getFragmentManager(), "delete");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Leaves the viewer once its item is gone.
	 */
	protected void onDeleted() {
		getFragmentManager().popBackStack();
	}
}
