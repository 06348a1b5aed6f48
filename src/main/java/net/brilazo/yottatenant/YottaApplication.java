/*
 * Holds the app's in-memory session state: the signed-in user id and profile, and the work order,
 * feedback, move-in, move-in area and lease that the screens are currently working on. Activities
 * reach it through getApplication, and the base activities cast it in getApp, so a value set by
 * one screen is read by the next for as long as the process lives. Only saveCurrentMoveIn writes
 * anything out, by passing the move-in to MoveInController. At startup it installs multidex,
 * forces the light theme and registers notification channels. The move-in helpers rely on
 * setCurrentMoveIn and setCurrentMoveInArea having been called first.
 */
package net.brilazo.yottatenant;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.HashMap;
import java.util.Map;

import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.model.feedback.Feedback;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.model.renewal.DayDetails;

public class YottaApplication extends MultiDexApplication {

    private Feedback currentFeedback;

    private WorkOrder currentWorkOrder;

    private Profile profile;
    private String userId;

    private MoveIn currentMoveIn;

    private MoveInRoomType currentMoveInUnitArea;

    private DayDetails selectedLease;

    /**
     * Scroll offsets keyed by area id, so each move-in area can restore its own position.
     * setScrollHeight(String, int) writes it and getScroolHeight(String) reads it.
     */
    private Map<String, Integer> scrollmap = new HashMap<>();

    /**
     * The last offset set by either setter, whatever area it came from.
     */
    private int scrollHeight ;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run in attachBaseContext, before any class outside the primary dex
        // is loaded. On runtimes with native multidex it does nothing.
        MultiDex.install(base);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Pins every screen to the day theme, whatever the system dark mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // The channels that push notices and request submissions post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("message_channel", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel("submit_request", "Requests", NotificationManager.IMPORTANCE_LOW));
        }
    }


    public void setUserId(String id){
        this.userId = id;
    }

    public String getSignedInUserId(){
        return userId;
    }
    public  void  setProfile(Profile profile){
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    public WorkOrder getCurrentWorkOrder() {
        return currentWorkOrder;
    }

    public void setCurrentWorkOrder(WorkOrder currentWorkOrder) {
        this.currentWorkOrder = currentWorkOrder;
    }

    /**
     * Returns a new WorkOrder that is not stored anywhere. Pass it to setCurrentWorkOrder to make
     * it current.
     */
    public WorkOrder createWorkOrder() {
        return new WorkOrder();
    }

    public Feedback getCurrentFeedback() {
        return currentFeedback;
    }

    public void setCurrentFeedback(Feedback currentFeedback) {
        this.currentFeedback = currentFeedback;
    }

    public MoveIn getCurrentMoveIn() {
        return currentMoveIn;
    }

    public void setCurrentMoveIn(MoveIn currentMoveIn) {
        this.currentMoveIn = currentMoveIn;
    }

    public void setCurrentMoveInArea( MoveInRoomType currentMoveInArea){
        this.currentMoveInUnitArea = currentMoveInArea;
    }
    public MoveInRoomType getCurrentMOUnitArea(){
        return this.currentMoveInUnitArea;
    }

    /**
     * Saves only when a move-in is set and its isDataEditable flag is true, and otherwise does
     * nothing. The controller is built on the application context so it holds no activity.
     */
    public void saveCurrentMoveIn(){
        MoveInController controller = new MoveInController(getApplicationContext());
        if(currentMoveIn != null && currentMoveIn.isDataEditable) {
            controller.saveMoveIn(getCurrentMoveIn());
        }
    }


    /**
     * Writes the comment to every attribute of the current area whose attributeId matches ignoring
     * case, so "A1" also matches "a1". All matches are updated, not just the first. It requires
     * setCurrentMoveInArea to have been called with an area whose attributes list is non-null,
     * because both are dereferenced directly.
     */
    public void saveComment(String attributeId, String comment)
    {
        for(MoveInRoomTypeAttributes attr: currentMoveInUnitArea.attributes){
            if(attr.attributeId.equalsIgnoreCase(attributeId))
                attr.comments = comment;
        }

    }

    public void setScrollHeight(int scrollHeight)
    {
        this.scrollHeight = scrollHeight;
    }

    /**
     * Stores the offset for the area and also as the last global offset, so getScroolHeight()
     * returns it too.
     */
    public void  setScrollHeight(String areaId, int scrollHeight){
        scrollmap.put(areaId, scrollHeight);
        this.scrollHeight = scrollHeight;
    }

    public int getScroolHeight()
    {
        return this.scrollHeight;
    }

    /**
     * Returns 0 for an area never recorded. For example, after setScrollHeight("x", 120),
     * getScroolHeight("x") gives 120 and getScroolHeight("y") gives 0.
     */
    public int getScroolHeight(String areaId)
    {
        int  scrollHeight = 0;
        if(scrollmap.size() > 0) {
            if (scrollmap.containsKey(areaId))
                scrollHeight = scrollmap.get(areaId);
        }
        return  scrollHeight;
    }

    public DayDetails getSelectedLease() {
        return selectedLease;
    }

    public void setSelectedLease(DayDetails selectedLease) {
        this.selectedLease = selectedLease;
    }
}
