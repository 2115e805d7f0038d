/*
 * Gives the app a JSON array it can read and change without handling exceptions. Each getter
 * converts the stored element to the asked type. The remove and contain families test every
 * element through those same getters, so their matches follow the getters' conversions. Puts
 * append on -1 or write at an index. Nested arrays and objects come back as wrappers around the
 * stored elements themselves, so changes through either side are seen by both.
 */
package com.calladex.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps an org.json JSONArray so that no call throws. Failures come back as false, 0, "" or an
 * empty wrapper. jsonArray is null when parsing failed, and every method must tolerate that.
 */
public class mJSONArray {
	/**
	 * Package-private, so other classes in com.calladex.core can reach the underlying array
	 * directly; toJSONArray hands out the same reference.
	 */
	JSONArray jsonArray = null;

	
	public mJSONArray() {
		try {
			jsonArray = new JSONArray();
		}catch ( Exception e) {}
	}
	public mJSONArray(String JSONString) {
		try {
			// An empty string gives an empty array. A null string or malformed JSON is caught
			// below and leaves jsonArray null, which later reads treat as empty.
			if ( JSONString.length() == 0 ) {
				jsonArray = new JSONArray();
			}
			else {
				jsonArray = new JSONArray(JSONString);
			}
		}catch ( Exception e) {}
	}
	/**
	 * Keeps the given array itself rather than a copy, so puts and removes here change the
	 * caller's array. A null argument gives a wrapper whose reads return defaults.
	 */
	public mJSONArray(JSONArray array) {
		jsonArray = array;
	}
	// *** remove function ***
	public boolean remove(int position) {
		if ( jsonArray == null ) return false;
		try {
			jsonArray.remove(position);
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean removeMatch( int value ) {
		if ( jsonArray == null ) return false;
		try {
			// Each element goes through getInt, so "5", 5.4 and 4.5 all match 5, and true matches
			// 1. Objects, arrays, nulls and non-numeric strings read as 0, so removeMatch(0)
			// removes them. The result is true whether or not anything matched.
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getInt(i) == value ) {
					jsonArray.remove(i);
					// Steps back so the element that slid into slot i is checked too. For [5,5,7]
					// and 5, index 0 is removed twice, leaving [7]; without this the second 5
					// would be skipped.
					i --;
				}
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean removeMatch( String value ) {
		if ( jsonArray == null ) return false;
		try {
			// Compares getString text, so the number 5 matches "5" and 2.0 matches "2.0" but not
			// "2". Objects, arrays and nulls read as "" and match an empty string.
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getString(i).equals(value) ) {
					jsonArray.remove(i);
					i --;
				}
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean removeMatch( long value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getLong(i) == value ) {
					jsonArray.remove(i);
					i --;
				}
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean removeMatch( float value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				// The float is widened to double and compared with getDouble exactly, with no
				// tolerance.
				if ( getDouble(i) == value ) {
					jsonArray.remove(i);
					i --;
				}
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean removeMatch( double value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getDouble(i) == value ) {
					jsonArray.remove(i);
					i --;
				}
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean removeMatch( boolean value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				// getBoolean treats non-empty strings and non-zero numbers as true, so
				// removeMatch(false) also removes empty strings, zeros, objects, arrays and nulls.
				if ( getBoolean(i) == value ) {
					jsonArray.remove(i);
					i --;
				}
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean removeMatch( mJSONObject value ) {
		if ( jsonArray == null ) return false;
		try {
			// Objects match by their JSON text, as getObject always gives a new wrapper.
			for ( int i = 0; i < jsonArray.length(); i++) {
				// The instanceof test is needed because getObject returns an empty "{}" wrapper
				// for any non-object element, and that wrapper would otherwise match an empty
				// value.
				if ( jsonArray.opt(i) instanceof JSONObject && getObject(i).toString().equals(value.toString()) ) {
					jsonArray.remove(i);
					i --;
				}
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	// *** contain function ***
	public boolean contain( String value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				// Stops at the first match and uses the same conversions as removeMatch, so
				// contain("") is true when any object, array or null is present, and contain(0) is
				// true for any non-numeric element.
				if ( getString(i).equals(value) ) return true;
			}
		}catch (Exception e) {}
		return false;
	}
	public boolean contain( int value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getInt(i) == value ) return true;
			}
		}catch (Exception e) {}
		return false;
	}
	public boolean contain( long value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getLong(i) == value ) return true;
			}
		}catch (Exception e) {}
		return false;
	}
	public boolean contain( float value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getDouble(i) == value ) return true;
			}
		}catch (Exception e) {}
		return false;
	}
	public boolean contain( double value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getDouble(i) == value ) return true;
			}
		}catch (Exception e) {}
		return false;
	}
	public boolean contain( boolean value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				if ( getBoolean(i) == value ) return true;
			}
		}catch (Exception e) {}
		return false;
	}
	public boolean contain( mJSONObject value ) {
		if ( jsonArray == null ) return false;
		try {
			for ( int i = 0; i < jsonArray.length(); i++) {
				// A null value throws once an object element is reached and gives false.
				if ( jsonArray.opt(i) instanceof JSONObject && getObject(i).toString().equals(value.toString()) ) return true;
			}
		}catch (Exception e) {}
		return false;
	}
	// *** put function ***
	public boolean put( mJSONObject value ) {
		// Puts without a position pass -1, so they always append.
		return put(-1, value);
	}
	public boolean put( int position, mJSONObject value ) {
		try {
			// -1 appends. Any other index goes to JSONArray.put(index, value), which replaces the
			// element there instead of inserting and pads with nulls past the end. A negative
			// index other than -1 throws, reported as false, as is a null jsonArray or value.
			if ( position == -1 ) {
				// Stores the wrapped JSONObject itself, so later puts through that wrapper change
				// this array's element too. A null value throws here and gives false.
				jsonArray.put(value.toJSONObject());
			}
			else {
				jsonArray.put(position, value.toJSONObject());
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean put( JSONObject value ) {
		return put(-1, value);
	}
	public boolean put( int position, JSONObject value ) {
		try {
			if ( position == -1 ) {
				jsonArray.put(value);
			}
			else {
				jsonArray.put(position, value);
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean put( String value ) {
		return put(-1, value);
	}
	public boolean put( int position, String value ) {
		try {
			if ( position == -1 ) {
				jsonArray.put(value);
			}
			else {
				jsonArray.put(position, value);
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean put( int value ) {
		return put(-1, value);
	}
	public boolean put( int position, int value ) {
		try {
			if ( position == -1 ) {
				jsonArray.put(value);
			}
			else {
				jsonArray.put(position, value);
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean put( long value ) {
		return put(-1, value);
	}
	public boolean put( int position, long value ) {
		try {
			if ( position == -1 ) {
				jsonArray.put(value);
			}
			else {
				jsonArray.put(position, value);
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean put( double value ) {
		return put(-1, value);
	}
	public boolean put( int position, double value ) {
		try {
			if ( position == -1 ) {
				// org.json refuses NaN and infinities, so those give false.
				jsonArray.put(value);
			}
			else {
				jsonArray.put(position, value);
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	public boolean put( boolean value ) {
		return put(-1, value);
	}
	public boolean put( int position, boolean value ) {
		try {
			if ( position == -1 ) {
				jsonArray.put(value);
			}
			else {
				jsonArray.put(position, value);
			}
			return true;
		}catch (Exception e) {}
		return false;
	}
	// *** get function ***
	public String getString( int i ) {
		if ( jsonArray == null ) return "";
		// The length guard catches indexes that are too large. A negative index makes get throw,
		// and the catch turns that into "".
		if ( jsonArray.length() <= i ) return "";
		
		try {
			Object value = jsonArray.get(i);
			// Numbers and booleans become their Java text, such as 7 to "7" and 1.5 to "1.5".
			// Objects, arrays and JSONObject.NULL fall through to "".
			if ( value instanceof String ) return (String) value;
			else if ( value instanceof Integer ) return ((Integer) value).toString();
			else if ( value instanceof Long ) return ((Long) value).toString();
			else if ( value instanceof Float ) return ((Float) value).toString();
			else if ( value instanceof Double ) return ((Double) value).toString();
			else if ( value instanceof Boolean ) return ((Boolean) value).toString();
		}catch ( Exception e ) {}
		return "";
	}
	public int getInt( int i ) {
		if ( jsonArray == null ) return 0;
		if ( jsonArray.length() <= i ) return 0;
		
		try {
			Object value = jsonArray.get(i);
			// Strings must be plain integers: "12" gives 12, while "12.5" or " 12" throw and give
			// 0. Longs keep only their low 32 bits. Doubles round half up, so 2.5 gives 3 and -2.5
			// gives -2.
			if ( value instanceof String ) return Integer.parseInt((String) value);
			else if ( value instanceof Integer ) return ((Number) value).intValue();
			else if ( value instanceof Long ) return ((Number) value).intValue();
			else if ( value instanceof Float ) return (int) Math.round(((Number) value).doubleValue());
			else if ( value instanceof Double ) return (int) Math.round(((Number) value).doubleValue());
			else if ( value instanceof Boolean ) return (((Boolean) value).booleanValue() ? 1 : 0);
		}catch ( Exception e ) {}
		return 0;
	}
	public long getLong( int i ) {
		if ( jsonArray == null ) return 0;
		if ( jsonArray.length() <= i ) return 0;
		
		try {
			Object value = jsonArray.get(i);
			// Like getInt but without narrowing to 32 bits. The string "2.5" still fails to parse
			// and gives 0, while the double 2.5 gives 3.
			if ( value instanceof String ) return Long.parseLong((String) value);
			else if ( value instanceof Integer ) return ((Number) value).longValue();
			else if ( value instanceof Long ) return ((Number) value).longValue();
			else if ( value instanceof Float ) return Math.round(((Number) value).doubleValue());
			else if ( value instanceof Double ) return Math.round(((Number) value).doubleValue());
			else if ( value instanceof Boolean ) return (((Boolean) value).booleanValue() ? 1 : 0);
		}catch ( Exception e ) {}
		return 0;
	}
	public double getDouble( int i ) {
		if ( jsonArray == null ) return 0;
		if ( jsonArray.length() <= i ) return 0;
		
		try {
			Object value = jsonArray.get(i);
			// Strings use Double.parseDouble, so "1e3" gives 1000.0. Integers and longs pass
			// through long to double, so a long above 2^53 can lose precision: 9007199254740993
			// becomes 9007199254740992.0.
			if ( value instanceof String ) return Double.parseDouble((String) value);
			else if ( value instanceof Integer ) return ((Number) value).longValue();
			else if ( value instanceof Long ) return ((Number) value).longValue();
			else if ( value instanceof Float ) return ((Number) value).doubleValue();
			else if ( value instanceof Double ) return ((Number) value).doubleValue();
			else if ( value instanceof Boolean ) return (((Boolean) value).booleanValue() ? 1 : 0);
		}catch ( Exception e ) {}
		return 0;
	}
	public boolean getBoolean( int i ) {
		if ( jsonArray == null ) return false;
		if ( jsonArray.length() <= i ) return false;
		
		try {
			Object value = jsonArray.get(i);
			// Strings count only by length, so "false" and "0" give true and only "" gives false.
			if ( value instanceof String ) return ((String) value).length() > 0;
			else if ( value instanceof Integer ) return ((Number) value).longValue() != 0;
			else if ( value instanceof Long ) return ((Number) value).longValue() != 0;
			else if ( value instanceof Float ) return ((Number) value).doubleValue() != 0;
			else if ( value instanceof Double ) return ((Number) value).doubleValue() != 0;
			else if ( value instanceof Boolean ) return ((Boolean) value).booleanValue();
		}catch ( Exception e ) {}
		return false;
	}
	public mJSONArray getArray( int i ) {
		// Each fallback is a fresh empty array that is not attached to this one, so puts on it are
		// lost. A found element is wrapped without copying, so puts on it change the nested array
		// here.
		if ( jsonArray == null ) return new mJSONArray("[]");
		if ( jsonArray.length() <= i ) return new mJSONArray("[]");
		
		try {
			return new mJSONArray(jsonArray.getJSONArray(i));
		}catch (Exception e) {}
		return new mJSONArray("[]");
	}
	public mJSONObject getObject( int i ) {
		if ( jsonArray == null ) return new mJSONObject("{}");
		if ( jsonArray.length() <= i ) return new mJSONObject("{}");
		
		try {
			return new mJSONObject(jsonArray.getJSONObject(i));
		}catch (Exception e){
			// Reached when the element is not an object or the index is negative; the trace is
			// printed and a detached empty wrapper comes back.
			e.printStackTrace();
		}
		return new mJSONObject("{}");
	}
	public int length() {
		if ( jsonArray == null ) return 0;
		
		try {
			return jsonArray.length();
		}catch (Exception e) {}
		return 0;
	}
	public int size() {
		return length();
	}
	
	@Override
	public String toString() {
		try {
			// Gives "" when jsonArray is null.
			return jsonArray.toString();
		}catch ( Exception e ) {
			return "";
		}
	}
	public String toString(int indents) {
		try {
			return jsonArray.toString(indents);
		}catch ( Exception e ) {
			return "";
		}
	}
	/**
	 * Returns the internal reference, which is null after a failed parse.
	 */
	public JSONArray toJSONArray() { return jsonArray; }
}
