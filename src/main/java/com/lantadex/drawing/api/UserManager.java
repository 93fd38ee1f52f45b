package com.lantadex.drawing.api;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.appboy.Appboy;
import com.lantadex.drawing.R;
import com.lantadex.drawing.dao.Conversation;
import com.lantadex.drawing.dao.DaoSession;
import com.lantadex.drawing.dao.Options;
import com.lantadex.drawing.dao.Session;
import com.lantadex.drawing.dao.SessionDao;
import com.lantadex.drawing.dao.UnreadMessage;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.dao.UserDao;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.AckResponseMapper;
import com.lantadex.drawing.net.EmptyMapper;
import com.lantadex.drawing.net.LoginUserResponseMapper;
import com.lantadex.drawing.net.RegisterUserResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.net.SessionMapper;
import com.lantadex.drawing.net.SettingsResponseMapper;
import com.lantadex.drawing.net.VerifyCodeResponseMapper;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.drawing.utils.NotificationName;
import com.lantadex.drawing.utils.ApiResultCallback;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManager {

    private final static String TAG = UserManager.class.getCanonicalName();
    // Singleton instance

    private static UserManager instance = null;

    private User currentUser = null;

    private EmptyMapper accountService = null ;

    private Session currentSession = null;

    private String userId = null;


    // Synchronized so that only one instance is ever created.

    public static synchronized UserManager getInstance() {

        if (instance == null) {
            instance = new UserManager();
            // Load the last used user id

            String savedUserId = (String)AppUtils.getPref("kUserManagerLastUserIDSaved");


            // A missing or empty saved id leaves userId null, so isLoggedIn reports false.
            if (savedUserId != null && !savedUserId.equals("")) {
                String decryptAes = AppUtils.decryptAes(savedUserId, "REPLACE_WITH_KEY");
                instance.setUserId(decryptAes);

            }

        }


        // Double check in case there's an old reference
        if (instance.currentUser == null && instance.userId != null) {
            // Reloads currentUser from the database after clearUserAndSession dropped it. This
            // also rewrites the saved preference and re-syncs analytics.
            instance.setUserId(instance.userId);
        }


        return instance;
    }

    // Reset the singleton
    public static synchronized void reset() {
        // The next getInstance builds a new manager and restores the user from the saved
        // preference.
        instance = null;
    }

    /**
     * userId and dialingCode are not touched here; the logout paths call setUserId(null) first.
     */
    final void clearAll() {

        clearUserAndSession();
        clearAccountService();
    }

    public void clearUserAndSession()
    {
        currentUser = null;
        currentSession = null;
    }

    public void clearAccountService()
    {
        accountService = null;
    }



    // return User info for a userId from SQLite
    public User getUserById(String userId)
    {
        User user = null;

        // A user found in the database replaces currentUser, so looking up any other id also
        // changes which user getSound, setSound and isFirstAccess act on.
        if (currentUser != null && currentUser.getUserId().equals(userId)) {
            user = currentUser;
        } else {
            List<User> userList = DatabaseManager.getInstance().getSession().getUserDao().queryBuilder().where(UserDao.Properties.UserId.eq(userId)).list();
            if (userList.size() > 0 && userList != null)
            {
                currentUser = userList.get(0);
                user = currentUser;
            }
        }

        return user;

    }

    /**
     * Returns the id of the current user.
     */

    public String getUserId() {

        AppUtils.debugLog(TAG, "UserManager - UserId Get: "  + userId);
        return userId;
    }

    // Save UserId field and set the current User variable with the info on the database

    final void setUserId(String userId) {

        AppUtils.debugLog(TAG, "SetUserId: " + userId);

        this.userId = userId;

        // The preference is written on every call, including null, so clearing the id also
        // overwrites the saved one.
        String encryptedUserId = AppUtils.encryptAes(userId, "REPLACE_WITH_KEY");

        AppUtils.setStringPref("kUserManagerLastUserIDSaved", encryptedUserId);

        // A null or empty id skips all database and analytics work and leaves currentUser and
        // dialingCode as they were; logout clears them afterwards through clearAll.
        if (userId != null && !userId.equals(""))
        {


            if (AppUtils.ENABLE_ANALYTICS) {
                // Sync the user with AppBoy SDK
                Appboy appboy = Appboy.getInstance(CiaoApplication.getAppContext());
                appboy.changeUser(userId);
            }

            //
            // Fetch the user on the database, or create a new one

            User user = getUserById(userId);
            if (user == null) {
                user = new User();
                user.setUserId(userId);

                // Flags for first steps

                user.setFirstAccess(true);
                user.setFirstSendMessage(false);
                user.setFirstReadMessage(false);

                // Create Options

                DaoSession db = DatabaseManager.getInstance().getSession();

                // The user is inserted before its options so it has a row; the options are
                // inserted next so options.getId() is assigned before it is copied into the
                // foreign key, and update() then persists that key.
                db.insert(user);

                Options options = new Options();
                db.insert(options);

                user.setOptionFK(options.getId());

                user.update();

                currentUser = user;
            } else {
                currentUser = user;
            }

            //
            // After all the DB is checked and the object is in place, save region code

            if (currentUser.getRegionCode() != null) {
                dialingCode = CountryDirectory.getInstance().getDialingCode(currentUser.getRegionCode());
            }
        }
    }

    private void createWelcomeConversation(User user) {


        Conversation conversation = new Conversation();
        // The conversation is linked by the user's database row id, not the userId string, so the
        // user must already be inserted.
        conversation.setUserFK(user.getId());
        conversation.setLastUpdateTime(System.currentTimeMillis());

        conversation.setConversationID("com.a-tono.ciaodrawing.mrciaoconversationid");

        String mrCiaoID = "+000000000";
        String contacts = mrCiaoID + "," + user.getMsisdn();

        conversation.setContactsCSV(contacts);

        conversation.setUnreadMessageCount(0);

        // Persist the original color index for the conversation
        int index = 0;

        conversation.setColorIndex(index);

        // Persist conversation

        DaoSession db = DatabaseManager.getInstance().getSession();

        // Inserted before the messages so conversation.getId() is set for their foreign key.
        db.insert(conversation);

        // Load the file stub
        try {
            InputStream is = CiaoApplication.getAppContext().getResources().openRawResource(
                    R.raw.ciao_messages);
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");


            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i<jsonArray.length(); i++) {

                // We create an unread message
                UnreadMessage message = new UnreadMessage();
                // Spaces the stub messages one minute apart, oldest first, ending one minute
                // before now. With 3 entries: i=0 is now-3min, i=1 is now-2min, i=2 is now-1min.
                message.setTimestamp(System.currentTimeMillis() - (jsonArray.length() - i) * 60 * 1000);
                message.setSender("+000000000");


                JSONObject json2 = jsonArray.getJSONObject(i);
                message.setJsonContent(json2.toString());

                message.setConversationFK(conversation.getId());

                // Persist as unread
                DaoSession db2 = DatabaseManager.getInstance().getSession();
                db2.insert(message);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    // Sound option of the current user

    public void setSound(Boolean sound) {
        // Requires a loaded current user with options; with none these throw a
        // NullPointerException.
        currentUser.getUser_Options().setSound(sound);
        currentUser.getUser_Options().update();
    }

    public Boolean getSound() {
        return currentUser.getUser_Options().getSound();
    }


    /**
     * Dialing code for the region of the current user.
     */

    String dialingCode = null;

    public String getDialingCode() {
        String result = null;

        // Returns null whenever no user is loaded, even if dialingCode still holds a value.
        if (currentUser != null)
            result = dialingCode;

        return result;
    }

    public Boolean isFirstAccess() {
        return currentUser.getFirstAccess();
    }


    public Session getSessionForUser(String userId) {

        Session session = null;

        User user = getUserById(userId);


        if (user != null) {

            // The cached session is reused only when it belongs to this user's session key;
            // otherwise it is looked up by the user's row id and replaces the cache.
            if (currentSession != null && currentSession.getId().equals(user.getSessionFK())) {
                session = currentSession;
            } else {
                List<Session> sList = DatabaseManager.getInstance().getSession().getSessionDao().queryBuilder().where(SessionDao.Properties.UserFK.eq(user.getId())).list();
                if (sList.size() > 0 && sList != null)
                {
                    currentSession = sList.get(0);
                    session = currentSession;
                }
            }

        }

        return session;
    }

    public void saveTokens(SessionMapper session) {

        // Uses the stored userId, so setUserId must have run first, as login and register do.
        Session currentSession = getSessionForUser(userId);

        if (currentSession == null) {
            currentSession = new Session();

            User user = getUserById(userId);
            currentSession.setUserFK(user.getId());
            DatabaseManager.getInstance().getSession().insert(currentSession);

            user.setSessionFK(currentSession.getId());
            user.update();
        }


        currentSession.setAccessToken(session.getAccessToken());
        currentSession.setRefreshToken(session.getRefreshToken());
        currentSession.setTimeout(session.getTimeout());

        DatabaseManager.getInstance().getSession().update(currentSession);

        // The local variable shadows the field; this line is what updates the cache.
        this.currentSession = currentSession;



    }

    public Boolean isLoggedIn() {
        // True whenever an id is known, whether or not a session or tokens are stored.
        return (getUserId() != null);
    }


    /**
     * @param phoneNumber A phone number to validate and switch to login
     * @param regionCode  a local region code to use for phone number cross validation
     * @param password    A password (optional).
     * @return a AppError value inmediatly to indicate that the login phase is ok and we see valid inputs. Note that this method
     * won't check for any type of external connectivity.
     */

    public AppError validateLogin(String phoneNumber, String regionCode, String password) {

        AppError appError = null;

        Boolean valid = true;

        appError = new AppError();
        // Every local validation error carries the same origin value.
        appError.origin = -9000;

        // Checks run in order and the first failure wins. A null password is allowed; only an
        // empty one is rejected.
        if (phoneNumber == null || phoneNumber.equals("")) {
            appError.errorCode = ErrorCode.UserManagerLoginErrorCodeEmptyMsisdn;
            valid = false;
        } else if (!phoneNumber.equals("") && !AppUtils.isValidPhone(phoneNumber, regionCode)) {
            appError.errorCode = ErrorCode.UserManagerLoginErrorCodeInvalidMsisdn;
            valid = false;
        } else if (password != null && password.equals("")) {
            appError.errorCode = ErrorCode.UserManagerLoginErrorCodeEmptyPwd;
            valid = false;
        }

        if (valid)
            appError = null;

        return appError;
    }


    // Logs in on the server; on success the user and its tokens are stored locally.
    // The result is reported through the callback on the main thread.

    public void login(final String phoneNumber, final String regionCode, String password, final Callback callback) {

        // The results are always posted to the main looper. The database work on success runs on
        // the thread that delivers onResult, before the callback is posted.
        ApiRequestQueue.getInstance().loginUser(phoneNumber, password, new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, final AppError appError) {


                    if (appError != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                callback.onComplete(false, appError);

                            }
                        });

                    } else {
                        // see if is a valid mapper
                        if (response != null && response.getClass().equals(LoginUserResponseMapper.class)) {

                            // Check the result and see if it went OK
                            final LoginUserResponseMapper responseMapper = (LoginUserResponseMapper) response;

                            if (responseMapper.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {

                                // Query for an existing user before it gets created
                                Boolean existingUser = getUserById(responseMapper.getUserId()) != null;

                                // setUserId inserts a new User row when none exists, so the
                                // existence check above must run first; otherwise the user would
                                // always look existing and no welcome conversation would be
                                // created.
                                setUserId(responseMapper.getUserId());

                                // Complete user registration.
                                User user = getUserById(responseMapper.getUserId());

                                // createWelcomeConversation reads the msisdn, so it has to be set
                                // before that call.
                                user.setMsisdn(phoneNumber);
                                user.setRegionCode(regionCode);

                                // Refresh the dialingCode
                                dialingCode = CountryDirectory.getInstance().getDialingCode(regionCode);

                                DatabaseManager.getInstance().getSession().update(user);

                                // Only a user new to this device gets the welcome conversation;
                                // register creates it unconditionally.
                                if (!existingUser) {
                                    createWelcomeConversation(user);
                                }

                                // Tokens are saved after setUserId, because saveTokens looks the
                                // session up by the stored userId.
                                saveTokens(responseMapper.getSession());

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        callback.onComplete(true, null);

                                    }
                                });

                            } else { // Login fail


                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The response fields are read inside the runnable, which
                                        // is why responseMapper is final.
                                        int code = responseMapper.getCode();
                                        ErrorCode errorCode = ErrorCode.fromCode(code, responseMapper.getStatusCode());

                                        AppError appError = new AppError(code, errorCode);
                                        callback.onComplete(false, appError);
                                    }
                                });

                            }
                        }

                    }
            }
        });

    }


    /**
     * Logs out on the server and, when it succeeds, resets the local user state.
     *
     * @param callback
     */

    public void logout(final Callback callback) {

        // Invalidate the device token on the server backend
        ApiRequestQueue.getInstance().unregisterPnsToken(new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, final AppError appError) {
                // The failure callback is invoked directly on the thread that delivered the
                // result; only the toast is posted to the main thread.
                if (appError != null) {
                    // Show a warning
                    if (appError.errorCode.equals(ErrorCode.ApiErrorCodeNoConnection)) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(CiaoApplication.getAppContext(), R.string.profile_logoutNoConnectionAvailable_msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                AppUtils.showErrorToast(CiaoApplication.getAppContext().getString(R.string.profile_logoutGenericError_msg), appError.origin, appError.errorCode.getValue());
                            }
                        });

                    }
                    // fail call.


                    if (callback != null)
                        callback.onComplete(false, null);


                } else if (response != null && response.getClass().equals(SettingsResponseMapper.class)) {
                    final SettingsResponseMapper settingsResponseMapper = (SettingsResponseMapper) response;

                    if (settingsResponseMapper.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {
                        // setUserId(null) clears the saved id, and clearAll then drops the cached
                        // user, session and service.
                        setUserId(null);
                        clearAll();

                        // Notify the whole app we are out.
                        NotificationCenter.getInstance().postNotification(NotificationName.NotificationUserIsJustLoggedOut, null);

                        // Remove the persisted APS Token from the shared context (Local)
                        SharedPreferences prefs = CiaoApplication.getAppContext().getSharedPreferences("CiaoEY", 0);
                        // commit() writes synchronously, so the token is gone before the callback
                        // is posted.
                        prefs.edit().remove("aps_token").commit();


                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (callback != null)
                                    callback.onComplete(true, null);
                            }
                        });
                    } else {
                        // fail call.

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // The toast is posted again from the main thread, so it runs after
                                // the callback below.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        AppUtils.showErrorToast(CiaoApplication.getAppContext().getString(R.string.profile_logoutGenericError_msg), settingsResponseMapper.getCode(), settingsResponseMapper.getStatusCode());
                                    }
                                });

                                if (callback != null)
                                    callback.onComplete(false, null);

                            }
                        });

                    }

                }
            }
        });



    }

    /**
     * Register
     */

    /**
     * handles all the generic registration checks for a given user, including
     * phone number validations.
     *
     * @param phoneNumber A phone number to validate
     * @param regionCode  a local region code to use for phone number cross validation
     * @param pin         A validation pin to complete registration.
     * @return a AppError value inmediatly to indicate that the registration phase is ok and we see valid inputs. Note that this method
     * won't check for any type of external connectivity.
     */

    public AppError validateRegistration(String phoneNumber, String regionCode, String pin) {

        AppError appError = null;

        Boolean valid = true;

        appError = new AppError();
        appError.origin = -9000;

        if (phoneNumber == null || phoneNumber.equals("")) {
            appError.errorCode = ErrorCode.UserManagerRegisterErrorCodeEmptyMsisdn;
            valid = false;
        } else if (!phoneNumber.equals("") && !AppUtils.isValidPhone(phoneNumber, regionCode)) {
            appError.errorCode = ErrorCode.UserManagerRegisterErrorCodeInvalidMsisdn;
            valid = false;
        } else if (pin != null && pin.equals("")) {
            appError.errorCode = ErrorCode.UserManagerRegisterErrorCodeEmptyPin;
            valid = false;
        }

        if (valid)
            appError = null;

        return appError;
    }


    public void requestPin(String phoneNumber, final Callback callback) {

        ApiRequestQueue.getInstance().requestToken(phoneNumber, new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, final AppError appError) {

                if (appError != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            if (callback != null)
                                callback.onComplete(false, appError);

                        }
                    });

                } else {


                    if (response.getClass().equals(VerifyCodeResponseMapper.class)) {

                        final VerifyCodeResponseMapper responseMapper = (VerifyCodeResponseMapper) response;


                        if (responseMapper.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    if (callback != null)
                                        callback.onComplete(true, null);

                                }
                            });

                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    if (callback != null) {

                                        int code = responseMapper.getCode();
                                        ErrorCode errorCode = ErrorCode.fromCode(code, responseMapper.getStatusCode());

                                        AppError appError = new AppError(code, errorCode);
                                        callback.onComplete(false, appError);
                                    }


                                }
                            });

                        }
                    }
                }
            }
        });
    }


    /**
     *
     * Creates the account on the server; the returned user id
     * is stored as the current user.
     *
     * @param phoneNumber
     * @param regionCode
     * @param pin
     * @param callback
     */



    public void register(final String phoneNumber, final String regionCode, String pin, final Callback callback) {

        //
        // Invoke API to check register

        ApiRequestQueue.getInstance().createUser(phoneNumber, pin, new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, final AppError appError) {
                //
                // Get our final response and distribute it to the observers
                // Fail ?
                if (appError != null) {
                    // Error ?

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                           if (callback != null)
                               callback.onComplete(false, appError);

                        }
                    });

                } else if (response.getClass().equals(RegisterUserResponseMapper.class)) {

                        // Check the result and see if it went OK
                        final RegisterUserResponseMapper responseMapper = (RegisterUserResponseMapper) response;

                        if (responseMapper.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {

                            // On a success we will return the callback instantly and do the user creation on the background
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    if (callback != null)
                                        callback.onComplete(true, null);

                                }
                            });

                            // In case the final return gets distributed as successful, the local storage layer should
                            // be straight forward and we should consider the user "registered".
                            setUserId(responseMapper.getUserId());

                            // Complete user registration.
                            User user = getUserById(responseMapper.getUserId());

                            user.setMsisdn(phoneNumber);
                            user.setRegionCode(regionCode);

                            // Refresh the dialingCode
                            dialingCode = CountryDirectory.getInstance().getDialingCode(regionCode);

                            DatabaseManager.getInstance().getSession().update(user);

                            // Create a "Welcome to ciao" Status messages

                            createWelcomeConversation(user);

                            saveTokens(responseMapper.getSession());

                        } else {

                            // Error
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    if (callback != null) {
                                        int code = responseMapper.getCode();
                                        ErrorCode errorCode = ErrorCode.fromCode(code, responseMapper.getStatusCode());

                                        AppError appError = new AppError(code, errorCode);
                                        callback.onComplete(false, appError);
                                    }


                                }
                            });

                        }

                    }

            }
        });
    }

    /**
     * asks the REST infrastructure to recover the password of a phone number.
     *
     * @param phoneNumber the phone number whose password is recovered
     * @param callback  notified with true if the recovery is accepted
     */
    public void recoverPassword(String phoneNumber, final Callback callback) {

        ApiRequestQueue.getInstance().recoverPassword(phoneNumber, new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, final AppError appError) {

                if (appError != null) {
                    // Error !
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            if (callback != null)
                                callback.onComplete(false, appError);

                        }
                    });

                } else if (response.getClass().equals(AckResponseMapper.class)) {

                    // Check the result and see if it went OK
                    final AckResponseMapper responseMapper = (AckResponseMapper) response;

                    if (responseMapper.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {

                        // All went fine
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                if (callback != null)
                                    callback.onComplete(true, null);

                            }
                        });
                    } else {
                        // Error
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                if (callback != null) {
                                    int code = responseMapper.getCode();
                                    ErrorCode errorCode = ErrorCode.fromCode(code, responseMapper.getStatusCode());

                                    AppError appError = new AppError(code, errorCode);
                                    callback.onComplete(false, appError);
                                }


                            }
                        });


                    }

                }
            }
        });


    }

    /**
     * Clears all the data and stuff for this service
     *
     * @param callback
     */

    public void performLocalLogout(final Callback callback)
    {
        // Clears only local state: the server is not contacted and the stored push token is kept.
        // The callback runs synchronously on the caller's thread.
        setUserId(null);
        clearAll();

        // Notify the whole app we are out.
        NotificationCenter.getInstance().postNotification(NotificationName.NotificationUserIsJustLoggedOut, null);


        if (callback != null) {
            callback.onComplete(true, null);

        }
    }


}
