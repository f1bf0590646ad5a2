/*
 * Gives Glide's request builder a subclass whose every option method returns AppRequestBuilder
 * instead of the base type, so calls can be chained without losing the app type. Each override
 * only delegates to the superclass and casts the result. Instances are created by
 * AppRequestManager.as, which the manager's asBitmap, asDrawable and load methods reach through
 * the superclass.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

// Application extension of RequestBuilder whose option methods return this type.
@SuppressWarnings({"unused", "WeakerAccess"})
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  // Package-private, so builders are created by AppRequestManager rather than by callers directly.
  AppRequestBuilder(
      @NonNull Glide glide,
      @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass,
      @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
    // The cast holds because the inherited method hands back either this builder or a clone of it,
    // and Object.clone keeps the runtime class, so both are AppRequestBuilder.
    return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalCenterInside() {
    return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalFitCenter() {
    return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
  }

  @Override
  public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  // Fixes the target size in pixels, so it is used instead of the size measured from the view.
  @Override
  public AppRequestBuilder<TranscodeType> override(int width, int height) {
    return (AppRequestBuilder<TranscodeType>) super.override(width, height);
  }

  @Override
  public AppRequestBuilder<TranscodeType> priority(Priority priority) {
    return (AppRequestBuilder<TranscodeType>) super.priority(priority);
  }

  @Override
  public AppRequestBuilder<TranscodeType> signature(Key option) {
    return (AppRequestBuilder<TranscodeType>) super.signature(option);
  }

  @Override
  public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
    return (AppRequestBuilder<TranscodeType>) super.set(option, value);
  }

  @Override
  public AppRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
    return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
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
    // Merges the settings of another options object into this builder; values set in the argument
    // replace those already here.
    return (AppRequestBuilder<TranscodeType>) super.apply(options);
  }

  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
    // Listeners added here accumulate; the NonNull result is this same builder, cast back to the
    // app type.
    return (AppRequestBuilder<TranscodeType>) super.addListener(requestListener);
  }

  @Override
  public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
    return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
  }

  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> load(@Nullable Integer resourceId) {
    // An Integer model is taken as an Android resource id.
    return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
  }

  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> load(@Nullable Object model) {
    // Accepts any model type that Glide has a loader registered for, such as a Uri or a File.
    return (AppRequestBuilder<TranscodeType>) super.load(model);
  }

  @NonNull
  @Override
  public AppRequestBuilder<TranscodeType> load(@Nullable String string) {
    return (AppRequestBuilder<TranscodeType>) super.load(string);
  }

  @Override
  public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean isMemoryCacheable) {
    return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(isMemoryCacheable);
  }

  @Override
  public AppRequestBuilder<TranscodeType> useAnimationPool(boolean isTransformationAllowed) {
    return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(isTransformationAllowed);
  }

  @SuppressWarnings("CheckResult")
  @Override
  public AppRequestBuilder<TranscodeType> clone() {
    // Returns a separate copy, so options changed on the copy do not alter this builder.
    return (AppRequestBuilder<TranscodeType>) super.clone();
  }
}
