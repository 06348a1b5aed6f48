/*
 * Shows a move-in checklist as a list of room types and opens the chosen room either in a details
 * pane beside the list or in a separate activity. On creation it reads the profile from the
 * application. Profiles that create checklists ask the controller for the user's move-in; other
 * profiles take the move-in held by the application. If none is found and the network is up, it
 * fetches either the submitted move-in, shown read-only, or the room types to start a new one. The
 * move-in is shared through the application object, and onDetach saves editable data and clears it
 * unless a submission has finished.
 */
package net.brilazo.yottatenant.fragments.movein;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.YottaApplication;
import net.brilazo.yottatenant.activities.movein.MoveInRoomDetailsActivity;
import net.brilazo.yottatenant.adapters.movein.MoveInUnitAreaListAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.GetMoveInResult;
import net.brilazo.yottatenant.api.result.RoomTypesResult;
import net.brilazo.yottatenant.controller.MoveInController;
import net.brilazo.yottatenant.enums.CheckListState;
import net.brilazo.yottatenant.enums.MoveInAttributeState;
import net.brilazo.yottatenant.fragments.BaseFragment;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInRoomType;
import net.brilazo.yottatenant.model.movein.MoveInRoomTypeAttributes;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the submit dialog's listener so that proceedSubmission can mark the flow as submitted
 * before the activity finishes.
 */
public class MoveInCheckListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, SubmitMoveInFragment.SubmitMoveInListener {

	private ListView unitAreaList;
	private View detailsContainer;
	/**
	 * Index of the selected room type; it starts at 0, so the first row opens on the first load in
	 * two-pane mode, and onResume reopens whatever is stored here.
	 */
	private int currentPosition;
	private ProgressBar roomsProgress;

