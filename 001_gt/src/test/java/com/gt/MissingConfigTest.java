/*
 * Checks that each of the four rate programs, given a config holding only api.url, throws an
 * exception whose message names the key it lacks.
 */
package com.gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Runs in a JVM of its own, where only api.url was ever loaded.
 */
public class MissingConfigTest {

  /**
   * Passes only if job throws with exactly this message. A normal return reaches fail, whose
   * AssertionError is an Error, so the Exception catch lets it through and the test fails.
   */
  private static void assertMissing(String key, Callable<String> job) {
    try {
      job.call();
      fail("no error for a missing " + key);
    } catch (Exception e) {
      assertEquals("Missing configration[" + key + "] in config file.", e.getMessage());
    }
  }

  @Test
  public void eachProgramNamesTheKeyItMisses() throws Exception {
    RateService.writeConfig("api.url=http://127.0.0.1:1/");

    assertMissing("api.currency.list", () -> new FreeCurrencyConverter().getRatesJson());
    assertMissing("api.token", () -> new OpenExchangeProvider().getRatesJson());
    assertMissing("api.rate.type", () -> new OandaExchangeProvider().getRatesJson());
    assertMissing("api.currency.list", () -> new OandaExchangeProviderSandbox().getRatesJson());
  }
}
