package ru.privonor.trackme.trackme;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Application extension of RequestOptions whose option methods return this type.
@SuppressWarnings({"unused", "WeakerAccess"})
public final class AppRequestOptions extends RequestOptions implements Cloneable {
  // Each override here only narrows the return type so that chained calls keep AppRequestOptions.
  // The casts hold as long as the base method returns this object or a clone of it.
  @Override
  public AppRequestOptions F() {
    super.F();
    return this;
  }

  @Override
  public AppRequestOptions G() {
    return (AppRequestOptions) super.G();
  }

  @Override
  public AppRequestOptions H() {
    return (AppRequestOptions) super.H();
  }

  @Override
  public AppRequestOptions I() {
    return (AppRequestOptions) super.I();
  }

  @Override
  public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
    return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public AppRequestOptions override(int width, int height) {
    return (AppRequestOptions) super.override(width, height);
  }

  @Override
  public AppRequestOptions priority(Priority priority) {
    return (AppRequestOptions) super.priority(priority);
  }

  @Override
  public AppRequestOptions a(com.bumptech.glide.load.g_2 option) {
    return (AppRequestOptions) super.a(option);
  }

  @Override
  public <Y> AppRequestOptions set(Option<Y> option, Y value) {
    return (AppRequestOptions) super.set(option, value);
  }

  @Override
  public AppRequestOptions a(Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.a(transformation);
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
    return (AppRequestOptions) super.apply(options);
  }

  @Override
  public AppRequestOptions decode(Class<?> resourceClass) {
    return (AppRequestOptions) super.decode(resourceClass);
  }

  @Override
  public AppRequestOptions a(boolean isMemoryCacheable) {
    return (AppRequestOptions) super.a(isMemoryCacheable);
  }

  @Override
  public AppRequestOptions b() {
    return (AppRequestOptions) super.b();
  }

  @Override
  public AppRequestOptions b(boolean isTransformationAllowed) {
    return (AppRequestOptions) super.b(isTransformationAllowed);
  }

  // Object.clone keeps the runtime class, so the copy is still an AppRequestOptions and the cast
  // holds.
  @Override
  @SuppressLint("CheckResult")
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }
}
