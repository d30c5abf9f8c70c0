/*
 * Shows a dialog without a title for inviting someone by mail, with the field prefilled with the
 * active user's email. If the entered text contains an @, the invite button builds the mail
 * service URL with that address. It then shows a progress dialog and sends a JSON GET request. On
 * a valid response both the progress and this dialog close. On any failure the progress closes,
 * the error is logged and, if an activity is still attached, a toast appears.
 */
package com.zalnovio.ubrowser.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.network.IRequestManager;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.ubrowser.Common;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.Services;
import com.zalnovio.ubrowser.social.ISocialManager;

import org.json.JSONObject;

public class InviteDialogFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_invite_fragemt, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before any content is set on the window, which is why it is
        // called here, right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText text = (EditText) view.findViewById(R.id.email);
        text.setText(ServiceLocator.getService(ISocialManager.class).getActiveUser().getEmail());
        view.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = text.getText().toString();
                // Text without an @ is ignored and no message is shown.
                if (email != null && email.contains("@")) {
                    String url = Common.formatUrl("{@service://MAIL}", false, PropertyUtils.createSingleFinder("mail", email));
                    final DialogFragment progress = Common.showProgress(getFragmentManager(), "Sending...", "Sending mail to " + email);
                    ServiceLocator.getService(IRequestManager.class).get().json(url, Common.safeCallback(new Callback<NetworkResult<JSONObject>>() {
                        @Override
                        public void callback(NetworkResult<JSONObject> result) {
                            // A response that fails validation throws into error(), so it is
                            // handled the same way as a network failure.
                            try {
                                Services.validateResponse(result);
                                // The state-loss variants let the dialogs close even if the
                                // callback arrives after the activity saved its state.
                                progress.dismissAllowingStateLoss();
                                InviteDialogFragment.this.dismissAllowingStateLoss();
                            } catch (Throwable e) {
                                error(e);
                            }
                        }

                        @Override
                        public void error(Throwable throwable) {
                            progress.dismissAllowingStateLoss();
                            Logger.e(throwable);
                            // getActivity returns null once the fragment is detached, and a toast
                            // needs a context.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Oops, thats an error", Toast.LENGTH_LONG).show();
                            }
                        }
                    }));
                }
            }
        });
    }
}
