/*
 * Stands in for Pocket's server (its v3 API, as PocketAPI declares it), which can't be had here: a
 * loopback HTTP server on a free port that hands out request tokens and approves them at once,
 * swaps them for access tokens, lists the saved items (all that match the state, or every change
 * since a given time, with archived and deleted ones by status) and applies modify actions. Items
 * live in memory; tests and the start add and delete them with addItem and deleteItem.
 */
package com.garridex.pocketstub;

import com.garridex.launcher.pocket.api.wrapper.PocketArticle;
import com.garridex.launcher.pocket.api.wrapper.request.PocketModifyAction;
import com.garridex.launcher.pocket.api.wrapper.response.PocketArticleListResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketAuthorizeTokenResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketModifyResponse;
import com.garridex.launcher.pocket.api.wrapper.response.PocketRequestTokenResponse;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PocketStubServer {
    private static final String STATUS_UNREAD = "0";
    private static final String STATUS_ARCHIVED = "1";
    private static final String STATUS_DELETED = "2";
    private static final String USERNAME = "reader";

    private final Gson mGson = new Gson();
    private final HttpServer mServer;
    /** Every item ever saved by item_id; a deleted one stays with status "2" to report it. */
    private final Map<String, PocketArticle> mItems = new LinkedHashMap<String, PocketArticle>();
    /** Server time (seconds) of each item's last change. */
    private final Map<String, Long> mChanged = new HashMap<String, Long>();
    private final Set<String> mRequestTokens = new HashSet<String>();
    private final Set<String> mAccessTokens = new HashSet<String>();
    private long mClock;
    private int mLastId;

    /** Starts serving on the loopback address, on a port the system picks. */
    public PocketStubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/v3/", this::handle);
        mServer.start();
    }

    /** The address to hand to PocketAPIService.setServer. */
    public String getUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Saves a new unread article and returns its item_id. */
    public synchronized String addItem(String url, String title, String excerpt) {
        PocketArticle item = new PocketArticle();
        item.item_id = item.resolved_id = String.valueOf(++mLastId);
        item.given_url = item.resolved_url = url;
        item.given_title = item.resolved_title = title;
        item.excerpt = excerpt;
        item.status = STATUS_UNREAD;
        item.favorite = "0";
        item.time_favorited = "0";
        item.is_article = "1";
        item.has_image = "0";
        item.has_video = "0";
        item.time_added = String.valueOf(touch(item.item_id));
        mItems.put(item.item_id, item);
        return item.item_id;
    }

    /** Deletes an item, as the user would in another Pocket app; false when there is none. */
    public synchronized boolean deleteItem(String itemId) {
        return apply(new PocketModifyAction(PocketModifyAction.DELETE_ACTION, itemId));
    }

    /** Stamps a change with a server time later than any before it, so "since" never misses one. */
    private long touch(String itemId) {
        mClock = Math.max(System.currentTimeMillis() / 1000, mClock + 1);
        mChanged.put(itemId, mClock);
        return mClock;
    }

    private boolean apply(PocketModifyAction action) {
        PocketArticle item = mItems.get(action.item_id);
        if (item == null || action.action == null || STATUS_DELETED.equals(item.status)) {
            return false;
        }
        switch (action.action) {
            case PocketModifyAction.ARCHIVE_ACTION:
                item.status = STATUS_ARCHIVED;
                break;
            case PocketModifyAction.READD_ACTION:
                item.status = STATUS_UNREAD;
                break;
            case PocketModifyAction.DELETE_ACTION:
                item.status = STATUS_DELETED;
                break;
            case PocketModifyAction.FAVORITE_ACTION:
                item.favorite = "1";
                break;
            case PocketModifyAction.UNFAVORITE_ACTION:
                item.favorite = "0";
                break;
            default:
                return false;
        }
        long time = touch(item.item_id);
        item.time_favorited = "1".equals(item.favorite) ? String.valueOf(time) : "0";
        return true;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        if (path.equals("/v3/send")) {
            ModifyRequest request = mGson.fromJson(body, ModifyRequest.class);
            if (request == null || request.consumer_key == null || request.actions == null) {
                fail(exchange, 400, "Missing consumer key or actions");
                return;
            }
            if (!mAccessTokens.contains(request.access_token)) {
                fail(exchange, 401, "Invalid access token");
                return;
            }
            PocketModifyResponse response = new PocketModifyResponse();
            response.status = "1";
            response.action_results = new Boolean[request.actions.size()];
            for (int i = 0; i < response.action_results.length; i++) {
                response.action_results[i] = apply(request.actions.get(i));
            }
            reply(exchange, response);
            return;
        }
        Map<String, String> form = parseForm(body);
        if (form.get("consumer_key") == null) {
            fail(exchange, 400, "Missing consumer key");
        } else if (path.equals("/v3/oauth/request")) {
            PocketRequestTokenResponse response = new PocketRequestTokenResponse();
            response.code = UUID.randomUUID().toString();
            mRequestTokens.add(response.code);
            reply(exchange, response);
        } else if (path.equals("/v3/oauth/authorize")) {
            if (!mRequestTokens.remove(form.get("code"))) {
                fail(exchange, 403, "Request token not approved");
                return;
            }
            PocketAuthorizeTokenResponse response = new PocketAuthorizeTokenResponse();
            response.access_token = UUID.randomUUID().toString();
            response.username = USERNAME;
            mAccessTokens.add(response.access_token);
            reply(exchange, response);
        } else if (path.equals("/v3/get") || path.equals("/v3/oauth/get")) {
            if (!mAccessTokens.contains(form.get("access_token"))) {
                fail(exchange, 401, "Invalid access token");
                return;
            }
            reply(exchange, list(form));
        } else {
            fail(exchange, 404, "Unknown method");
        }
    }

    /**
     * With since 0 the items in the asked state (unread, archive or all); otherwise every item
     * changed after since, whatever its status. Newest first unless sort is "oldest", paged by
     * offset and count.
     */
    private PocketArticleListResponse list(Map<String, String> form) {
        long since = parseLong(form.get("since"));
        String state = form.get("state") != null ? form.get("state") : "unread";
        List<PocketArticle> found = new ArrayList<PocketArticle>();
        for (PocketArticle item : mItems.values()) {
            boolean wanted = since > 0 ? mChanged.get(item.item_id) > since
                    : state.equals("all") ? !STATUS_DELETED.equals(item.status)
                    : item.status.equals(state.equals("archive") ? STATUS_ARCHIVED : STATUS_UNREAD);
            if (wanted) {
                found.add(item);
            }
        }
        Comparator<PocketArticle> byAdded =
                Comparator.comparingLong(item -> parseLong(item.time_added));
        found.sort("oldest".equals(form.get("sort")) ? byAdded : byAdded.reversed());
        int offset = (int) Math.min(found.size(), parseLong(form.get("offset")));
        int count = (int) parseLong(form.get("count"));
        int end = count > 0 ? Math.min(found.size(), offset + count) : found.size();

        PocketArticleListResponse response = new PocketArticleListResponse();
        response.status = 1;
        response.complete = 1;
        response.since = mClock;
        response.list = new LinkedHashMap<Integer, PocketArticle>();
        for (PocketArticle item : found.subList(offset, end)) {
            response.list.put(Integer.valueOf(item.item_id), item);
        }
        return response;
    }

    private static long parseLong(String value) {
        try {
            return value != null ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void reply(HttpExchange exchange, Object response) throws IOException {
        byte[] json = mGson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    /** Errors go out as Pocket sends them: an HTTP status and an X-Error header, no body. */
    private static void fail(HttpExchange exchange, int code, String error) throws IOException {
        exchange.getResponseHeaders().set("X-Error", error);
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    /** The body of /v3/send, as PocketModifyRequest serializes it. */
    private static class ModifyRequest {
        String consumer_key;
        String access_token;
        List<PocketModifyAction> actions;
    }
}
