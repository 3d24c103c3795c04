package com.bridenia.mediax.ezschoolpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridenia.mediax.ezschoolpay.Helpers.NavFragment;

/**
 * Shown after a successful sign up. Tells the user the account was created and returns to the
 * login screen, the root of LoginActivity's navstack.
 */
public class SignUpSuccessFragment extends NavFragment {

    public SignUpSuccessFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sign_up_success, container, false);

        Button loginButton = v.findViewById(R.id.return_to_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a LoginActivity.
                ((LoginActivity) getActivity()).popToRootFragment();
            }
        });

        return v;
    }
}
