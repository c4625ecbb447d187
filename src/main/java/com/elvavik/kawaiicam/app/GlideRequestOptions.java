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
     * Each typed method calls the base method on super and narrows its result. The overrides below
     * route the base names to these methods, so calls made through the base type also get this
     * type back. The typed methods must keep calling super rather than this, or the override and
     * the typed method would call each other forever.
     */
    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.clone();
    }

    public final GlideRequestOptions typedD() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    public final GlideRequestOptions typedE() {
        return (GlideRequestOptions) super.centerCrop();
    }

    public final GlideRequestOptions typedF() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    public final GlideRequestOptions typedG() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public final GlideRequestOptions typedH() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    public final GlideRequestOptions typedI() {
        return (GlideRequestOptions) super.centerInside();
    }

    /**
     * Routed through cloneOptions so that copying through the base type also yields a
     * GlideRequestOptions.
     */
    @Override
    public RequestOptions clone() {
        return cloneOptions();
    }

    @Override
    public RequestOptions sizeMultiplier(float value) {
        return typedA(value);
    }

    @Override
    public RequestOptions placeholder(int value) {
        return typedA(value);
    }

    @Override
    public RequestOptions override(int first, int second) {
        return typedA(first, second);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return typedA(priority);
    }

    /**
     * The raw signature takes any value; the generic typedA below ties the value type to the
     * option.
     */
    @Override
    public RequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        return typedA(option, value);
    }

    @Override
    public RequestOptions transform(Transformation bitmapOption) {
        return typedA(bitmapOption);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        return typedA(strategy);
    }

    @Override
    public RequestOptions useUnlimitedSourceGeneratorsPool(boolean value) {
        return typedA(value);
    }

    @Override
    public RequestOptions override(int value) {
        return typedB(value);
    }

    @Override
    public RequestOptions signature(com.bumptech.glide.load.Key value) {
        return typedB(value);
    }

    @Override
    public RequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy value) {
        return typedB(value);
    }

    @Override
    public RequestOptions decode(Class type) {
        return typedB(type);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean value) {
        return typedB(value);
    }

    public final GlideRequestOptions typedA(float value) {
        return (GlideRequestOptions) super.sizeMultiplier(value);
    }

    public final GlideRequestOptions typedA(int first, int second) {
        return (GlideRequestOptions) super.override(first, second);
    }

    public final GlideRequestOptions typedA(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    /**
     * T makes the compiler check that the value matches the option's type parameter.
     */
    public final <T> GlideRequestOptions typedA(com.bumptech.glide.load.Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    /**
     * Only the Bitmap parameterisation is accepted here; the raw override above forwards any
     * Transformation unchecked.
     */
    public final GlideRequestOptions typedA(Transformation<Bitmap> bitmapOption) {
        return (GlideRequestOptions) super.transform(bitmapOption);
    }

    public final GlideRequestOptions typedA(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    public final GlideRequestOptions apply(BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    public final GlideRequestOptions typedA(int value) {
        return (GlideRequestOptions) super.placeholder(value);
    }

    public final GlideRequestOptions typedB(com.bumptech.glide.load.Key value) {
        return (GlideRequestOptions) super.signature(value);
    }

    public final GlideRequestOptions typedB(com.bumptech.glide.load.engine.DiskCacheStrategy value) {
        return (GlideRequestOptions) super.diskCacheStrategy(value);
    }

    public final GlideRequestOptions typedB(Class<?> type) {
        return (GlideRequestOptions) super.decode(type);
    }

    public final GlideRequestOptions typedA(boolean value) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(value);
    }

    @Override
    public RequestOptions optionalCenterCrop() {
        return typedD();
    }

    public final GlideRequestOptions typedB(int value) {
        return (GlideRequestOptions) super.override(value);
    }

    public final GlideRequestOptions typedB(boolean value) {
        return (GlideRequestOptions) super.skipMemoryCache(value);
    }

    @Override
    public RequestOptions centerCrop() {
        return typedE();
    }

    @Override
    public RequestOptions optionalFitCenter() {
        return typedF();
    }

    @Override
    public RequestOptions fitCenter() {
        return typedG();
    }

    @Override
    public RequestOptions optionalCenterInside() {
        return typedH();
    }

    @Override
    public RequestOptions centerInside() {
        return typedI();
    }
}
