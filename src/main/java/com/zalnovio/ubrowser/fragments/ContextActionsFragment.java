/*
 * Shows the actions of a ContextOptions in a grid inside an alert dialog, with the plain actions
 * first and the share actions after them. Tapping a cell runs that action against the hosting
 * activity and closes the dialog. With more than six actions, only six show at first and a neutral
 * button expands the grid. bindView creates the adapter that the click handlers and onCreateDialog
 * read, so it must run before the dialog is built.
 */
package com.zalnovio.ubrowser.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.timeline.ContextAction;
import com.zalnovio.ubrowser.timeline.ContextOptions;

import java.util.LinkedList;
import java.util.List;

public class ContextActionsFragment extends DialogFragment {
    final ContextOptions options;

    public ContextActionsFragment(ContextOptions options) {
        this.options = options;
    }

    /**
     * For the system, which recreates a shown dialog (a rotation, a process restore) without its
     * options; such a dialog closes at once.
     */
    public ContextActionsFragment() {
        this(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning off dialog mode before dismissing keeps the dialog from being built from the
        // missing options.
        if (options == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Stays null until bindView assigns it.
     */
    ContextActionAdapter adapter;

    private View createView(LayoutInflater inflater, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.fragment_context_actions, viewGroup, false);
    }

    private void bindView(View view) {
        GridView gridView = (GridView) view.findViewById(R.id.actions);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContextAction action = adapter.getItem(position);
                action.execute(getActivity());
                dismiss();
            }
        });
        // Either list may be null and is then skipped. Plain actions keep their place ahead of
        // share actions.
        List<ContextAction> actions = new LinkedList<ContextAction>();
        if (options.getActions() != null) {
            actions.addAll(options.getActions());
        }

        if (options.getShareActions() != null) {
            actions.addAll(options.getShareActions());
        }
        gridView.setAdapter(adapter = new ContextActionAdapter(view.getContext(), actions));
    }

    /**
     * Climbs from the view through its parents and returns the first one whose id matches. Returns
     * null if the view is null or the chain reaches a parent that is not a View.
     */
    static View findParent(View view, int byId) {
        while (view != null) {
            if (view.getId() == byId) {
                break;
            } else {
                if (view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                else {
                    view = null;
                }
            }
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = createView(inflater, null);
        bindView(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(options.getTitle())
                .setView(view);
        // For example, 9 actions cap the grid at 6 and add a More button.
        if (adapter.getTotalCount() > 6) {
            adapter.setMaxItems(6);
            // This empty listener only makes the button exist. Its behaviour is replaced on show,
            // because a button left on the dialog's own listener closes the dialog after a tap.
            builder.setNeutralButton("More", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        final AlertDialog dialog = builder.create();
        if (adapter.getTotalCount() > 6) {
            // The dialog's buttons can only be fetched once it is shown, so the replacement
            // listener is attached here.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface newDialog) {
                    final Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Button newButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            // If the button sits in its container, show everything and hide that container
                            View parent = findParent(newButton, 16908914);
                            // When that container is found, the grid expands for good and the
                            // button row is hidden, so there is no Less toggle.
                            if (parent != null) {
                                adapter.setMaxItems(adapter.getTotalCount());
                                parent.setVisibility(View.GONE);
                                return;
                            }
                            if (newButton != null) {
                                // A count of six or fewer means the grid is collapsed. With 9
                                // actions, a first tap shows 9 and reads Less, and the next tap
                                // returns to 6 and reads More.
                                if (adapter.getCount() <= 6) {
                                    adapter.setMaxItems(adapter.getTotalCount());
                                    newButton.setText("Less");
                                }
                                else {
                                    adapter.setMaxItems(6);
                                    newButton.setText("More");
                                }
                            }
                        }
                    });
                }
            });
        }
        return dialog;
    }
}
