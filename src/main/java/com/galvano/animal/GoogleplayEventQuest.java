/*
 * Connects Google Play Games sign-in, events, quests and leaderboard scores to a Unity object
 * named PlayGameEventQuestManager through UnitySendMessage. A single lazily created instance owns
 * a GameHelper built on the current Unity activity. Init must run first: it registers this object
 * as the helper's sign-in listener and creates the result callbacks that the load methods hand to
 * the API. After sign-in the quest listener is registered, so a completed quest is claimed
 * automatically and its reward data, read as UTF-8, is forwarded to Unity.
 */
package com.galvano.animal;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

public class GoogleplayEventQuest implements GameHelper.GameHelperListener, QuestUpdateListener {

    public static final int CLIENT_GAMES = GameHelper.CLIENT_GAMES;
    public static final int CLIENT_APPSTATE = GameHelper.CLIENT_APPSTATE;
    public static final int CLIENT_PLUS = GameHelper.CLIENT_PLUS;
    /**
     * Bitwise OR of the three flags, so one int can request every client.
     */
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_APPSTATE | CLIENT_PLUS;
    static private final String UNITY_TARGET_OBJECT = "PlayGameEventQuestManager";
    /**
     * Method names called on the Unity object; they must match the receiving script's method names
     * exactly.
     */
    static private final String OnCompleteAuthenicate = "OnCompleteAuthenicate";
    static private final String OnFailAuthenicate = "OnFailAuthenicate";

    private static final String TAG = "EventQuest";
    protected GameHelper mHelper = null;
    /**
     * getInstance builds its object with the no-arg constructor, so the shared instance requests
     * CLIENT_GAMES unless setRequestedClients runs before the helper is created.
     */
    protected int mRequestedClients = CLIENT_GAMES;
    protected boolean mDebugLog = false;
    /**
     * Static callbacks shared by the single instance. They are created in Init and are null before
     * it, so the load methods depend on Init having run.
     */
    private static EventCallback ec;
    private static QuestCallback qc;
    private static LeaderboardScoreCallback lc;
    /**
     * Static, so helper setup happens once per process even if Init is called again.
     */
    private static boolean isSetup = false;
    private ResultCallback<Quests.ClaimMilestoneResult> mClaimMilestoneResultCallback;
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static final class GoogleplayEventQuestHolder {
        public static final GoogleplayEventQuest instance = new GoogleplayEventQuest();
    }
    
    public static GoogleplayEventQuest getInstance() {
        return GoogleplayEventQuestHolder.instance;
    }

    protected GoogleplayEventQuest() {
    }

    protected GoogleplayEventQuest(int requestedClients) {
        setRequestedClients(requestedClients);
    }