	/**
	 * Limits the automatic row selection in updateUIwithAttributes to the first time the list is
	 * filled for this instance.
	 */
	private boolean isfirstTime = true;
	private TextView submitMovein;
	private MoveInUnitAreaListAdapter adapter;
	private MoveIn currentMoveIn;
	private MoveInController controller;
	private Profile userProfile;
	private ImageView checkListStatus;
	/**
	 * Set only by proceedSubmission; while it is true, onDetach neither saves the move-in nor
	 * clears it from the application.
	 */
	private boolean submission = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.move_in_inspection_details_layout, container, false);
		setHasOptionsMenu(true);
		controller = new MoveInController(getActivity());
		unitAreaList = (ListView) rootView
				.findViewById(R.id.moveout_arealist);
		detailsContainer = rootView.findViewById(R.id.moveout_detail_container);
		roomsProgress = (ProgressBar) rootView
				.findViewById(R.id.rooms_progress);
		checkListStatus = (ImageView) rootView
				.findViewById(R.id.checkList_status);
		submitMovein = (TextView) rootView.findViewById(R.id.submit_form);
		// Must run after the views are found, because it hides or wires them and may start
		// requests whose callbacks fill the list; initUi then shows a move-in that was available
		// without a request.
		getMoveInEssentials();
		initUi();
		return rootView;
	}

	private void getMoveInEssentials() {
		YottaApplication application = (YottaApplication) requireActivity()
				.getApplication();
		userProfile = application.getProfile();
		if (userProfile != null) {
			if (userProfile.createMoveInCheckList) {
				currentMoveIn = controller.getUserMoveIn();
				if (currentMoveIn != null) {
					// A move-in already marked ready to transmit is shown read-only.
					if (currentMoveIn.isReadyToTransmit)
						currentMoveIn.isDataEditable = false;
					application.setCurrentMoveIn(currentMoveIn);
				}

				// Profiles that create checklists submit it themselves, so the status icon is
				// hidden and the submit button is wired to completeMO.
				checkListStatus.setVisibility(View.GONE);
				submitMovein.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						completeMO();
					}
				});
			} else {
				currentMoveIn = application.getCurrentMoveIn();
				submitMovein.setVisibility(View.GONE);
			}
			// The server is asked only when no move-in was found locally; with no network the list
			// stays empty and a toast is shown.
			if (currentMoveIn == null) {
				if (Utils.isConnectedToNetwork(requireActivity())) {

					// For example, a profile that does not create checklists and whose
					// checkListStatusId is at or above PENDING's index gets the submitted copy; a
					// creator, or a lower status, gets fresh room types.
					if (!userProfile.createMoveInCheckList
							&& userProfile.checkListStatusId >= CheckListState.PENDING
									.getIndex()) {
						setStatusForCheckList(userProfile.checkListStatusId);
						getSubmittedMoveInData();
					} else {
						getRoomTypesdata();
					}
				} else
					shortToast(R.string.no_internet_connection_error);
			}
		} else {
			// Without a profile the screen cannot load anything, so the activity is closed.
			shortToast(R.string.unknown_app_state);
			requireActivity().finish();
		}
	}

	private void setStatusForCheckList(int statusId) {
		checkListStatus.setVisibility(View.VISIBLE);
		submitMovein.setVisibility(View.GONE);
		// Any other status at or above PENDING leaves the icon visible without changing its image.
		if (statusId == CheckListState.COMPLETED.getIndex())
			checkListStatus.setImageResource(R.drawable.ic_request_completed);
		else if (statusId == CheckListState.APPROVED.getIndex())
			checkListStatus.setImageResource(R.drawable.ic_approved);
	}

	private void getSubmittedMoveInData() {
		showProgress();
		APIUtils.getAPIService()
				.getMoveIndata(
						String.format("bearer %s",
								PrefManager.getString(requireActivity(),
										"TOKEN", "")))
				.enqueue(new Callback<GetMoveInResult>() {

					@Override
					public void onResponse(Call<GetMoveInResult> call,
							Response<GetMoveInResult> response) {
						cancelRoomProgress();
						// The getActivity check skips all UI work if the fragment was detached
						// while the request was in flight.
						if (response.isSuccessful() && response.body() != null
								&& getActivity() != null) {
							GetMoveInResult result = response.body();
							if (result.data != null) {
								currentMoveIn = result.data;
								// Data from the server is a submitted checklist, so it is marked
								// read-only and onDetach will not save it through the controller.
								currentMoveIn.isDataEditable = false;
								getApplication()
										.setCurrentMoveIn(currentMoveIn);
								updateUIwithAttributes();
							} else {
								shortToast(R.string.unknown_rooms);
							}
						} else {
							shortToast(R.string.bad_request);
						}
					}

					@Override
					public void onFailure(Call<GetMoveInResult> call,
							Throwable t) {
						cancelRoomProgress();
						shortToast(R.string.bad_request);
					}
				});
	}

	private void getRoomTypesdata() {
		showProgress();
		APIUtils.getAPIService()
				.getRoomTypes(
						String.format("bearer %s",
								PrefManager.getString(requireActivity(),
										"TOKEN", "")))
				.enqueue(new Callback<RoomTypesResult>() {

					@Override
					public void onResponse(Call<RoomTypesResult> call,
							Response<RoomTypesResult> response) {
						cancelRoomProgress();
						if (response.isSuccessful() && response.body() != null
								&& getActivity() != null) {
							RoomTypesResult result = response.body();
							// An empty room list is handled the same as missing data.
							if (result.data != null && result.data.size() > 0) {

								currentMoveIn = new MoveIn();
								currentMoveIn.dbaId = userProfile.dBAId;
								currentMoveIn.roomTypes = result.data;
								// Every attribute starts as GOOD and every room as done, so a
								// fresh checklist passes isCurrentMoveInReadyToComplete at once;
								// false is passed because the adapter is only built in
								// updateUIwithAttributes below.
								fillMoveInWithAnswers(false);
								if (currentMoveIn.isDataEditable)
									controller.saveMoveIn(currentMoveIn);
								if (getApplication() != null)
									getApplication().setCurrentMoveIn(
											currentMoveIn);
								updateUIwithAttributes();
							} else {
								shortToast(R.string.unknown_rooms);
							}
						} else {
							shortToast(R.string.bad_request);
						}
					}

					@Override
					public void onFailure(Call<RoomTypesResult> call,
							Throwable t) {
						// A failed room-types request only hides the progress bar and shows no
						// message.
						cancelRoomProgress();
					}
				});
	}

	private void showProgress() {
		if (roomsProgress != null)
			roomsProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Covers a move-in that was available without a request; in the other cases the network
	 * callbacks call updateUIwithAttributes themselves.
	 */
	private void initUi() {
		if (currentMoveIn != null) {
			if (roomsProgress != null)
				roomsProgress.setVisibility(View.GONE);
			updateUIwithAttributes();
		}
	}

	/**
	 * Builds a new adapter on every call and needs currentMoveIn to be non-null.
	 */
	private void updateUIwithAttributes() {

		adapter = new MoveInUnitAreaListAdapter(getActivity(),
				currentMoveIn.roomTypes, this);
		unitAreaList.setAdapter(adapter);
		unitAreaList.setOnItemClickListener(this);
		// In two-pane mode the first fill clicks the row at currentPosition so the details pane
		// has content; in single-pane mode this is skipped so no activity opens by itself.
		if (isfirstTime && detailsContainer != null) {

			// The id argument receives the first visible position, but onItemClick ignores the id,
			// so only the position matters.
			unitAreaList.performItemClick(
					unitAreaList.getChildAt(currentPosition), currentPosition,
					unitAreaList.getFirstVisiblePosition());
			unitAreaList.smoothScrollToPosition(currentPosition);
			unitAreaList.setSelection(currentPosition);
			isfirstTime = false;
			unitAreaList.setItemChecked(currentPosition, true);
		} else {
			isfirstTime = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stored so that onResume can reopen the same room.
		this.currentPosition = position;
		adapter.setSelectedPosition(position);
		navigateRoomTypeFragment(position);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAllContainers();
	}

	/**
	 * In two-pane mode the details fragment for the selected room is recreated on every resume; in
	 * single-pane mode the list rows are only redrawn.
	 */
	private void updateAllContainers() {
		// Two pane updation
		if (detailsContainer != null) {
			// The adapter stays null until move-in data is loaded, so nothing is opened before
			// that.
			if (adapter != null) {
				adapter.setSelectedPosition(currentPosition);
				navigateRoomTypeFragment(currentPosition);
			}
		} else {
			// Single pane updation
			refreshList();
		}
	}

	private void navigateRoomTypeFragment(int position) {

		// The chosen room is placed on the application object, and its roomTypeId is passed under
		// the key "moveOutAreaUnitId" in both modes.
		MoveInRoomType roomtype = adapter.getItem(position);
		((YottaApplication) requireActivity().getApplication())
				.setCurrentMoveInArea(roomtype);
		if (detailsContainer != null) {
			// Two pane mode.
			Bundle bundle = new Bundle();
			bundle.putString("moveOutAreaUnitId", roomtype.roomTypeId);
			MoveInAreaDetailsFragment fragment = new MoveInAreaDetailsFragment();
			fragment.setArguments(bundle);
			navigateFragment(fragment,
					MoveInAreaDetailsFragment.class.getSimpleName(), null,
					R.id.moveout_detail_container, false);
		} else {
			// Single pane mode.
			Intent intent = new Intent(getActivity(),
					MoveInRoomDetailsActivity.class);
			intent.putExtra("moveOutAreaUnitId",
					roomtype.roomTypeId);
			startActivity(intent);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After a submission the activity finishes without saving or clearing; otherwise editable
		// data is persisted and the shared move-in is set to null.
		if (!submission) {
			YottaApplication application = (YottaApplication) requireActivity()
					.getApplication();
			if (currentMoveIn != null && currentMoveIn.isDataEditable)
				controller.saveMoveIn(currentMoveIn);
			application.setCurrentMoveIn(null);
		}
	}

	public void refreshList() {
		if (adapter != null)
			adapter.refreshList();
	}

	/**
	 * True only when every room type's state is true; an empty room list also counts as complete.
	 * For example, three rooms with one false state give false.
	 */
	private boolean isCurrentMoveInReadyToComplete() {
		boolean readyToComplete = true;
		for (MoveInRoomType type : currentMoveIn.roomTypes) {
			if (!type.state)
				readyToComplete = false;
		}
		return readyToComplete;
	}

	private void completeMO() {
		// The application's copy is saved before the submit dialog opens. The dialog cannot be
		// dismissed, so the user must go through it. A move-in not loaded yet is not complete.
		if (currentMoveIn != null && isCurrentMoveInReadyToComplete()) {
			((YottaApplication) requireActivity().getApplication())
					.saveCurrentMoveIn();
			SubmitMoveInFragment fragment = new SubmitMoveInFragment();
			fragment.setSubmitEssentials(this);
			fragment.setCancelable(false);
			fragment.show(requireActivity().getFragmentManager(),
					"SubmitMoveinFragment");
		} else {
			shortToast(R.string.in_complete_move_in);
		}
	}

	/**
	 * Marks every attribute of every room type as ok and each room type as
	 * completed.
	 */

	private void fillMoveInWithAnswers(boolean updateUi) {
		if (currentMoveIn != null) {
			for (MoveInRoomType type : currentMoveIn.roomTypes) {
				for (MoveInRoomTypeAttributes attribute : type.attributes) {
					attribute.state = MoveInAttributeState.GOOD;// set ok flag for each attribute.
				}
				type.state = true;
			}
		}
		// Passing true requires the adapter to exist, which is the case only after
		// updateUIwithAttributes has run.
		if (updateUi) {
			adapter.refreshList();
		}
	}

	/**
	 * Saves the application's move-in on a background thread through SaveMoAsync.
	 */
	public void saveCurrentMoveIn() {
		new SaveMoAsync().execute();
	}

	class SaveMoAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// If the fragment is no longer attached, the save is skipped.
			if (getActivity() != null) {
				((YottaApplication) getActivity().getApplication())
						.saveCurrentMoveIn();
			}
			return null;
		}
	}

	@Override
	public void proceedSubmission() {
		// Set before finishing so that onDetach skips both saving and clearing the shared move-in.
		submission = true;
		requireActivity().finish();
	}

	private void cancelRoomProgress() {
		if (roomsProgress != null)
			roomsProgress.setVisibility(View.GONE);
	}
}
