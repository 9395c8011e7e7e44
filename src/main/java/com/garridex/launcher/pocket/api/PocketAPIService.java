/*
 * Talks to Pocket through one app-wide instance. It runs the OAuth sign-in, keeps tokens and the
 * last sync time in private shared preferences, and mirrors changed articles into the local
 * article database. Sign-in goes through prefetchRequestToken or beginAuthentication, which store
 * a request token and open Pocket's approval page. When the return URI arrives,
 * checkAndCompleteAuthentication exchanges that token for an access token. Each network call runs
 * on a StatelessAsyncTask and reports back only through callbacks, logs or a broadcast. Every
 * modify action is followed by a delta sync that saves or deletes articles locally and records the
 * server's since value for the next run.
 */
package com.garridex.launcher.pocket.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garridex.launcher.pocket.PocketArticleCallback;
import com.garridex.launcher.pocket.PocketCompleteCallback;
import com.garridex.launcher.pocket.api.wrapper.PocketArticle;
import com.garridex.launcher.pocket.api.wrapper.request.PocketModifyAction;
import com.garridex.launcher.pocket.api.wrapper.request.PocketModifyRequest;
import com.garridex.launcher.pocket.api.wrapper.response.PocketArticleListResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketAuthorizeTokenResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketRequestTokenResponse;
import com.garridex.launcher.pocket.db.PocketDBProvider;
import com.garridex.readerlibrary.pocket.PocketUtils;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;

