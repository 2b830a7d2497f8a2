/*
 * Fetches exchange rates in one HTTP request and turns the quotes in the reply into a JSON string
 * with a fixed "USD" base, a millisecond timestamp and one "code":"rate" entry per quote. The
 * constructor loads rateshandler.config into a static Properties. getRatesJson reads
 * api.rate.type, builds the query with constructUrl and calls getResponse. getResponse downloads
 * the body into a uniquely named file under default.temp.folder, parses it with Gson and deletes
 * the file. Only the value for the configured rate type is kept from each quote's field map, and a
 * missing required setting raises an Exception naming its key.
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

/**
 * 
 * Provider class for Oanda site.
 * 
 */
public class OandaExchangeProvider {

	private static Logger logger = Logger
			.getLogger(OandaExchangeProvider.class);

	/**
	 * Static and shared by all instances; each constructor call reloads the file into it.
	 */
	private static final Properties prop = new Properties();

	private static final String propertyFilePath = "rateshandler.config";

	/**
	 * The default is replaced by api.rate.type on every getRatesJson call, so it only matters
	 * before the first call.
	 */
	private String rateType = "bid";

	public OandaExchangeProvider() throws IOException {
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
	 * Return formated date.
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	private String getDate(Date date, String pattern) {
		// A new SimpleDateFormat is made per call and formats in the JVM's default time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 
	 * Construct url for Oanda service provider.
	 * 
	 * @return formated url.
	 * @throws Exception
	 *             error thrown when missing parameters in the configure file.
	 */
	private String constructUrl() throws Exception {
		// Parts are appended in a fixed order: api.url, then api.token with no separator, then
		// decimal_places, today's date, fields and the optional quotes. Values are appended
		// exactly as configured.
		StringBuilder urlString = new StringBuilder();
		String url = prop.getProperty("api.url");
		if (url == null)
			throw new Exception("Missing configration[api.url] in config file.");
		urlString.append(url);

		String token = prop.getProperty("api.token");
		if (token == null)
			throw new Exception(
					"Missing configration[api.token] in config file.");
		urlString.append(token);

		String decimalPlaces = prop.getProperty("api.decimal.places");
		if (decimalPlaces == null)
			throw new Exception(
					"Missing configration[api.decimal.places] in config file.");
		urlString.append("&decimal_places=" + decimalPlaces);

		// Today's date in the default time zone, for example "2024-01-31" style yyyy-MM-dd.
		urlString.append("&date=" + getDate(new Date(), "yyyy-MM-dd"));

		String fields = prop.getProperty("api.fields");
		if (fields == null)
			throw new Exception(
					"Missing configration[api.fields] in config file.");
		urlString.append("&fields=" + fields);

		String currencyList = prop.getProperty("api.currency.list");
		// Optional. Without a list, no quote parameters are sent. Entries are comma-separated and
		// trimmed, so "EUR, GBP" adds "&quote=EUR&quote=GBP".
		if (currencyList != null && !currencyList.trim().equals("")) {
			String[] params = currencyList.trim().split(",");
			if (params != null && params.length > 0) {
				for (String param : params) {
					urlString.append("&quote=" + param.trim());
				}
			}
		}

		return urlString.toString();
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

			// Read on every call, so a configuration change takes effect after the properties are
			// reloaded.
			rateType = prop.getProperty("api.rate.type");
			if (rateType == null)
				throw new Exception(
						"Missing configration[api.rate.type] in config file.");

			StringBuilder content = new StringBuilder();

			content.append("{");
			content.append("\"base\":\"USD\",");
			content.append("\"timestamp\":\"" + new Date().getTime() + "\",");
			content.append("\"rates\":{");

			String url = constructUrl();
			// A null result means the server did not answer 200; the rates object is then left
			// empty, giving "\"rates\":{}}".
			ApiResponse apiResponse = getResponse(url);
			if (apiResponse != null) {
				Map<String, Map<String, String>> data = apiResponse.quotes;
				for (Map.Entry<String, Map<String, String>> set : data
						.entrySet()) {
					String key = set.getKey();
					Map<String, String> values = set.getValue();
					content.append("\"" + key + "\":");
					// Keeps only the field named by the rate type; for example a quote EUR with
					// {"bid":"0.91","ask":"0.92"} and rate type ask adds "\"EUR\":\"0.92\"". A
					// quote without that field gives the text null in quotes.
					content.append("\"" + values.get(rateType) + "\"");
					// Every entry is followed by a comma, and the last one is removed below; with
					// no quotes the string ends in "{}}" and nothing is removed.
					content.append(",");
				}
			}

			content.append("}");
			content.append("}");
			String resp = content.toString();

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
	 * Query the actual server and return response.
	 * 
	 * @param url
	 *            server url
	 * @return parsed response, or null when the status is not 200
	 * @throws IOException
	 * @throws Exception
	 *             missing temp folder in the configure file.
	 */
	private ApiResponse getResponse(String url) throws IOException, Exception {
		String tempFolder = prop.getProperty("default.temp.folder");
		if (tempFolder == null)
			throw new Exception(
					"Missing configration[default.temp.folder] in config file.");
		// The folder value is concatenated directly, so it must end with a path separator. The
		// random UUID gives each call its own file name.
		String filePath = tempFolder + "oanda_rates_"
				+ UUID.randomUUID().toString() + ".json";

		try {
			URL server = new URL(url);

			HttpURLConnection httpConn = (HttpURLConnection) server
					.openConnection();
			int responseCode = httpConn.getResponseCode();

			// Only a 200 reply writes the file; any other status leaves no file, so the existence
			// check below fails and null is returned.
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
					// The finally block closes the reader and deletes the file whether or not
					// parsing succeeds.
					apiResponse = new Gson().fromJson(br, ApiResponse.class);
				} finally {
					br.close();
					f.delete();
				}

				return apiResponse;
			} else
				logger.info("Failed json download from Oanda site");
		} catch (IOException ioe) {
			// Network and parse failures are logged and passed on.
			logger.info("Failed getting currency for " + url);
			if (logger.isDebugEnabled()) {
				ioe.printStackTrace();
			}
			// Also removes a partly written download; deleting a file that was never created does
			// nothing.
			new File(filePath).delete();
			throw ioe;
		} catch (Exception e) {
			logger.info("Failed getting currency for " + url);
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw e;
		}

		return null;
	}

	/**
	 * Mirrors the reply for Gson. quotes maps each currency code to its field name → value
	 * strings, and it is the only part getRatesJson reads.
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
		List<String> skipped_currencies;
		List<String> fields;
		List<String> quote_currencies;
		String request_time;
	}

	/**
	 * Loads the configuration, performs one fetch and logs the resulting JSON.
	 */
	public static void main(String[] args) throws Exception {
		OandaExchangeProvider converter = new OandaExchangeProvider();
		String ratesJson = converter.getRatesJson();
		logger.info(ratesJson);
	}
}
