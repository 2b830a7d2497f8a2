package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Runs in a JVM of its own, where api.currency.list was never loaded.
 */
public class MissingConfigTest {

  @Test
  public void currencyListIsRequired() throws Exception {
    try (RateService service = new RateService(uri -> null)) {
      OandaExchangeProviderTest.writeConfig(service, "");
      new OandaExchangeProvider().getRatesJson();
      fail("no error for a missing api.currency.list");
    } catch (Exception e) {
      assertEquals("Missing configration[api.currency.list] in config file.", e.getMessage());
    }
  }
}
