/*
 * Maps each Lifecycle.Event to the IPresenter method of the same name, in the same way as the
 * IModule adapter. callMethods runs once per event. Each matched branch calls at most one method
 * and returns at once, so one event never reaches two methods.
 */
package com.elvavik.kawaiicam.camera;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class CameraContract_IPresenter_LifecycleAdapter implements GeneratedAdapter
{
    /**
     * Every call is forwarded to this presenter without a null check, so the constructor needs a
     * non-null presenter.
     */
    final CameraContract.IPresenter presenter;

    CameraContract_IPresenter_LifecycleAdapter(CameraContract.IPresenter presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger)
    {
        boolean hasLogger = logger != null;
        // onAny calls return at once because IPresenter declares no ON_ANY handler. Events outside
        // the six branches below fall through and call nothing.
        if (onAny)
        {
        return;
        }
        if (event == Lifecycle.Event.ON_CREATE)
        {
        // With no logger each method always runs. With a logger, the call is skipped when logger.approveCall
        // returns false.
        if (!hasLogger || logger.approveCall("onCreate", 1))
        {
        presenter.onCreate();
        }
        return;
        }
        // Same logger gate as ON_CREATE, keyed by the method name.
        if (event == Lifecycle.Event.ON_START)
        {
        if (!hasLogger || logger.approveCall("onStart", 1))
        {
        presenter.onStart();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_RESUME)
        {
        if (!hasLogger || logger.approveCall("onResume", 1))
        {
        presenter.onResume();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_PAUSE)
        {
        if (!hasLogger || logger.approveCall("onPause", 1))
        {
        presenter.onPause();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_STOP)
        {
        if (!hasLogger || logger.approveCall("onStop", 1))
        {
        presenter.onStop();
        }
        return;
        }
        // ON_DESTROY is the last event this adapter handles.
        if (event == Lifecycle.Event.ON_DESTROY)
        {
        if (!hasLogger || logger.approveCall("onDestroy", 1))
        {
        presenter.onDestroy();
        }
            return;
        }
    }
}
