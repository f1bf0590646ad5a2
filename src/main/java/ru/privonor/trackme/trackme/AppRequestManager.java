/*
 * Replaces Glide's request manager so that requests come back as AppRequestBuilder and default
 * options are stored as AppRequestOptions. The as method is the one place builders are created.
 * The other overrides call the superclass, which routes through as, and then cast the result.
 */
package ru.privonor.trackme.trackme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

// Application extension of RequestManager that creates AppRequestBuilder requests.
@SuppressWarnings("WeakerAccess")
public class AppRequestManager extends RequestManager {
  public AppRequestManager(
      @NonNull Glide glide,
      @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode,
      @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull
  @Override
  public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // The typed entry points of the base class build their requests through this method, so
    // returning the subclass here makes the casts below hold.
    return new AppRequestBuilder<>(glide, this, resourceClass, context);
  }

  @NonNull
  @Override
  public AppRequestBuilder<Bitmap> asBitmap() {
    return (AppRequestBuilder<Bitmap>) super.asBitmap();
  }

  @NonNull
  @Override
  public AppRequestBuilder<Drawable> asDrawable() {
    return (AppRequestBuilder<Drawable>) super.asDrawable();
  }

  @NonNull
  @Override
  public AppRequestBuilder<Drawable> load(@Nullable String string) {
    return (AppRequestBuilder<Drawable>) super.load(string);
  }

  @NonNull
  @Override
  public AppRequestBuilder<Drawable> load(@Nullable Integer resourceId) {
    return (AppRequestBuilder<Drawable>) super.load(resourceId);
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions options) {
    // A plain RequestOptions is copied into a new AppRequestOptions, so the stored defaults always
    // have the app type.
    super.setRequestOptions(options instanceof AppRequestOptions
        ? (AppRequestOptions) options : new AppRequestOptions().apply(options));
  }

}
