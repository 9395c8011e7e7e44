/*
 * Declares the Retrofit interface for the Pocket v3 HTTP endpoints, plus the string values some of
 * their parameters take. Retrofit builds the implementation at runtime. Each method makes a
 * blocking POST and maps the JSON reply, requested through the X-Accept header, into a response
 * wrapper. The OAuth calls run in order: getRequestToken yields a code, the user approves it, and
 * authorizeRequestToken exchanges that code for the access token the list and modify calls need.
 */
package com.garridex.launcher.pocket.api;

import com.garridex.launcher.pocket.api.wrapper.request.PocketModifyRequest;
import com.garridex.launcher.pocket.api.wrapper.response.PocketArticleListResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketAuthorizeTokenResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketModifyResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketRequestTokenResponse;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface PocketAPI {
    /**
     * Scheme and host of the URI the sign-in flow returns to; the service only completes sign-in
     * when a URI matches both.
     */
    public static final String POCKET_SCHEME = "com.garridex.launcher.android.pocket";
    public static final String POCKET_HOST = "pocketAuthReturn";

    /**
     * Sort order for list requests; toString gives the text sent to the server, not the constant
     * name.
     */
    public enum Sort {
        NEWEST("newest"), OLDEST("oldest"), TITLE("title"), SITE("SITE");
        private final String text;

        Sort(String mText) {
            this.text = mText;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    ;

    /**
     * Like Sort, these enums hand their lowercase text to callers through toString so raw strings
     * are not typed at call sites.
     */
    public enum ContentType {
        ARTICLE("article"), VIDEO("video"), IMAGE("image");
        private final String text;

        ContentType(String mText) {
            this.text = mText;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    ;

    public enum DetailType {
        SIMPLE("simple"), COMPLETE("complete");
        private final String text;

        DetailType(String mText) {
            this.text = mText;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    ;

    public enum StateType {
        UNREAD("unread"), ARCHIVE("archive"), ALL("all");
        private final String text;

        StateType(String mText) {
            this.text = mText;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    ;

    /**
     * First OAuth step: sends the consumer key and return URI and gets back a request token in the
     * response's code.
     */
    @FormUrlEncoded
    @Headers("X-Accept: application/json")
    @POST("/v3/oauth/request")
    PocketRequestTokenResponse getRequestToken(
            @Field("consumer_key") String consumer_key,
            @Field("redirect_uri") String redirect_uri);

    /**
     * Second OAuth step: succeeds only once the user has approved the request token passed as
     * code, and the reply carries the access token and username.
     */
    @FormUrlEncoded
    @Headers("X-Accept: application/json")
    @POST("/v3/oauth/authorize")
    PocketAuthorizeTokenResponse authorizeRequestToken(
            @Field("consumer_key") String consumer_key,
            @Field("code") String code);

    /**
     * Not form-encoded: the whole PocketModifyRequest, carrying keys and actions, is serialized as
     * the request body.
     */
    @Headers("X-Accept: application/json")
    @POST("/v3/send")
    PocketModifyResponse sendModify(@Body PocketModifyRequest modifyAction);

    /**
     * Full list query with every filter sent as a form field; count and offset page through the
     * results.
     */
    @FormUrlEncoded
    @Headers("X-Accept: application/json")
    @POST("/v3/oauth/get")
    PocketArticleListResponse getArticleList(
            @Field("consumer_key") String consumer_key,
            @Field("access_token") String access_token,
            @Field("state") String state,
            @Field("favorite") String favorite,
            @Field("tag") String tag,
            @Field("contentType") String contentType,
            @Field("sort") String sort,
            @Field("detailType") String detailType,
            @Field("search") String search,
            @Field("domain") String domain,
            @Field("since") String since,
            @Field("count") int count,
            @Field("offset") int offset);

    /**
     * Used for delta syncs: since limits the reply to items changed after that server time, and
     * count caps how many come back.
     */
    @FormUrlEncoded
    @Headers("X-Accept: application/json")
    @POST("/v3/get")
    PocketArticleListResponse getArticleListChanges(
            @Field("consumer_key") String consumer_key,
            @Field("access_token") String access_token,
            @Field("contentType") String contentType,
            @Field("sort") String sort,
            @Field("detailType") String detailType,
            @Field("state") String state,
            @Field("since") String since,
            @Field("count") int count);
}
