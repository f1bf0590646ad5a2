/*
 * Plugs MyGlideModule into Glide: the option, component and manifest-parsing callbacks go straight
 * to one MyGlideModule instance made at construction. No module classes are excluded, and the
 * request-manager factory makes every manager an AppRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import ru.privonor.trackme.trackme.AppRequestManager;
import ru.privonor.trackme.trackme.MyGlideModule;

/**
 * The app's generated Glide module, as Glide's annotation processor would write it from
 * {@link MyGlideModule} (written by hand here: the processor is not run). Glide finds it by this
 * name, and through its request-manager factory {@code Glide.with(...)} hands out
 * {@link AppRequestManager}s.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  /**
   * Created once in the constructor and the target of every delegated callback.
   */
  private final MyGlideModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new MyGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    // Whether manifest-declared modules are also read is decided by MyGlideModule.
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means no module class is left out.
    return Collections.emptySet();
  }

  @Override
  @NonNull
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // A new factory on each call; each build passes Glide's lifecycle, tree node and context
    // unchanged to AppRequestManager.
    return new RequestManagerRetriever.RequestManagerFactory() {
      @NonNull
      @Override
      public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
          @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        return new AppRequestManager(glide, lifecycle, treeNode, context);
      }
    };
  }
}
