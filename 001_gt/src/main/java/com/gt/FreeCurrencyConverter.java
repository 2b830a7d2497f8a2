/*
 * Fetches exchange rates for a configured list of entries, one HTTP request per entry, and joins
 * them into one JSON string with a fixed "USD" base, a millisecond timestamp and a "rates" object.
 * The constructor loads rateshandler.config into a static Properties. getRatesJson then reads
 * api.url and api.currency.list from it and appends each colon-separated list entry to the URL.
 * Each reply goes through Gson into ApiResponse, and getCurrency turns it into "code":"value"
 * pairs. getResponse never throws, so an entry whose request fails is skipped.
 */
package com.gt;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FreeCurrencyConverter {

  private static Logger logger = Logger
      .getLogger(FreeCurrencyConverter.class);

  /**
   * Static, so every instance shares it, and each constructor call loads the file again into the
   * same object, with later loads overwriting earlier keys.
   */
  private static final Properties prop = new Properties();

  /**
   * Relative path, resolved against the process working directory.
   */
  private static final String propertyFilePath = "rateshandler.config";

  /**
   * Must succeed before getRatesJson can work, since every setting it reads comes from this load;
   * a load failure is logged and rethrown.
   */
  public FreeCurrencyConverter() throws IOException {
    try {
      loadProperties();
    } catch (IOException e) {
      if (logger.isDebugEnabled()) {
        e.printStackTrace();
      }
      logger.info("Failed loading properties file in provider class: "
          + e.getMessage());
      throw e;
    }
  }

  private void loadProperties() throws IOException {
    InputStream fin = null;
    try {
      fin = new FileInputStream(propertyFilePath);
      prop.load(fin);
    } finally {
      if (fin != null) {
        fin.close();
      }
    }
  }

  /**
   * Generate currencies in json format
   * 
   * @return
   * @throws Exception
   */
  public String getRatesJson() throws Exception {
    logger.info("Begin getting currencies from the provider ");
    try {

      String url = prop.getProperty("api.url");
      if (url == null)
        throw new Exception("Missing configration[api.url] in config file.");

      String currencyList = prop.getProperty("api.currency.list");
      if (currencyList == null)
        throw new Exception(
            "Missing configration[api.currency.list] in config file.");

      // Split on ":", so "EUR:GBP" leads to two requests, to url + "EUR" and url + "GBP".
      String[] params = currencyList.trim().split(":");
      StringBuilder content = new StringBuilder();
      content.append("{");
      content.append("\"base\":\"USD\",");
      // Epoch milliseconds, written as a quoted string rather than a number.
      content.append("\"timestamp\":\"" + new Date().getTime() + "\",");
      content.append("\"rates\":{");
      int i = 0;
      for (String param : params) {
        String response = getResponse(url + param);
        // A failed or empty request, or one without results, adds no entry and does not advance i.
        if (response != null && !response.trim().equals("")) {
          ApiResponse apiResponse = new Gson().fromJson(response,
              ApiResponse.class);
          String currency = getCurrency(apiResponse);
          if (currency.equals(""))
            continue;
          content.append(currency);
          // i counts only entries that were added, so a comma follows every added entry except the
          // params.length-th. Example: with "EUR:GBP:JPY" and GBP skipped, EUR gives i=1 and a
          // comma, JPY gives i=2 and a comma, and the trailing comma is removed below.
          ++i;
          if (params.length != i)
            content.append(",");
        }
      }
      content.append("}");
      content.append("}");
      String resp = content.toString();

      // Removes the comma left when the last entries were skipped, so "...\"0.9\",}}" becomes
      // "...\"0.9\"}}".
      if (resp.endsWith(",}}"))
        resp = resp.replaceAll(",}}", "}}");

      logger.info("Finished getting currencies from the  provider ");
      return resp;
    } catch (Exception e) {
      logger.error("Failed getting currencies from the provider "
          + e.getMessage());
      if (logger.isDebugEnabled()) {
        e.printStackTrace();
      }
      throw e;
    }
  }

  /**
   * 
   * Generate currency entries for the parsed response.
   * 
   * @param apiResponse
   * @return
   */
  private String getCurrency(ApiResponse apiResponse) {
    // Joins every value of results in map iteration order, each as a quoted pair; for example to
    // "EUR" and val "0.9" gives "\"EUR\":\"0.9\"". Several results give several pairs from one
    // reply. A null or empty results map gives "", which the caller treats as a skip.
    StringBuilder content = new StringBuilder();
    if (apiResponse.results != null && apiResponse.results.size() > 0) {
      int i = 0;
      for (ResponseResult result : apiResponse.results.values()) {
        content.append("\"" + result.to + "\":" + "\"" + result.val + "\"");
        ++i;
        if (i != apiResponse.results.size())
          content.append(",");

      }
    }

    return content.toString();
  }

  /**
   * 
   * Query the actual server with current path
   * 
   * @param url
   * @return
   * @throws IOException
   * @throws Exception
   */
  private String getResponse(String url) throws IOException, Exception {
    // Concatenates the lines without separators. Any exception is only printed at debug level and
    // is not rethrown, so the caller gets the text read so far, often "".
    StringBuilder content = new StringBuilder();
    try {
      URL server = new URL(url);

      URLConnection connection = server.openConnection();
      BufferedReader in = new BufferedReader(new InputStreamReader(
          connection.getInputStream()));
      String result;
      try {
        while ((result = in.readLine()) != null) {
          content.append(result);
        }
      } finally {
        in.close();
      }
    } catch (IOException ioe) {
      if (logger.isDebugEnabled()) {
        ioe.printStackTrace();
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        e.printStackTrace();
      }
    }

    return content.toString();
  }

  /**
   * Gson fills these fields from the reply by name; getCurrency reads only results, keyed by
   * strings with one ResponseResult per entry.
   */
  private class ApiResponse {
    ResponseCount query;

    Map<String, ResponseResult> results;
  }

  private class ResponseCount {
    int count;
  }

  private class ResponseResult {
    String fr;

    String id;

    String to;

    String val;
  }

  /**
   * Loads the configuration, performs one fetch and logs the resulting JSON.
   */
  public static void main(String[] args) throws Exception {
    FreeCurrencyConverter converter = new FreeCurrencyConverter();
    String ratesJson = converter.getRatesJson();
    logger.info(ratesJson);
  }
}
