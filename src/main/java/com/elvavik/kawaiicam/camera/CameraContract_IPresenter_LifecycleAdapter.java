package com.elvavik.kawaiicam.camera;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.c;
import android.arch.lifecycle.e;
import android.arch.lifecycle.i;

public class CameraContract_IPresenter_LifecycleAdapter implements c
{
    /**
     * Every dispatched event goes to this one presenter.
     */
    final CameraContract.IPresenter presenter;

    CameraContract_IPresenter_LifecycleAdapter(CameraContract.IPresenter presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void a(e owner, Lifecycle.Event event, boolean onAny, i logger)
    {
        boolean hasLogger = logger != null;
        // Any-event dispatch calls nothing, because no method here handles every event.
        if (onAny)
        {
        return;
        }
        if (event == Lifecycle.Event.ON_CREATE)
        {
        // With no logger each method always runs. With a logger, the call is skipped when logger.a
        // returns false.
        if (!hasLogger || logger.a("onCreate", 1))
        {
        presenter.onCreate();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_START)
        {
        if (!hasLogger || logger.a("onStart", 1))
        {
        presenter.onStart();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_RESUME)
        {
        if (!hasLogger || logger.a("onResume", 1))
        {
        presenter.onResume();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_PAUSE)
        {
        if (!hasLogger || logger.a("onPause", 1))
        {
        presenter.onPause();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_STOP)
        {
        if (!hasLogger || logger.a("onStop", 1))
        {
        presenter.onStop();
        }
        return;
        }
        if (event == Lifecycle.Event.ON_DESTROY)
        {
        if (!hasLogger || logger.a("onDestroy", 1))
        {
        presenter.onDestroy();
        }
            // Events other than the six listed fall through and call nothing.
            return;
        }
    }
}
