package com.elvavik.kawaiicam.common;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    /**
     * Holds the first context given to onAttach, until onDetach() clears it.
     */
    private Context hostContext = null;

    private void cacheContext(Context context) {
        // The first context wins; a later onAttach call does not replace it.
        if (hostContext == null) {
            hostContext = context;
        }
    }

    protected Context getHostContext() {
        // Uses getActivity() only when no context has been cached by onAttach.
        if (hostContext == null) {
            hostContext = getActivity();
        }
        return hostContext;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        cacheContext(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        cacheContext(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the cached context so it is not held after onDetach().
        hostContext = null;
    }

}
