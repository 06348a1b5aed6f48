/*
 * Stores the Profile and Login records through the inherited dbService. Profiles are found by
 * userId or as the first stored row, and updates replace the row for the same userId. Saving a
 * Login first clears every stored Login.
 */
package net.brilazo.yottatenant.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottatenant.db.DbController;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.model.Profile;

public class ProfileController extends DbController{
	
	public ProfileController(Context context) {
		super(context);
	}

	public synchronized void saveProfile(Profile profile){
		dbService.save(profile);
	}

	public Profile getProfile(String userId){
		 return dbService.getResultById(Profile.class,"userId", userId);
	}
	
	public Profile getProfile(){
		List<Profile> profileList = dbService.getResults(Profile.class);
		Profile profile = null;
		if(profileList!=null && profileList.size()>0){
			profile = profileList.get(0);
		}
		return profile;
	}
	
	public void updateProfile(Profile profile){
        // profile.userId must be set; the row for that id is fetched and deleted, then the new
        // profile is saved.
        dbService.deleteObject(getProfile(profile.userId));
        dbService.save(profile);
	}

	public void deleteProfile(Profile profile){
		// Deletes every row with this userId, so duplicate rows for one user are all removed.
		List<Profile> profileList = dbService.getResultsById(Profile.class,"userId", profile.userId);
        for (Profile each :profileList)
        {
            dbService.deleteObject(each);
        }
	}

    public void saveTokenDetails(Login login) {
        cleanLoginDetails();
        dbService.save(login);
    }

    public List<Login> getTokenDetails(){
        return dbService.getResults(Login.class);
    }
    public void cleanLoginDetails() {
        dbService.delete(Login.class);
    }

}
