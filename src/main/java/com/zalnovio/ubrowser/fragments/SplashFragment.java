/*
 * Shows the sign-in screen. It inflates the splash layout, widens the Google sign-in button and
 * makes links in the text clickable. A tap on the button starts the Plus connection kept by the
 * hosting activity.
 */
package com.zalnovio.ubrowser.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.activities.SocialActivity;
import com.google.android.gms.common.SignInButton;

public class SplashFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SignInButton signInButton = (SignInButton) view.findViewById(R.id.google);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        TextView textView = (TextView) view.findViewById(R.id.text);
        // Without a LinkMovementMethod, links in the text are drawn but do not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The host must be a SocialActivity, or the cast inside this handler fails when the button
        // is tapped.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SocialActivity)getActivity()).getPlusLifecycle().connect();
            }
        });
    }
}
