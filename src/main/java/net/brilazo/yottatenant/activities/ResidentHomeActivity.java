/*
 * Runs the resident's main screen: a navigation drawer of sections, the dashboard shown first, and
 * switching between the user's units. The profile arrives through an EventBus UpdateProfileEvent
 * and is held in profile; drawer clicks and unit changes are refused until it is set.
 * showMultiUnitsScreen checks the stored refresh token and then takes one of two paths. If the
 * token is present, it opens UserUnitsFragment, whose selectUnit leads to doRelogin, the
 * changeUnit call and onChangeUnit. Otherwise it offers a relogin that unregisters the device push
 * token before cleanUpAndRelogin. The master table is fetched once when none is cached, and
 * EventBus registration in onCreate is paired with unregistering in onDestroy.
 */
package net.brilazo.yottatenant.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.adapters.NavigationDrawerAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.controller.MasterTableController;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.NavigationDrawerOptions;
import net.brilazo.yottatenant.events.PaymentsDissabledEvent;
import net.brilazo.yottatenant.events.UpdateProfileEvent;
import net.brilazo.yottatenant.fragments.DashboardFragment;
import net.brilazo.yottatenant.fragments.PaymentsFragment;
import net.brilazo.yottatenant.fragments.UserUnitsFragment;
import net.brilazo.yottatenant.model.APIError;
import net.brilazo.yottatenant.model.DeviceTokenModel;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.UserUnits;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;
import net.brilazo.yottatenant.utils.YLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResidentHomeActivity extends AppCompactBaseActivity implements AdapterView.OnItemClickListener, UserUnitsFragment.UnitSelectedListener {
	private static final String TAG = ResidentHomeActivity.class.getSimpleName();
	private DrawerLayout mDrawerLayout;
	private ListView leftNagigationList;
	private LinearLayout leftNavdrawerLayout;
	private NavigationDrawerAdapter navigationAdapter;
	/**
	 * Shared by inactiveGCMUser and doRelogin; cancelProgress closes whichever dialog was shown
	 * last.
	 */
	private ProgressDialog pd;
	private ActionBarDrawerToggle actionBarDrawerToggle;
	/**
	 * Set only by updateProfileData, and null until an UpdateProfileEvent with a profile arrives;
	 * onItemClick and doRelogin both check it.
	 */
	private Profile profile;
	private MasterTableController masterController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUi();
		// Registered after initUi, so an UpdateProfileEvent handled by updateProfileData finds
		// navigationAdapter already created.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void initUi() {
		leftNavdrawerLayout = (LinearLayout) findViewById(R.id.drawer_container);
		leftNagigationList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,toolbar, R.string.app_name,
				R.string.app_name);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mDrawerLayout.addDrawerListener(actionBarDrawerToggle);
		// The default drawer indicator is off and a menu icon is used instead, so toolbar clicks
		// reach the listener below, which opens or closes the drawer by hand.
		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		actionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_menu_icon);
		actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				if (drawer.isDrawerOpen(GravityCompat.START)) {
					drawer.closeDrawer(GravityCompat.START);
				} else {
					drawer.openDrawer(GravityCompat.START);
				}
			}
		});
		actionBarDrawerToggle.syncState();
		navigationAdapter = new NavigationDrawerAdapter(this);
		leftNagigationList.setAdapter(navigationAdapter);
		leftNagigationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		leftNagigationList.setOnItemClickListener(this);
		// The dashboard is shown before the master table check, so the screen does not wait on
		// that network call.
		loadDefaultFragment();
		masterController = new MasterTableController(this);
		// The master table is requested only when none is stored locally. A successful response
		// with a body is saved; any failure is ignored and retried on the next initUi.
		if(masterController.getMasterTable() == null){
			getMasterDetails();
		}
	}

	public void showMultiUnitsScreen() {
		mDrawerLayout.closeDrawer(leftNavdrawerLayout);
		ProfileController profileController =	new ProfileController(this);
		List<Login> tokens = profileController.getTokenDetails();
		// Only the first stored token is checked. With no tokens at all, nothing happens beyond
		// closing the drawer.
		if(tokens != null && tokens.size() > 0){
			if (tokens.get(0).refresh_token != null) {
				startUnitChangeProcess();
			} else {
				showReloginDialog();
			}
		}

	}

	private void showReloginDialog() {
		AlertDialog.Builder mReloginDialog = new AlertDialog.Builder(this);
		mReloginDialog.setMessage(R.string.relogin_message);
		mReloginDialog.setPositiveButton(getString(R.string.relogin), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cleanUpforRelogin();
			}
		});
		mReloginDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		mReloginDialog.show();
	}


	private void startUnitChangeProcess() {
		UserUnitsFragment unitsFragment = UserUnitsFragment.newInstance();
		unitsFragment.setUnitSelectedListener(this);
		unitsFragment.show(getFragmentManager(), "Units Fragment");
	}

	public void loadDefaultFragment() {
		// Position 0 is highlighted as the dashboard entry to match the fragment loaded next.
		navigationAdapter.setSelection(0);
		navigateFragment(new DashboardFragment(), DashboardFragment.class.getSimpleName(), null, false);
	}

	public void loadPaymentFragment() {
		navigationAdapter.setSelection(NavigationDrawerOptions.PAYMENTS.getIndex());
		navigateFragment(new PaymentsFragment(), PaymentsFragment.class.getSimpleName(), null, false);
	}


	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		actionBarDrawerToggle.syncState();
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBarDrawerToggle.onConfigurationChanged(newConfig);

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NavigationDrawerOptions option = navigationAdapter.getItem(position);
		Fragment fragment;
		try {
			// Until a profile exists, or while the activity is finishing, a drawer click only
			// shows a toast and does not navigate.
			if (profile == null || isFinishing()) {
				longToast(getString(R.string.unknown_app_state));
			} else {
				// Payments are blocked in two ways, checked in order: the late-fee flag first,
				// then both online methods being off. For example, credit card allowed with
				// e-check off still opens payments.
				if (option.getIndex() == NavigationDrawerOptions.PAYMENTS.getIndex() && profile.disablePaymentAfterLateFeeDay) {
					showLateFeeAlert();
					mDrawerLayout.closeDrawer(leftNavdrawerLayout);
				} else if (option.getIndex() == NavigationDrawerOptions.PAYMENTS.getIndex() && !profile.allowCreditCardOnline && !profile.allowECheckOnline) {
					shortToast(getString(R.string.online_payment_dissabled));
					mDrawerLayout.closeDrawer(leftNavdrawerLayout);
				} else {
					// The fragment is created by reflection from the option's class, so that class
					// needs a public no-argument constructor. Any failure is printed and swallowed
					// by the catch below.
					fragment = (Fragment) option.getFragmentClass().newInstance();
					navigateFragment(fragment, option.getFragmentClass().getSimpleName(), null, false);
					mDrawerLayout.closeDrawer(leftNavdrawerLayout);
					navigationAdapter.setSelection(position);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void getMasterDetails() {
		// A missing token falls back to "", which gives a bare "bearer " header.
		String token = PrefManager.getString(this, "TOKEN", "");
		APIUtils.getAPIService().getMasterTableDetails(String.format("bearer %s", token)).enqueue(new Callback<MasterTable>() {
			@Override
			public void onResponse(Call<MasterTable> call, Response<MasterTable> response) {
				if (response.isSuccessful()) {
					if (response.body() != null){
						masterController.saveMasterTable(response.body());
					}
				}
			}

			@Override
			public void onFailure(Call<MasterTable> call, Throwable t) {

			}
		});
	}

	public void updateProfileData(Profile profile) {
		try {
			this.profile = profile;
			// The drawer is trimmed to what the profile allows; an exception here is only logged,
			// and profile stays assigned.
			navigationAdapter.hideUnwantedItems(profile);
		} catch (Exception e) {
			YLog.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (leftNagigationList != null && leftNagigationList.getAdapter() != null) {
			// Only when the drawer has more than two items: push_type 2 opens position 1 and any
			// other value opens position 0. Going through performItemClick runs onItemClick, so
			// the profile and payment checks still apply.
			if (leftNagigationList.getAdapter().getCount() > 2) {
				int pushType = intent.getIntExtra("push_type", 0);
				if (pushType == 1) {
					leftNagigationList.performItemClick(leftNagigationList.getAdapter().getView(0, null, null), 0, leftNagigationList.getItemIdAtPosition(0));
				}else if(pushType == 2){
					leftNagigationList.performItemClick(leftNagigationList.getAdapter().getView(1, null, null), 1, leftNagigationList.getItemIdAtPosition(1));
				}else{
					leftNagigationList.performItemClick(leftNagigationList.getAdapter().getView(0, null, null), 0, leftNagigationList.getItemIdAtPosition(0));
				}
			}
		}
		YLog.e("ResidentHomeActivity", "onNewIntentCalled");
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_resident_main;
	}

	@Override
	protected int getToolbarResource() {
		return R.id.activity_main_toolbar;
	}


	public void cleanUpforRelogin() {
		// When offline, nothing is cleared and the user stays signed in.
		if (Utils.isConnectedToNetwork(this)) {
			inactiveGCMUser();
		} else {
			shortToast(R.string.no_internet_connection_error);
		}
	}


	private void inactiveGCMUser() {
		String gcmToken = PrefManager.getString(this, "gcm_token", null);
		String token = PrefManager.getString(this, "TOKEN", "");
		// Without a stored push token there is nothing to unregister, so cleanUpAndRelogin runs at
		// once.
		if (gcmToken != null) {
			pd = ProgressDialog.show(this, null, getString(R.string.loading));
			DeviceTokenModel model = new DeviceTokenModel();
			model.deviceToken = gcmToken;
			model.platformId = 1;
			APIUtils.getAPIService().removeUserDevice(String.format("bearer %s", token), "application/json", model).enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					cancelProgress();
					if (response.isSuccessful()) {
						// Both successful and error responses continue to cleanUpAndRelogin. Only
						// a network failure (onFailure) leaves the user signed in, with the
						// progress dialog closed.
						cleanUpAndRelogin();
					} else {
						if (response.errorBody() != null) {
							Gson gson = new Gson();
							Type type = new TypeToken<APIError>() {
							}.getType();
							// A body that is not JSON, such as a gateway's error page, shows try_later.
							APIError apiError = null;
							try {
								apiError = gson.fromJson(response.errorBody().charStream(), type);
							} catch (Exception e) {
								e.printStackTrace();
								longToast(getString(R.string.try_later));
							}
							if (apiError != null) {
								longToast(apiError.Message);
							}
						}
						cleanUpAndRelogin();
					}
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					cancelProgress();
				}
			});
		} else {
			cleanUpAndRelogin();
		}
	}

	public void showLateFeeAlert() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.late_fee_title);
		adb.setMessage(R.string.late_fee_restriction);
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}

	@Subscribe
	public void onMessageEvent(PaymentsDissabledEvent event) {
		showLateFeeAlert();
	}

	@Subscribe
	public void onMessageEvent(UpdateProfileEvent event) {
		if (event.profile != null) {
			updateProfileData(event.profile);
		}
	}


	@Override
	public void selectUnit(UserUnits unit) {
		// Called by UserUnitsFragment with the unit the user picked.
		doRelogin(unit.unitId);
	}

	private void cancelProgress() {
		if (pd != null) {
			pd.cancel();
		}
	}

	private void doRelogin(int id) {
		// A unit picked before the profile has arrived is refused, as drawer clicks are.
		if (profile == null) {
			longToast(getString(R.string.unknown_app_state));
			return;
		}
		// The dialog cannot be dismissed by the user; it closes only through cancelProgress in
		// either callback.
		pd = ProgressDialog.show(this, "", "Changing Unit", true, false);
		ProfileController profileController =new ProfileController(this);
		// Reads the first stored token without checking the list. showMultiUnitsScreen checked
		// that token's refresh_token before opening the unit picker.
		String refresh_token = profileController.getTokenDetails().get(0).refresh_token;
		// Swaps the refresh token for a login scoped to the chosen unit, sending the profile email
		// and unit id as a form-encoded refresh_token grant.
		APIUtils.getAPIService().changeUnit(profile.email, id, "refresh_token", refresh_token, "application/x-www-form-urlencoded", "utf-8").enqueue(new Callback<Login>() {
			@Override
			public void onResponse(Call<Login> call, Response<Login> response) {
				cancelProgress();
				if (response.isSuccessful()) {
					if (response.body() != null) {
						Login login = response.body();
						// Only a successful response with a body switches the unit. An error body
						// shows its message as a toast, and the current login is kept.
						onChangeUnit(login);
					}
				} else {
					if (response.errorBody() != null) {
						Gson gson = new Gson();
						Type type = new TypeToken<APIError>() {
						}.getType();
						// A body that is not JSON, such as a gateway's error page, shows try_later.
						APIError apiError = null;
						try {
							apiError = gson.fromJson(response.errorBody().charStream(), type);
						} catch (Exception e) {
							e.printStackTrace();
							longToast(getString(R.string.try_later));
						}
						if (apiError != null) {
							longToast(apiError.Message);
						}
					}
				}
			}

			@Override
			public void onFailure(Call<Login> call, Throwable t) {
				cancelProgress();
			}
		});
	}

	private void onChangeUnit(Login login) {
		// Preferences are saved first so postGCMTokenToServer reads the new TOKEN when it builds
		// its bearer header.
		PrefManager.saveBool(this, "IS_LOGGED_IN", true);
		PrefManager.saveString(this, "USERID", login.userName);
		PrefManager.saveString(this, "TOKEN", login.access_token);
		new ProfileController(this).saveTokenDetails(login);
		// Local move-in data is cleared so none carries over from the previous unit.
		new MoveInController(this).clearLocalMoveIn();
		((YottaApplication)getApplication()).setUserId(login.userName);
		postGCMTokenToServer();
		// After a unit switch the screen returns to the dashboard.
		loadDefaultFragment();
	}


	public void postGCMTokenToServer(){
		// With no stored push token, nothing is sent.
		String gcmToken = PrefManager.getString(this, "gcm_token", null);
		String token = PrefManager.getString(this, "TOKEN", "");
		if (gcmToken != null) {
			DeviceTokenModel model = new DeviceTokenModel();
			model.deviceToken = gcmToken;
			model.platformId = 1;
			APIUtils.getAPIService().insertUserDevice(String.format("bearer %s", token), "application/json", model).enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					if(response.isSuccessful()){
						// The sentTokenToServer flag is set only on success; a failed or rejected
						// call leaves it unchanged.
						PrefManager.saveBool(getApplicationContext(), "sentTokenToServer", true);
					}
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {

				}
			});
		}
	}
}
