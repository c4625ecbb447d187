/*
 * Subclasses Glide's RequestManager so that the builders it hands out are GlideRequestBuilder and
 * its stored options are GlideRequestOptions. as(Class) is the only place here that constructs a
 * builder. typedAsBitmap, typedAsDrawable and loadString call the base methods and cast what comes
 * back. setRequestOptions wraps options of any other class before storing them.
 */
package com.elvavik.kawaiicam.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * {@link com.bumptech.glide.RequestManager} for this application.<br/>
 */
public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        // The raw Class parameter matches the base signature; typedAs restores the type parameter.
        return typedAs(resourceClass);
    }

    @Override
    public RequestBuilder<Drawable> load(String string) {
        return loadString(string);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        //if the input options is not GlideRequestOptions, wrap it to GlideRequestOptions
        if (!(options instanceof GlideRequestOptions)) {
            // Copies the given options into a fresh GlideRequestOptions through apply. For
            // example, a plain RequestOptions with centerCrop becomes a GlideRequestOptions with
            // centerCrop.
            options = new GlideRequestOptions().apply(options);
        }
        // Options already of the app's class pass through as given.
        super.setRequestOptions(options);
    }

    /**
     * The cast holds only if the base method builds its result through the overridden as(Class).
     */
    public GlideRequestBuilder<Drawable> loadString(String string) {
        return (GlideRequestBuilder) super.load(string);
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> typedAs(Class<ResourceType> resourceClass) {
        //the custom RequestBuilder : GlideRequestBuilder
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public RequestBuilder<Bitmap> asBitmap() {
        return typedAsBitmap();
    }

    @Override
    public RequestBuilder<Drawable> asDrawable() {
        return typedAsDrawable();
    }

    /**
     * The cast succeeds only if the base asBitmap builds its result through the overridden
     * as(Class).
     */
    public GlideRequestBuilder<Bitmap> typedAsBitmap() {
        return (GlideRequestBuilder) super.asBitmap();
    }

    public GlideRequestBuilder<Drawable> typedAsDrawable() {
        return (GlideRequestBuilder) super.asDrawable();
    }
}
