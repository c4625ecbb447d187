/*
 * Wraps the host of the camera UI, which must be a platform Activity, a platform Fragment or a
 * support-library Fragment. The type is checked once in the constructor, and each accessor then
 * branches on the runtime type to find views, the Activity or a Context.
 */
package com.elvavik.camera.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

public class CameraContainer {

    /**
     * Typed as Object because the three allowed hosts share no common supertype. The constructor
     * admits only those three, so the final else branches in getActivity and getContext run only
     * if that check is bypassed.
     */
    private Object container;

    public CameraContainer(Object container){
        if (container instanceof Activity || container instanceof Fragment || container instanceof android.support.v4.app.Fragment){
            this.container = container;
        }else{
            throw new IllegalArgumentException("Only [android.app.Activity], [android.app.Fragment] or [android.support.v4.app.Fragment] " +
                    "can be set as camera container.");
        }
    }

    boolean isActivity(){
        return container instanceof Activity;
    }

    /**
     * For either Fragment kind the lookup goes through getView, which is null before the
     * fragment's view exists. The method then returns null, just as it does when no view has the
     * id.
     */
    public View findView(int id){
        if(container instanceof Activity){
            return ((Activity)container).findViewById(id);
        }else if (container instanceof Fragment){
            View view = ((Fragment) container).getView();
            if (view != null){
                return view.findViewById(id);
            }
        }else if (container instanceof android.support.v4.app.Fragment){
            View view = ((android.support.v4.app.Fragment) container).getView();
            if (view != null){
                return view.findViewById(id);
            }
        }
        return null;
    }

    /**
     * For a Fragment this returns the Fragment's getActivity result, which is null while the
     * fragment is not attached.
     */
    public Activity getActivity(){
        if (container instanceof Activity){
            return  (Activity)container;
        }else if(container instanceof Fragment){
            return ((Fragment)container).getActivity();
        } else if (container instanceof android.support.v4.app.Fragment){
            return ((android.support.v4.app.Fragment)container).getActivity();
        }else{
            throw new IllegalArgumentException("Only [android.app.Activity], [android.app.Fragment] or [android.support.v4.app.Fragment] " +
                    "can be set as camera container.");
        }
    }

    public Context getContext(){
        if (container instanceof Activity){
            return  (Activity)container;
        }else if(container instanceof Fragment){
            // The platform Fragment supplies its Activity as the Context, whereas the support
            // Fragment branch below calls getContext.
            return ((Fragment)container).getActivity();
        } else if (container instanceof android.support.v4.app.Fragment){
            return ((android.support.v4.app.Fragment)container).getContext();
        }else{
            throw new IllegalArgumentException("Only [android.app.Activity], [android.app.Fragment] or [android.support.v4.app.Fragment] " +
                    "can be set as camera container.");
        }
    }
}
