/*
 * Gives the app a JSON object it can read and change without handling exceptions, with the same
 * getter conversions and fallbacks as mJSONArray but addressed by key. Each getter first checks
 * has(key), so a missing key returns the type's default. getType reports which kind of value a key
 * holds, using the int codes declared at the top. Nested getters return wrappers around the stored
 * array or object itself, or a fresh empty wrapper when the key is absent or holds another type.
 */
package com.calladex.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps an org.json JSONObject with the same no-throw rules as mJSONArray. jsonObject is null after a
 * failed parse.
 */
public class mJSONObject {
	/**
	 * Type codes returned by getType. Float and Double both report DOUBLE, and longs and ints get
	 * separate codes.
	 */
	public static final int STRING = 0;
	public static final int LONG = 1;
	public static final int INT = 2;
	public static final int DOUBLE = 3;
	public static final int BOOLEAN = 4;
	public static final int OBJECT = 5;
	public static final int ARRAY = 6;
	/**
	 * NOT_EXIST covers both a missing key and a null jsonObject. UNKNOWN covers any other stored
	 * value, such as JSONObject.NULL.
	 */
	public static final int NOT_EXIST = -1;
	public static final int UNKNOWN = -2;

	/**
	 * Private, unlike mJSONArray's field; other classes reach the raw object through toJSONObject.
	 */
	private JSONObject jsonObject;

