package com.galvano.server;

import com.galvano.server.PlatformServer.ApiError;
import com.galvano.server.PlatformServer.Endpoint;

import java.util.HashMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server stand-in's accounts (part of {@link PlatformServer}): authentication for each login
 * type, the password reset mail (counted, not sent), a Joyple ID added to an account, withdraw,
 * the linking of Facebook and Google, and the api's profile and friends. It keeps users, their
 * links and friends in memory, and answers for the user whose access_token a request carries.
 */
class AccountEndpoints {

    // login_type codes of the SDK's AuthType
    static final int JOYPLE = 1, NEST = 2, GUEST = 3, JOIN = 4, REFRESH_TOKEN = 5, RETRY_API = 6,
            FACEBOOK = 7, GOOGLE = 8, GOOGLE_PLAY = 11;

    static final int UNKNOWN_USER = -101, WRONG_PASSWORD = -102, ALREADY_JOINED = -103,
            INVALID_TOKEN = -104, UNSUPPORTED = -105, LINKED_TO_OTHER_USER = -121,
            SERVICE_CONNECTED = -122, NOT_VERIFIED = -123;

    /** The Google token's form, as the Google sign-in stand-in makes it. */
    static final String GOOGLE_TOKEN_PREFIX = "google-token:";

    static final String[] SERVICE_TYPES = {"joyple", "google", "facebook"};

    static class User {
        final int userkey;
        String nickname;
        String email = "";
        String password;
        int emailCert;
        int passwordMails;
        final Map<String, String> services = new LinkedHashMap<String, String>();
        final Map<String, String> verified = new HashMap<String, String>();
        final Set<String> devices = new LinkedHashSet<String>();
        final Map<Integer, Integer> friends = new LinkedHashMap<Integer, Integer>();

        User(int userkey) {
            this.userkey = userkey;
            this.nickname = "user" + userkey;
        }

