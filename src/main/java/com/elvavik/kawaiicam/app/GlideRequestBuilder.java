package com.elvavik.kawaiicam.app;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.h;
import com.bumptech.glide.i;

/**
 * {@link com.bumptech.glide.h}  for this application.<br/>
 * @param <TranscodeType> the type of resource to decode
 */
public class GlideRequestBuilder<TranscodeType> extends h<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only code in this package, such as GlideRequestManager, creates
     * builders.
     */
    GlideRequestBuilder(e_2 glide, i requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public h a(com.bumptech.glide.request.e options) {
        return apply(options);
    }

    @Override
    public h a(Object model) {
        return typedA(model);
    }

    @Override
    public h a(String model) {
        return typedA(model);
    }

    /**
     * Copies go through cloneBuilder, which calls super.b(), so this cannot recurse.
     */
    @Override
    public h b() {
        return cloneBuilder();
    }

    /**
     * Throws ClassCastException if the base method returns a builder of another type.
     */
    public GlideRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.e options) {
        return (GlideRequestBuilder) super.a(options);
    }

    public GlideRequestBuilder<TranscodeType> typedA(Object model) {
        return (GlideRequestBuilder) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> typedA(String model) {
        return (GlideRequestBuilder) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> cloneBuilder() {
        return (GlideRequestBuilder) super.b();
    }

    @Override
    public Object clone() {
        return cloneBuilder();
    }
}
