/*
 * Subclasses Glide's RequestBuilder so that chained calls keep returning GlideRequestBuilder. The
 * overridden load and clone delegate to typedLoad and cloneBuilder. These call the base method and
 * cast its result, so each cast succeeds only if the base returns an object of this class.
 */
package com.elvavik.kawaiicam.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.BaseRequestOptions;

/**
 * {@link com.bumptech.glide.RequestBuilder}  for this application.<br/>
 * @param <TranscodeType> the type of resource to decode
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only code in this package, such as GlideRequestManager.typedAs, creates
     * these builders.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public RequestBuilder<TranscodeType> load(Object model) {
        // Goes through typedLoad, so callers using the base signature get the same object that
        // typed callers get.
        return typedLoad(model);
    }

    @Override
    public RequestBuilder<TranscodeType> load(String model) {
        // The String overload is routed separately so that it reaches the String version of the
        // base load.
        return typedLoad(model);
    }

    /**
     * Copies go through cloneBuilder, which calls super.clone(), so this cannot recurse.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return cloneBuilder();
    }

    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (GlideRequestBuilder) super.apply(options);
    }

    public GlideRequestBuilder<TranscodeType> typedLoad(Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> typedLoad(String model) {
        return (GlideRequestBuilder) super.load(model);
    }

    /**
     * Copies with super.clone(). Calling clone() here would loop back through the override above.
     */
    public GlideRequestBuilder<TranscodeType> cloneBuilder() {
        return (GlideRequestBuilder) super.clone();
    }
}
