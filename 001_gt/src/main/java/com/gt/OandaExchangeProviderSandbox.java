/*
 * Fetches bid or ask prices for a comma-separated list of entries, one HTTP request per entry, and
 * builds a JSON string with a fixed "USD" base, a millisecond timestamp and a "rates" object. The
 * constructor loads rateshandler.config into a static Properties. getRatesJson requires api.url,
 * api.currency.list and api.rate.type, and appends each list entry to api.url. Each reply is
 * parsed by Gson into a list of prices, which getCurrency formats. getResponse logs failures and
 * returns what it read instead of throwing, so a failed entry adds nothing.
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
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * SandBox Provider class for Oanda site.
 * 
 */
public class OandaExchangeProviderSandbox {

	private static Logger logger = Logger
			.getLogger(OandaExchangeProviderSandbox.class);

	private static final Properties prop = new Properties();

	private static final String propertyFilePath = "rateshandler.config";

	/**
	 * Replaced by api.rate.type on every getRatesJson call.
	 */
	private String rateType = "bid";

	public OandaExchangeProviderSandbox() throws IOException {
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

			rateType = prop.getProperty("api.rate.type");
			if (rateType == null)
				throw new Exception(
						"Missing configration[api.rate.type] in config file.");

			// Split on ",", so "a,b" leads to requests to url + "a" and url + "b".
			String[] params = currencyList.trim().split(",");
			StringBuilder content = new StringBuilder();
			content.append("{");
			content.append("\"base\":\"USD\",");
			content.append("\"timestamp\":\"" + new Date().getTime() + "\",");
			content.append("\"rates\":{");
			int i = 0;
			for (String param : params) {
				String response = getResponse(url + param);
				if (response != null && !response.trim().equals("")) {
					ApiResponse apiResponse = new Gson().fromJson(response,
							ApiResponse.class);
					String currency = getCurrency(apiResponse);
					// A response without prices adds no entry, like a failed request.
					if (currency.equals(""))
						continue;
					content.append(currency);
					// As in the other per-entry loop, i counts added entries only; a comma left
					// after the last added one is stripped below.
					++i;
					if (params.length != i)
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
	 * Generate currency entries for the parsed response.
	 * 
	 * @param apiResponse
	 * @return
	 */
	private String getCurrency(ApiResponse apiResponse) {
		// Each instrument must contain "_", and its second part becomes the key. For example
		// "USD_EUR" with bid 0.91 gives "\"EUR\":\"0.91\"". Values are float text, and "" is
		// returned when prices is null or empty.
		StringBuilder content = new StringBuilder();
		if (apiResponse.prices != null && apiResponse.prices.size() > 0) {
			int i = 0;
			for (Price price : apiResponse.prices) {
				String[] curr = price.instrument.split("_");
				float value = price.bid;
				// Any rate type other than exactly "ask" uses the bid price.
				if (rateType.equals("ask"))
					value = price.ask;

				content.append("\"" + curr[1] + "\":" + "\"" + value + "\"");
				++i;
				if (i != apiResponse.prices.size())
					content.append(",");

			}
		}

		return content.toString();
	}

	/**
	 * 
	 * Query the actual server and return response.
	 * 
	 * @param url
	 *            server url
	 * @return json content
	 * @throws IOException
	 * @throws Exception
	 */
	private String getResponse(String url) throws IOException, Exception {
		// Concatenates the lines without separators. Failures are logged with the URL and
		// swallowed, so the result may be partial or "".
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
			logger.info("Failed getting currency for " + url);
			if (logger.isDebugEnabled()) {
				ioe.printStackTrace();
			}
		} catch (Exception e) {
			logger.info("Failed getting currency for " + url);
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
		}

		return content.toString();
	}

	/**
	 * Gson fills prices from the reply; each Price supplies instrument, bid and ask to
	 * getCurrency.
	 */
	private class ApiResponse {
		List<Price> prices;
	}

	private class Price {
		String instrument;

		String time;

		float bid;

		float ask;
	}

	/**
	 * Loads the configuration, performs one fetch and logs the resulting JSON.
	 */
	public static void main(String[] args) throws Exception {
		OandaExchangeProviderSandbox converter = new OandaExchangeProviderSandbox();
		String ratesJson = converter.getRatesJson();
		logger.info(ratesJson);
	}
}
