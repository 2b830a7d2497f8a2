/*
 * Checks that, with an empty list line, OandaExchangeProvider sends no quote parameter and keeps
 * every currency in the answer, read at the bid.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Runs in a JVM of its own, where api.currency.list was never loaded.
 */
public class OandaExchangeProviderWithoutListTest {

	@Test
	public void sendsNoQuoteWhenTheListIsAbsent() throws Exception {
		try (RateService service = new RateService(
				uri -> OandaExchangeProviderTest.QUOTES)) {
			// The empty string writes a blank line where the api.currency.list entry would be.
			OandaExchangeProviderTest.writeConfig(service, "", "bid");

			String json = new OandaExchangeProvider().getRatesJson();

			assertFalse(service.requests.get(0).contains("quote="));
			assertEquals("\"rates\":{\"EUR\":\"0.9201\",\"GBP\":\"0.7893\"}}",
					json.substring(json.indexOf("\"rates\"")));
		}
	}
}
