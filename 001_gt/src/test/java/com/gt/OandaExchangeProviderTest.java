/*
 * Checks that OandaExchangeProvider sends a single request carrying token, decimal places, today's
 * date, fields and one quote parameter per listed currency. It then maps each quote to its bid or
 * ask, as api.rate.type picks. A 400 answer yields empty rates, while a refused connection comes
 * out as ConnectException.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class OandaExchangeProviderTest {

	/**
	 * Each currency has a distinct bid and ask, so a test can tell which rate type was read.
	 */
	static final String QUOTES = "{\"base_currency\":\"USD\",\"quotes\":{"
			+ "\"EUR\":{\"bid\":\"0.9201\",\"ask\":\"0.9205\"},"
			+ "\"GBP\":{\"bid\":\"0.7893\",\"ask\":\"0.7899\"}}}";

	static void writeConfig(RateService service, String list, String rateType)
			throws Exception {
		RateService.writeConfig("api.url=" + service.url("/v1/rates/USD.json?api_key="),
				"api.token=TOKEN", "api.decimal.places=4", "api.fields=averages",
				"default.temp.folder=./", list, "api.rate.type=" + rateType);
	}

	@Test
	public void sendsAQuotePerListedCurrencyAndReadsTheRateType() throws Exception {
		try (RateService service = new RateService(uri -> QUOTES)) {
			writeConfig(service, "api.currency.list=EUR, GBP", "ask");

			String json = new OandaExchangeProvider().getRatesJson();

			// Built from the test's own clock, so the assertion holds only if the request was sent
			// on the same day.
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			assertEquals("/v1/rates/USD.json?api_key=TOKEN&decimal_places=4&date=" + today
					+ "&fields=averages&quote=EUR&quote=GBP", service.requests.get(0));
			assertEquals("{\"EUR\":\"0.9205\",\"GBP\":\"0.7899\"}", JsonParser
					.parseString(json).getAsJsonObject().get("rates").toString());
		}
	}

	@Test
	public void failedRequestGivesEmptyRates() throws Exception {
		try (RateService service = new RateService(uri -> null)) {
			writeConfig(service, "api.currency.list=EUR", "bid");

			String json = new OandaExchangeProvider().getRatesJson();

			assertTrue(json, json.endsWith("\"rates\":{}}"));
		}
	}

	@Test(expected = ConnectException.class)
	public void unreachableServiceIsAnError() throws Exception {
		// Stopping the server before the call closes its listener, so the request finds nothing on
		// that port and the connection is refused.
		RateService service = new RateService(uri -> QUOTES);
		service.close();
		writeConfig(service, "api.currency.list=EUR", "bid");

		new OandaExchangeProvider().getRatesJson();
	}
}
