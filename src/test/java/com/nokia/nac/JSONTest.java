package com.nokia.nac;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The project's JSON, written by JSONObject and read back by JSONParser.
 */
public class JSONTest {

    @Test
    public void toStringIsReadBackByTheParser() throws Exception {
        JSONObject values = new JSONObject();
        values.add("quoted", "say \"hi\" to C:\\temp/a");
        values.add("controls", "a\nb\tc\r\b\f\u0001");
        values.add("count", new Integer(-3));
        values.add("timestamp", new Long(1797545006560L));
        JSONObject element = new JSONObject();
        element.add("name", "first");
        element.put("name", "second");
        JSONArray list = new JSONArray();
        list.put(element);
        JSONObject json = new JSONObject();
        json.add("values", values);
        json.add("list", list);
        json.put("empty", new JSONObject());

        String text = json.toString();

        assertEquals("{\"values\":{\"quoted\":\"say \\\"hi\\\" to C:\\\\temp/a\","
                + "\"controls\":\"a\\nb\\tc\\r\\b\\f\\u0001\",\"count\":-3,\"timestamp\":1797545006560},"
                + "\"list\":[{\"name\":\"second\"}],\"empty\":{}}", text);
        JSONObject parsed = (JSONObject) JSONParser.parse(text).getValue();
        JSONObject parsedValues = (JSONObject) parsed.get("values");
        assertEquals("say \"hi\" to C:\\temp/a", parsedValues.getAsString("quoted"));
        assertEquals("a\nb\tc\r\b\f\u0001", parsedValues.getAsString("controls"));
        assertEquals("-3", parsedValues.getAsString("count"));
        assertEquals("1797545006560", parsedValues.getAsString("timestamp"));
        assertEquals("[{\"name\":\"second\"}]", parsed.get("list").toString());
        assertEquals(0, ((JSONObject) parsed.get("empty")).length());
        assertEquals(3, parsed.length());
    }

    @Test
    public void eachValueEndsAtItsOwnEnd() throws Exception {
        JSONObject parsed = (JSONObject) JSONParser.parse("{\"list\" : [1, true, null], \"path\" : \"C:\\\\temp\\\\\" ,"
                + " \"text\" : \"a } or ] { [ \\\"}\\\"\", \"last\" : \"x y\"}").getValue();

        assertEquals("[\"1\",\"true\",\"null\"]", parsed.get("list").toString());
        assertEquals("C:\\temp\\", parsed.getAsString("path"));
        assertEquals("a } or ] { [ \"}\"", parsed.getAsString("text"));
        assertEquals("x y", parsed.getAsString("last"));
        assertEquals(4, parsed.length());
    }
}
