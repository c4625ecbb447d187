package com.elvavik.kawaiicam.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.e_2;
import com.bumptech.glide.i;
import com.bumptech.glide.manager.h;
import com.bumptech.glide.manager.l;

/**
 * {@link com.bumptech.glide.i} for this application.<br/>
 */
public class GlideRequestManager extends i {

    public GlideRequestManager(e_2 glide, h treeNode, l lifecycle, Context context) {
        super(glide, treeNode, lifecycle, context);
    }

    @Override
    public com.bumptech.glide.h a(Class resourceClass) {
        return typedA(resourceClass);
    }

    @Override
    public com.bumptech.glide.h a(String string) {
        return typedA(string);
    }

    /**
     * Options of another type are copied into a new GlideRequestOptions, so later casts to
     * GlideRequestOptions on stored options hold.
     */
    @Override
    protected void a(com.bumptech.glide.request.e options) {
        //if the input options is not GlideRequestOptions, wrap it to GlideRequestOptions
        if (!(options instanceof GlideRequestOptions)) {
            options = new GlideRequestOptions().apply(options);
        }
        super.a(options);
    }

    /**
     * The cast holds only if the base method builds its result through the overridden a(Class).
     */
    public GlideRequestBuilder<Drawable> typedA(String string) {
        return (GlideRequestBuilder) super.a(string);
    }

    /**
     * Builds the subclass directly instead of calling super, so every builder made here is a
     * GlideRequestBuilder.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> typedA(Class<ResourceType> resourceClass) {
        //the custom RequestBuilder : GlideRequestBuilder
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    public com.bumptech.glide.h f() {
        return typedF();
    }

    @Override
    public com.bumptech.glide.h g() {
        return typedG();
    }

    public GlideRequestBuilder<Bitmap> typedF() {
        return (GlideRequestBuilder) super.f();
    }

    public GlideRequestBuilder<Drawable> typedG() {
        return (GlideRequestBuilder) super.g();
    }
}
