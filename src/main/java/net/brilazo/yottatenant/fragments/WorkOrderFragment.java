/*
 * Lists the signed-in user's work orders and opens one, or a new one, in NewWorkOrderActivity.
 * Loading first resolves a Profile, because the options menu offers creation only to an eligible
 * profile, and then fetches the work orders with the saved token. A chosen or new work order is
 * passed on by storing it as the application's current work order before the activity starts. A
 * RESULT_OK from that activity, or a local broadcast with the WORKORDER_RECEIVER action, reloads
 * the list.
 */
package net.brilazo.yottatenant.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.NewWorkOrderActivity;
import net.brilazo.yottatenant.adapters.WorkOrderListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.ProfileResult;
import net.brilazo.yottatenant.api.result.WorkOrderResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.enums.ResidentStatusType;
import net.brilazo.yottatenant.enums.WorkOrderState;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.model.WorkOrderMedia;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkOrderFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Action of the local broadcasts that trigger a reload. The receiver is registered in onResume
	 * and unregistered in onDestroy.
	 */
	public static final String WORKORDER_RECEIVER = "UPDATE_RECEIVER";
	private ListView workOrders;
	private ProgressBar progressBar;
	private WorkOrderListAdapter adapter;
	private TextView noDataView;
	private Profile profile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_order_layout, container, false);
		getSupportActionBar().setTitle(R.string.workorders);

		progressBar = (ProgressBar) view.findViewById(R.id.wo_progress);
		noDataView = (TextView) view.findViewById(R.id.no_data_view);
		setHasOptionsMenu(true);
		workOrders = (ListView) view.findViewById(R.id.work_orders);
		workOrders.setOnItemClickListener(this);
		// The bar starts hidden. Each network call shows it and each of its callbacks hides it
		// again.
		manageProgressBar(View.GONE);
		getUserWorkOrders();
		return view;
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getUserWorkOrders();
		}
	};

	/**
	 * The profile cached in the application is used first, then the stored one. Otherwise it is
	 * fetched before the work orders, since the options menu depends on it.
	 */
	private void getUserWorkOrders() {

		profile = getApplication().getProfile();

		if (profile == null) {
			profile = new ProfileController(getActivity()).getProfile(PrefManager.getString(requireActivity(), "USERID", ""));
			if (profile == null) {
				getProfile();
			} else {
				getWorkOrders();
			}
		} else {
			getWorkOrders();
		}
	}

	private void getProfile() {

		if (Utils.isConnectedToNetwork(requireActivity())) {
			noDataView.setVisibility(View.GONE);
			manageProgressBar(View.VISIBLE);
			// The saved token is sent as a "bearer <token>" authorization value, the same way
			// getWorkOrders sends it.
			APIUtils.getAPIService().getUserProfile(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", ""))).enqueue(new Callback<ProfileResult>() {
				@Override
				public void onResponse(Call<ProfileResult> call, Response<ProfileResult> response) {
					manageProgressBar(View.GONE);
					// isAdded guards against a response arriving after the fragment is detached,
					// when requireActivity would throw IllegalStateException.
					if (isAdded()) {
						// If the profile call fails or is unsuccessful, work orders are never
						// fetched and the list stays empty.
						if (response.isSuccessful() && response.body() != null && response.body().successful) {
							profile = response.body().data;
							// The menu was built without a profile, so it is built again.
							requireActivity().invalidateOptionsMenu();
							getWorkOrders();
							if (profile != null && getActivity() != null) {
								// Storing the profile lets later loads find it through
								// ProfileController without this network call.
								new ProfileController(getActivity()).saveProfile(profile);
							}
						}
					}
				}

				@Override
				public void onFailure(Call<ProfileResult> call, Throwable t) {
					manageProgressBar(View.GONE);
				}
			});
		} else {
			shortToast(R.string.no_internet_connection_error);
		}
	}

	private void getWorkOrders() {
		if (Utils.isConnectedToNetwork(requireActivity())) {
			noDataView.setVisibility(View.GONE);
			manageProgressBar(View.VISIBLE);
			APIUtils.getAPIService().getWorkOrders(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", ""))).enqueue(new Callback<WorkOrderResult>() {
				@Override
				public void onResponse(Call<WorkOrderResult> call, Response<WorkOrderResult> response) {
					manageProgressBar(View.GONE);
					// Three outcomes: a non-empty list replaces the adapter, empty or null data
					// shows the no-data view, and HTTP 401 also shows it and runs
					// checkIfTokenExpired. Any other unsuccessful code only hides the progress
					// bar.
					if (isAdded() && response.isSuccessful() && response.body() != null && response.body().successful) {
						List<WorkOrder> data = response.body().data;

						if (data != null && data.size() > 0) {
							adapter = new WorkOrderListAdapter(getActivity(), data);
							workOrders.setAdapter(adapter);
						} else {
							noDataView.setVisibility(View.VISIBLE);
						}
					} else if (response.code() == 401) {
						noDataView.setVisibility(View.VISIBLE);
						checkIfTokenExpired();
					}
				}

				@Override
				public void onFailure(Call<WorkOrderResult> call, Throwable t) {
					manageProgressBar(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				}
			});
		} else {
			shortToast(R.string.no_internet_connection_error);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Marking the order VIEW and giving it an empty WorkOrderMedia before storing it matters
		// because the audio fragment reads this current work order. A state other than NEW makes
		// it show both grids without add buttons.
		WorkOrder workOrder = adapter.getItem(position);
		workOrder.state = WorkOrderState.VIEW;
		workOrder.media = new WorkOrderMedia();
		getApplication().setCurrentWorkOrder(workOrder);
		startWorkOrder();
	}

	private void startWorkOrder() {
		// onActivityResult matches 2002 to reload the list.
		startActivityForResult(new Intent(getActivity(), NewWorkOrderActivity.class), 2002);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the profile is still loading no menu is added. getProfile invalidates the menu
		// once it arrives, so this runs again.
		if (profile != null) {
			if (isUserAllowedToCreate()) {
				inflater.inflate(R.menu.work_order_options, menu);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private boolean isUserAllowedToCreate() {
		// All three conditions must hold: lease status not PENDING_INITIAL, active, and resident
		// status CURRENT. The ids are strings parsed as ints, so a null or non-numeric id throws
		// NumberFormatException.
		return Integer.parseInt(profile.leaseStatusId) != ProfileStatusType.PENDING_INITIAL && profile.isActive && Integer.parseInt(profile.residentStatusId) == ResidentStatusType.CURRENT;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.new_work_order) {
			YottaApplication application = getApplication();
			// A new work order comes from the application and is stored as current, the same
			// hand-off as a tapped item.
			application.setCurrentWorkOrder(application.createWorkOrder());
			startWorkOrder();
		}
		return super.onOptionsItemSelected(item);
	}

	public void manageProgressBar(int action) {
		progressBar.setVisibility(action);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter(WORKORDER_RECEIVER));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2002 && resultCode == Activity.RESULT_OK) {
			// The old list is detached before refetching, so stale rows are not shown while the
			// new load runs.
			workOrders.setAdapter(null);
			workOrders.invalidate();
			getWorkOrders();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