	public mJSONObject() {
		// Set to null before the try, so a failed construction leaves the wrapper in the
		// failed-parse state that the getters check for.
		jsonObject = null;
		try {
			jsonObject = new JSONObject();
		}catch ( Exception e) {}
	}
	public mJSONObject(String JSONString) {
		jsonObject = null;
		try {
			// An empty string gives an empty object. Null or malformed input leaves jsonObject null.
			if ( JSONString.length() == 0 ) {
				jsonObject = new JSONObject();
			}
			else {
				jsonObject = new JSONObject(JSONString);
			}
		}catch ( Exception e) {}
	}
	public mJSONObject( JSONObject input_object) {
		// Shares the given object without copying. A null argument gives a wrapper whose reads
		// return defaults and whose puts return false.
		jsonObject = input_object;
	}
	// *** put function ***
	public boolean put( String key, String value ) {
		// Every put replaces an existing key. A null jsonObject or null key gives false, as do NaN
		// and infinities in the double variant, which org.json refuses. A null value, or a wrapper
		// whose parse failed, removes the key and still returns true.
		try {
			jsonObject.put(key, value);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, mJSONArray value ) {
		try {
			// A null wrapper throws at toJSONArray and gives false, while a wrapper whose parse
			// failed hands null on to put. The stored value is the wrapped array itself, so later
			// puts through that wrapper show up under this key.
			jsonObject.put(key, value.toJSONArray());
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, JSONArray value ) {
		try {
			jsonObject.put(key, value);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, mJSONObject value ) {
		try {
			// As with arrays, this stores the wrapped object itself, and a null wrapper gives
			// false.
			jsonObject.put(key, value.toJSONObject());
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, JSONObject value ) {
		try {
			jsonObject.put(key, value);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, int value ) {
		try {
			jsonObject.put(key, value);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, long value ) {
		try {
			jsonObject.put(key, value);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, double value ) {
		try {
			jsonObject.put(key, value);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public boolean put( String key, boolean value ) {
		try {
			jsonObject.put(key, value);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	// *** get function ***
	public String getString(String key) {
		if ( jsonObject == null ) return "";
		// The has check returns "" for a missing key before get could throw. Present values
		// convert as in mJSONArray.getString.
		if ( jsonObject.has(key) == false ) return "";

		try {
			Object value = jsonObject.get(key);
			if ( value instanceof String ) return (String) value;
			else if ( value instanceof Integer ) return ((Integer) value).toString();
			else if ( value instanceof Long ) return ((Long) value).toString();
			else if ( value instanceof Float ) return ((Float) value).toString();
			else if ( value instanceof Double ) return ((Double) value).toString();
			else if ( value instanceof Boolean ) return ((Boolean) value).toString();
		}catch ( Exception e ) {}
		return "";
	}
	public int getInt(String key) {
		if ( jsonObject == null ) return 0;
		if ( jsonObject.has(key) == false ) return 0;

		try {
			Object value = jsonObject.get(key);
			// Same conversions as mJSONArray.getInt: "12" gives 12, 2.5 rounds to 3, true gives 1,
			// and a non-numeric string gives 0.
			if ( value instanceof String ) return Integer.parseInt((String) value);
			else if ( value instanceof Integer ) return ((Number) value).intValue();
			else if ( value instanceof Long ) return ((Number) value).intValue();
			else if ( value instanceof Float ) return (int) Math.round(((Number) value).doubleValue());
			else if ( value instanceof Double ) return (int) Math.round(((Number) value).doubleValue());
			else if ( value instanceof Boolean ) return (((Boolean) value).booleanValue() ? 1 : 0);
		}catch ( Exception e ) {}
		return 0;
	}
	public long getLong(String key) {
		if ( jsonObject == null ) return 0;
		if ( jsonObject.has(key) == false ) return 0;

		try {
			Object value = jsonObject.get(key);
			if ( value instanceof String ) return Long.parseLong((String) value);
			else if ( value instanceof Integer ) return ((Number) value).longValue();
			else if ( value instanceof Long ) return ((Number) value).longValue();
			else if ( value instanceof Float ) return Math.round(((Number) value).doubleValue());
			else if ( value instanceof Double ) return Math.round(((Number) value).doubleValue());
			else if ( value instanceof Boolean ) return (((Boolean) value).booleanValue() ? 1 : 0);
		}catch ( Exception e ) {}
		return 0;
	}

	public double getDouble(String key) {
		if ( jsonObject == null ) return 0;
		if ( jsonObject.has(key) == false ) return 0;

		try {
			Object value = jsonObject.get(key);
			// Integers and longs go through long, and "1e3" parses to 1000.0.
			if ( value instanceof String ) return Double.parseDouble((String) value);
			else if ( value instanceof Integer ) return ((Number) value).longValue();
			else if ( value instanceof Long ) return ((Number) value).longValue();
			else if ( value instanceof Float ) return ((Number) value).doubleValue();
			else if ( value instanceof Double ) return ((Number) value).doubleValue();
			else if ( value instanceof Boolean ) return (((Boolean) value).booleanValue() ? 1 : 0);
		}catch ( Exception e ) {}
		return 0;
	}

	public boolean getBoolean(String key) {
		if ( jsonObject == null ) return false;
		if ( jsonObject.has(key) == false ) return false;

		try {
			Object value = jsonObject.get(key);
			// Only the string's length counts, so "false" reads as true.
			if ( value instanceof String ) return ((String) value).length() > 0;
			else if ( value instanceof Integer ) return ((Number) value).longValue() != 0;
			else if ( value instanceof Long ) return ((Number) value).longValue() != 0;
			else if ( value instanceof Float ) return ((Number) value).doubleValue() != 0;
			else if ( value instanceof Double ) return ((Number) value).doubleValue() != 0;
			else if ( value instanceof Boolean ) return ((Boolean) value).booleanValue();
		}catch ( Exception e ) {}
		return false;
	}

	public int getType(String key) {
		if ( jsonObject == null ) return NOT_EXIST;
		if ( jsonObject.has(key) == false ) return NOT_EXIST;

		try {
			Object value = jsonObject.get(key);
			// Long is tested before Integer, but a value has only one class, so the order does not
			// change the result.
			if ( value instanceof String ) return STRING;
			else if ( value instanceof Long ) return LONG;
			else if ( value instanceof Integer ) return INT;
			else if ( value instanceof Float ) return DOUBLE;
			else if ( value instanceof Double ) return DOUBLE;
			else if ( value instanceof Boolean ) return BOOLEAN;
			else if ( value instanceof JSONArray ) return ARRAY;
			else if ( value instanceof JSONObject ) return OBJECT;
			else return UNKNOWN;
		}catch ( Exception e ) {}
		// Reached only if get throws after has returned true.
		return NOT_EXIST;
	}

	public mJSONArray getArray(String key) {
		if ( jsonObject == null ) return new mJSONArray();
		// Fallbacks are new empty arrays detached from this object; to keep changes made to one,
		// put it back with put(key, mJSONArray). A key holding a non-array value also ends up at
		// the fallback through the catch.
		if ( jsonObject.has(key) == false ) return new mJSONArray();

		try {
			return new mJSONArray(jsonObject.getJSONArray(key));
		}catch (Exception e) {}
		return new mJSONArray();
	}

	public mJSONObject getObject(String key) {
		if ( jsonObject == null ) return new mJSONObject();
		if ( jsonObject.has(key) == false ) return new mJSONObject();

		try {
			// Unlike mJSONArray.getObject, a key that holds a non-object fails quietly, with no
			// stack trace.
			return new mJSONObject(jsonObject.getJSONObject(key));
		}catch (Exception e){}
		return new mJSONObject();
	}

	public boolean has(String key) {
		// Like the getters, a wrapper whose parse failed has no keys.
		if ( jsonObject == null ) return false;
		return jsonObject.has(key);
	}
	public String[] keys() {
		// Gives an empty array when jsonObject is null. Key order follows JSONObject's iterator and
		// is not sorted.
		List<String> value = new ArrayList<String>();
		try {
			Iterator<String> key_ary = jsonObject.keys();
			while ( key_ary.hasNext() ) value.add(key_ary.next());
		}catch (Exception e) {}
		return value.toArray(new String[value.size()]);
	}
	@Override
	public String toString() {
		try {
			return jsonObject.toString();
		}catch ( Exception e ) {
			return "";
		}
	}
	public String toString(int indents) {
		try {
			return jsonObject.toString(indents);
		}catch ( Exception e ) {
			return "";
		}
	}
	/**
	 * Internal reference, null after a failed parse. put(key, mJSONObject) on another wrapper
	 * stores this same object.
	 */
	public JSONObject toJSONObject() { return jsonObject; }
}
