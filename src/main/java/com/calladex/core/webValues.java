/*
 * Keeps server reference lists (salutations, area codes, countries, districts and shop settings)
 * in the app's private SharedPreferences, named after the package, and turns them back into maps
 * and lists on request. Constructing with load_data true starts a background thread that fetches
 * each list and stores the raw response text under its key. The getters only read that store and
 * never fetch. Nothing orders the two, so a getter called before the thread finishes sees the
 * previous stored text or, on first run, an empty result.
 */
package com.calladex.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class webValues {
	private Context mContext = null;
	public webValues(Context context) {
		mContext = context;
	}
	public webValues(Context context, boolean load_data) {
		mContext = context;
		// The thread is started and not joined, so the constructor returns before any download
		// ends.
		if ( load_data ) new Thread(new checkReady()).start();
	}
	// Downloads default values from the API into shared preferences
	private class checkReady implements Runnable {
		/**
		 * Assigned at the start of run; checkReading relies on it being set.
		 */
		SharedPreferences prefs = null;
		private void checkReading(String type, String url) {
			checkReading(type, url, false);
		}

		private void checkReading(String type, String url, boolean force_update) {
			// A key that is already stored is skipped unless force_update is set. The response is
			// stored only if its text contains "success" anywhere, so a failed request leaves the
			// earlier value in place.
			if (prefs.contains(type) == false || force_update) {
				ArrayList<String> param = new ArrayList<String>();
				String result = CommonUtil.doPost(mContext, url, param);
				if (result.contains("success")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(type, result);
					editor.commit();
				}
			}
		}
		@Override
		public void run () {
			prefs = mContext.getSharedPreferences(mContext.getPackageName(),Context.MODE_PRIVATE);

			checkReading("default_Salutation", defaultValues.kAPIPath("/api/get_salutation/"));
			checkReading("default_areacode", defaultValues.kAPIPath("/api/get_phone_areacode/"));
			checkReading("default_country", defaultValues.kAPIPath("/api/countries/"));
			checkReading("default_district", defaultValues.kAPIPath("/api/hk_district/"));
			// The only list fetched on every run, so shop settings refresh each time while the
			// others stay as first stored.
			checkReading("shop_settings", defaultValues.kAPIPath("/api/shop_settings/"), true);
		}
	}
	private mJSONObject getDefaultSetting(String type) {
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(),Context.MODE_PRIVATE);
		if ( prefs.contains(type) ) {
			String settings = prefs.getString(type, "");
			return new mJSONObject(settings);
		}
		// null only when the key was never stored. Stored text that does not parse gives a wrapper
		// whose reads return defaults.
		return null;
	}
	private void ObjectToHashMap(mJSONObject obj, HashMap<String, String> dict) {
		String[] keys = obj.keys();
		for ( int j = 0; j < keys.length; j++ ) {
			// Values pass through getString, so numbers become text and nested objects or arrays
			// become "".
			dict.put(keys[j], obj.getString(keys[j]) );
		}
	}
	public HashMap<String, String> getSalutation() {
		mJSONObject settings = getDefaultSetting("default_Salutation");
		HashMap<String, String> salutation = new HashMap<String, String>();

		if ( settings != null ) {
			mJSONObject data = settings.getObject("sal");
			ObjectToHashMap(data, salutation);
		}

		return salutation;
	}
	private void ArrayToList(mJSONArray ary, List<String> list) {
		for ( int j = 0; j < ary.length(); j++ )
			list.add(ary.getString(j));
	}

	public List<String> getDistrict() {
		mJSONObject settings = getDefaultSetting("default_district");
		List<String> districtList = new ArrayList<String>();

		if ( settings != null ) {
			mJSONObject data = settings.getObject("district");
			mJSONArray ary = data.getArray("district");
			ArrayToList(ary, districtList);
		}

		return districtList;
	}
	public List<HashMap<String, String>> getAreaCode() {
		// Fill Area Code
		mJSONObject settings = getDefaultSetting("default_areacode");

		List<HashMap<String, String>> areaCodeList = new ArrayList<HashMap<String, String>>();
		if ( settings != null ) {
			mJSONArray data = settings.getArray("areacode");
			for ( int i = 0; i < data.length(); i++ ) {
				// A non-object element yields an empty map here, and mJSONArray.getObject prints a
				// stack trace for it.
				mJSONObject obj = data.getObject(i);
				HashMap<String, String> areaCode = new HashMap<String, String>();
				ObjectToHashMap(obj, areaCode);
				areaCodeList.add(areaCode);
			}
		}

		return areaCodeList;
	}
	public List<String> getAreas(String region) {
		mJSONObject settings = getDefaultSetting("default_district");

		List<String> areas = new ArrayList<String>();

		if ( settings != null ) {
			mJSONObject data = settings.getObject("district");
			mJSONObject area = data.getObject("areas");
			// An unknown region gives an empty list.
			mJSONArray ary = area.getArray(region);
			ArrayToList(ary, areas);
		}

		return areas;
	}
	public HashMap<String, String> getCountries() {
		mJSONObject settings = getDefaultSetting("default_country");

		HashMap<String, String> country = new HashMap<String, String>();
		if ( settings != null ) {
			mJSONObject data = settings.getObject("country");
			ObjectToHashMap(data, country);
		}

		return country;
	}
	public ShopSettings getShopSetting() {
		ShopSettings settings = new ShopSettings();
		mJSONObject  data = getDefaultSetting("shop_settings");
		if ( data == null ) return settings;

		mJSONObject obj = data.getObject("settings");

		settings.facebook_page = obj.getString("facebook_page");
		settings.ig_page = obj.getString("ig_page");
		settings.youtube_page = obj.getString("youtube_page");

		ObjectToHashMap(obj.getObject("grade_title"), settings.grade_title);
		ArrayToList(obj.getArray("grades"), settings.grade_names);
		ArrayToList(obj.getArray("grade_amounts"), settings.grade_amounts);
		// grade_discount is read from the top level of the response, beside settings, not from
		// inside it.
		ArrayToList(data.getArray("grade_discount"), settings.grade_discounts);
		settings.bUsingCRM = obj.getBoolean("use_crm");
		// Set only when the key exists, so ShopSettings keeps its own value otherwise. Any
		// non-zero number or numeric string, such as "1", turns it on.
		if ( obj.has("age_range_calculate") )	settings.bAgeRangeCalculate = obj.getInt("age_range_calculate") != 0;

		return settings;
	}
}
