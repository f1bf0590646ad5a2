/*
 * Gives Glide's RequestOptions a final subclass whose option methods return AppRequestOptions, so
 * chained calls keep the app type. Each override delegates to RequestOptions and casts its result.
 * AppRequestManager.setRequestOptions converts plain options into this type. This keeps defaults
 * and builders in step.
 */
package ru.privonor.trackme.trackme;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Application extension of RequestOptions whose option methods return this type.
@SuppressWarnings({"unused", "WeakerAccess"})
public final class AppRequestOptions extends RequestOptions implements Cloneable {
  @Override
  public AppRequestOptions lock() {
    // The superclass marks the options locked, so Glide rejects later changes to this same object
    // unless autoClone was set.
    super.lock();
    // Returns this object directly, because the superclass result is typed as the base class.
    return this;
  }

  @Override
  public AppRequestOptions optionalCenterCrop() {
    return (AppRequestOptions) super.optionalCenterCrop();
  }

  @Override
  public AppRequestOptions optionalCenterInside() {
    return (AppRequestOptions) super.optionalCenterInside();
  }

  @Override
  public AppRequestOptions optionalFitCenter() {
    return (AppRequestOptions) super.optionalFitCenter();
  }

  @Override
  public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public AppRequestOptions override(int width, int height) {
    // Width and height are target pixel sizes that replace the size measured from the target view.
    return (AppRequestOptions) super.override(width, height);
  }

  @Override
  public AppRequestOptions priority(Priority priority) {
    return (AppRequestOptions) super.priority(priority);
  }

  @Override
  public AppRequestOptions signature(Key option) {
    return (AppRequestOptions) super.signature(option);
  }

  @Override
  public <Y> AppRequestOptions set(Option<Y> option, Y value) {
    // Stores one typed option value under its Option key; setting the same key again replaces the
    // earlier value.
    return (AppRequestOptions) super.set(option, value);
  }

  @Override
  public AppRequestOptions transform(Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.transform(transformation);
  }

  @Override
  public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (AppRequestOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public AppRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
    return (AppRequestOptions) super.downsample(downsampleStrategy);
  }

  @Override
  public AppRequestOptions apply(BaseRequestOptions<?> options) {
    // Copies every value set on the argument into these options, overwriting matching settings.
    return (AppRequestOptions) super.apply(options);
  }

  @Override
  public AppRequestOptions decode(Class<?> resourceClass) {
    return (AppRequestOptions) super.decode(resourceClass);
  }

  @Override
  public AppRequestOptions skipMemoryCache(boolean isMemoryCacheable) {
    return (AppRequestOptions) super.skipMemoryCache(isMemoryCacheable);
  }

  @Override
  public AppRequestOptions autoClone() {
    // Once enabled, later option calls change a clone instead of this object, so shared locked
    // defaults stay untouched.
    return (AppRequestOptions) super.autoClone();
  }

  @Override
  public AppRequestOptions useAnimationPool(boolean isTransformationAllowed) {
    return (AppRequestOptions) super.useAnimationPool(isTransformationAllowed);
  }

  @Override
  @SuppressLint("CheckResult")
  public AppRequestOptions clone() {
    // The copy is not locked, so it can be changed freely.
    return (AppRequestOptions) super.clone();
  }
}
