package com.elvavik.kawaiicam.app;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * {@link com.bumptech.glide.request.e} for this application.<br/>
 * Every option returns this type instead of the base options type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.e implements Cloneable {
    /**
     * Each typed method calls the base method on super and narrows its result. The overrides below
     * route the base names to these methods, so calls made through the base type also get this
     * type back. The typed methods must keep calling super rather than this, or the override and
     * the typed method would call each other forever.
     */
    public final GlideRequestOptions cloneOptions() {
        return (GlideRequestOptions) super.a();
    }

    public final GlideRequestOptions typedD() {
        return (GlideRequestOptions) super.d();
    }

    public final GlideRequestOptions typedE() {
        return (GlideRequestOptions) super.e();
    }

    public final GlideRequestOptions typedF() {
        return (GlideRequestOptions) super.f();
    }

    public final GlideRequestOptions typedG() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions typedH() {
        return (GlideRequestOptions) super.h();
    }

    public final GlideRequestOptions typedI() {
        return (GlideRequestOptions) super.i();
    }

    /**
     * Routed through cloneOptions so that copying through the base type also yields a
     * GlideRequestOptions.
     */
    @Override
    public com.bumptech.glide.request.e a() {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.request.e a(float value) {
        return typedA(value);
    }

    @Override
    public com.bumptech.glide.request.e a(int value) {
        return typedA(value);
    }

    @Override
    public com.bumptech.glide.request.e a(int first, int second) {
        return typedA(first, second);
    }

    @Override
    public com.bumptech.glide.request.e a(Priority priority) {
        return typedA(priority);
    }

    /**
     * The raw signature takes any value; the generic typedA below ties the value type to the
     * option.
     */
    @Override
    public com.bumptech.glide.request.e a(com.bumptech.glide.load.d option, Object value) {
        return typedA(option, value);
    }

    @Override
    public com.bumptech.glide.request.e a(h bitmapOption) {
        return typedA(bitmapOption);
    }

    @Override
    public com.bumptech.glide.request.e a(DownsampleStrategy strategy) {
        return typedA(strategy);
    }

    /**
     * Forwards to apply rather than a typedA overload; both call super.a with the same argument.
     */
    @Override
    public com.bumptech.glide.request.e a(com.bumptech.glide.request.e options) {
        return apply(options);
    }

    @Override
    public com.bumptech.glide.request.e a(boolean value) {
        return typedA(value);
    }

    @Override
    public com.bumptech.glide.request.e b(int value) {
        return typedB(value);
    }

    @Override
    public com.bumptech.glide.request.e b(com.bumptech.glide.load.c value) {
        return typedB(value);
    }

    @Override
    public com.bumptech.glide.request.e b(com.bumptech.glide.load.engine.h value) {
        return typedB(value);
    }

    @Override
    public com.bumptech.glide.request.e b(Class type) {
        return typedB(type);
    }

    @Override
    public com.bumptech.glide.request.e b(boolean value) {
        return typedB(value);
    }

    public final GlideRequestOptions typedA(float value) {
        return (GlideRequestOptions) super.a(value);
    }

    public final GlideRequestOptions typedA(int first, int second) {
        return (GlideRequestOptions) super.a(first, second);
    }

    public final GlideRequestOptions typedA(Priority priority) {
        return (GlideRequestOptions) super.a(priority);
    }

    /**
     * T makes the compiler check that the value matches the option's type parameter.
     */
    public final <T> GlideRequestOptions typedA(com.bumptech.glide.load.d<T> option, T value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    /**
     * Only the Bitmap parameterisation is accepted here; the raw override above forwards any h
     * unchecked.
     */
    public final GlideRequestOptions typedA(h<Bitmap> bitmapOption) {
        return (GlideRequestOptions) super.a(bitmapOption);
    }

    public final GlideRequestOptions typedA(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.a(strategy);
    }

    public final GlideRequestOptions apply(com.bumptech.glide.request.e options) {
        return (GlideRequestOptions) super.a(options);
    }

    public final GlideRequestOptions typedA(int value) {
        return (GlideRequestOptions) super.a(value);
    }

    public final GlideRequestOptions typedB(com.bumptech.glide.load.c value) {
        return (GlideRequestOptions) super.b(value);
    }

    public final GlideRequestOptions typedB(com.bumptech.glide.load.engine.h value) {
        return (GlideRequestOptions) super.b(value);
    }

    public final GlideRequestOptions typedB(Class<?> type) {
        return (GlideRequestOptions) super.b(type);
    }

    public final GlideRequestOptions typedA(boolean value) {
        return (GlideRequestOptions) super.a(value);
    }

    /**
     * Makes Object.clone give the same copy as the base a() method.
     */
    @Override
    public Object clone() {
        return cloneOptions();
    }

    @Override
    public com.bumptech.glide.request.e d() {
        return typedD();
    }

    public final GlideRequestOptions typedB(int value) {
        return (GlideRequestOptions) super.b(value);
    }

    public final GlideRequestOptions typedB(boolean value) {
        return (GlideRequestOptions) super.b(value);
    }

    @Override
    public com.bumptech.glide.request.e e() {
        return typedE();
    }

    @Override
    public com.bumptech.glide.request.e f() {
        return typedF();
    }

    @Override
    public com.bumptech.glide.request.e g() {
        return typedG();
    }

    @Override
    public com.bumptech.glide.request.e h() {
        return typedH();
    }

    @Override
    public com.bumptech.glide.request.e i() {
        return typedI();
    }
}
