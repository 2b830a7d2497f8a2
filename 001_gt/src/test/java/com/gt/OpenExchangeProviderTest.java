/*
 * Checks that OpenExchangeProvider appends api.token to api.url and passes the service's JSON on
 * with disclaimer and license removed. It also checks that an error status from the service
 * surfaces as an IOException.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.junit.Test;

public class OpenExchangeProviderTest {

  @Test
  public void passesTheResponseOnWithoutDisclaimerAndLicense() throws Exception {
    // Only a request ending in app_id=TOKEN gets a body, so the first test also proves the token
    // follows the URL directly.
    try (RateService service = new RateService(uri -> uri.endsWith("app_id=TOKEN")
        ? "{\"disclaimer\":\"d\",\"license\":\"l\",\"timestamp\":1,\"base\":\"USD\","
            + "\"rates\":{\"EUR\":0.92}}" : null)) {
      RateService.writeConfig("api.url=" + service.url("/latest.json?app_id="), "api.token=TOKEN");

      JsonObject result = JsonParser.parseString(new OpenExchangeProvider().getRatesJson())
          .getAsJsonObject();

      assertFalse(result.has("disclaimer") || result.has("license"));
      assertEquals(1, result.get("timestamp").getAsInt());
      assertEquals(0.92, result.getAsJsonObject("rates").get("EUR").getAsDouble(), 0);
    }
  }

  @Test(expected = IOException.class)
  public void failedRequestPropagates() throws Exception {
    try (RateService service = new RateService(uri -> null)) {
      RateService.writeConfig("api.url=" + service.url("/latest.json?app_id="), "api.token=TOKEN");
      new OpenExchangeProvider().getRatesJson();
    }
  }
}
