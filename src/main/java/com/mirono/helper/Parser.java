/*
 * Builds instances of a target class from org.json data by reflection. parse(JSONArray) turns each
 * element into an object, either fully or lazily. Full parsing copies JSON values into the class's
 * public fields through setValue, which converts numbers and recurses into nested objects and
 * arrays; lazy parsing only stores the JSONObject in a public field named json. Target classes
 * need a public no-argument constructor.
 */
package com.mirono.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parser<T> {
    private static final String TAG = "Parser";

    /**
     * Chosen at construction; it decides how each element of a JSONArray is built, including
     * arrays nested inside fully parsed objects.
     */
    private boolean lazy = false;

    public Parser(boolean isLazy) {
	this.lazy = isLazy;
    }

    public static Parser<?> getInstance() {
	return new Parser<Object>();
    }

    public static Parser<?> getInstance(boolean isLazy) {
	return new Parser<Object>(isLazy);
    }

    public Parser() {
	this(false);
    }

    /**
     * Returns one element per array entry in order, and an empty list for an empty array; any
     * failing element aborts the whole call with its exception.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<T> parse(JSONArray json, Class<?> cls) throws Exception {
	ArrayList<T> objects = new ArrayList<T>();
	for (int i = 0; i < json.length(); i++) {
	    T obj = (T) (lazy ? parseLazy(json.getJSONObject(i), cls)
		    : parse(json.getJSONObject(i), cls));
	    objects.add(obj);
	}
	System.gc();
	return objects;
    }

    /**
     * Stores the JSONObject untouched in the public json field; getField throws when the class has
     * no such field.
     */
    @SuppressWarnings("unchecked")
    public T parseLazy(JSONObject json, Class<?> cls) throws Exception {
	T obj = (T) cls.newInstance();
	Field f = cls.getField("json");
	f.set(obj, json);
	return obj;
    }

    /**
     * Fills each public field, inherited ones included, from the key with the field's exact name,
     * else its lower-case, else its upper-case form; a field named json with no matching key
     * receives the whole object. A value that cannot be set is skipped, leaving that field at its
     * default instead of failing the object.
     */
    public T parse(JSONObject json, Class<?> cls) throws Exception {
	T object = (T) cls.newInstance();
	Field[] fields = cls.getFields();
	for (Field f : fields) {
	    if (!Modifier.isPublic(f.getModifiers())) {
		continue;
	    }
	    Object o = null;
	    String key = f.getName();

	    if (json.has(key)) {
		o = json.get(key);
	    } else if (json.has(key.toLowerCase())) {
		o = json.get(key.toLowerCase());
	    } else if (json.has(key.toUpperCase())) {
		o = json.get(key.toUpperCase());
	    } else if (f.getName().equals("json")) {
		o = json;
	    }
	    try {
		setValue(cls, object, f, o);
	    } catch (Exception ex) {
		continue;
	    }

	}
	return object;
    }

    /**
     * Picks a conversion from the JSON value's runtime type and the field's type; a null or absent
     * value leaves the field as it is.
     */
    @SuppressWarnings("unchecked")
    private void setValue(Class<?> cls, Object object, Field f, Object value)
	    throws Exception {
	if (value == null) {
	    return;
	}
	try {
	    Class<?> type = null;
	    if (value instanceof Double || value instanceof Number && f.getType() == Double.class) {
		synchronized (object) {
		    f.set(object, Double.parseDouble(String.valueOf(value)));
		}
	    } else if (value instanceof Float || value instanceof Number
		    && (f.getType() == Float.class || f.getType() == float.class)) {
		synchronized (object) {
		    f.set(object, Float.parseFloat(String.valueOf(value)));
		}
	    } else if (value instanceof Long) {
		synchronized (object) {
		    if (f.getType() == Integer.class) {
			f.set(object, Integer.parseInt(String.valueOf(value)));
		    } else {
			f.set(object, Long.parseLong(String.valueOf(value)));
		    }
		}
	    } else if (value instanceof Integer) {
		synchronized (object) {
		    if (f.getType() == Long.class) {
			f.set(object, Long.parseLong(String.valueOf(value)));
		    } else {
			f.set(object, Integer.parseInt(String.valueOf(value)));
		    }
		}
	    } else if (value instanceof Boolean) {
		synchronized (object) {
		    f.set(object, Boolean.parseBoolean(String.valueOf(value)));
		}
	    } else if (value instanceof String) {
		synchronized (object) {
		    f.set(object, String.valueOf(value));
		}
	    } else if (value instanceof JSONObject) {
		type = f.getType();
		if (type == JSONObject.class) {
		    synchronized (object) {
			f.set(object, value);
		    }
		} else {
		    synchronized (object) {
			f.set(object,
				parse((JSONObject) value, type));
		    }
		}

	    } else if (value instanceof JSONArray) {
		type = f.getType();
		if (type != ArrayList.class) {
		    throw new Exception(
			    "This parser only supports ArrayList types for collections");
		}
		// An array needs an ArrayList field plus a public no-argument method named after the field
		// with ElementType appended, e.g. itemsElementType() for items, returning the element
		// Class; elements are then parsed with this parser's lazy setting.
		String methodName = f.getName() + "ElementType";
		Method method;
		synchronized (cls) {
		    method = cls.getMethod(methodName);
		}
		if (method == null) {
		    throw new Exception("Parser expected a method with name "
			    + methodName
			    + ", which returns Element Type of the field "
			    + f.getName());
		}
		synchronized (object) {
		    type = (Class<?>) method.invoke(object);
		}
		synchronized (object) {
		    f.set(object, parse((JSONArray) value, type));
		}
	    }
	} catch (Exception ex) {
	    // Any failure is rethrown as one message naming the field and at most the first 100
	    // characters of the value, followed by " ...".
	    String tempVal = String.valueOf(value);
	    if (tempVal != null && tempVal.length() > 100) {
		tempVal = tempVal.substring(0, 100) + " ...";
	    }
	    String msg = "error on field = " + f.getName() + " ["
		    + f.getClass().getName() + "." + f.getType().getName()
		    + "] ; value = " + tempVal;
	    throw new Exception(msg);
	}

    }
}
