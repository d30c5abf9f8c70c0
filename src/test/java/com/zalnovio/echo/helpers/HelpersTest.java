package com.zalnovio.echo.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnovio.ubrowser.ServerCase;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class HelpersTest extends ServerCase {
	/** The properties of combined finders (a StackedMap): a removed key leaves the key set, and the map even where a lower finder holds it too. */
	@Test
	public void combinedProperties() {
		final Map<String, Object> first = new HashMap<String, Object>();
		first.put("a", 1);
		first.put("b", 2);
		final Map<String, Object> properties = PropertyUtils.getFinder(first, new HashMap<String, Object>(Map.of("c", 1))).getProperties();
		properties.remove("a");
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), properties.keySet());
		final Map<String, Object> over = PropertyUtils.getFinder(new HashMap<String, Object>(Map.of("a", 0)), first).getProperties();
		assertEquals(0, over.remove("a"));
		assertNull(over.get("a"));
	}

	/** A {@random(from,to)} parameter gives values from the lower bound up to, not including, the upper. */
	@Test
	public void randomWithinBounds() {
		for (int i = 0; i < 40; i++) {
			final int value = Integer.parseInt(PropertyUtils.formatParams("{@random(5,7)}"));
			assertTrue(value + " out of [5,7)", value >= 5 && value < 7);
		}
	}
}
