/*
 * Tests Parser, which fills model fields from org.json values by reflection. One test covers a
 * single object with nested objects and lists, and another covers a whole JSONArray and the lazy
 * mode. A third checks that whole JSON numbers fill Double and Float fields.
 */
package com.mirono.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;

public class ParserTest {

	/** A model with decimal fields. */
	public static class Spot {
		public Double lat;
		public Float boundary;
	}

	@Test
	public void fillsFieldsNestedObjectsAndListsFromJson() throws Exception {
		// The key TASK_ID is upper case, yet it must still fill task_id. The explicit null for
		// note must leave the field null.
		JSONObject json = new JSONObject("{\"TASK_ID\":\"7\",\"title\":\"Pour\",\"total_likes\":2,"
				+ "\"comment_count\":3,\"created_by_user\":{\"user_id\":\"4\",\"first_name\":\"Ann\"},"
				+ "\"user_likes\":[{\"user_id\":\"5\"},{\"user_id\":\"6\"}],\"note\":null}");
		TimelineModel t = (TimelineModel) Parser.getInstance().parse(json, TimelineModel.class);
		assertEquals("7", t.task_id);
		assertEquals("Pour", t.title);
		// The field type decides the boxing: 2 becomes a Long for total_likes and 3 becomes an
		// Integer for comment_count.
		assertEquals(Long.valueOf(2), t.total_likes);
		assertEquals(Integer.valueOf(3), t.comment_count);
		assertEquals("Ann", t.created_by_user.first_name);
		assertEquals("6", t.user_likes.get(1).user_id);
		assertNull(t.note);
		// The source object is kept by reference, not copied.
		assertSame(json, t.json);
	}

	@Test
	public void parsesArraysAndLazyObjects() throws Exception {
		JSONArray arr = new JSONArray("[{\"user_id\":\"1\"},{\"user_id\":\"2\"}]");
		// A JSONArray gives an ArrayList with one model per element, in order.
		ArrayList<?> users = Parser.getInstance().parse(arr, UserModel.class);
		assertEquals("2", ((UserModel) users.get(1)).user_id);
		// A parser from getInstance(true) with parseLazy fills no fields; it only attaches the
		// JSON.
		UserModel lazy = (UserModel) Parser.getInstance(true).parseLazy(arr.getJSONObject(0), UserModel.class);
		assertNull(lazy.user_id);
		assertSame(arr.getJSONObject(0), lazy.json);
	}

	@Test
	public void wholeNumbersFillDecimalFields() throws Exception {
		// 40 and 200 are whole numbers in the JSON but must become 40.0 and 200.0f.
		Spot s = (Spot) Parser.getInstance().parse(new JSONObject("{\"lat\":40,\"boundary\":200}"), Spot.class);
		assertEquals(Double.valueOf(40), s.lat);
		assertEquals(Float.valueOf(200), s.boundary);
	}
}
