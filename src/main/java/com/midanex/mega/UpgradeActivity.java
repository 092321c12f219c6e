/*
 * onCreate wires up the list and starts loadPlans, whose callback fills plans and the adapter in
 * the same order, so a tapped position maps straight to its Plan. A tap fetches the payment URL
 * for that plan's hash and price and hands it to Util.openUrl. Both server calls show a
 * non-cancelable progress dialog until their callback arrives.
 */
package com.midanex.mega;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the plans MegaApi.getPricing returns; picking one asks MegaApi.getPaymentUrl for the
 * pay page and opens it in the browser. Nothing here marks the account as paid: that is up to
 * the server once the payment is done.
 */
public class UpgradeActivity extends PinActivity implements AdapterView.OnItemClickListener {

	private ListView planList;
	/**
	 * Kept in step with the adapter rows: index i here is row i on screen.
	 */
	private List<Plan> plans = new ArrayList<Plan>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);

		planList = (ListView) findViewById(R.id.upgrade_plans);
		planList.setOnItemClickListener(this);

		loadPlans();
	}

	private void loadPlans() {
		final ProgressDialog progress = Util.createProgress(this, R.string.upgrade_loading_plans);
		progress.show();
		MegaApi.getPricing(new MegaApi.GenericObjectListener() {
			@Override
			public void onResult(Object responseObject, MegaError error) {
				// as in AccountActivity: a failing dismiss means the activity has gone
				try {
					progress.dismiss();
				} catch (IllegalArgumentException e) {
					log("failed to hide dialog");
					// Stops before touching the views or dialogs of an activity that is no longer
					// attached.
					return;
				}
				if (error == null) {
					try {
						showPlans((JSONArray) responseObject);
						return;
					} catch (JSONException e) {
						// Malformed plan data is reported like a bad server reply and falls
						// through to the finishing error dialog.
						error = MegaError.RESPONSE_ENCODING_ERROR;
					}
				}
				// A failed plan load closes the screen once the user taps OK, since there is then
				// nothing to pick.
				Util.getErrorAlertDialogFinish(error, UpgradeActivity.this).show();
			}
		});
	}

	/**
	 * Each plan is an array: [id, account type, storage GB, transfer GB, months, price, currency].
	 */
	private void showPlans(JSONArray array) throws JSONException {
		plans.clear();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			JSONArray item = array.getJSONArray(i);
			Plan plan = new Plan();
			plan.hash = item.getString(0);
			// The price is parsed as a number for the payment call, while the title shows field 5
			// as text.
			plan.price = item.getDouble(5);
			plans.add(plan);
			titles.add(getString(R.string.upgrade_plan, item.getInt(1), item.getInt(2),
					item.getInt(3), item.getInt(4), item.getString(5), item.getString(6)));
		}
		planList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Plan plan = plans.get(position);
		final ProgressDialog progress = Util.createProgress(this, R.string.upgrade_getting_payment_page);
		progress.show();
		MegaApi.getPaymentUrl(plan.hash, plan.price, new MegaApi.GenericObjectListener() {
			@Override
			public void onResult(Object url, MegaError error) {
				try {
					progress.dismiss();
				} catch (IllegalArgumentException e) {
					log("failed to hide dialog");
					return;
				}
				if (error != null) {
					// Here the screen stays open, so another plan can be tried.
					Util.getErrorAlertDialog(error, UpgradeActivity.this).show();
				} else {
					Util.openUrl(UpgradeActivity.this, (String) url);
				}
			}
		});
	}

	private static class Plan {
		String hash;
		double price;
	}

	public static void log(String message) {
		Util.log("UpgradeActivity", message);
	}
}
