/*
 * Checks that OandaExchangeProviderSandbox sends one request per comma-separated instrument in
 * api.currency.list. It stores the ask or bid price named by api.rate.type under the currency
 * after the underscore, and skips instruments whose request fails or whose answer holds no prices.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;

public class OandaExchangeProviderSandboxTest {

	private static String answer(String uri) {
		// Takes the text after "instruments=", so only a lone USD_EUR gets a price (bid 0.9201,
		// ask 0.9205). Any other value gives null and thus HTTP 400.
		String instrument = uri.substring(uri.indexOf("instruments=") + 12);
		return instrument.equals("USD_EUR") ? "{\"prices\":[{\"instrument\":\"USD_EUR\","
				+ "\"time\":\"t\",\"bid\":0.9201,\"ask\":0.9205}]}" : null;
	}

	/**
	 * Rewrites the config on each call, so one server can serve runs with different lists and rate
	 * types. Returns only the rates object, as JSON text.
	 */
	private static String rates(RateService service, String list, String rateType)
			throws Exception {
		RateService.writeConfig("api.url=" + service.url("/v1/prices?instruments="),
				"api.currency.list=" + list, "api.rate.type=" + rateType);
		String json = new OandaExchangeProviderSandbox().getRatesJson();
		return JsonParser.parseString(json).getAsJsonObject().get("rates").toString();
	}

	@Test
	public void picksAskOrElseBid() throws Exception {
		try (RateService service = new RateService(OandaExchangeProviderSandboxTest::answer)) {
			assertEquals("{\"EUR\":\"0.9205\"}", rates(service, "USD_EUR", "ask"));
			assertEquals("{\"EUR\":\"0.9201\"}", rates(service, "USD_EUR", "bid"));
		}
	}

	@Test
	public void skipsAFailedRequest() throws Exception {
		try (RateService service = new RateService(OandaExchangeProviderSandboxTest::answer)) {
			assertEquals("{\"EUR\":\"0.9205\"}", rates(service, "USD_EUR,USD_XXX", "ask"));
			// Two recorded requests show the list is split on the comma into one request per
			// instrument.
			assertEquals(2, service.requests.size());
		}
	}

	@Test
	public void skipsAnAnswerWithoutPrices() throws Exception {
		try (RateService service = new RateService(
				uri -> uri.endsWith("USD_EUR") ? answer(uri) : "{\"prices\":[]}")) {
			RateService.writeConfig("api.url=" + service.url("/v1/prices?instruments="),
					"api.currency.list=USD_XXX,USD_EUR", "api.rate.type=bid");

			String json = new OandaExchangeProviderSandbox().getRatesJson();

			assertTrue(json, json.endsWith("\"rates\":{\"EUR\":\"0.9201\"}}"));
		}
	}
}
