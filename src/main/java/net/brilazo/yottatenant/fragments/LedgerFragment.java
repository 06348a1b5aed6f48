/*
 * Shows the tenant's ledger periods as swipeable pages built by LedgerViewPagerAdapter.
 * onCreateView hides the pager and calls updateData. updateData looks for a profile in the
 * application, then in local storage through ProfileController, and fetches it from the server
 * only when neither has one; it then requests the periods. Periods returned by the server are
 * reversed, and the pager opens on its last page. When the server returns no periods and the lease
 * is still pending its first payment, a single default period is shown; otherwise a toast reports
 * no ledger data. Each request carries the stored token as a bearer header, and a 401 goes to
 * checkIfTokenExpired.
 */
package net.brilazo.yottatenant.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.adapters.LedgerViewPagerAdapter;
import net.brilazo.yottatenant.api.APIUtils;
import net.brilazo.yottatenant.api.result.LedgerPeriodResult;
import net.brilazo.yottatenant.api.result.ProfileResult;
import net.brilazo.yottatenant.controller.ProfileController;
import net.brilazo.yottatenant.enums.ProfileStatusType;
import net.brilazo.yottatenant.model.LedgerPeriod;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.utils.PrefManager;
import net.brilazo.yottatenant.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LedgerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    protected static final String TAG = LedgerFragment.class.getSimpleName();


    private ViewPager mViewPager;
    private ProgressBar progressBar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ledger_layout, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.ledger_progress);
        // getSupportActionBar comes from BaseFragment, and the title is set again each time the
        // view is created.
        getSupportActionBar().setTitle(R.string.ledger);
        mViewPager = (ViewPager) view.findViewById(R.id.ledger_view_pager);
        // The pager stays invisible until setViewPager has periods to show, so an empty or failed
        // response leaves it hidden.
        mViewPager.setVisibility(View.INVISIBLE);
        // Progress starts hidden; the request methods show it themselves, and each of their
        // callback paths hides it again.
        hideProgress();
        updateData();
        return view;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    public void getLedgerPeriods() {
        // Without a connection no request is made and only a toast is shown.
        if (Utils.isConnectedToNetwork(requireActivity())) {
            showProgress();
            APIUtils.getAPIService()
                    .getLedgerPeriods(String.format("bearer %s", PrefManager.getString(requireActivity(),
                            "TOKEN", "")))
                    .enqueue(new Callback<LedgerPeriodResult>() {
                        @Override
                        public void onResponse(Call<LedgerPeriodResult> call, Response<LedgerPeriodResult> response) {
                            hideProgress();
                            // Results are dropped once the fragment has no activity, but
                            // hideProgress above runs either way.
                            if (getActivity() != null) {
                                if (response.isSuccessful() && response.body() != null) {

                                    List<LedgerPeriod> ledgerPeriodList = response.body().data;
                                    if (ledgerPeriodList != null && ledgerPeriodList.size() > 0) {
                                        // reverseList copies the list before reversing it, so the
                                        // response list is not reordered. Example: server order
                                        // [A, B, C] becomes [C, B, A], and setViewPager opens on
                                        // the last page, A.
                                        setViewPager(reverseList(ledgerPeriodList));
                                    } else {
                                        if (ledgerPeriodList == null) {
                                            ledgerPeriodList = new ArrayList<>();
                                        }
                                        // Reads the profile field that updateData or the
                                        // getProfile callback set before this request was made.
                                        if(Integer.parseInt(profile.leaseStatusId)==ProfileStatusType.PENDING_INITIAL&&ledgerPeriodList.size()==0){
                                            ledgerPeriodList.add(LedgerPeriod.getDefaulfPeriod());
                                            setViewPager(reverseList(ledgerPeriodList));
                                        }else{
                                            shortToast(R.string.no_ledger_data);
                                        }
                                    }
                                } else if (response.code() == 401) {
                                    checkIfTokenExpired();
                                }

                            }
                        }

                        @Override
                        public void onFailure(Call<LedgerPeriodResult> call, Throwable t) {
                            hideProgress();
                        }
                    });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }
    /**
     * Set by updateData or by the getProfile callback, and read when the server returns no
     * periods.
     */
    private Profile profile;
    /**
     * Uses the cached profile when present, else the stored one. Without either, getProfile()
     * loads it over the network and then requests periods.
     */
    private void updateData() {
        // The application's in-memory profile is checked first; the stored lookup keyed by the
        // USERID preference is the fallback.
        profile = getApplication().getProfile();
        if(profile==null){
            profile = new ProfileController(getActivity()).getProfile(PrefManager.getString(requireActivity(),"USERID",""));
        }
        if (profile != null) {
            getLedgerPeriods();
        } else {
            getProfile();
        }

    }


    private void setViewPager(List<LedgerPeriod> ledgerPeriods) {
        mViewPager.setVisibility(View.VISIBLE);
        // getChildFragmentManager ties the page fragments to this fragment's lifecycle rather than
        // the activity's.
        LedgerViewPagerAdapter adapter = new LedgerViewPagerAdapter(getChildFragmentManager(), ledgerPeriods);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(this);
        // Opens on index size - 1: with three periods the pager starts on index 2, which after the
        // reversal is the first period the server sent.
        mViewPager.setCurrentItem(ledgerPeriods.size() - 1);

    }

    private void getProfile() {
        if (Utils.isConnectedToNetwork(requireActivity())) {
            showProgress();
            APIUtils
                    .getAPIService()
                    .getUserProfile(String.format("bearer %s", PrefManager.getString(requireActivity(), "TOKEN", "")))
                    .enqueue(new Callback<ProfileResult>() {
                        @Override
                        public void onResponse(Call<ProfileResult> call, Response<ProfileResult> response) {
                            hideProgress();
                            if (response.isSuccessful() && response.body() != null && response.body().successful) {
                                // The field is assigned before getLedgerPeriods is called, since
                                // its empty-period branch reads profile.
                                profile = response.body().data;
                                if (getActivity() != null) {
                                    getLedgerPeriods();
                                    ProfileController profileController = new ProfileController(getActivity());
                                    // The fetched profile is saved through ProfileController, the
                                    // same controller updateData falls back to.
                                    profileController.saveProfile(profile);
                                }
                            } else {
                                if (response.code() == 401) {
                                    checkIfTokenExpired();
                                } else {
                                    shortToast(R.string.error);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ProfileResult> call, Throwable t) {
                            hideProgress();
                            shortToast(R.string.error);
                        }
                    });
        } else {
            shortToast(R.string.no_internet_connection_error);
        }
    }

    /**
     * Returns a reversed copy, or null for a null or empty list; in this class the callers only
     * pass lists with at least one entry.
     */
    private ArrayList<LedgerPeriod> reverseList(List<LedgerPeriod> ledgerPeriodList) {
        if (ledgerPeriodList == null || ledgerPeriodList.isEmpty()) {
            return null;
        } else {
            ArrayList<LedgerPeriod> reverseLedgerPeriod;
            reverseLedgerPeriod = new ArrayList<>(ledgerPeriodList);
            Collections.reverse(reverseLedgerPeriod);
            return reverseLedgerPeriod;
        }
    }
}
