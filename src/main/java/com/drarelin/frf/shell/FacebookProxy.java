/*
 * Bridges native code to the Facebook Android SDK: most entry points wrap their SDK work in a
 * UIThreadRunner or UIThreadRunnerWithResult operation, and results go back through the native
 * on... methods, each queued with an AppThreadRunner. Login state comes only from the SDK's active
 * Session, which isSessionValidInternal checks before most actions, while onSessionStateChange
 * turns session transitions into onLoginActivity or onLogout calls. Graph calls run either
 * asynchronously through the SDK or inside an AsyncTask whose onPostExecute passes the Response to
 * graphActionRequestCompleted or postScoreCompleted. Publishing first asks for publish_actions
 * when the session lacks it, so the host activity must forward its results to onActivityResult for
 * those flows and for tracked share dialogs to finish. A URL that arrives before login can be held
 * in m_initialUri and replayed once the session opens.
 */
package com.drarelin.frf.shell;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.WebDialog;
import com.drarelin.frf.shell.thread.AppThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunner;
import com.drarelin.frf.shell.thread.UIThreadRunnerWithResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookProxy
{
    /**
     * Request code given to the publish-permission requests in postGraphAction and postScore; the
     * matching activity result reaches the session through onActivityResult.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;

    private Handler m_handler;
    /**
     * URL stored by handleUrl when it is asked to wait for login; onSessionStateChange replays it
     * when the session reaches OPENED.
     */
    private Uri m_initialUri;
    private MainActivity m_mainActivity;
    private Facebook m_facebook;
    private SharedPreferences m_preferences;
    /**
     * App id sent as app_id when publishFeed falls back to the feed web dialog.
     */
    private String m_facebookAppId;
    /**
     * The single share-dialog call awaiting an activity result; set by trackPendingDialogCall and
     * cleared by handleFacebookDialogActivityResult or cancelPendingAppCall.
     */
    private FacebookDialog.PendingCall m_pendingFacebookDialogCall;
    
    // native methods
    public native int onLogout();
    /**
     * In the calls below, response 0 means success and 1 means failure with a description;
     * sendRequest also sends 2 when the dialog is cancelled or returns no request id.
     */
    public native int onLoginActivity(int response, String description);
    public native int onSendRequestResult(int response, String description, Object[] recipients);
    public native int onReceivedRequest(int response, String requestId, String senderId, String senderName, String data, String description);
    public native int onUserDataReceived(int response, String userId, Object[] keys, Object[] values, String description);
    public native int onUserFriendsListReceived(int response, Object[] friendsIds, Object[] friendsNames, String description);
    public native int onGraphActionResult(int response, String postId, String description);
    public native int onPostScoreResult(int response, String description);

    /**
     * Stores the activity and app id only; the Handler binds to the Looper of the thread that
     * constructs the proxy, so that thread needs one.
     */
    FacebookProxy(MainActivity activity, String applicationId) {
        m_mainActivity = activity;
        m_handler = new Handler();
        m_initialUri = null;
        m_pendingFacebookDialogCall = null;
        m_facebookAppId = applicationId;
    }

    /**
     * Activates app-event logging for the activity inside a UIThreadRunner operation, then returns
     * true in every case.
     */
    boolean initialize()
    {
        new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
            @Override
            public void perform() {
                AppEventsLogger.activateApp(m_mainActivity);
            }
        }).startAndWaitUntillComplete();
        return true;
    }

    /**
     * Returns true only when no session was open and openActiveSession was attempted, so true
     * means a login was started, not that it succeeded; with a session already open it returns
     * false and leaves that session alone. Later state changes of the new session go to
     * onSessionStateChange, which reports the login outcome to native code.
     */
    boolean authorize(boolean showLoginUI, String[] permissions, int len)
    {
        Boolean result = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
            @Override
            public Boolean perform() {
                Boolean result = false;
                if (!isSessionValidInternal())
                {
                    Session activeSession = Session.openActiveSession(m_mainActivity, showLoginUI, Arrays.asList(permissions), new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            onSessionStateChange(session, state, exception);
                        }
                    });

                    // A null session is reported to native code straight away as a login failure
                    // with response 1.
                    if (activeSession == null) {
                       new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                            @Override
                            public void perform() {
                                onLoginActivity(1, "Unable to open active session!");
                            }
                        }).queue();
                    }

                    // True is set whether or not the session came back null; the failure case has
                    // already been queued above.
                    result = true;
                }

                return result;
            }
        }).startAndWaitUntillComplete();

        return result;
    }

    /**
     * This returns the access token of an open session, or an empty string otherwise.
     */
    String getSessionKey()
    {
        String result = new UIThreadRunnerWithResult<String>(m_mainActivity, new UIThreadRunnerWithResult.Operation<String>() {
            @Override
            public String perform() {
                return isSessionValidInternal() ? Session.getActiveSession().getAccessToken() : "";
            }
        }).startAndWaitUntillComplete();

        return result;
    }
    
    /**
     * Closes the open session and clears its cached token; for a session opened by authorize, the
     * resulting CLOSED state reaches onSessionStateChange, which calls onLogout.
     */
    void logout()
    {
        new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
            public void perform() {
                if (isSessionValidInternal()) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                }
            }
        }).startAndWaitUntillComplete();          
    }

    /**
     * Shared by the public methods: only an active session that is open counts, so a session that
     * is missing, created but not yet opened, or closed gives false.
     */
    private boolean isSessionValidInternal() {
        Session currentSession = Session.getActiveSession();
        return currentSession != null && currentSession.isOpened();
    }
    
    /**
     * Evaluates isSessionValidInternal inside a UIThreadRunnerWithResult operation and returns its
     * result.
     */
    boolean isSessionValid()
    {
        Boolean result = new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
            @Override
            public Boolean perform() {
                return isSessionValidInternal();
            }
        }).startAndWaitUntillComplete();

        return result;
    }

    /**
     * The id arrays are joined with commas into the "suggestions" and "to" dialog parameters.
     * Entries that are empty or all blanks are skipped, except the last one, which is always
     * appended. For example, {"1"," ","3"} gives "1,3". An empty array adds no parameter.
     */
    void sendRequest(final String title, final String message, final String[] suggestedFriends, final String[] toFriends, final String data)
    {
        new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
            public void perform() {
                // Without an open session no dialog is shown and no result is reported to native
                // code.
                if (!isSessionValidInternal()) {
                    return;
                }

                Bundle paramBundle = new Bundle();
                StringBuilder strBuilder = null;
                int i = 0;

                if (suggestedFriends != null && suggestedFriends.length > 0) {
                    strBuilder = new StringBuilder();
                    for (i = 0; i < suggestedFriends.length - 1; ++i) {
                        // matches(" *") is true only for an empty string or one made of spaces;
                        // tabs and other whitespace do not match and are kept.
                        if (suggestedFriends[i].matches(" *")) {
                            continue;
                        }
                        strBuilder.append(suggestedFriends[i]);
                        strBuilder.append(",");
                    }
                    // The last id is appended even when blank, so {"1",""} gives "1,".
                    strBuilder.append(suggestedFriends[suggestedFriends.length - 1]);
                    paramBundle.putString("suggestions", strBuilder.toString());
                    
                }
                if (toFriends != null && toFriends.length > 0) {
                    strBuilder = new StringBuilder();
                    for (i = 0; i < toFriends.length - 1; ++i) {
                        if (toFriends[i].matches(" *")) {
                            continue;
                        }
                        strBuilder.append(toFriends[i]);
                        strBuilder.append(",");
                    }
                    strBuilder.append(toFriends[toFriends.length - 1]);
                    paramBundle.putString("to", strBuilder.toString());
                }

                // The builder takes the active session together with the suggestions and to
                // bundle; title, message and data are set on it afterwards.
                WebDialog.RequestsDialogBuilder requestDialogBuilder = (new WebDialog.RequestsDialogBuilder(m_mainActivity, Session.getActiveSession(), paramBundle));

                requestDialogBuilder.setTitle(title);
                requestDialogBuilder.setMessage(message);
                requestDialogBuilder.setData(data);
                requestDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    public void onComplete(Bundle values, FacebookException error) {
                        // A cancel exception maps to response 2; any other error maps to 1 with
                        // the exception message.
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                    public void perform() {
                                        onSendRequestResult(2, null, null);
                                    }
                                }).queue();
                                
                            } else {
                                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                    public void perform() {
                                        onSendRequestResult(1, error.getMessage(), null);
                                    }
                                }).queue();
                            }
                        } else {
                            String requestId = values.getString("request");
                            if (requestId != null) {
                                Vector<Object> toIds = new Vector<Object>();

                                // Recipient ids come back under keys to[0], to[1] and so on; after
                                // request is dropped, the loop probes indexes 0 to size minus 1.
                                // For example keys {request, to[0], to[1]} leave size 2, so to[0]
                                // and to[1] are collected in that order.
                                Set<String> keys = values.keySet();
                                keys.remove("request");

                                for (int i = 0; i < keys.size(); ++i) {
                                    String toIdString = "to[" + i + "]";
                                    if (!keys.contains(toIdString)) {
                                        continue;
                                    }
                                    toIds.add(values.getString(toIdString));
                                }
                                
                                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                    public void perform() {
                                        onSendRequestResult(0, null, toIds.toArray());
                                    }
                                }).queue();
                            } else {
                                // A result with no request id and no error is also reported as a
                                // cancel, response 2.
                                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                    public void perform() {
                                        onSendRequestResult(2, null, null);
                                    }
                                }).queue();
                            }
                        }
                    }
                });
                
                // The dialog is only shown here; its result arrives later through the listener
                // above, after this operation has returned.
                final WebDialog requestDialog = requestDialogBuilder.build();
                requestDialog.show();
            
            }
        }).startAndWaitUntillComplete();
    }
    
     /**
      * Tries the native share dialog first and tracks its pending call so onActivityResult can
      * match the result; if building or presenting it throws FacebookException, the same fields go
      * to a feed web dialog instead. Neither path reports a result to native code.
      */
     void publishFeed(final String name, final String caption, final String description, final String link, final String pictureLink)
     {
				new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
						public void perform() {
								try {
										FacebookDialog.ShareDialogBuilder requestDialogBuilder = new FacebookDialog.ShareDialogBuilder(m_mainActivity);
										requestDialogBuilder.setCaption(caption);
										requestDialogBuilder.setName(name);
										requestDialogBuilder.setDescription(description);
										requestDialogBuilder.setLink(link);
										requestDialogBuilder.setPicture(pictureLink);

										FacebookDialog requestDialog = requestDialogBuilder.build();
										trackPendingDialogCall(requestDialog.present());
								} catch (FacebookException e) {

										// The fallback does not need a session: the access token
										// is added only when an active session exists.
										Session session = Session.getActiveSession();
										Bundle parameters = new Bundle();
										parameters.putString("caption", caption);
										parameters.putString("name", name);
										parameters.putString("description", description);
										parameters.putString("link", link);
										parameters.putString("picture", pictureLink);
										if (session != null)
												parameters.putString("access_token", session.getAccessToken());
										parameters.putString("app_id", m_facebookAppId);
										parameters.putString("redirect_uri", "fbconnect://success");

										// share dialog unavailable, fall back to the feed web dialog
										WebDialog webDialog = new WebDialog(m_mainActivity, "feed", parameters, android.R.style.Theme_Translucent_NoTitleBar, new WebDialog.OnCompleteListener() {
												public void onComplete(Bundle values, FacebookException error) {
														// noop
												}
										});

										webDialog.show();
								} 
						}
				}).startAndWaitUntillComplete();
		}

    /**
     * Returns false without an open session; true only means the me request was started. The
     * user's fields arrive later through onUserDataReceived.
     */
    public boolean getCurrentUserInfo() {
        return new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
            @Override
            public Boolean perform() {
                if (!isSessionValidInternal()) {
                    return false;
                }

                Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                    public void onCompleted(final GraphUser user, final Response response) {
                        if (user != null) {
                            // Each property of the user graph object becomes one key/value pair,
                            // with values turned into strings by toString, so both arrays share
                            // one order and length.
                            Map<String, Object> userDataMap = user.asMap();
                            final String userId = user.getId();
                            final String[] userDataKeys = new String[userDataMap.values().size()];
                            final String[] userDataValues = new String[userDataMap.values().size()];

                            int counter = 0;
                            Iterator<Map.Entry<String, Object>> iter = userDataMap.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry<String, Object> mapentry = iter.next();

                                userDataKeys[counter] = mapentry.getKey();
                                userDataValues[counter] = mapentry.getValue().toString();

                                ++counter;
                            }
                            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                public void perform() {
                                    onUserDataReceived(0, userId, userDataKeys, userDataValues, null);
                                }
                            }).queue();
                        } else {
                            // With no user returned, the description sent to native code is the
                            // response's error message.
                            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                public void perform() {
                                    onUserDataReceived(1, "", null, null, response.getError().getErrorMessage());
                                }
                            }).queue();
                        }
                    }
                });

                request.executeAsync();

                return true;
            }
        }).startAndWaitUntillComplete();
    }
    
    /**
     * Follows the same pattern as getCurrentUserInfo: false without a session, otherwise the
     * friends request starts and the ids and names later reach onUserFriendsListReceived.
     */
    public boolean getCurrentUserFriendsList() {
        return new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
            @Override
            public Boolean perform() {
                if (!isSessionValidInternal()) {
                    return false;
                }

                Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
                    public void onCompleted(final List<GraphUser> userList, final Response response) {
                        // Success needs both a non-null list and no response error; in any other
                        // case the response error message is reported with response 1.
                        if (userList != null && response.getError() == null) {

                            // Friends are keyed by id, so a repeated id keeps only the last name;
                            // both arrays below are then built from this one filled map.
                            HashMap<String, String> friendsMap = new HashMap<String, String>();

                            for (int i = 0; i < userList.size(); ++i) {
                                final GraphUser user = userList.get(i);
                                friendsMap.put(user.getId(), user.getName());
                            }

                            final Object[] keys = friendsMap.keySet().toArray();
                            final Object[] values = friendsMap.values().toArray();
                            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                public void perform() {
                                    onUserFriendsListReceived(0, keys, values, null);
                                }
                            }).queue();
                        } else {
                            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                public void perform() {
                                    onUserFriendsListReceived(1, null, null, response.getError().getErrorMessage());
                                }
                            }).queue();
                        }
                    }
                });

                request.executeAsync();

                return true;
            }
        }).startAndWaitUntillComplete();
    }

    /**
     * Adds a friend picker fragment with the given title and selection mode under the tag
     * FACEBOOK_FRIEND_PICKER; without an open session nothing is added.
     */
    protected void selectFriends(final String dialogTitle, final boolean multiSelect) {
        new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
            public void perform() {
                if (!isSessionValidInternal()) {
                    return;
                }

                FragmentManager fm = m_mainActivity.getSupportFragmentManager();
                
                FriendPickerFragment fragment = new FriendPickerFragment();
                fragment.setOnErrorListener(new FriendPickerFragment.OnErrorListener() {
                    public void onError(PickerFragment<?> frag, FacebookException error) {
                    }
                });
                fragment.setOnDoneButtonClickedListener(new FriendPickerFragment.OnDoneButtonClickedListener() {
                    public void onDoneButtonClicked(PickerFragment<?> frag) {
                    }
                });
                fragment.setTitleText(dialogTitle);
                fragment.setMultiSelect(multiSelect);

                fm.beginTransaction()
                    .add(fragment, "FACEBOOK_FRIEND_PICKER")
                    .commit();
            }
        }).startAndWaitUntillComplete();
    }

    /**
     * Splits graphPath at the first '?': the part before it, keeping the '?', becomes the path,
     * and the rest is parsed as name=value pairs joined by '&'. For example
     * "me/feed?message=hi&tag=x" gives path "me/feed?" and a bundle {message: hi, tag: x}. This
     * parsing runs on the calling thread before the UI operation starts.
     */
    protected boolean postGraphAction(final String graphPath) {
        int index = graphPath.indexOf('?');
        String parameters = graphPath.substring(index+1);
        String graphPathNoParam = graphPath.substring(0, index+1);
        
        String[] paramArray = parameters.split("&");
        final Bundle bundle = new Bundle();
        for (int i = 0; i < paramArray.length; ++i) {
            String[] param = paramArray[i].split("=");
            bundle.putString(param[0], param[1]);
        }
        
        return new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
            @Override
            public Boolean perform() {
                if (!isSessionValidInternal()) {
                    return false;
                }
                
                Session session = Session.getActiveSession();
                // With publish_actions already granted the POST runs at once in an AsyncTask;
                // otherwise permission is requested first and the same POST runs from the
                // permission callback.
                if (session.getPermissions().contains("publish_actions")) {
                    // executeAndWait blocks, so it runs in doInBackground; onPostExecute then
                    // hands the response to graphActionRequestCompleted on the main thread.
                    new AsyncTask<Void, Void, Response>() {
                        @Override 
                        protected Response doInBackground(Void... params) {
                            Request request = new Request(Session.getActiveSession(), graphPathNoParam, bundle, HttpMethod.POST);
                            Response response = request.executeAndWait();
                            return response;
                        }

                        protected void onPostExecute(Response response) {
                            graphActionRequestCompleted(response);
                        };
                    }.execute();

                } else {
                    // request the publish permissions
                    List<String> permissions = Arrays.asList("publish_actions");
                    // The request carries REAUTH_ACTIVITY_CODE and a friends audience; its outcome
                    // comes back through the host activity's onActivityResult into the session,
                    // which then invokes the callback below.
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_mainActivity, permissions)
                        .setRequestCode(REAUTH_ACTIVITY_CODE);
                    newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    newPermissionsRequest.setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, final Exception exception) {
                            // The state change is forwarded first, so the login callbacks also
                            // hear about the reauthorization.
                            FacebookProxy.this.onSessionStateChange(session, state, exception);
                            // Any exception, including the user declining, ends the action with
                            // response 1 and the exception message; otherwise the POST runs as in
                            // the granted branch.
                            if (exception != null) {
                                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                    public void perform() {
                                        onGraphActionResult(1, null, exception.getLocalizedMessage());
                                    }
                                }).queue();
                                return;
                            } else {
                                new AsyncTask<Void, Void, Response>() {
                                    @Override 
                                    protected Response doInBackground(Void... params) {
                                        Request request = new Request(Session.getActiveSession(), graphPathNoParam, bundle, HttpMethod.POST);
                                        Response response = request.executeAndWait();
                                        return response;
                                    }

                                    protected void onPostExecute(Response response) {
                                        graphActionRequestCompleted(response);
                                    };
                                }.execute();
                            }
                        }
                    });
                    session.requestNewPublishPermissions(newPermissionsRequest);
                }
                // True means the action was started or permission was requested; the outcome is
                // reported later through onGraphActionResult.
                return true;
            }
        }).startAndWaitUntillComplete();
    }

    
    /**
     * Posts the score only when it is not lower than the stored one, comparing against the first
     * entry of me/scores. With a stored 500, a score of 400 gives a null response, which
     * postScoreCompleted reports as response 1 with "No Error"; a score of 500 or 600, or no
     * stored score, posts the new value. Permission handling follows postGraphAction.
     */
    protected boolean    postScore(final int score) {
        return new UIThreadRunnerWithResult<Boolean>(m_mainActivity, new UIThreadRunnerWithResult.Operation<Boolean>() {
            @Override
            public Boolean perform() {
                if (!isSessionValidInternal()) {
                    return false;
                }

                Session session = Session.getActiveSession();
                if (session.getPermissions().contains("publish_actions")) {
                    new AsyncTask<Void, Void, Response>() {
                        @Override 
                        protected Response doInBackground(Void... params) {
                            Request request = new Request(Session.getActiveSession(), "me/scores", null, HttpMethod.GET);
                            Response resp = request.executeAndWait();
                            // A failed GET is returned as it is, so postScoreCompleted reports its
                            // error message.
                            if (resp.getError() == null) {
                                // The stored score is read as an Integer from the first entry of
                                // the "me/scores" data list, and when absent the score is always posted.
                                JSONArray scores = (JSONArray)resp.getGraphObject().asMap().get("data");
                                Integer prevScore = scores.length() > 0 ? (Integer)scores.optJSONObject(0).opt("score") : null;
                                if (prevScore != null && score < prevScore.intValue()) {
                                    return null;
                                } else {
                                    // The POST response replaces the GET response, and its error,
                                    // if any, decides the reported result.
                                    Bundle scoreBundle = new Bundle();
                                    scoreBundle.putInt("score", score);
                                    request = new Request(Session.getActiveSession(), "me/scores", scoreBundle, HttpMethod.POST);                                    
                                    resp = request.executeAndWait();
                                    return resp;
                                }
                            }
                            
                            return resp;
                        }

                        protected void onPostExecute(Response response) {
                            postScoreCompleted(response);
                        };
                    }.execute();

                } else {
                    // request the publish permissions
                    List<String> permissions = Arrays.asList("publish_actions");
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(m_mainActivity, permissions)
                        .setRequestCode(REAUTH_ACTIVITY_CODE);
                    newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    // Runs the same GET-compare-POST sequence as the granted branch, but only
                    // after the permission callback arrives without an exception.
                    newPermissionsRequest.setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, final Exception exception) {
                            FacebookProxy.this.onSessionStateChange(session, state, exception);
                            if (exception != null) {
                                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                                    public void perform() {
                                        onPostScoreResult(1, exception.getLocalizedMessage());
                                    }
                                }).queue();
                            } else {
                                new AsyncTask<Void, Void, Response>() {
                                    @Override 
                                    protected Response doInBackground(Void... params) {
                                        Request request = new Request(Session.getActiveSession(), "me/scores", null, HttpMethod.GET);
                                        Response resp = request.executeAndWait();
                                        if (resp.getError() != null) {
                                            return resp;
                                        } else {
                                            JSONArray scores = (JSONArray)resp.getGraphObject().asMap().get("data");
                                            Integer prevScore = scores.length() > 0 ? (Integer)scores.optJSONObject(0).opt("score") : null;
                                            if (prevScore != null && score < prevScore.intValue()) {
                                                return null;
                                            } else {
                                                Bundle scoreBundle = new Bundle();
                                                scoreBundle.putInt("score", score);
                                                request = new Request(Session.getActiveSession(), "me/scores", scoreBundle, HttpMethod.POST);                                    
                                                resp = request.executeAndWait();
                                                return resp;
                                            }
                                        }
                                    }

                                    protected void onPostExecute(Response response) {
                                        postScoreCompleted(response);
                                    };
                                }.execute();
                            }
                        }
                    });
                    session.requestNewPublishPermissions(newPermissionsRequest);
                }
                // True means the score work or the permission request was started; the outcome
                // comes later through onPostScoreResult.
                return true;
            }
        }).startAndWaitUntillComplete();
    }
    
    /**
     * Sends a DELETE on the request id used as a graph path, in an async batch; the completion
     * callback ignores the response, so nothing is reported to native code.
     */
    protected void clearRequest(final String requestID)
    {
        new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
                public void perform() {
                    Request request = new Request(Session.getActiveSession(), requestID, null, HttpMethod.DELETE, new Request.Callback() {
                        public void onCompleted(Response response) {
                        }
                    });
                    Request.executeBatchAsync(request);
                }
            }).startAndWaitUntillComplete();
    }
    
    /**
     * Called from onPostExecute of the graph-action tasks. A response error maps to response 1
     * with its message, which is also logged under the FRF tag; otherwise the new object's id is
     * reported with response 0.
     */
    protected void graphActionRequestCompleted(final Response response) {
        if (response.getError() != null) {
            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                public void perform() {
                    Log.e("FRF", response.getError().getErrorMessage());
                    FacebookProxy.this.onGraphActionResult(1, null, response.getError().getErrorMessage());
                }
            }).queue();  
        } else {
            // The id is read from the response graph object's map; a missing or empty id is
            // reported as failure with the description "No id".
            final String id = (String)response.getGraphObject().asMap().get("id");
            
            if (id != null && !id.equals("")) {
                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                    public void perform() {
                        FacebookProxy.this.onGraphActionResult(0, id, null);
                    }
                }).queue();  
            } else {
                // there is an error...
                new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                    public void perform() {
                        FacebookProxy.this.onGraphActionResult(1, null, "No id");
                    }
                }).queue();  
            }
        }
    }
    
    /**
     * Maps the score task's result: null means the new score was lower than the stored one and
     * nothing was posted, reported as 1 with "No Error"; a response without an error gives 0; any
     * other response gives 1 with its error message.
     */
    protected void postScoreCompleted(final Response response) {
        if (response == null) {
            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                public void perform() {
                    FacebookProxy.this.onPostScoreResult(1, "No Error");
                }
            }).queue();  
        } else if (response.getError() == null) {
            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                public void perform() {
                    FacebookProxy.this.onPostScoreResult(0, null);
                }
            }).queue();             
        } else {
            new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
                public void perform() {
                    FacebookProxy.this.onPostScoreResult(1, response.getError().getErrorMessage());
                }
            }).queue();  
        }
    }
    
		/**
		 * With waitForLogin the URI is only stored for onSessionStateChange to replay after login,
		 * and a later call replaces it. Otherwise each id in the request_ids query parameter,
		 * split on commas, is fetched with its own async GET. For example request_ids=11,22 starts
		 * two requests, and each reports separately through onReceivedRequest.
		 */
		public void handleUrl(final Uri targetUri, final boolean waitForLogin)
    {
				new UIThreadRunner(m_mainActivity, new UIThreadRunner.Operation() {
		
					public void perform() {
							if (waitForLogin) {
									m_initialUri = targetUri;
							} else {
									String requestIDsParam = targetUri.getQueryParameter("request_ids");
									if (requestIDsParam != null) {
											String[] requestIDs = requestIDsParam.split(",");

											for (int i = 0; i < requestIDs.length; ++i) {
													final String requestID = requestIDs[i];
													Request request = new Request(Session.getActiveSession(), requestID, null, HttpMethod.GET, new Request.Callback() {

															public void onCompleted(Response response) {
																	// check for errors
																	GraphObject go = response.getGraphObject();
																	FacebookRequestError error = response.getError();
																	if (go != null || error != null) {
																			// Only a response whose graph object carries a
																			// "data" property counts as an app request to
																			// report. A response without it, or without a graph
																			// object, is reported only when it has an error.
																			if (go != null && go.getProperty("data") != null) {
																					Map<String, Object> resultData = go.asMap();
																					String fromName = null, fromId = null;

																					// A missing from object leaves both sender fields
																					// null; a cast or JSON failure reports response 1
																					// with the exception's message.
																					try {
																							JSONObject fromJSON = (JSONObject) resultData.get("from");
																							if (fromJSON != null) {
																									fromName = fromJSON.getString("name");
																									fromId = fromJSON.getString("id");
																							}
																					} catch (final Exception e) {
																							new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																											public void perform() {
																													FacebookProxy.this.onReceivedRequest(1, null, null, null, null, e.getLocalizedMessage());
																											}
																									}).queue();  
																					}

																					final String fromNameFinal = fromName;
																					final String fromIdFinal = fromId;

																					// The request's data field is passed through to
																					// native code as a string and may be null.
																					final String data = (String)resultData.get("data");

																					// Success needs both a sender name and a sender id;
																					// otherwise response 1 carries the response's error
																					// message, or "No sender" when there is none.
																					if (fromName != null && fromId != null) {
																							new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																											public void perform() {
																													FacebookProxy.this.onReceivedRequest(0, requestID, fromIdFinal, fromNameFinal, data, null);
																											}
																									}).queue();  																	
																					} else {
																							new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																											public void perform() {
																													FacebookProxy.this.onReceivedRequest(1, null, null, null, null, error != null ? error.getErrorMessage() : "No sender");
																											}
																									}).queue();  																	
																					}
																			} else {
																					if (error != null) {																										
																							new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
																											public void perform() {
																													FacebookProxy.this.onReceivedRequest(1, null, null, null, null, error.getErrorMessage());
																											}
																									}).queue();  																	
																					} else {
																							// no data and no errors
																					}
																			}
																	}
															}
													});
													// Each id gets its own batch, so every request's
													// response is handled independently of the others.
													Request.executeBatchAsync(request);
											}
									}
							}
					}
			}).startAndWaitUntillComplete();
    }
    
    /**
     * Session callbacks are queued through AppThreadRunner before any native call is made. OPENED
     * reports success and replays a URL saved by handleUrl; CLOSED_LOGIN_FAILED reports failure
     * with the exception message; CLOSED reports logout; other states, such as OPENING or
     * OPENED_TOKEN_UPDATED, are ignored.
     */
    protected void onSessionStateChange(Session session, final SessionState state, final Exception exception) {
        new AppThreadRunner(m_mainActivity, new AppThreadRunner.Operation() {
            public void perform() {
                switch (state) {
                case OPENED: {
                    FacebookProxy.this.onLoginActivity(0, null);
                    if (m_initialUri != null) {
                        handleUrl(m_initialUri, false);
                    }
                    break;
                }
                case CLOSED_LOGIN_FAILED: {
                    FacebookProxy.this.onLoginActivity(1, exception.getLocalizedMessage());
                    break;
                }
                case CLOSED: {
                    FacebookProxy.this.onLogout();
                    break;
                }
                default: break;
                }
            }
        }).queue();           
    }
    
    /**
     * The host activity needs to pass its activity results here. The session gets each result
     * first, which completes logins and the publish-permission requests made with
     * REAUTH_ACTIVITY_CODE; then a tracked share-dialog call is matched, with callbacks that take
     * no action.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(m_mainActivity, requestCode, resultCode, data);
        }	        
        handleFacebookDialogActivityResult(requestCode, resultCode, data, 
                                           new FacebookDialog.Callback() {
                                               public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                                               }
                                               public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                                               }
                                           });
    }
    
    /**
     * Only one share-dialog call is tracked at a time: a call still pending is dropped through
     * cancelPendingAppCall with a null callback, which only clears it, before the new one is
     * stored.
     */
    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        if (m_pendingFacebookDialogCall != null) {
            // a call is still pending, cancel it before tracking the new one
            String errorMessage = "Info: FacebookProxy:: Tracking new app call while one is still pending; canceling pending call.";
            Log.i("FRF", errorMessage);
            cancelPendingAppCall(null);
        }
        
        m_pendingFacebookDialogCall = pendingCall;        
    }
    
    /**
     * Returns false when no call is pending or when the request code belongs to another activity.
     * A null intent, a missing or malformed CALL_ID extra, or an id that differs from the pending
     * call's cancels the call; only a matching id reaches FacebookDialog.handleActivityResult.
     * Every case that returns true leaves no call pending.
     */
    private boolean handleFacebookDialogActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
        if (m_pendingFacebookDialogCall == null || m_pendingFacebookDialogCall.getRequestCode() != requestCode) {
            return false;
        }
        
        if (data == null) {
            cancelPendingAppCall(facebookDialogCallback);
        } else {
            // The CALL_ID extra names the dialog call the result belongs to, and it is compared
            // below with the pending call's id.
            String intendedCallIdStr = data.getStringExtra("com.facebook.platform.protocol.CALL_ID");
            UUID intendedCallId = null;
            if (intendedCallIdStr != null) {
                // A malformed id string makes UUID.fromString throw; the exception is swallowed
                // and the id stays null, which leads to cancellation below.
                try {
                    intendedCallId = UUID.fromString(intendedCallIdStr);
                } catch (IllegalArgumentException e) {
	        }
	    }
            
            if (intendedCallId == null || !m_pendingFacebookDialogCall.getCallId().equals(intendedCallId)) {
                cancelPendingAppCall(facebookDialogCallback);
            } else {
                FacebookDialog.handleActivityResult(m_mainActivity, m_pendingFacebookDialogCall, requestCode, data, facebookDialogCallback);
            }
            
            m_pendingFacebookDialogCall = null;
        }
        
        return true;
    }
    
    /**
     * With a callback, an error result is built from the pending call's own request intent, so
     * FacebookDialog.handleActivityResult sees a matching call id, action and version and reports
     * an UnknownError to the callback; a null callback skips this step. In both cases the pending
     * call is cleared, and the callback branch relies on a call being pending when it runs.
     */
    private void cancelPendingAppCall(FacebookDialog.Callback facebookDialogCallback) {
        if (facebookDialogCallback != null) {
            Intent intendedIntent = m_pendingFacebookDialogCall.getRequestIntent();
            Intent errorIntent = new Intent();

	    // Copy basic extras from request to error Intent
	    errorIntent.putExtra("com.facebook.platform.protocol.CALL_ID", intendedIntent.getStringExtra("com.facebook.platform.protocol.CALL_ID"));
	    errorIntent.putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", intendedIntent.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
	    // A request intent without a protocol version extra gives 0 here.
	    errorIntent.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", intendedIntent.getIntExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 0));

	    // Add the error couple
	    errorIntent.putExtra("com.facebook.platform.status.ERROR_TYPE", "UnknownError");
            
            FacebookDialog.handleActivityResult(m_mainActivity, m_pendingFacebookDialogCall, m_pendingFacebookDialogCall.getRequestCode(),
                                                errorIntent, facebookDialogCallback);
        }
        
        m_pendingFacebookDialogCall = null;
    }

    /**
     * Closes the active session without clearing its cached token, unlike logout, which clears it.
     */
    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.close();
        }
    }
}
