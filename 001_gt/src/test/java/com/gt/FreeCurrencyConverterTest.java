/*
 * Checks that FreeCurrencyConverter asks a local RateService once for each pair in the
 * colon-separated api.currency.list and builds a USD-based rates object from the answers. Pairs
 * whose request fails, or whose answer lacks that pair, are dropped. Each test writes
 * rateshandler.config before building the converter, because the URL and list are read from that
 * file.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class FreeCurrencyConverterTest {

  /**
   * Takes the pair after "q=", for example USD_GBP, and gives one result whose "to" is the part
   * after the underscore (GBP) with val 0.79. Any other pair gives null, which RateService answers
   * with HTTP 400.
   */
  private static String answer(String uri) {
    String pair = uri.substring(uri.indexOf("q=") + 2);
    String val = pair.equals("USD_EUR") ? "0.92" : pair.equals("USD_GBP") ? "0.79" : null;
    return val == null ? null : "{\"query\":{\"count\":1},\"results\":{\"" + pair + "\":{\"id\":\""
        + pair + "\",\"fr\":\"USD\",\"to\":\"" + pair.substring(4) + "\",\"val\":" + val + "}}}";
  }

  @Test
  public void requestsEachListedPairAndSkipsAFailedOne() throws Exception {
    try (RateService service = new RateService(FreeCurrencyConverterTest::answer)) {
      RateService.writeConfig("api.url=" + service.url("/convert?q="),
          "api.currency.list=USD_EUR:USD_GBP:USD_XXX");

      String json = new FreeCurrencyConverter().getRatesJson();

      JsonObject result = JsonParser.parseString(json).getAsJsonObject();
      assertEquals("USD", result.get("base").getAsString());
      assertEquals("{\"EUR\":\"0.92\",\"GBP\":\"0.79\"}", result.get("rates").toString());
      // USD_XXX is still sent, and its 400 answer leaves no entry in rates.
      assertEquals(3, service.requests.size());
    }
  }

  @Test
  public void skipsAnAnswerWithoutResults() throws Exception {
    try (RateService service = new RateService(
        uri -> uri.endsWith("USD_EUR") ? answer(uri) : "{\"results\":{}}")) {
      RateService.writeConfig("api.url=" + service.url("/convert?q="),
          "api.currency.list=USD_XXX:USD_EUR");

      String json = new FreeCurrencyConverter().getRatesJson();

      assertTrue(json, json.endsWith("\"rates\":{\"EUR\":\"0.92\"}}"));
    }
  }
}
