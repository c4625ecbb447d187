package android.viewbinding;

import android.view.View;

/**
 * Stand-in for com.android.databinding:viewbinding, which no registry serves at a version;
 * data binding 9.5.0's ViewDataBinding implements this one-method interface.
 */
public interface ViewBinding {
    View getRoot();
}
