/*
 * Shows the rent breakdown for a lease renewal. onCreate reads a RenewalBillingDetails object,
 * sent as JSON in the intent, and fills three summary amounts. It then highlights the summary row
 * the caller picked and builds a five-column detail table. addItemsToDetailsTable walks the
 * billing details, asking addItemsToTable for one row each and keeping running sums, then hands
 * those sums to addTotalRowForDetails for a bold totals row. Every amount is formatted as "$ %.2f"
 * with Locale.ENGLISH, so 1234.5 shows as "$ 1234.50" on any device locale.
 */
package net.brilazo.yottatenant.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.Locale;

import net.brilazo.yottatenant.R;
import net.brilazo.yottatenant.model.renewal.RenewBillingDetail;
import net.brilazo.yottatenant.model.renewal.RenewalBillingDetails;
import net.brilazo.yottatenant.utils.YLog;

public class RenewalProratesActivity extends AppCompactBaseActivity {
	private TableLayout table;
	/**
	 * Intent extra key for the billing details as a JSON string, which Gson parses in onCreate.
	 */
	public static final String PRORATES = "prorates";
	/**
	 * Intent extra key for the summary row to highlight: 1, 2 or 3. A missing extra means 1, and
	 * any other value highlights nothing.
	 */
	public static final String ROW_ID = "row_id";
	private RenewalBillingDetails details;
	private int rowId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This class never sets a content view, so the findViewById calls below rely on the layout
		// being in place once super.onCreate returns.
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		if(ab != null){
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.prorates_rent);
		}
		String data = getIntent().getStringExtra(PRORATES);
		// The lines below dereference details at once, so the PRORATES extra must hold JSON for a
		// RenewalBillingDetails.
		details = new Gson().fromJson(data, RenewalBillingDetails.class);
		rowId = getIntent().getIntExtra(ROW_ID,1);
		YLog.d("Details", "" + details.monthlyRecurringBill);
		table = (TableLayout) findViewById(R.id.prorates_table_layout);
		TextView tv = (TextView) findViewById(R.id.net_rent);
		tv.setText(String.format(Locale.ENGLISH,"$ %.2f",details.leaseRent));
		tv =(TextView) findViewById(R.id.net_billing);
		tv.setText(String.format(Locale.ENGLISH,"$ %.2f",details.monthlyRecurringBill));
		tv =(TextView) findViewById(R.id.renewal_prorate);
		tv.setText(String.format(Locale.ENGLISH,"$ %.2f",details.moveInProrateAmount));
		// highlight the row the user came from
		if (rowId == 1) {
			findViewById(R.id.net_container).setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
		} else if (rowId == 2) {
			findViewById(R.id.monthly_container).setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
		} else if (rowId == 3) {
			findViewById(R.id.prorate_container).setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
		}
		// Each detail row and the totals row are appended to the table in list order, so the
		// totals always come last.
		addItemsToDetailsTable();

	}

	private void addItemsToDetailsTable() {
		// The sums are floats built up row by row: amounts 100.25 and 50.50 give a totals cell of
		// "$ 150.75".
		float totalRent = 0, totalTax = 0, totalAmount = 0;

		for (RenewBillingDetail renewalProrate : details.billingDetails) {
			addItemsToTable(renewalProrate);
			totalRent += renewalProrate.amount;
			totalTax += renewalProrate.taxAmount;
			totalAmount += renewalProrate.totalAmount;
		}
		addTotalRowForDetails(totalRent,totalTax,totalAmount);
	}

	private void addTotalRowForDetails(float totalRent, float totalTax, float totalAmount) {
		LayoutInflater inflater = getLayoutInflater();
		TableRow row = (TableRow) inflater.inflate(R.layout.template_table_content_row, table, false);
		// Totals use the same five column slots as detail rows, but column 1 (description) is left
		// empty so the sums stay under their columns.
		for (int i = 0; i < 5; i++) {
			LinearLayout content = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, row, false);
			switch (i) {
				case 0:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(R.string.total);
					break;
				case 2:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(String.format(Locale.ENGLISH,"$ %.2f", totalRent));
					break;
				case 3:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(String.format(Locale.ENGLISH,"$ %.2f", totalTax));
					break;
				case 4:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(String.format(Locale.ENGLISH,"$ %.2f", totalAmount));
					break;

			}
			((TextView) content.findViewById(R.id.wo_coloumn_content)).setTypeface(null, Typeface.BOLD);
			row.addView(content);
		}
		// Like each detail row, the totals row ends with a column separator and is followed by a
		// horizontal divider view in the table.
		View columnSpacer = inflater.inflate(R.layout.coloumn_separator, row, false);
		row.addView(columnSpacer);
		table.addView(row);

		View horizontalView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
		table.addView(horizontalView);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_renew_prorates;
	}

	@Override
	protected int getToolbarResource() {
		return R.id.activity_main_toolbar;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow closes this screen; the item is still passed on to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Builds one table row for a single billing detail: code, description, amount, tax and total,
	 * in that order, followed by a separator and a divider.
	 */
	private void addItemsToTable(RenewBillingDetail monthlyRecurring) {
		LayoutInflater inflater = getLayoutInflater();
		TableRow row = (TableRow) inflater.inflate(R.layout.template_table_content_row, table, false);
		for (int i = 0; i < 5; i++) {
			LinearLayout content = (LinearLayout) inflater.inflate(R.layout.template_coloumn_content, row, false);
			switch (i) {
				case 0:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(monthlyRecurring.code);
					break;
				case 1:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(monthlyRecurring.description);
					break;
				case 2:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(String.format(Locale.ENGLISH,"$ %.2f", monthlyRecurring.amount));
					break;
				case 3:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(String.format(Locale.ENGLISH,"$ %.2f", monthlyRecurring.taxAmount));
					break;
				case 4:
					((TextView) content.findViewById(R.id.wo_coloumn_content)).setText(String.format(Locale.ENGLISH,"$ %.2f", monthlyRecurring.totalAmount));
					break;

			}
			row.addView(content);
		}
		View columnSpacer = inflater.inflate(R.layout.coloumn_separator, row, false);
		row.addView(columnSpacer);
		table.addView(row);

		View horizontalView = inflater.inflate(R.layout.simple_horizontal_view, table, false);
		table.addView(horizontalView);
	}

}
