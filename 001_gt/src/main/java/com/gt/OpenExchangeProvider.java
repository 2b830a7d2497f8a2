/*
 * Fetches one JSON document from a configured endpoint and returns it re-serialized with its
 * "disclaimer" and "license" members removed. The constructor loads rateshandler.config into a
 * static Properties. getRatesJson joins api.url and api.token into the request URL, reads the body
 * with getResponse and edits it as a Gson JsonObject. Network errors from getResponse reach the
 * caller.
 */
package com.gt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Provider for the Open Exchange service.
 * 
 */
public class OpenExchangeProvider {

  private static Logger logger = Logger
      .getLogger(OpenExchangeProvider.class);

  /**
   * Static and shared by all instances; each constructor call reloads the file into it.
   */
  private static final Properties prop = new Properties();

  private static final String propertyFilePath = "rateshandler.config";

  public OpenExchangeProvider() throws IOException {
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

  /**
   * 
   * Loading properties defined in the file rateshandler.config
   * 
   * @throws IOException
   */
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
   * 
   * Generate currency in json format.
   * 
   * @return
   * @throws IOException
   * @throws Exception
   */
  public String getRatesJson() throws Exception {
    try {

      String url = prop.getProperty("api.url");
      if (url == null)
        throw new Exception("Missing configration[api.url] in config file.");

      String token = prop.getProperty("api.token");
      if (token == null)
        throw new Exception(
            "Missing configration[api.token] in config file.");

      // The token is appended directly, so api.url must end with whatever should come before it.
      String json = getResponse(url + token);

      JsonParser parser = new JsonParser();
      // The body must be a JSON object; otherwise getAsJsonObject throws.
      JsonObject object = parser.parse(json).getAsJsonObject();
      // Removing a member that is absent has no effect, so replies without these fields pass
      // through unchanged.
      object.remove("disclaimer");
      object.remove("license");
      return new Gson().toJson(object);
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        e.printStackTrace();
      }
      throw e;
    }
  }

  /**
   * 
   * Query the actual server and return response.
   * 
   * @param url
   *          server url
   * @return json content
   * @throws IOException
   *           network operation error
   * @throws Exception
   */
  private String getResponse(String url) throws IOException, Exception {
    // Concatenates the lines without separators. Exceptions propagate, and the finally block
    // closes the reader if it was opened; a second close after the one inside the try has no
    // effect.
    StringBuilder content = new StringBuilder();
    BufferedReader in = null;
    try {
      URL server = new URL(url);
      URLConnection connection = server.openConnection();
      in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      String result;
      while ((result = in.readLine()) != null) {
        content.append(result);
      }
      in.close();
    } finally {
      if (in != null) {
        in.close();
      }
    }

    return content.toString();
  }

  /**
   * Loads the configuration, performs one fetch and logs the resulting JSON.
   */
  public static void main(String[] args) throws Exception {
    OpenExchangeProvider converter = new OpenExchangeProvider();
    String ratesJson = converter.getRatesJson();
    logger.info(ratesJson);
  }
}
