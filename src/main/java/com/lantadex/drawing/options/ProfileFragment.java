/*
 * Builds the page from profile_layout and sets the toolbar title, which requires the host to be a
 * ConversationsActivity; it fills the number from the UserManager singleton. The change-password
 * button sends both fields to ApiRequestQueue.updateProfile. The callback moves onto the main
 * thread before any view or toast is touched, then splits the outcome into error, success, wrong
 * password and other status codes. The logout button hands over to the OptionsFragment found in
 * the same fragment manager.
 */
package com.lantadex.drawing.options;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ApiRequestQueue;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.ProfileResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.ApiResultCallback;

/**
 * Profile page of the options: the user's number, a password change on the server, and logout,
 * which slides the options out once the server has logged the user out.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.profile_layout, container, false);
        ((ConversationsActivity) getActivity()).setToolbarTitle(true,
                getActivity().getResources().getString(R.string.settings_profileOption_title));

        TextView msisdn = (TextView) layout.findViewById(R.id.profile_msisdn);
        // Assumes UserManager has a user for the current id. The number is read once, when the
        // view is built.
        msisdn.setText(UserManager.getInstance().getUserById(UserManager.getInstance().getUserId()).getMsisdn());

        final EditText currentPassword = (EditText) layout.findViewById(R.id.profile_current_password);
        final EditText newPassword = (EditText) layout.findViewById(R.id.profile_new_password);

        layout.findViewById(R.id.profile_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields go to the server exactly as typed; nothing is checked here.
                ApiRequestQueue.getInstance().updateProfile(currentPassword.getText().toString(), newPassword.getText().toString(), new ApiResultCallback() {
                    @Override
                    public void onResult(final ServerResponseMapper response, final AppError error) {
                        // The result may arrive off the main thread, so it is posted to the main
                        // looper before views or toasts are touched.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null) {
                                    // A transport or client error reports its origin and error
                                    // code through the generic error toast.
                                    AppUtils.showErrorToast(getString(R.string.profile_changePasswordGenericError_msg), error.origin, error.errorCode.getValue());
                                } else if (response != null && response.getClass().equals(ProfileResponseMapper.class)) {
                                    if (response.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {
                                        // Both fields are emptied only on success; on a wrong
                                        // password they keep their text so it can be corrected.
                                        currentPassword.setText("");
                                        newPassword.setText("");
                                        Toast.makeText(getActivity(), R.string.profile_changePasswordSuccess_msg, Toast.LENGTH_SHORT).show();
                                    } else if (response.getStatusCode() == ErrorCode.UpdateProfileErrorCodeWrongPassword.getValue()) {
                                        Toast.makeText(getActivity(), R.string.profile_changePasswordWrongPassword_msg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Any other status shows the generic message with the
                                        // response's code and status.
                                        AppUtils.showErrorToast(getString(R.string.profile_changePasswordGenericError_msg), response.getCode(), response.getStatusCode());
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });

        layout.findViewById(R.id.profile_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options panel is the OptionsFragment under this page
                for (Fragment fragment : getFragmentManager().getFragments()) {
                    if (fragment instanceof OptionsFragment) {
                        ((OptionsFragment) fragment).slideOut(true, null);
                        // Only the first OptionsFragment found is told.
                        break;
                    }
                }
            }
        });

        return layout;
    }
}
