/*
 * Operations the launcher uses to sign in to Pocket, sync article changes into local storage and
 * send archive, favorite, read or delete actions. Every action and sync runs asynchronously.
 */
package com.garridex.launcher.pocket.api;

import android.net.Uri;

import com.garridex.launcher.pocket.PocketArticleCallback;
import com.garridex.launcher.pocket.PocketCompleteCallback;
import com.garridex.launcher.pocket.api.wrapper.request.PocketModifyAction;

public interface PocketAPIServiceInterface {
  void prefetchRequestToken(String authRedirectURL);

  void beginAuthentication(String authRedirectURL, boolean usePocketApp);

  void checkAndCompleteAuthentication(Uri data, PocketCompleteCallback callback);

  boolean isRequestTokenAuthorized();

  boolean isAuthenticated();

  void forgetAuthentication();

  void getArticleDelta();

  /**
   * maxEntries caps how many changes one sync fetches.
   */
  void getArticleDelta(PocketArticleCallback statusCallback, int maxEntries);

  void setArticleArchived(String itemId);

  void setArticleUnRead(String itemId);

  void deleteArticle(String itemId);

  void setFavorite(String articleId);

  void setNotFavorite(String articleId);

  /**
   * The single-action methods above build an action and pass it here.
   */
  void sendUpdateAction(PocketModifyAction modifyAction);
}