import java.util.Collection;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class PocketAPIService implements PocketAPIServiceInterface {

  private static final String TAG = "PocketAPI";

  private static final String POCKET_SERVER = "https://getpocket.com";
  /**
   * The server in use: POCKET_SERVER unless setServer points the service elsewhere.
   */
  private static String sServer = POCKET_SERVER;
  /**
   * Follows the server; the request token fills the first %s and the redirect URI the second.
   */
  private static final String AUTH_URL = "/auth/authorize?request_token=%s&redirect_uri=%s";
  private static final String CONSUMER_KEY = "YOUR_POCKET_CONSUMER_KEY";

  private static final String PREFS_KEY = "POCKET_PREFS";

  private static final String PREFS_USERNAME_KEY = "POCKET_USER_KEY";
  private static final String PREFS_ACCESS_TOKEN = "POCKET_AUTH_KEY";
  private static final String PREFS_REQUEST_TOKEN = "POCKET_REQUEST_KEY";
  private static final String PREFS_LAST_SYNC = "POCKET_LAST_SYNC";

  /**
   * Compared against each article's status string during a delta sync: "2" deletes the local copy,
   * "1" saves it and reports it archived.
   */
  private static final String ARTICLE_STATUS_DELETED = "2";
  private static final String ARTICLE_STATUS_ARCHIVED = "1";
  /**
   * Broadcast after each successful delta sync.
   */
  public static final String POCKET_SYNC_FINISHED_ACTION =
      "com.kobobooks.android.PocketSyncFinishedAction";

  private static PocketAPIService sInstance;

  private PocketAPI pocketAPI;
  private SharedPreferences preferences;
  private Context context;
  /**
   * In-memory copy of the stored access token; null means not signed in.
   */
  private String accessToken = null;

  /**
   * Used when getArticleDelta gets no callback, so the sync loop never needs null checks.
   */
  private static PocketArticleCallback noOpPocketArticleCallback = new PocketArticleCallback() {
    @Override
    public void onAdded(PocketArticle article) {
    }

    @Override
    public void onArchived(PocketArticle article) {

    }

    @Override
    public void onDeleted(PocketArticle article) {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onFailed() {

    }
  };

  private PocketAPIService(Context context) {
    // Keeps the application context, since the singleton outlives whichever caller first created
    // it.
    this.context = context.getApplicationContext();

    preferences = getSharedPref(context);

    RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
    RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(logLevel).setServer(sServer).build();

    this.pocketAPI = restAdapter.create(PocketAPI.class);
    // Loads any saved access token so a sign-in survives process restarts.
    this.accessToken = preferences.getString(PREFS_ACCESS_TOKEN, null);
  }

  /**
   * Get the Pocket API Service
   *
   * @param context application context
   * @return instance of the PocketAPIService
   */
  public static PocketAPIServiceInterface getInstance(Context context) {
    // Created lazily on first call; a context passed on later calls is ignored.
    if (sInstance == null) {
      sInstance = new PocketAPIService(context);
    }
    return sInstance;
  }


  /**
   * Points the service at another Pocket server, such as a stand-in on this machine; the next
   * getInstance builds the service for it.
   */
  public static void setServer(String server) {
    sServer = server;
    sInstance = null;
  }

  private SharedPreferences getSharedPref(Context context) {
    return context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
  }

  private void saveLastSyncTime(long lastSync) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(PREFS_LAST_SYNC);
    editor.putLong(PREFS_LAST_SYNC, lastSync);
    editor.commit();
  }

  private String getLastSyncTime() {
    // Defaults to 0 when no sync has been saved, so the first delta request sends since "0".
    return String.valueOf(preferences.getLong(PREFS_LAST_SYNC, 0));
  }


  private void insertRequestToken(PocketRequestTokenResponse response) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PREFS_REQUEST_TOKEN, response.code);
    editor.commit();
  }

  /**
   * Prefetch the request token to improve the launch speed
   *
   * @param authRedirectURL string url for the redirect
   */
  @Override
  public void prefetchRequestToken(final String authRedirectURL) {
    // Errors are only logged; beginAuthentication fetches a token itself when none was stored.
    new StatelessAsyncTask() {
      @Override
      protected void doTask() {
        try {
          PocketRequestTokenResponse response = pocketAPI.getRequestToken(CONSUMER_KEY, authRedirectURL);

          insertRequestToken(response);
        } catch (Exception e) {
          Log.e(TAG, "Error prefetch token", e);
        }
      }
    }.submit();
  }

  /**
   * Begin the authentication process
   *
   * @param authRedirectURL
   * @param usePocketApp    if true authenticate through the Pocket app when it is available
   */
  @Override
  public void beginAuthentication(final String authRedirectURL, final boolean usePocketApp) {
    final StatelessAsyncTask accessTokenTask = new StatelessAsyncTask() {
      @Override
      protected void doTask() {
        // Up to three attempts. Example: two network failures leave tries at 1, and a third
        // success opens the approval page. Any other RetrofitError, or success, exits through the
        // break below.
        int tries = 3;
        while (tries > 0) {
          try {
            // Reuses a prefetched token when one exists, so only the first pass may need the
            // network.
            String requestToken = preferences.getString(PREFS_REQUEST_TOKEN, null);
            if (requestToken == null) {
              PocketRequestTokenResponse response = pocketAPI.getRequestToken(CONSUMER_KEY, authRedirectURL);
              insertRequestToken(response);
              requestToken = response.code;
            }

            // Uses the Pocket app only when the caller asks for it and it is installed; otherwise
            // opens the approval page in a browser.
            if (usePocketApp && PocketUtils.isPocketAvailable(context)) {
              Intent intent = PocketUtils.getPocketAuthIntent(context, requestToken);
              context.startActivity(intent);
            } else {
              Intent intent =
                  new Intent(Intent.ACTION_VIEW, Uri.parse(sServer + String.format(AUTH_URL, requestToken, authRedirectURL)));

              // Required because the activity is started from the application context rather than
              // from an activity.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              context.startActivity(intent);
            }
          } catch (RetrofitError e) {
            Log.e(TAG, "PocketAPIService::beginAuthentication " + e.toString());
            if (e.isNetworkError()) {
              // retry network errors a limited number of times
              tries--;
              continue;
            }
          }
          break;
        }
      }
    };
    accessTokenTask.submit();
  }

  /**
   * Check the uri that started this activity to see if it is a pocket auth return request.
   * If so completeAuthentication
   *
   * @param data     the uri that started this intent
   * @param callback callback to receive authentication status
   */
  @Override
  public void checkAndCompleteAuthentication(Uri data, PocketCompleteCallback callback) {
    if (data != null) {
      // A null URI or any other host or scheme does nothing, and the callback is never called.
      if (PocketAPI.POCKET_HOST.equals(data.getHost()) && PocketAPI.POCKET_SCHEME.equals(data.getScheme())) {
        completeAuthentication(callback);
      }
    }
  }

  /**
   * Takes and existing request token and exchanges it for an access token.
   *
   * @param callback callback to receive authentication status
   */
  public void completeAuthentication(final PocketCompleteCallback callback) {
    final String requestToken = preferences.getString(PREFS_REQUEST_TOKEN, "");
    // With no stored request token nothing is submitted, and the callback is not called.
    if (!TextUtils.isEmpty(requestToken)) {
      final StatelessAsyncTask accessTokenTask = new StatelessAsyncTask() {
        @Override
        protected void doTask() {
          try {
            PocketAuthorizeTokenResponse response = pocketAPI.authorizeRequestToken(CONSUMER_KEY, requestToken);
            // The field is set before the preferences are written, so isAuthenticated turns true
            // even before the commit.
            accessToken = response.access_token;

            SharedPreferences.Editor editor = preferences.edit();
            // The request token is removed once exchanged; it cannot be swapped a second time.
            editor.remove(PREFS_REQUEST_TOKEN);
            editor.putString(PREFS_ACCESS_TOKEN, response.access_token);
            editor.putString(PREFS_USERNAME_KEY, response.username);
            editor.commit();
            callback.onComplete();
          } catch (RetrofitError e) {
            // Failure is reported before logging; the callback runs from the task's doTask.
            callback.onFail();
            // network errors carry no response
            Log.e(TAG, "PocketAPIService::completeAuthentication  "
                + (e.getResponse() != null ? e.getResponse().getReason() : e.getMessage()));
          }
        }
      };
      accessTokenTask.submit();
    }
  }

  /**
   * Check to see request token has been authorized
   *
   * @return true if the request token has been authorized
   */
  @Override
  public boolean isRequestTokenAuthorized() {
    final String requestToken = preferences.getString(PREFS_REQUEST_TOKEN, "");
    // True whenever a request token is stored. Completing sign-in removes it, and
    // forgetAuthentication clears it.
    return !TextUtils.isEmpty(requestToken);
  }

  /**
   * Check to see if there is an access token for the pocket api
   *
   * @return true if access token is available
   */
  @Override
  public boolean isAuthenticated() {
    return accessToken != null;
  }

  /**
   * Delete all tokens and last sync times
   */
  @Override
  public void forgetAuthentication() {
    // Clearing the last sync time makes the next delta sync start again from since "0". Locally
    // saved articles are not touched.
    accessToken = null;
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(PREFS_LAST_SYNC);
    editor.remove(PREFS_REQUEST_TOKEN);
    editor.remove(PREFS_ACCESS_TOKEN);
    editor.remove(PREFS_USERNAME_KEY);
    editor.commit();
  }

  /**
   * Gets the articles added, updated, or deleted modifyTime after the last sync you have
   * successfully downloaded.
   */
  @Override
  public void getArticleDelta() {
    // Syncs without progress callbacks, fetching at most 50 changes.
    getArticleDelta(null, 50);
  }

  /**
   * Gets the articles added, updated, or deleted modifyTime after the last sync you have
   * successfully downloaded.
   *
   * @param statusCallback get called back with download items as they are downloaded
   * @param maxCount       maximum number to download
   */
  @Override
  public void getArticleDelta(final PocketArticleCallback statusCallback, final int maxCount) {

    final StatelessAsyncTask getArticleDeltaTask = new StatelessAsyncTask() {
      @Override
      protected void doTask() {
        PocketArticleCallback callback = statusCallback;
        if (callback == null) {
          callback = noOpPocketArticleCallback;
        }
        try {
          // Only article content is requested, newest first with full detail, changed since the
          // last saved sync time.
          PocketArticleListResponse response = pocketAPI.getArticleListChanges(
              CONSUMER_KEY, accessToken, PocketAPI.ContentType.ARTICLE.toString(),
              PocketAPI.Sort.NEWEST.toString(), PocketAPI.DetailType.COMPLETE.toString(),
              PocketAPI.StateType.UNREAD.toString(), getLastSyncTime(), maxCount);

          Collection<PocketArticle> articles = response.list.values();

          // The list is keyed by item, and only its values are walked. The order in which
          // callbacks fire follows the map's iteration order.
          for (PocketArticle article : articles) {
            if (article.status.equals(ARTICLE_STATUS_DELETED)) {
              PocketDBProvider.getInstance(context)
                              .deletePocketArticle(article.getId());
              callback.onDeleted(article);
            } else {
              PocketDBProvider.getInstance(context)
                              .savePocketArticle(article);
              if (article.status.equals(ARTICLE_STATUS_ARCHIVED)) {
                callback.onArchived(article);
              } else {
                // Any status other than "1" or "2" is saved and reported as added.
                callback.onAdded(article);
              }
            }
          }
          // The new since value is saved only after every article is handled, so a RetrofitError
          // leaves the old time in place and the next sync asks for the same changes again.
          callback.onCompleted();
          saveLastSyncTime(response.since);
          sendPocketSyncBroadcast(context);
        } catch (RetrofitError e) {
          // Only RetrofitError is caught; in that case no sync time is saved and no broadcast is
          // sent.
          callback.onFailed();
          Log.e(TAG, "PocketAPIService::getArticleDelta " + e.getMessage());
        }
      }
    };
    getArticleDeltaTask.submit();
  }

  protected void sendPocketSyncBroadcast(Context context) {
    Intent intent = new Intent(POCKET_SYNC_FINISHED_ACTION);
    context.sendBroadcast(intent);
  }

  /**
   * Sends a archive request to Pocket API
   *
   * @param itemID page to archive
   */
  @Override
  public void setArticleArchived(String itemID) {
    PocketModifyAction update = new PocketModifyAction("archive", itemID);
    sendUpdateAction(update);
  }

  /**
   * Sends an add request to Pocket API
   *
   * @param itemID page to unread
   */
  @Override
  public void setArticleUnRead(String itemID) {
    PocketModifyAction update = new PocketModifyAction("readd", itemID);
    sendUpdateAction(update);
  }

  /**
   * Sends an favorite request to Pocket API
   *
   * @param itemID page to favorite
   */
  @Override
  public void setFavorite(String itemID) {
    PocketModifyAction update = new PocketModifyAction("favorite", itemID);
    sendUpdateAction(update);
  }

  /**
   * Sends an unfavorite request to Pocket API
   *
   * @param itemID page to unfavorite
   */
  @Override
  public void setNotFavorite(String itemID) {
    PocketModifyAction update = new PocketModifyAction("unfavorite", itemID);
    sendUpdateAction(update);
  }

  /**
   * Sends an delete request to Pocket API
   *
   * @param itemID page to delete
   */
  @Override
  public void deleteArticle(String itemID) {
    PocketModifyAction update = new PocketModifyAction("delete", itemID);
    sendUpdateAction(update);
  }

  /**
   * Sends update request to Pocket API then gets an updated
   * list of articles after completion.
   *
   * @param action Pocket modify action to be applied.
   */
  @Override
  public void sendUpdateAction(PocketModifyAction action) {
    // Stamped with the current time in milliseconds, as a string, when the call is made.
    action.time = String.valueOf(System.currentTimeMillis());
    // Captures the access token at call time; signing out later does not change a request already
    // built.
    final PocketModifyRequest request = new PocketModifyRequest(CONSUMER_KEY, accessToken);
    request.addUpdateAction(action);
    StatelessAsyncTask sendUpdateActionTask = new StatelessAsyncTask() {
      @Override
      protected void doTask() {
        // The reply is not read; success is seen only through the delta sync that follows.
        try {
          pocketAPI.sendModify(request);
        } catch (RetrofitError e) {
          Log.e(TAG, "PocketAPIService::sendUpdateAction " + e.getMessage());
        }
      }

      @Override
      protected void onPostExecute() {
        // Runs after the send task finishes, pulling the server's view back into the local
        // database.
        getArticleDelta();
      }
    };
    sendUpdateActionTask.submit();
  }
}
