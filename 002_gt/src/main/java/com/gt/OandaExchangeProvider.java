/*
 * Fetches currency quotes from an HTTP rates API whose address, credentials and query options come
 * from a properties file, and turns them into a small JSON string of USD-based rates. The
 * constructor loads the file into one static Properties object that every instance shares.
 * getRatesJson reads the rate type, has constructUrl build the request from those properties, and
 * passes it to getResponse. getResponse saves the body to a temporary file, parses it with Gson
 * into the ApiResponse classes, and deletes the file. One value per currency is then copied into
 * the output.
 */
package com.gt;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class OandaExchangeProvider {
  
  private static Logger logger = Logger.getLogger(OandaExchangeProvider.class);
  /**
   * Shared by all instances, so each new instance reloads the same file into this object; keys
   * already present are overwritten rather than cleared.
   */
  private static final Properties prop = new Properties();
  /**
   * A relative path, so it is resolved against the process's working directory.
   */
  private static final String propertyFilePath = "rateshandler.config"; 
  /**
   * Replaced by api.rate.type on every getRatesJson call before it is read.
   */
  private String rateType = "bid";
  
  /**
   * Logs and rethrows, so no instance exists unless the properties file loaded.
   */
  public OandaExchangeProvider() throws IOException {
    try {
      loadProperties();
    } catch (IOException e) {
      if (logger.isDebugEnabled()) e.printStackTrace();
      logger.info("Failed loading properties file in provider class: "+e.getMessage());
      throw e;
    }
  }
  
  private void loadProperties() throws IOException {
    InputStream fin = null;
    try {
      fin = new FileInputStream(propertyFilePath);
      prop.load(fin);
    } finally {
      if (fin != null) fin.close();
    }
  }
  
  /**
   * A new formatter is built per call, so no formatter state is shared; the date is formatted in
   * the JVM's default time zone.
   */
  private String getDate(Date date, String pattern) {
    return new SimpleDateFormat(pattern).format(date);
  }
  
  /**
   * The token is appended straight after api.url with no separator, so the configured URL must end
   * where the token value belongs. Each missing key throws before the URL is returned.
   */
  private String constructUrl() throws Exception {
    StringBuilder urlString = new StringBuilder();  
    String url = prop.getProperty("api.url");
    if (url == null) throw new Exception("Missing configration[api.url] in config file.");
    urlString.append(url);
    
    String token = prop.getProperty("api.token");
    if (token == null) throw new Exception("Missing configration[api.token] in config file.");
    
    urlString.append(token);
    String decimalPlaces = prop.getProperty("api.decimal.places");
    if (decimalPlaces == null) throw new Exception("Missing configration[api.decimal.places] in config file."); 
    urlString.append("&decimal_places="+decimalPlaces);
    // Requests quotes for today's local date.
    urlString.append("&date="+getDate(new Date(), "yyyy-MM-dd"));
    
    String fields = prop.getProperty("api.fields");
    if (fields == null) throw new Exception("Missing configration[api.fields] in config file.");
    
    urlString.append("&fields="+fields);
    String currencyList = prop.getProperty("api.currency.list");
    if (currencyList == null) throw new Exception("Missing configration[api.currency.list] in config file.");
    // For "EUR, GBP" this yields "&quote=EUR&quote=GBP". An empty list yields a single "&quote=".
    String[] params = currencyList.trim().split(",");
    if (params != null && params.length > 0) {
      for (String param : params) {
        urlString.append("&quote="+param.trim());
      }
    }
    return urlString.toString();
  }
  
  public String getRatesJson() throws Exception {
    logger.info("Begin getting currencies from the provider ");
    try {
      rateType = prop.getProperty("api.rate.type");
      if (rateType == null) throw new Exception("Missing configration[api.rate.type] in config file.");
      
      StringBuilder content = new StringBuilder();
      content.append("{");
      // The base is always written as USD, whatever base_currency the response carries; the
      // timestamp is epoch milliseconds, quoted as a string.
      content.append("\"base\":\"USD\",");
      content.append("\"timestamp\":"+ "\""+ new Date().getTime()+"\",");
      content.append("\"rates\":{");
      String url = constructUrl();
      // getResponse returns null when the service answers with a status other than 200, and the
      // result is then still valid JSON with an empty "rates" object.
      ApiResponse apiResponse = getResponse(url);
      if (apiResponse != null) {
        Map<String, Map<String, String>> data = apiResponse.quotes;
        for(Map.Entry<String, Map<String, String>> set : data.entrySet()) {
          String key = set.getKey();
          Map<String, String> values = set.getValue();
            content.append("\"" + key + "\":");
            // Picks the configured field from each currency's map; an absent field is written as
            // the text "null". For example, EUR with bid 0.9 becomes "EUR":"0.9",.
            content.append("\"" + values.get(rateType) + "\"");
            content.append(",");            
        }
      }
      content.append("}");
      content.append("}");
      String resp = content.toString();
      // Removes the comma left by the last entry: ..."EUR":"0.9",}} becomes ..."EUR":"0.9"}}. With
      // no entries the text ends in {}} and is left unchanged.
      if (resp.endsWith(",}}")) {
        resp = resp.replaceAll(",}}", "}}");
      }
      logger.info("Finished getting currencies from the  provider ");        
      return resp;
    } catch (Exception e) {
      logger.error("Failed getting currencies from the provider "+e.getMessage());
      if (logger.isDebugEnabled()) e.printStackTrace();
      throw e;
    }

  }
  
  private ApiResponse getResponse(String url) throws IOException,Exception {
    String tempFolder = prop.getProperty("default.temp.folder");
    if (tempFolder == null) throw new Exception("Missing configration[default.temp.folder] in config file.");
    // The folder and file name are joined directly, so default.temp.folder must end with a path
    // separator; the random UUID keeps concurrent calls from sharing a file.
    String filePath = tempFolder + "oanda_rates_" + UUID.randomUUID().toString() + ".json";
    try {
      URL server = new URL(url);   
      HttpURLConnection httpConn = (HttpURLConnection) server.openConnection();
      int responseCode = httpConn.getResponseCode();
      // On any other status no file is written, so the exists check below fails and the method
      // falls through to return null.
      if (responseCode == HttpURLConnection.HTTP_OK) {
          InputStream inputStream = httpConn.getInputStream();
          FileOutputStream outputStream = new FileOutputStream(filePath);
          int bytesRead = -1;
          byte[] buffer = new byte[4096];
          try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            } 
          } finally {
            outputStream.close();
            inputStream.close();
          }
      } 
      File f = new File(filePath);
      if (f.exists()) {
        BufferedReader br = new BufferedReader(new FileReader(filePath));  
        ApiResponse apiResponse;
        try {
          apiResponse = new Gson().fromJson(br, ApiResponse.class);
        } finally {
          br.close();
          // The temporary file is removed whether or not parsing succeeds.
          f.delete();
        }
        return apiResponse;
      } else {
        logger.info("Failed json download from Oanda site");
      }
    } catch (IOException ioe) {
      logger.info("Failed getting currency for "+url);
      if (logger.isDebugEnabled()) ioe.printStackTrace();
      // Deletes any partly written download before rethrowing.
      new File(filePath).delete();
      throw ioe;
    } catch (Exception e)  {
      logger.info("Failed getting currency for "+url);
      if (logger.isDebugEnabled()) e.printStackTrace();
      throw e;
    }
    return null;
  }
  
  /**
   * Gson fills these fields by matching JSON key names. quotes maps each currency to its field
   * values, such as "bid" to "0.9".
   */
  private class ApiResponse {
    String base_currency;
    Meta meta;
    Map<String, Map<String, String>> quotes;
  }
  
  private class Meta {
    EffectiveParams effective_params;
  }
  
  private class EffectiveParams {
    String date_set;
    String date;
    int decimal_places;
    List<String> fields;
    List<String> quote_currencies;
    String request_time;
    List<String> skipped_currencies;
  }

  /**
   * Runs one fetch with the configured properties and logs the resulting JSON.
   */
  public static void main(String[] args) throws Exception {
    OandaExchangeProvider converter = new OandaExchangeProvider();
    String ratesJson = converter.getRatesJson();
    logger.info(ratesJson);
  }

}
