/*
 * Lets the user pick a station, then a colony, then a house from three linked spinners filled by
 * server lookups, and saves the house details the server confirms on submit. loadStations fills
 * the station spinner, seeds the other two with placeholder entries and then attaches the station
 * listener; each real station choice fetches colonies and attaches the colony listener, and each
 * real colony choice fetches houses. Every request posts the same stored and device values plus
 * the choices made so far. Each request shows the loading overlay while it is in flight and hides
 * it on reply or error. submitSelection checks the three choices in order, posts them, stores the
 * returned details, and then leaves the screen in a way set by the "Mode" argument and a stored
 * value.
 */
package in.gov.seltetia.mes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.ApplicationController;
import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import unnamed.CryptoUtil;

public class mes_set_home extends Fragment {

	private Spinner stationSpinner,colonySpinner,houseSpinner;

	private ArrayAdapter stationAdapter,colonyAdapter,houseAdapter;

	RelativeLayout loadingLayout;

	private TextView infoText;
    /**
     * Set from the "Mode" argument in setupViews, so the 9 here only holds before that. 0 gives
     * the title without a leading space and, after a successful submit, starts MainActivity and
     * finishes the host activity; any other value keeps the host activity.
     */
    int mode=9;
	/**
	 * commit writes before returning, so the house details are stored by the time submitSelection
	 * starts another screen.
	 */
	public static void savePreferenceData(Context context, String key, String value) {
		SharedPreferences.Editor prefs = context
				.getSharedPreferences("SHARED_PREFERENCE_DATA", Context.MODE_PRIVATE)
				.edit();
		prefs.putString(key, value);
		prefs.commit();
	}
	/**
	 * Reads the "Hasher" preferences file and returns defaultValue when the key is absent. Each
	 * lookup request sends the result as it comes back.
	 */
	public static String readHasherValue(String key, String defaultValue,Context context) {
		Context context2 = context.getApplicationContext();
		SharedPreferences prefs = context
				.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Same lookup as the static form, but it goes through getContext(). That is only non-null
	 * while the fragment is attached, so it may only be called then, as submitSelection does from
	 * a click and from a reply that first checks the context.
	 */
	public String readHasherValue(String key, String defaultValue) {
		Context context2 = getContext();
		SharedPreferences prefs = getContext()
				.getSharedPreferences("Hasher", Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mes_apply_set_home,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupViews reads getArguments(), so the fragment must be created with an arguments
		// Bundle. A Bundle without "Mode" yields 0 from getInt, which is the mode==0 path.
		setupViews();
	}

	void setupViews() {
		mode =getArguments().getInt("Mode");
		// The toolbar, button, overlay, spinners and text are all looked up through the host
		// activity, not through the inflated view.
		Toolbar tool=getActivity().findViewById(R.id.toolbar);
		if(mode==0){
			getActivity().setTitle("Home Details");
			tool.setTitle("Home Details");
		}
		else {
			getActivity().setTitle(" Home Details");
			tool.setTitle(" Home Details");
		}
		// The host activity's floating button is hidden while this screen is shown.
		FloatingActionButton fab = getActivity().findViewById(R.id.fab);
		fab.setVisibility(View.GONE);

		loadingLayout=getActivity().findViewById(R.id.framer);
		loadingLayout.setVisibility(View.GONE);
		stationSpinner=getActivity().findViewById(R.id.stationSpinner);

		colonySpinner=getActivity().findViewById(R.id.colonySpinner);

		houseSpinner=getActivity().findViewById(R.id.houseSpinner);

		infoText=getActivity().findViewById(R.id.infoText);

		// The station request starts at once. The colony and house lists are only refilled once
		// its reply has attached the station listener.
		loadStations();

		Button submit=getActivity().findViewById(R.id.okBtn);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSelection();
			}
		});

	}

	void loadStations(){
		// The overlay stays visible until either the reply or the error listener hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		JSONObject jsonObject = new JSONObject();
		CryptoUtil crypto=new CryptoUtil();
		// Only the first two entries of the generated array are used, as zero_Value and
		// negative_Value, so the array needs at least two.
		String[] valueArray = crypto.generateKeys(getContext().getApplicationContext());
		try {
			jsonObject.put("zero_Value", valueArray[0]);
			jsonObject.put("negative_Value", valueArray[1]);
			jsonObject.put("t1", readHasherValue("Devak","",getContext()));
			jsonObject.put("t2", readHasherValue("Vellanad","",getContext()));
			// The device's ANDROID_ID from Settings.Secure is sent as positive_Value.
			jsonObject.put("positive_Value",
					Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonObject.put("first_Value", readHasherValue("sree","",getContext()));
			jsonObject.put("second_Value", readHasherValue("tree","",getContext()));
			jsonObject.put("third_Value", readHasherValue("free","",getContext()));
		} catch (JSONException e) {
		}
		String getUrl="https://portal.example/app_api/mesComplaint/getstn.php?pipe=72";
		// Volley's JsonObjectRequest sends POST when a body is given, and it delivers both
		// listeners on the main thread, so the listeners can touch views directly.
		JsonObjectRequest json = new JsonObjectRequest(getUrl, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Process the JSON
						loadingLayout
								.setVisibility(View.GONE);
						// The overlay is hidden first. If the fragment has since been detached,
						// the rest is skipped so that no adapter or toast is built without a
						// context.
						if (getContext() == null) return;
						try {
							// success is compared case-insensitively, so "true" and "TRUE" both
							// pass. A missing success or station key throws JSONException and ends
							// in the same toast as a false value.
							if (response.getString("success")
									.equalsIgnoreCase("true")) {

								JSONArray stnArray = response
										.getJSONArray("station");

								List<String> stnNameArrayList = new ArrayList<String>();
								List<String> subNameArrayList = new ArrayList<String>();
								List<String> catNameArrayList = new ArrayList<String>();

								// The placeholder text must match the string that
								// setStationListener and submitSelection compare against, or a
								// placeholder choice would be sent as a real station.
								String _data = "Select stn...";

								stnNameArrayList.add(0, _data);
								subNameArrayList.add(0, "Select colony");
								catNameArrayList.add(0, "Select House Name");
								// Server entries are shifted one place past the placeholder. For
								// example, two stations A and B give the list "Select stn...", A,
								// B.
								for (int i = 0; i < stnArray.length(); i++) {
									JSONObject data = stnArray.getJSONObject(i);
									// The value is discarded, but a missing "stn" still throws
									// here. That sends control to the catch, so one bad entry
									// fails the whole list.
									data.getString("stn");
									stnNameArrayList.add(i + 1, stnArray
											.getJSONObject(i).getString("stn"));
								}


								loadingLayout
										.setVisibility(View.GONE);

								//  Creating adapter for spinner
								stationAdapter = new ArrayAdapter(
										getContext(),R.layout.support_simple_spinner_dropdown_item, stnNameArrayList);
								// Drop down layout style
								stationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								// attaching data adapter to spinner
								stationSpinner.setAdapter(stationAdapter);

								// The colony and house spinners get one-entry placeholder lists,
								// so submitSelection can read a selected item from them before any
								// station is picked.
								colonyAdapter=new ArrayAdapter(getContext(),R.layout.support_simple_spinner_dropdown_item,subNameArrayList);
								colonySpinner.setAdapter(colonyAdapter);

								houseAdapter=new ArrayAdapter(getContext(),R.layout.support_simple_spinner_dropdown_item,catNameArrayList);
								houseSpinner.setAdapter(houseAdapter);
								// The listener is attached only after the adapter is set. The
								// spinner then reports its placeholder selection, which the
								// listener skips.
								setStationListener();

							} else {
								Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

							}
						} catch (JSONException e) {
							Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// handle error
				if (getContext() != null)
					Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
				loadingLayout
						.setVisibility(View.GONE);


			}
		});
		// Queue the request

		ApplicationController.getInstance().addToRequestQueue(json);
	}

	void setStationListener(){
		stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The placeholder is skipped, so choosing it again sends nothing and leaves the
				// current colony list in place.
				String item=stationSpinner.getSelectedItem().toString().trim();
				if(!item.contentEquals("Select stn..."))
				{
					loadingLayout.setVisibility(View.VISIBLE);
					JSONObject jsonObject = new JSONObject();
					CryptoUtil crypto = new CryptoUtil();
					String[] valueArray = crypto.generateKeys(getContext().getApplicationContext());
					try {
						jsonObject.put("zero_Value", valueArray[0]);
						jsonObject.put("negative_Value", valueArray[1]);
						jsonObject.put("t1", readHasherValue("Devak", "", getContext()));
						jsonObject.put("t2", readHasherValue("Vellanad", "", getContext()));
						jsonObject.put("positive_Value",
								Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
						jsonObject.put("first_Value", readHasherValue("sree", "", getContext()));
						jsonObject.put("second_Value", readHasherValue("tree", "", getContext()));
						jsonObject.put("third_Value", readHasherValue("free", "", getContext()));
						// The station name is sent trimmed, exactly as the spinner shows it.
						jsonObject.put("station", item);
					} catch (JSONException e) {
					}
					String getUrl = "https://portal.example/app_api/mesComplaint/getcolony.php?pipe=72";
					JsonObjectRequest json = new JsonObjectRequest(getUrl, jsonObject,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									// Process the JSON
									loadingLayout
											.setVisibility(View.GONE);
									if (getContext() == null) return;
									// A reply for a station no longer chosen is dropped.
									if (!item.contentEquals(stationSpinner.getSelectedItem().toString().trim())) return;
									try {
										if (response.getString("success")
												.equalsIgnoreCase("true")) {

											JSONArray stnArray = response
													.getJSONArray("station");

											List<String> subNameArrayList = new ArrayList<String>();

											String _data = "Select colony";

											subNameArrayList.add(0, _data);

											// The same shifting applies. For example, three
											// colonies make a four-entry list with "Select colony"
											// at index 0.
											for (int i = 0; i < stnArray.length(); i++) {
												JSONObject data = stnArray.getJSONObject(i);
												data.getString("colony_name");

												subNameArrayList.add(i + 1, stnArray
														.getJSONObject(i).getString("colony_name"));

											}

											//  Creating adapter for spinner
											colonyAdapter = new ArrayAdapter(
													getContext(), R.layout.support_simple_spinner_dropdown_item, subNameArrayList);
											// Drop down layout style
											colonyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											// attaching data adapter to spinner
											colonySpinner.setAdapter(colonyAdapter);
											// This runs after each successful colony load and
											// replaces the previous colony listener. House lookups
											// therefore only start once a server colony list is in
											// place.
											setColonyListener();



										} else {
											Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

										}
									} catch (JSONException e) {
										Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

									}

								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// handle error
							if (getContext() != null)
								Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
							loadingLayout
									.setVisibility(View.GONE);


						}
					});
					// Queue the request

					ApplicationController.getInstance().addToRequestQueue(json);
				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}
	void setColonyListener(){
		colonySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The station is read when the colony is chosen, so the house lookup uses
				// whichever station is shown at that moment.
				String stnItem=stationSpinner.getSelectedItem().toString().trim();
				String item=colonySpinner.getSelectedItem().toString().trim();
				if(!item.contentEquals("Select colony"))
				{
					loadingLayout.setVisibility(View.VISIBLE);
					JSONObject jsonObject = new JSONObject();
					CryptoUtil crypto = new CryptoUtil();
					String[] valueArray = crypto.generateKeys(getContext().getApplicationContext());
					try {
						jsonObject.put("zero_Value", valueArray[0]);
						jsonObject.put("negative_Value", valueArray[1]);
						jsonObject.put("t1", readHasherValue("Devak", "", getContext()));
						jsonObject.put("t2", readHasherValue("Vellanad", "", getContext()));
						jsonObject.put("positive_Value",
								Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
						jsonObject.put("first_Value", readHasherValue("sree", "", getContext()));
						jsonObject.put("second_Value", readHasherValue("tree", "", getContext()));
						jsonObject.put("third_Value", readHasherValue("free", "", getContext()));
						jsonObject.put("station", stnItem);
						jsonObject.put("colony_name", item);
					} catch (JSONException e) {
					}
					// The body carries both the station and the colony, under "station" and
					// "colony_name".
					String getUrl = "https://portal.example/app_api/mesComplaint/gethousedtls.php?pipe=72";
					JsonObjectRequest json = new JsonObjectRequest(getUrl, jsonObject,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									// Process the JSON
									loadingLayout
											.setVisibility(View.GONE);
									if (getContext() == null) return;
									try {
										if (response.getString("success")
												.equalsIgnoreCase("true")) {

											// Houses arrive as an array under the key
											// "colony_name". Each entry supplies its name in
											// "du_name".
											JSONArray stnArray = response
													.getJSONArray("colony_name");

											List<String> subNameArrayList = new ArrayList<String>();

											String _data = "Select House Name";

											subNameArrayList.add(0, _data);

											for (int i = 0; i < stnArray.length(); i++) {
												JSONObject data = stnArray.getJSONObject(i);
												data.getString("du_name");

												subNameArrayList.add(i + 1, stnArray
														.getJSONObject(i).getString("du_name"));

											}

											//  Creating adapter for spinner
											houseAdapter = new ArrayAdapter(
													getContext(), R.layout.support_simple_spinner_dropdown_item, subNameArrayList);
											// Drop down layout style - list view with radio button
											houseAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
											// attaching data adapter to spinner
											houseSpinner.setAdapter(houseAdapter);




										} else {
											Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

										}
									} catch (JSONException e) {
										Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

									}

								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// handle error
							if (getContext() != null)
								Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
							loadingLayout
									.setVisibility(View.GONE);


						}
					});
					// Queue the request

					ApplicationController.getInstance().addToRequestQueue(json);
				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}


	/**
	 * Runs from the OK button. It sends a request only when none of the three spinners still shows
	 * its placeholder.
	 */
	void submitSelection(){
		String stnItem=stationSpinner.getSelectedItem().toString().trim();
		String colonyItem=colonySpinner.getSelectedItem().toString().trim();
		String houseItem=houseSpinner.getSelectedItem().toString().trim();
		// The checks run station, then colony, then house, and only the first failure is shown.
		// For example, with a station and colony chosen but the house still at its placeholder,
		// only the "Select House Name" toast appears.
		if(stnItem.contentEquals("Select stn...")){
			Toast.makeText(getContext(),"Select station",Toast.LENGTH_LONG).show();
		}
		else if(colonyItem.contentEquals("Select colony")){
			Toast.makeText(getContext(),"Select colony",Toast.LENGTH_LONG).show();
		}
		else if(houseItem.contentEquals("Select House Name")){
			Toast.makeText(getContext(),"Select House Name",Toast.LENGTH_LONG).show();
		}else
		{loadingLayout.setVisibility(View.VISIBLE);
			JSONObject jsonObject=new JSONObject();
			CryptoUtil crypto=new CryptoUtil();
			String[] valueArray=crypto.generateKeys(getContext().getApplicationContext());
			try {
				Map<String, String> params = new HashMap<String, String>();
				jsonObject.put("zero_Value", valueArray[0]);
				jsonObject.put("negative_Value",valueArray[1]);
				// This uses the instance lookup, which needs the fragment attached; a click can
				// only come while it is.
				jsonObject.put("t1",readHasherValue("Devak",""));
				jsonObject.put("t2",readHasherValue("Vellanad",""));

				jsonObject.put("positive_Value",
						Settings.Secure.getString(getContext().getContentResolver(),			Settings.Secure.ANDROID_ID));
				// The choices go under "station", "colony" and "du_name". This body has no
				// first_Value to third_Value entries, unlike the lookups.
				jsonObject.put("station",stnItem);
				jsonObject.put("colony",colonyItem);
				jsonObject.put("du_name",houseItem);

			} catch (JSONException e1) {
			}
			String checkUrl="https://portal.example/app_api/mesComplaint/checkdtls.php?pipe=72";
			JsonObjectRequest req=new JsonObjectRequest(checkUrl, jsonObject,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Process the JSON
							loadingLayout.setVisibility(View.GONE);
							loadingLayout.setVisibility(View.GONE);
							if (getContext() == null) return;
							try {
								if (response.getString("success").equalsIgnoreCase("true")) {
									// The confirmed details come from the mes_details object in
									// the reply, not from the spinner texts.
									JSONObject house=response.getJSONObject("mes_details");
									// The keys come from string resources, and each value is
									// written as soon as it is read. If "ge" is missing, stn,
									// colony_name and du_name are already saved when the throw
									// lands in the catch and its toast.
									savePreferenceData(getContext(),getString(R.string.houseName),
											house.getString("stn"));
									savePreferenceData(getContext(),getString(R.string.houseColony),
											house.getString("colony_name"));
									savePreferenceData(getContext(),getString(R.string.houseMESNAme),
											house.getString("du_name"));
									savePreferenceData(getContext(),getString(R.string.isGatedCommunity),
											house.getString("ge"));
									Toast.makeText(getContext(),"House Name updated Successfully",Toast.LENGTH_LONG).show();
									// With mode 0 the host activity is finished after MainActivity
									// starts, so Back does not return here.
									if(mode==0){
										Intent mIntent = new Intent(getContext(), MainActivity.class);

										startActivity(mIntent);
										getActivity().finish();
										return;
									}
									else {
										// The next screen depends on the length of the stored
										// "meLimit" value. A 10-character value starts
										// MainActivity and keeps this activity. An empty value, as
										// when the key is absent, has length 0 and opens
										// mes_apply_00 instead.
										if (readHasherValue("meLimit", "").length() > 9) {
											Intent mIntent = new Intent(getContext(), MainActivity.class);

											startActivity(mIntent);
											return;
										} else {
											// The fragment replaces main_content and is added to
											// the back stack, so Back returns to this screen.
											getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_content,
													new mes_apply_00()).addToBackStack(null).commit();
											return;
										}
									}
								}
								else{
									// A reply with success not equal to "true" leaves the saved
									// preferences as they were.
									Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

								}
							}catch(
									JSONException e)
							{
								Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();

							}
						}}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// handle error
					if (getContext() != null)
						Toast.makeText(getContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
					// The overlay is hidden even when the fragment is detached, while the toast is
					// only shown with a context.
					loadingLayout.setVisibility(View.GONE);
				}
			});
			// Queue the request
			ApplicationController.getInstance().addToRequestQueue(req);

		}
	}
}
