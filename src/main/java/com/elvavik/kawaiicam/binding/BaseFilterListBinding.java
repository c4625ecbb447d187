/*
 * Holds the two views of the filter list layout, its root RelativeLayout and a RecyclerView, as
 * final public fields. It has no included binding to register.
 */
package com.elvavik.kawaiicam.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class BaseFilterListBinding extends ViewDataBinding {
    public final RelativeLayout rootPanel;
    public final RecyclerView filterList;

    protected BaseFilterListBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , RelativeLayout rootPanel, RecyclerView filterList) {
        super(bindingComponent, root, localFieldCount);
        this.rootPanel = rootPanel;
        this.filterList = filterList;
    }
}
