/*
 * Shows payment details and payment locations for one of two services, chosen by an intent extra,
 * on a map centred around the property. onCreate reads MAP_DETAILS, sets the title and fills four
 * text views from the app's profile, then requests the map asynchronously. onMapReady later reads
 * the same mapDetails and profile fields to place markers and fit the camera. Without a profile
 * the activity shows a toast and finishes without requesting the map.
 */
package net.brilazo.yottatenant.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.MoneygramLocation;
import net.brilazo.yottatenant.model.Profile;
import net.brilazo.yottatenant.model.WesternUnionLocation;
import net.brilazo.yottatenant.utils.Utils;

public class MapsActivity extends AppCompactBaseActivity implements OnMapReadyCallback {

    /**
     * Intent extra key. A missing extra defaults to SHOW_MOVEYGRAM. onCreate treats any other
     * value like SHOW_WESTERNUNION, while onMapReady adds location markers only for the two exact
     * values.
     */
    public static final String MAP_DETAILS = "map_details";
    public static final int SHOW_MOVEYGRAM = 1;
    public static final int SHOW_WESTERNUNION = 2;


    /**
     * Kept in a field because onMapReady runs later and must branch the same way onCreate did.
     */
    private int mapDetails;

    private Profile profile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        mapDetails = getIntent().getIntExtra(MAP_DETAILS, SHOW_MOVEYGRAM);
        if (mapDetails == SHOW_MOVEYGRAM)
            setTitle(R.string.money_gram);
        else
            setTitle(R.string.western_union);

        profile = getApp().getProfile();
        if (profile != null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // onMapReady is delivered asynchronously, which is why it reads mapDetails and profile
            // from fields rather than locals.
            mapFragment.getMapAsync(this);

            if (mapDetails == SHOW_MOVEYGRAM) {
                double amountToPay;
                // The amount is totalDue plus futureBalance, plus the move-in prorates string
                // parsed as a double when that flag is set. For example, totalDue 500, prorates
                // "120.50" and futureBalance 0 give 620.5. A non-numeric prorates string makes
                // parseDouble throw NumberFormatException.
                if (profile.moneyGramData.showMoveInProrates) {
                    amountToPay = profile.rentAccountLedgerSummary.totalDue + Double.parseDouble
                            (profile.moneyGramData.moveInProrates) + profile.rentAccountLedgerSummary.futureBalance;
                } else {
                    amountToPay = profile.rentAccountLedgerSummary.totalDue + profile
                            .rentAccountLedgerSummary.futureBalance;
                }
                ((TextView)findViewById
                        (R.id.amount_to_pay)).setText(String.format(Locale.ENGLISH,"%s %s", getString(R.string
                        .amount_to_pay), Utils.getSpannableText(amountToPay)));
                ((TextView)findViewById
                        (R.id.money_receive_code)).setText(String.format("%s %s",getString(R.string.money_gram_receive_code), profile.moneyGramData.moneyGramReceiveCode));

                ((TextView)findViewById
                        (R.id.account_number)).setText(String.format("%s %s",getString(R.string
                        .account_number_bill), profile.moneyGramData.accountNumber));

                ((TextView)findViewById
                        (R.id.company_name)).setText(String.format("%s %s",getString(R.string
                        .management_company), profile.moneyGramData.companyName));
            } else {
                ((TextView)findViewById
                        (R.id.amount_to_pay)).setText(String.format(Locale.ENGLISH, "%s %s", getString(R.string
                        .amount_to_pay), Utils.getSpannableText(profile.westernUnionData.amountToPay)));
                // Only the first mode fills the receive code view, so it is hidden here rather
                // than left showing placeholder text.
                findViewById
                        (R.id.money_receive_code).setVisibility(View.GONE);
                ((TextView)findViewById
                        (R.id.account_number)).setText(String.format("%s %s",getString(R.string
                        .account_number_bill), profile.westernUnionData.accountNumber));

                ((TextView)findViewById
                        (R.id.company_name)).setText(String.format("%s %s",getString(R.string
                        .management_company), profile.westernUnionData.companyName));
            }

        } else{
            // Because the map is never requested on this path, onMapReady cannot run with a null
            // profile.
            shortToast(R.string.unknown_app_state);
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Collects every marker position so the camera can fit all of them at once.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Location markers are added only when the list for the chosen mode is non-null and
        // non-empty. Title and snippet are set only when they are non-null.
        if (mapDetails == SHOW_MOVEYGRAM && profile.moneyGramData.moneygramLocations != null && profile.moneyGramData.moneygramLocations.size() > 0) {
            for (MoneygramLocation location: profile.moneyGramData.moneygramLocations) {
                LatLng latLng = new LatLng(location.latitude, location.longitude);
                MarkerOptions options = new MarkerOptions().position(latLng);
                if (location.locationName != null)
                    options.title(location.locationName);
                if (location.address != null)
                    options.snippet(location.address);
                googleMap.addMarker(options);
                builder.include(latLng);
            }
        } else if (mapDetails == SHOW_WESTERNUNION && profile.westernUnionData.westernUnionLocations != null && profile.westernUnionData.westernUnionLocations.size() > 0) {
            for (WesternUnionLocation location: profile.westernUnionData.westernUnionLocations) {
                LatLng latLng = new LatLng(location.latitude, location.longitude);
                MarkerOptions options = new MarkerOptions().position(latLng);
                if (location.locationName != null)
                    options.title(location.locationName);
                if (location.address != null)
                    options.snippet(location.address);
                googleMap.addMarker(options);
                builder.include(latLng);
            }
        }

        // The property marker is always added with its own pin icon. This guarantees the bounds
        // builder has at least one point, since LatLngBounds.Builder.build throws when it has
        // none.
        LatLng latLng = new LatLng(profile.latitude, profile.longitude);
        MarkerOptions options = new MarkerOptions().position(latLng);
        options.title(profile.dBAName);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_circle));


        googleMap.addMarker(options);

        builder.include(latLng);
        // Passing the full screen size explicitly to newLatLngBounds, with zero padding, lets the
        // bounds be applied without waiting for the map view's own layout size.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes this screen; super is still called afterwards for every item.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_maps;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }
}