    /**
     * Takes effect only before the first getGameHelper call, because the helper receives the
     * client flags when it is built.
     */
    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    /**
     * Creates the helper on first use and binds it to whatever UnityPlayer.currentActivity is at
     * that moment; later calls return the same helper even if the activity changes.
     */
    public GameHelper getGameHelper() {
        if (mHelper == null) {
            mHelper = new GameHelper(UnityPlayer.currentActivity,mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        return mHelper;
    }
    
    public GoogleApiClient getApiClient() {
        return getGameHelper().getApiClient();
    }

    protected boolean isSignedIn() {
        return getGameHelper().isSignedIn();
    }
    
    protected  void beginUserInitiatedSignIn() {
        getGameHelper().beginUserInitiatedSignIn();
    }
    
    protected void signOut() {
        getGameHelper().signOut();
    }
    
    protected void showAlert(String message) {
        getGameHelper().makeSimpleDialog(message).show();
    }

    protected void showAlert(String title, String message) {
        getGameHelper().makeSimpleDialog(title, message).show();
    }
    
    protected void enableDebugLog(boolean enabled) {
        // The flag is kept for a helper created later.
        mDebugLog = enabled;
        if(mHelper != null) {
            mHelper.enableDebugLog(enabled);
        }
        
    }

    @Deprecated
    protected void enableDebugLog(boolean enabled, String tag) {
        Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
        enableDebugLog(enabled);
    }

    protected String getInvitationId() {
        return getGameHelper().getInvitationId();
    }
    
    protected void reconnectClient() {
        getGameHelper().reconnectClient();
    }

    protected boolean hasSignInError() {
        return getGameHelper().hasSignInError();
    }
    
    protected GameHelper.SignInFailureReason getSignInError() {
        return getGameHelper().getSignInError();
    }

    @Override
    public void onSignInSucceeded() {
        Log.d(TAG, "[GoogleplayEventQuest::onSignInSuccessed]");
        // The quest listener is registered only after sign-in, so onQuestCompleted cannot fire
        // before it.
        Games.Quests.registerQuestUpdateListener(getApiClient(), this);
        sendMessage(OnCompleteAuthenicate, "");
    }

    @Override
    public void onSignInFailed() {
        Log.d(TAG, "[GoogleplayEventQuest::onSignInFailed]");  
        sendMessage(OnFailAuthenicate, "");
    }
    
    /**
     * setup(this) routes the sign-in outcome to onSignInSucceeded or onSignInFailed. A second call
     * skips setup but still replaces all callbacks and reloads events.
     */
    public void Init()
    {
        if(!isSetup)
        {
            getGameHelper().setup(this);
            isSetup = true;
        }
        else {
            Log.d(TAG, "[GoogleplayEventQuest::Init] One more Call Init isSetup true!!!!");
        }
        // Recreated on every Init; a request already pending keeps the callback it was given.
        ec = new EventCallback();
        qc = new QuestCallback();
        lc = new LeaderboardScoreCallback();
        mClaimMilestoneResultCallback = new ResultCallback<Quests.ClaimMilestoneResult>() {
            @Override
            public void onResult(Quests.ClaimMilestoneResult result) {
                onMilestoneClaimed(result);
                
            }
        };
        loadAllEvents();
    }
    
    /**
     * Adds count to the event's total. Nothing is sent when the helper reports no API client.
     */
    public void submitEvent(String id , int count) {
        if(getApiClient() != null) {
            Games.Events.increment(getApiClient(), id, count);
        }
    }
    
    public void loadAllEvents() {
        // true forces a fresh load instead of a cached one, and the answer arrives later in
        // EventCallback.
        PendingResult<Events.LoadEventsResult> pr = Games.Events.load(getApiClient(), true);
        pr.setResultCallback(ec);
    }
    
    class EventCallback implements ResultCallback {
        @Override
        public void onResult(Result result) {
            Events.LoadEventsResult r = (Events.LoadEventsResult) result;
            EventBuffer eb = r.getEvents();
            Log.i(TAG, "number of events: " + eb.getCount());
            for (int i = 0; i < eb.getCount(); i++) {
                //Not used
            }
            // Closing the buffer releases the data it holds, so it must come after the last read.
            eb.close();
        }
    }
    
    public void loadQuests() {
        int [] s =  {Quests.SELECT_ACCEPTED};
        // Only accepted quests are requested, with a forced reload; QuestCallback passes each
        // quest ID on to Unity.
        PendingResult<Quests.LoadQuestsResult> pr = Games.Quests.load(getApiClient(), s, 1, true);
        pr.setResultCallback(qc);
    }
    
    public void showQuests() {
        // The built-in quest screen lists open, completed but unclaimed, and accepted quests. It
        // is started for result with request code 0 from the Unity activity.
        int[] s = {Quests.SELECT_OPEN, Quests.SELECT_COMPLETED_UNCLAIMED, Quests.SELECT_ACCEPTED};
        Intent i = Games.Quests.getQuestsIntent(getApiClient(), s);
        UnityPlayer.currentActivity.startActivityForResult(i, 0);
    }
    
    void loadPlayerScore(String leaderId) {
        // Asks for the player's all-time public score on leaderboard leaderId;
        // LeaderboardScoreCallback reports it.
        PendingResult<Leaderboards.LoadPlayerScoreResult> pr = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), leaderId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
        pr.setResultCallback(lc);
    }
    
    class LeaderboardScoreCallback implements ResultCallback{
        @Override
        public void onResult(Result result) {
            Leaderboards.LoadPlayerScoreResult r = (Leaderboards.LoadPlayerScoreResult) result;
            LeaderboardScore s =  r.getScore();
            // A null score is reported as "0", so Unity gets a value either way. Otherwise it
            // receives the display string, not a raw number.
            if(s != null) {
                Log.d(TAG, "Leaderboard player score : "+s.getDisplayScore());
                sendMessage("OnLeaderboardScore", s.getDisplayScore());                
            }
            else {
                sendMessage("OnLeaderboardScore", "0");
            }
        }
    }
    
    class QuestCallback implements ResultCallback {
        @Override
        public void onResult(Result result) {
         Quests.LoadQuestsResult r = (Quests.LoadQuestsResult) result;
         QuestBuffer qb = r.getQuests();
         Log.i(TAG, "Number of quests: " + qb.getCount());   
         // One message per quest: three accepted quests give three onCompleteLoadQuests calls, and
         // zero quests send nothing at all.
         for (int i = 0; i < qb.getCount(); i++) {
             sendMessage("onCompleteLoadQuests", qb.get(i).getQuestId());
         }
         qb.close();
        }
     }

    @Override
    public void onQuestCompleted(Quest quest) {
        // Claims the quest's current milestone. The outcome goes to mClaimMilestoneResultCallback,
        // which Init must have set.
        Games.Quests.claim(getApiClient(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId()).setResultCallback(mClaimMilestoneResultCallback);
    }
    
    public void onMilestoneClaimed(Quests.ClaimMilestoneResult result){
        String rewardData;
        try {
            if(result.getStatus().isSuccess())
            {
                // Reward bytes are decoded as UTF-8, a charset Java always supports, so the catch
                // below does not fire in practice.
                rewardData = new String(result.getQuest().getCurrentMilestone().getCompletionRewardData(),"UTF-8");
                sendMessage("onCompleteQuestReward", rewardData);
            }else{
                Log.e(TAG,"Reward was not claimed due to error.");
                // On failure the player sees a toast as well as a log entry, and Unity receives no
                // message.
                Toast.makeText(UnityPlayer.currentActivity, "Reward was not claimed due to error.", Toast.LENGTH_LONG).show();
            }
            
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            
        }
    }
    
    /**
     * Starts interactive sign-in only when not already signed in. The outcome arrives in
     * onSignInSucceeded or onSignInFailed once Init has registered this listener.
     */
    public void Authenticate() {
        if(!isSignedIn()) {
            beginUserInitiatedSignIn();
        }
    }
    
    /**
     * Calls method on the Unity GameObject named by UNITY_TARGET_OBJECT, with msg as its single
     * string argument.
     */
    final void sendMessage(String method, String msg) {
        UnityPlayer.UnitySendMessage(UNITY_TARGET_OBJECT, method, msg);
    }
}
