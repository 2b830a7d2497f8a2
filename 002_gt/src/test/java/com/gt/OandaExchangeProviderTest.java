/*
 * Checks OandaExchangeProvider with api.rate.type fixed at bid. It expects one request ending in a
 * quote parameter per listed currency and rates taken from each quote's bid. A 400 answer should
 * give empty rates, and a server with nothing listening should give a ConnectException.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.net.ConnectException;

import org.junit.Test;

public class OandaExchangeProviderTest {

  /**
   * Writes every other key the provider reads, while the list arrives as a whole config line, so a
   * caller can pass an empty line instead.
   */
  static void writeConfig(RateService service, String list) throws Exception {
    RateService.writeConfig("api.url=" + service.url("/v1/rates/USD.json?api_key="),
        "api.token=TOKEN", "api.decimal.places=4", "api.fields=averages", "api.rate.type=bid",
        "default.temp.folder=./", list);
  }

  @Test
  public void sendsAQuotePerListedCurrencyAndReadsTheRateType() throws Exception {
    try (RateService service = new RateService(uri -> "{\"quotes\":{"
        + "\"EUR\":{\"bid\":\"0.9201\",\"ask\":\"0.9205\"},"
        + "\"GBP\":{\"bid\":\"0.7893\",\"ask\":\"0.7899\"}}}")) {
      writeConfig(service, "api.currency.list=EUR, GBP");

      String json = new OandaExchangeProvider().getRatesJson();

      assertTrue(service.requests.get(0).endsWith("&fields=averages&quote=EUR&quote=GBP"));
      assertEquals("{\"EUR\":\"0.9201\",\"GBP\":\"0.7893\"}", JsonParser
          .parseString(json).getAsJsonObject().get("rates").toString());
    }
  }

  @Test
  public void failedRequestGivesEmptyRates() throws Exception {
    try (RateService service = new RateService(uri -> null)) {
      writeConfig(service, "api.currency.list=EUR");

      String json = new OandaExchangeProvider().getRatesJson();

      assertTrue(json, json.endsWith("\"rates\":{}}"));
    }
  }

  @Test(expected = ConnectException.class)
  public void unreachableServiceIsAnError() throws Exception {
    // Stopped at once, so its port no longer listens and the connection fails.
    RateService service = new RateService(uri -> null);
    service.close();
    writeConfig(service, "api.currency.list=EUR");

    new OandaExchangeProvider().getRatesJson();
  }
}
