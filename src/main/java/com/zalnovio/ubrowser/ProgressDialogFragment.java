/*
 * Indeterminate progress dialog in a fragment, with a fixed title, message and optional cancel
 * action. It can be cancelled only when a cancel action is given, and cancelling runs that action
 * after the base handling.
 */
package com.zalnovio.ubrowser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public final class ProgressDialogFragment extends DialogFragment
{
    final Runnable canceled;
    final String title;
    final String message;

    ProgressDialogFragment(Runnable canceled, String title, String message) {
        this.canceled = canceled;
        this.title = title;
        this.message = message;
    }

    /**
     * For the system, which recreates a shown dialog (a rotation, a process restore) without what
     * it shows progress for; such a dialog closes at once.
     */
    public ProgressDialogFragment() {
        this(null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the system rebuilt this fragment through the no-argument
        // constructor, so every field is null; dialog display is turned off before dismissing.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (canceled != null)
            canceled.run();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setTitle(title);
        pd.setCancelable(canceled != null);
        pd.setIndeterminate(true);
        pd.setMessage(message);
        return pd;
    }
}
