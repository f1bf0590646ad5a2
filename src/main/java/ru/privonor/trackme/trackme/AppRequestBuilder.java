package ru.privonor.trackme.trackme;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

// Application extension of RequestBuilder whose option methods return this type.
@SuppressWarnings({"unused", "WeakerAccess"})
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  // Package-private; builders are created by AppRequestManager.as.
  AppRequestBuilder(
      @NonNull Glide glide,
      @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass,
      @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  // These overrides only narrow the return type so that chained calls keep AppRequestBuilder. The
  // casts rely on the base method returning this builder or a clone of it.
  @Override
  public AppRequestBuilder<TranscodeType> G() {
    return (AppRequestBuilder<TranscodeType>) super.G();
  }

  @Override
  public AppRequestBuilder<TranscodeType> H() {
    return (AppRequestBuilder<TranscodeType>) super.H();
  }

  @Override
  public AppRequestBuilder<TranscodeType> I() {
    return (AppRequestBuilder<TranscodeType>) super.I();
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(float sizeMultiplier) {
    return (AppRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
  }

  @Override
  public AppRequestBuilder<TranscodeType> override(int width, int height) {
    return (AppRequestBuilder<TranscodeType>) super.override(width, height);
  }

  @Override
  public AppRequestBuilder<TranscodeType> priority(Priority priority) {
    return (AppRequestBuilder<TranscodeType>) super.priority(priority);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(com.bumptech.glide.load.g_2 option) {
    return (AppRequestBuilder<TranscodeType>) super.a(option);
  }

  @Override
  public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
    return (AppRequestBuilder<TranscodeType>) super.set(option, value);
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(Transformation<Bitmap> transformation) {
    return (AppRequestBuilder<TranscodeType>) super.a(transformation);
  }

  @Override
  public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
    return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
    return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
    return (AppRequestBuilder<TranscodeType>) super.apply(options);
  }

  // Returns this builder itself rather than the base result, so the return type does not depend on
  // what the base call returns.
  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> a(@Nullable RequestListener<TranscodeType> requestListener) {
    super.a(requestListener);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
    return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
  }

  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> load(@Nullable Integer resourceId) {
    return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
  }

  // Unlike the cast overrides, the Object and String load overrides return this builder directly.
  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> load(@Nullable Object model) {
    super.load(model);
    return this;
  }

  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> load(@Nullable String string) {
    super.load(string);
    return this;
  }

  @Override
  public AppRequestBuilder<TranscodeType> a(boolean isMemoryCacheable) {
    return (AppRequestBuilder<TranscodeType>) super.a(isMemoryCacheable);
  }

  @Override
  public AppRequestBuilder<TranscodeType> b(boolean isTransformationAllowed) {
    return (AppRequestBuilder<TranscodeType>) super.b(isTransformationAllowed);
  }

  // Object.clone keeps the runtime class, so the copy is still an AppRequestBuilder.
  @SuppressWarnings("CheckResult")
  @Override
  public AppRequestBuilder<TranscodeType> clone() {
    return (AppRequestBuilder<TranscodeType>) super.clone();
  }
}
