package com.zalnovio.ubrowser.fragments.viewers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.data.TimelineProvider.Types;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks for confirmation. The deletion runs on "Yes", and leaving the viewer waits until the dialog
 * is dismissed.
 */
public class DeleteDialogFragment extends DialogFragment {
	/**
	 * The viewer whose current item is deleted and which is left afterwards.
	 */
	interface Viewer {
		TimelineItem getItem();
		void onDeleted();
	}

	final Viewer fragment;
	final AtomicBoolean deleted;
	final TimelineItem timelineItem;

	DeleteDialogFragment(Viewer fragment, AtomicBoolean deleted, TimelineItem timelineItem) {
		this.fragment = fragment;
		this.deleted = deleted;
		this.timelineItem = timelineItem;
	}

	/**
	 * For the system, which recreates a shown dialog (a rotation, a process restore) without its
	 * viewer; such a dialog closes at once.
	 */
	public DeleteDialogFragment() {
		this(null, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (fragment == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// onDismiss also runs on Cancel and back; the flag tells a confirmed delete apart.
		if (deleted.get()) {
			SafeHandler.post(new Runnable() {
				@Override
				public void run() {
					// Posted so the back press runs after the dismissal has finished.
					fragment.onDeleted();
				}
			});
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_action_alert_warning)
				.setTitle("Delete?")
				.setMessage(
						String.format("Are you sure you want to delete this %s?",
								Types.getTypeName(timelineItem.getType())))
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the viewer's current item; timelineItem is used only to
						// name the type in the message.
						ServiceLocator.getService(ITimelineManager.class).delete(fragment.getItem(), true);
						// Set before dismissing so onDismiss sees it.
						deleted.set(true);
						// Allows dismissing even after the activity's state has been saved.
						dismissAllowingStateLoss();
					}
				}).create();
	}
}
