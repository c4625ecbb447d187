/*
 * Subclasses Glide's RequestOptions, and its option methods come in pairs. Each override of a base
 * option method forwards to a final typed method, which calls the base version and casts the
 * result to GlideRequestOptions. Callers holding the base type therefore still get this class
 * back, and callers using the typed names can chain without casting. Each cast succeeds only if
 * the base method returns this object or an object of the same class. The class is final, so no
 * subclass can change the pairing.
 */
package com.elvavik.kawaiicam.app;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link com.bumptech.glide.request.RequestOptions} for this application.<br/>
 * Every option returns this type instead of the base options type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Copies with super.clone(). clone() below forwards here, so calling clone() in this method
     * would recurse.
     */
    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.clone();
    }

    public final GlideRequestOptions typedOptionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    public final GlideRequestOptions typedCenterCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    public final GlideRequestOptions typedOptionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    public final GlideRequestOptions typedFitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public final GlideRequestOptions typedOptionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    public final GlideRequestOptions typedCenterInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    /**
     * The declared type stays RequestOptions to match the base, but the object returned is a
     * GlideRequestOptions.
     */
    @Override
    public RequestOptions clone() {
        return cloneOptions();
    }

    @Override
    public RequestOptions sizeMultiplier(float value) {
        return typedSizeMultiplier(value);
    }

    /**
     * Glide treats the int as a drawable resource id shown while loading.
     */
    @Override
    public RequestOptions placeholder(int value) {
        return typedPlaceholder(value);
    }

    /**
     * first and second go to the base in that order, as width then height. override(int) below
     * passes a single size instead.
     */
    @Override
    public RequestOptions override(int first, int second) {
        return typedOverride(first, second);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return typedPriority(priority);
    }

    /**
     * The raw signature takes any value; the generic typedSet below ties the value type to the
     * option.
     */
    @Override
    public RequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        return typedSet(option, value);
    }

    @Override
    public RequestOptions transform(Transformation bitmapOption) {
        return typedTransform(bitmapOption);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        return typedDownsample(strategy);
    }

    @Override
    public RequestOptions useUnlimitedSourceGeneratorsPool(boolean value) {
        return typedUseUnlimitedSourceGeneratorsPool(value);
    }

    @Override
    public RequestOptions override(int value) {
        return typedOverride(value);
    }

    @Override
    public RequestOptions signature(com.bumptech.glide.load.Key value) {
        return typedSignature(value);
    }

    @Override
    public RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy value) {
        return typedDiskCacheStrategy(value);
    }

    /**
     * The raw Class matches the base signature; typedDecode accepts any Class<?>.
     */
    @Override
    public RequestOptions decode(Class type) {
        return typedDecode(type);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean value) {
        return typedSkipMemoryCache(value);
    }

    public final GlideRequestOptions typedSizeMultiplier(float value) {
        return (GlideRequestOptions) super.sizeMultiplier(value);
    }

    public final GlideRequestOptions typedOverride(int first, int second) {
        return (GlideRequestOptions) super.override(first, second);
    }

    public final GlideRequestOptions typedPriority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    /**
     * The shared type parameter T makes the compiler reject a value whose type differs from the
     * option's.
     */
    public final <T> GlideRequestOptions typedSet(com.bumptech.glide.load.Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    /**
     * Only the Bitmap parameterisation is accepted here; the raw override above forwards any
     * Transformation unchecked.
     */
    public final GlideRequestOptions typedTransform(Transformation<Bitmap> bitmapOption) {
        return (GlideRequestOptions) super.transform(bitmapOption);
    }

    public final GlideRequestOptions typedDownsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    /**
     * Accepts options of any subclass. GlideRequestManager.setRequestOptions uses this to copy
     * other option classes into a new instance of this class.
     */
    public final GlideRequestOptions apply(BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    public final GlideRequestOptions typedPlaceholder(int value) {
        return (GlideRequestOptions) super.placeholder(value);
    }

    public final GlideRequestOptions typedSignature(com.bumptech.glide.load.Key value) {
        return (GlideRequestOptions) super.signature(value);
    }

    public final GlideRequestOptions typedDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy value) {
        return (GlideRequestOptions) super.diskCacheStrategy(value);
    }

    /**
     * Passes the class to the base unchanged.
     */
    public final GlideRequestOptions typedDecode(Class<?> type) {
        return (GlideRequestOptions) super.decode(type);
    }

    public final GlideRequestOptions typedUseUnlimitedSourceGeneratorsPool(boolean value) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(value);
    }

    /**
     * The crop and fit overrides from here to the end follow the same forward-and-cast pattern as
     * the setters above.
     */
    @Override
    public RequestOptions optionalCenterCrop() {
        return typedOptionalCenterCrop();
    }

    public final GlideRequestOptions typedOverride(int value) {
        return (GlideRequestOptions) super.override(value);
    }

    public final GlideRequestOptions typedSkipMemoryCache(boolean value) {
        return (GlideRequestOptions) super.skipMemoryCache(value);
    }

    @Override
    public RequestOptions centerCrop() {
        return typedCenterCrop();
    }

    @Override
    public RequestOptions optionalFitCenter() {
        return typedOptionalFitCenter();
    }

    @Override
    public RequestOptions fitCenter() {
        return typedFitCenter();
    }

    @Override
    public RequestOptions optionalCenterInside() {
        return typedOptionalCenterInside();
    }

    @Override
    public RequestOptions centerInside() {
        return typedCenterInside();
    }
}