        JSONObject info() throws JSONException {
            return new JSONObject().put("userkey", userkey).put("nickname", nickname).put("email", email)
                    .put("email_cert", emailCert).put("birthday", "");
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Integer> accessTokens = new HashMap<String, Integer>();
    private final Map<String, Integer> refreshTokens = new HashMap<String, Integer>();
    /** "type:id" of a login service or a Google Play account, to its user */
    private final Map<String, Integer> links = new HashMap<String, Integer>();
    private int nextUserkey = 1001;

    void register(PlatformServer server) {
        server.route("/account/auth/token", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                return authenticate(params);
            }
        });
        server.route("/account/auth/withdraw", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                return withdraw(user(params));
            }
        });
        server.route("/account/auth/facebook/verify", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                return verify(user(params), "facebook", params.get("fb_access_token"));
            }
        });
        server.route("/account/auth/google/verify", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                return verify(user(params), "google", googleAccount(params.get("google_access_token")));
            }
        });
        server.route("/account/auth/password/find", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                User user = byEmail(params.get("email"));
                if (user == null) {
                    throw new ApiError(404, UNKNOWN_USER, "UNKNOWN_USER", "no account " + params.get("email"));
                }
                user.passwordMails++;
                return new JSONObject().put("email", user.email).put("mails", user.passwordMails);
            }
        });
        server.route("/account/auth/email/enroll", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                User user = user(params);
                String email = params.get("email");
                if (byEmail(email) != null) {
                    throw new ApiError(409, ALREADY_JOINED, "ALREADY_JOINED", "email already joined: " + email);
                }
                if (user.services.containsKey("joyple")) {
                    throw new ApiError(409, SERVICE_CONNECTED, "SERVICE_CONNECTED", "joyple is already connected");
                }
                user.email = email;
                user.password = params.get("pw");
                user.services.put("joyple", email);
                return user.info();
            }
        });
        server.route("/account/sns/onoff", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                return snsOnOff(user(params), "1".equals(params.get("on")), number(params, "login_type"));
            }
        });
        server.route("/account/friends/add", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                User user = user(params);
                User friend = other(number(params, "f_userkey"));
                user.friends.put(friend.userkey, 0);
                return new JSONObject().put("f_userkey", friend.userkey).put("f_status", 0);
            }
        });
        server.route("/account/friends/status", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                User user = user(params);
                int friend = number(params, "f_userkey");
                if (!user.friends.containsKey(friend)) {
                    throw new ApiError(404, UNKNOWN_USER, "UNKNOWN_USER", "no friend " + friend);
                }
                int status = number(params, "f_status");
                user.friends.put(friend, status);
                return new JSONObject().put("f_userkey", friend).put("f_status", status);
            }
        });
        server.route("/content/profile", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                return profile(user(params), params);
            }
        });
        server.route("/content/friends", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                JSONArray friends = new JSONArray();
                for (Map.Entry<Integer, Integer> friend : user(params).friends.entrySet()) {
                    User known = users.get(friend.getKey());
                    if (known != null) {
                        friends.put(known.info().put("f_status", friend.getValue()));
                    }
                }
                return new JSONObject().put("friends", friends);
            }
        });
        server.route("/content/users/search", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                User user = user(params);
                String nickname = params.get("nickname") == null ? "" : params.get("nickname");
                JSONArray found = new JSONArray();
                for (User other : users.values()) {
                    if (other != user && other.nickname.contains(nickname)) {
                        found.put(other.info());
                    }
                }
                return new JSONObject().put("users", found);
            }
        });
    }

    private JSONObject authenticate(Map<String, String> params) throws ApiError, JSONException {
        int loginType = number(params, "login_type");
        User user;
        switch (loginType) {
        case JOYPLE:
        case NEST:
            user = byEmail(params.get("uid"));
            if (user == null) {
                throw new ApiError(403, UNKNOWN_USER, "UNKNOWN_USER", "no account " + params.get("uid"));
            }
            if (!user.password.equals(params.get("pw"))) {
                throw new ApiError(403, WRONG_PASSWORD, "WRONG_PASSWORD", "wrong password");
            }
            break;
        case GUEST:
            user = newUser();
            break;
        case JOIN:
            String email = params.get("email");
            if (email == null || email.length() == 0 || byEmail(email) != null) {
                throw new ApiError(409, ALREADY_JOINED, "ALREADY_JOINED", "email already joined: " + email);
            }
            user = newUser();
            user.email = email;
            user.password = params.get("pw");
            user.nickname = email.substring(0, Math.max(email.indexOf('@'), 1));
            user.services.put("joyple", email);
            break;
        case REFRESH_TOKEN:
        case RETRY_API:
            Integer owner = refreshTokens.remove(params.get("refresh_token"));
            if (owner == null || !users.containsKey(owner)) {
                throw new ApiError(403, INVALID_TOKEN, "INVALID_TOKEN", "no session");
            }
            accessTokens.values().remove(owner);
            user = users.get(owner);
            break;
        case GOOGLE_PLAY:
            user = linkedUser("google_play", params.get("uid"));
            break;
        case FACEBOOK:
            user = linkedUser("facebook", token(params.get("sns_access_token")));
            break;
        case GOOGLE:
            user = linkedUser("google", googleAccount(params.get("sns_access_token")));
            break;
        default:
            throw new ApiError(400, UNSUPPORTED, "UNSUPPORTED_LOGIN_TYPE", "login_type " + loginType);
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, user.userkey);
        refreshTokens.put(refreshToken, user.userkey);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("userkey", user.userkey);
    }

    private JSONObject withdraw(User user) {
        users.remove(user.userkey);
        accessTokens.values().removeAll(Collections.singleton(user.userkey));
        refreshTokens.values().removeAll(Collections.singleton(user.userkey));
        links.values().removeAll(Collections.singleton(user.userkey));
        for (User other : users.values()) {
            other.friends.remove(user.userkey);
        }
        return new JSONObject();
    }

    private JSONObject verify(User user, String type, String id) throws ApiError {
        Integer owner = links.get(type + ":" + id);
        if (owner != null && owner != user.userkey) {
            throw new ApiError(409, LINKED_TO_OTHER_USER, "ALREADY_CONNECTED", type + " is connected to another user");
        }
        user.verified.put(type, id);
        return new JSONObject();
    }

    private JSONObject snsOnOff(User user, boolean on, int loginType) throws ApiError, JSONException {
        String type = loginType == FACEBOOK ? "facebook" : loginType == GOOGLE ? "google" : null;
        if (type == null) {
            throw new ApiError(400, UNSUPPORTED, "UNSUPPORTED_LOGIN_TYPE", "login_type " + loginType);
        }
        if (on) {
            if (user.services.containsKey(type)) {
                throw new ApiError(409, SERVICE_CONNECTED, "SERVICE_CONNECTED", type + " is already connected");
            }
            String id = user.verified.remove(type);
            if (id == null) {
                throw new ApiError(400, NOT_VERIFIED, "NOT_VERIFIED", type + " was not verified");
            }
            user.services.put(type, id);
            links.put(type + ":" + id, user.userkey);
        } else {
            String id = user.services.remove(type);
            links.remove(type + ":" + id);
        }
        return new JSONObject().put("service_type", type).put("service_id", on ? user.services.get(type) : "")
                .put("connected", on ? 1 : 0);
    }

    private JSONObject profile(User user, Map<String, String> params) throws JSONException {
        if (params.get("udid") != null) {
            user.devices.add(params.get("udid"));
        }
        String scope = params.get("scope") == null ? "user_info" : params.get("scope");
        JSONObject profile = new JSONObject();
        for (String part : scope.split(",")) {
            if (part.equals("user_info")) {
                profile.put("user_info", user.info());
            } else if (part.equals("services")) {
                JSONArray services = new JSONArray();
                for (String type : SERVICE_TYPES) {
                    String id = user.services.get(type);
                    services.put(new JSONObject().put("service_type", type).put("service_id", id == null ? "" : id)
                            .put("connected", id == null ? 0 : 1));
                }
                profile.put("services", services);
            } else if (part.equals("devices")) {
                JSONArray devices = new JSONArray();
                for (String udid : user.devices) {
                    devices.put(new JSONObject().put("udid", udid));
                }
                profile.put("devices", devices);
            } else if (part.equals("games")) {
                profile.put("games", new JSONArray());
            }
        }
        return profile;
    }

    /** The user whose access_token the request carries. */
    User user(Map<String, String> params) throws ApiError {
        Integer userkey = accessTokens.get(params.get("access_token"));
        if (userkey == null || !users.containsKey(userkey)) {
            throw new ApiError(403, INVALID_TOKEN, "INVALID_TOKEN", "no session");
        }
        return users.get(userkey);
    }

    private User other(int userkey) throws ApiError {
        User user = users.get(userkey);
        if (user == null) {
            throw new ApiError(404, UNKNOWN_USER, "UNKNOWN_USER", "no user " + userkey);
        }
        return user;
    }

    private User newUser() {
        User user = new User(nextUserkey++);
        users.put(user.userkey, user);
        return user;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.length() > 0 && user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    /** The user linked with a service's id; a new one, linked, when there is none. */
    private User linkedUser(String type, String id) {
        Integer userkey = links.get(type + ":" + id);
        if (userkey != null && users.containsKey(userkey)) {
            return users.get(userkey);
        }
        User user = newUser();
        links.put(type + ":" + id, user.userkey);
        if (!type.equals("google_play")) {
            user.services.put(type, id);
        }
        return user;
    }

    private static String googleAccount(String token) throws ApiError {
        if (token == null || !token.startsWith(GOOGLE_TOKEN_PREFIX)) {
            throw new ApiError(403, INVALID_TOKEN, "INVALID_TOKEN", "not a Google token");
        }
        return token.substring(GOOGLE_TOKEN_PREFIX.length());
    }

    private static String token(String token) throws ApiError {
        if (token == null || token.length() == 0) {
            throw new ApiError(403, INVALID_TOKEN, "INVALID_TOKEN", "no token");
        }
        return token;
    }

    private static int number(Map<String, String> params, String key) throws ApiError {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            throw new ApiError(400, UNSUPPORTED, "BAD_PARAMETER", key + "=" + params.get(key));
        }
    }
}
