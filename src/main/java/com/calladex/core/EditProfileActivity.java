/*
 * Lets a signed-in member edit the JSON profile cached in SharedPreferences under "user_profile".
 * onCreate fills the form from that profile. Picker choices arrive through setEditingData and are
 * stored in editData, and submit_form validates the text fields and copies them into editData as
 * well. A background doSubmit then posts everything to the update_member API, and didThreadPost
 * merges editData back into the cached profile on success. The local_state and local_city picker
 * keys are translated into state and city by submit_form, and are themselves never posted or
 * saved.
 */
package com.calladex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class EditProfileActivity extends BaseActivity {
	
	private webValues web_defaults;
	private SharedPreferences sh;
	/**
	 * Pending changes keyed by field name. Nothing here clears it, so values from earlier picks or
	 * failed submits carry into later submits.
	 */
	private HashMap<String,String> editData = new HashMap<String,String>();
	
	private HashMap<String,String> salutation = null;
	private List<String> districtList = null;
	/**
	 * Cities of the currently chosen district; it is rebuilt whenever the district changes and is
	 * null until first loaded.
	 */
	private List<String> currentAreaList = null;
	private HashMap<String,String> countryList = null;
	private List<String> spCountry = new ArrayList<String>();
	
	
	
	/**
	 * Index 0 is under 20, indices 1 to 10 are five-year bands ending at 25, 30 and so on up to
	 * 70, and index 11 is over 70. onCreate picks the index.
	 */
	private String[] ageRangeDisplay = new String[]{
		"20歲以下",
		"20-25歲","26-30歲","31-35歲",
		"36-40歲","41-45歲","46-50歲",
		"51-55歲","56-60歲","61-65歲",
		"65-70歲","70歲以上",
	};
	
	private mJSONObject user_profile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		
		//Header Set up.
        baseSetup();
        setupHeader("更改帳戶資料",false,false,true);        
        setEditDoneHideKeyboard(R.id.os_city);
        
        web_defaults = new webValues(thisActivity);
        salutation = web_defaults.getSalutation();
        districtList = web_defaults.getDistrict();
        countryList = web_defaults.getCountries();
        spCountry.add("HK");
        spCountry.add("MO");
        spCountry.add("CN");
        spCountry.add("TW");
        
        sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // An absent profile falls back to an empty string before parsing.
        user_profile = new mJSONObject(sh.getString("user_profile",""));
        
        int[] ids = new int[]{
        	R.id.country,R.id.local_city,R.id.local_state,
        	R.id.user_sal,R.id.submit_button,
        };
        assignOnClick(findViewById(android.R.id.content),ids,buttonClick);
        
        ((TextView) findViewById(R.id.user_email)).setText(user_profile.getString("email"));
        
        ((EditText) findViewById(R.id.user_givenname)).setText(user_profile.getString("last_name"));
        ((EditText) findViewById(R.id.user_firstname)).setText(user_profile.getString("first_name"));
        
        // Without a stored area code, the mobile prefix shows 852.
        String AreaTitle = user_profile.getString("mobile_area");
        if (AreaTitle.length()==0) {
        	AreaTitle = "852";
        }
        ((TextView) findViewById(R.id.mobile_area_title)).setText(AreaTitle);        
        ((TextView) findViewById(R.id.mobile_phone)).setText(user_profile.getString("mobile"));
        
        
        // bday is read positionally: year from chars 0-3, month from 5-6, day from 8 onward. A
        // shorter or non-numeric value throws and stops onCreate.
        int userbday_Y = Integer.parseInt(user_profile.getString("bday").substring(0,4));
        int userbday_M = Integer.parseInt(user_profile.getString("bday").substring(5,7));
        int userbday_D = Integer.parseInt(user_profile.getString("bday").substring(8));
        // A stored bd_select replaces the parsed day; when it is 0 the day is left out of the
        // display (see the check below).
        if (user_profile.has("bd_select")) {
        	userbday_D = user_profile.getInt("bd_select");
        }
        
        ShopSettings shop_setting = web_defaults.getShopSetting();
        
        int age_range = 11;
        // Age is a plain difference of years that ignores month and day. When the shop setting
        // flag is off, it is measured at the joining year instead of the current year.
        int bday_age = Calendar.getInstance().get(Calendar.YEAR) - userbday_Y;
        
        if (!shop_setting.bAgeRangeCalculate) {
        	int joindate_Y = Integer.parseInt(user_profile.getString("joindate").substring(0,4));
        	bday_age = joindate_Y - userbday_Y;
        }
        
        // The loop stops at the first band whose upper bound 20+5*age_range is not below the age.
        // For example, age 33 checks 25, then 30, then 35, giving index 3, "31-35歲". Age 70
        // reaches index 10, age 19 gives 0 and age 71 gives 11.
        if (bday_age <= 70) {
        	if (bday_age >= 20) {
        		for (age_range=1;age_range<11;age_range++) {
        			int age_int = 20+(age_range*5); 
        			if (bday_age <= age_int) {
        				break;
        			}
        		}
        	} else {
        		age_range = 0;
        	}	
        } else {
        	age_range = 11;
        }
        
        String bdayRange = ageRangeDisplay[age_range] +" "+ userbday_M+"月 "+userbday_D+"日";        
        if (userbday_D==0) {
        	bdayRange = ageRangeDisplay[age_range] +" "+ userbday_M+"月";    	
        }
        ((TextView) findViewById(R.id.birthday_title)).setText(bdayRange);        

        ((TextView) findViewById(R.id.user_sal_title)).setText(salutation.get(user_profile.getString("salutation")));
        ((TextView) findViewById(R.id.country_title)).setText(countryList.get(user_profile.getString("country")));
        
        
        // HK profiles use the district and city pickers, and the area list is preloaded for the
        // saved district. Other countries use free-text postcode, state and city fields.
        if (user_profile.getString("country").equals("HK")) {
        	findViewById(R.id.local_panel).setVisibility(View.VISIBLE);
        	
        	String localState = user_profile.getString("state");
        	((TextView) findViewById(R.id.local_state_title)).setText(localState);
        	currentAreaList = web_defaults.getAreas(localState);
        	
        	((TextView) findViewById(R.id.local_city_title)).setText(user_profile.getString("city"));
        	
        	
        } else {
        	findViewById(R.id.oversea_panel).setVisibility(View.VISIBLE);
        	
        	((EditText) findViewById(R.id.os_postcode)).setText(user_profile.getString("postcode"));
        	((EditText) findViewById(R.id.os_state)).setText(user_profile.getString("state"));
        	((EditText) findViewById(R.id.os_city)).setText(user_profile.getString("city"));	
        }
        
        ((EditText) findViewById(R.id.address)).setText(user_profile.getString("address"));
        
        // receive_email is stored as an int, and any nonzero value turns the switch on.
        boolean switchState = ((user_profile.getInt("receive_email")!=0)?true:false);
        ((Switch) findViewById(R.id.accept_email)).setChecked(switchState);
        
        
        
	}
	
    /**
     * Checks fields in a fixed order and stops at the first empty one with a message and focus on
     * it. Fields accepted before that point are already in editData.
     */
    private void submit_form() {
    	EditText thisEditText;
    	
    	thisEditText = (EditText) findViewById(R.id.user_givenname);
    	if (thisEditText.getText().length()==0) {
    		popupMessage("請輸入用戶名字");
			thisEditText.requestFocus();
			return;
    	}
    	editData.put("last_name", thisEditText.getText().toString());
    	
    	thisEditText = (EditText) findViewById(R.id.user_firstname);
    	if (thisEditText.getText().length()==0) {
    		popupMessage("請輸入用戶姓氏");
			thisEditText.requestFocus();
			return;
    	}
    	editData.put("first_name", thisEditText.getText().toString());
    	
    	thisEditText = (EditText) findViewById(R.id.address);
    	if (thisEditText.getText().length()==0) {
    		popupMessage("請輸入地址");
			thisEditText.requestFocus();
			return;
    	}
    	editData.put("address", thisEditText.getText().toString());

    	
    	
    	// A picked country wins over the saved one, and it is written back so country is always
    	// posted.
    	String userCountry = user_profile.getString("country");
    	if (editData.containsKey("country")) {
    		userCountry = editData.get("country");
    	}
    	
    	editData.put("country",userCountry);
    	
    	if (!userCountry.equals("HK")) {
    		thisEditText = (EditText) findViewById(R.id.os_postcode);
        	if (thisEditText.getText().length()==0) {
        		popupMessage("請輸入郵區號碼");
    			thisEditText.requestFocus();
    			return;
        	}
        	editData.put("postcode", thisEditText.getText().toString());
        	
        	thisEditText = (EditText) findViewById(R.id.os_state);
        	if (thisEditText.getText().length()==0) {
        		popupMessage("請輸入地區");
    			thisEditText.requestFocus();
    			return;
        	}
        	editData.put("state", thisEditText.getText().toString());
        	
        	thisEditText = (EditText) findViewById(R.id.os_city);
        	if (thisEditText.getText().length()==0) {
        		popupMessage("請輸入分區");
    			thisEditText.requestFocus();
    			return;
        	}
        	editData.put("city", thisEditText.getText().toString());
        	
    	} else {
    		// HK state and city come from picker keys, or else the saved profile when it is an HK
    		// one, and are sent under the server names state and city.
    		boolean savedHK = user_profile.getString("country").equals("HK");
    		String localState = savedHK ? user_profile.getString("state") : "";
    		if (editData.containsKey("local_state")) {
    			localState = editData.get("local_state");
    		}
    		editData.put("state", localState);
    		
    		String localCity = savedHK ? user_profile.getString("city") : "";
    		if (editData.containsKey("local_city")) {
    			localCity = editData.get("local_city");
    		}
    		editData.put("city", localCity);    		
    		
    		// Drops a postcode that an earlier overseas submit attempt left in editData, so an HK
    		// submit never sends one.
    		if (editData.containsKey("postcode")) {
    			editData.remove("postcode");	
    		}
    	}
    	
    	Switch thisSwitch = (Switch) findViewById(R.id.accept_email);
    	
    	if (thisSwitch.isChecked()) {
    		editData.put("receive_email","1");
    	} else {
    		editData.put("receive_email","0");
    	}   	
    	
    	
    	// The busy cover stays up until didThreadPost hides it.
    	showBusyCover();
    	
		// The network post runs on a separate thread so the UI thread is not blocked.
		Thread updateThread = new Thread(new doSubmit());
		updateThread.start();
    	
    }
    
	/**
	 * Hides the keyboard, then opens the picker for the tapped row. Each lookup table is refetched
	 * if it is still null, and the picker is skipped if the table is still unavailable.
	 */
	private View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View btn) {
			int btn_id = btn.getId();
			CommonUtil.hideKeyboard(thisActivity);
			switch (btn_id) {
			case R.id.submit_button:
				submit_form();
				break;   
			case R.id.country:				
				if (countryList==null) {
					countryList = web_defaults.getCountries();
				}
				if (countryList!=null) {
					showPickerSpecial(btn,countryList,spCountry,"country",R.id.country_title);					
				}
				break;
				
			case R.id.user_sal:
				if (salutation==null) {
					salutation = web_defaults.getSalutation();
				}
				if (salutation!=null) {
					showPicker(btn,salutation,"salutation",R.id.user_sal_title);					
				}
				break;
				
			// With no list loaded yet, the district is taken from a picked local_state, otherwise
			// from the saved state of an HK profile, otherwise it is empty.
			case R.id.local_city:
				if (currentAreaList==null) {
					String localState = "";
					
					if (user_profile.getString("country").equals("HK")) {
						localState = user_profile.getString("state");
					}
					
					
					if (editData.containsKey("local_state")) {
						localState = editData.get("local_state");
					}
					
					currentAreaList = web_defaults.getAreas(localState);
				}
				
				if (currentAreaList!=null) {
					showPicker(btn,currentAreaList,"local_city",R.id.local_city_title);
				}
				break;	
				
			case R.id.local_state:
				if (districtList==null) {
					districtList = web_defaults.getDistrict();
				}
				
				if (districtList!=null) {
					showPicker(btn,districtList,"local_state",R.id.local_state_title);
				}
				break;					
			}
		}
	};
    
	/**
	 * Receives a picked key and value. The district comparison must run before the put below,
	 * because afterwards the stored district would always equal this_value and the city would
	 * never be cleared.
	 */
	@Override
	public void setEditingData(String this_key, String this_value) {
		//clear the selected city if the district changes
		if (this_key.equals("local_state")) {

			String localState = "";
			if (user_profile.getString("country").equals("HK")) {
				localState = user_profile.getString("state");
			}

			if (this.editData.containsKey("local_state")) {
				localState = editData.get("local_state");
			}
			
			// Choosing a different district clears the picked city and its label, so a city from
			// another district cannot be submitted.
			if (localState == null ? this_value != null : !localState.equals(this_value)) {
				editData.remove("local_city");
				((TextView) findViewById(R.id.local_city_title)).setText("");	
			}
			
		}
		
		
		
		this.editData.put(this_key,this_value);
    	
		// Switching country swaps the HK and overseas panels without clearing fields already typed
		// into either one.
		if (this_key.equals("country")) {
    		if (this_value.equals("HK")) {
    			findViewById(R.id.local_panel).setVisibility(View.VISIBLE);
    			findViewById(R.id.oversea_panel).setVisibility(View.GONE);
    			
    		} else {
    			findViewById(R.id.oversea_panel).setVisibility(View.VISIBLE);
    			findViewById(R.id.local_panel).setVisibility(View.GONE);
    		}
    	} else if (this_key.equals("local_state")) {
    		String localState = "";
    		if (user_profile.getString("country").equals("HK")) {
    			localState = user_profile.getString("state");
    		}
    		
    		if (this.editData.containsKey("local_state")) {
    			localState = editData.get("local_state");
    		}
    		
    		currentAreaList = web_defaults.getAreas(localState);

    	}
	}
    
	/**
	 * Builds "key=value" entries from the login user ID and session stored in preferences, plus
	 * every editData key except the two picker-only ones.
	 */
	private class doSubmit implements Runnable {
		@Override
		public void run() {

			List<String> apiFieldID = new ArrayList<String>();
			apiFieldID.add("user_id="+sh.getString("UserID",""));
			apiFieldID.add("session_id="+sh.getString("loginSession",""));
			
			Set<String> keys = editData.keySet();
			String[] ks = keys.toArray(new String[keys.size()]);
			for (int i=0;i<ks.length;i++) {
				String k = ks[i];
				// receive_email is added twice: once as extra_info[receive_email] and once under
				// its own name by the next check.
				if (k.equals("receive_email")) {
					apiFieldID.add("extra_info[receive_email]="+editData.get(k));
				}
				if (!k.equals("local_city")&&!k.equals("local_state")) {
					apiFieldID.add(k+"="+editData.get(k));
				}
			}
			// The "update_profile" tag is what didThreadPost checks before handling a reply.
			doPost(defaultValues.kAPIPath("/api/update_member/"),apiFieldID,"update_profile");
		}
	}

	@Override
	public void didThreadPost(String this_result, String this_requestTag) {
		hideBusyCover();
		
		// Only a non-empty reply to this request is parsed. Anything else gets the network-error
		// message.
		if ((this_requestTag.equals("update_profile"))&&(this_result.length()>0)) {
			mJSONObject apiData = new mJSONObject(this_result);
			String apiStatus = apiData.getString("status");
			if (apiStatus.equals("success")) {
				
				Set<String> keys = editData.keySet();
				String[] data = keys.toArray(new String[keys.size()]);
				for (int i=0;i<data.length;i++) {
					if (!data[i].equals("local_city")&&!data[i].equals("local_state")) {
						if (data[i].equals("receive_email")) {
							// receive_email is stored back as an int to match the getInt read in
							// onCreate. The other keys stay strings.
							int emailSetting = Integer.parseInt(editData.get(data[i]));
							user_profile.put(data[i],emailSetting);
						} else {
							user_profile.put(data[i],editData.get(data[i]));
						}
					}					
					
				}
				
				// commit writes synchronously, so the next onCreate reads the updated profile.
				SharedPreferences.Editor oSetting = sh.edit();
				oSetting.putString("user_profile", user_profile.toString());
				oSetting.commit();
				
				popupMessage("更新完成。");
			} else {
				popupMessage("更新資料出錯，請檢查你的登入。");
			}		
		} else {
			//Empty response or unexpected request
			popupMessage("網絡不穩，稍後再試。");
		}
	}




}
