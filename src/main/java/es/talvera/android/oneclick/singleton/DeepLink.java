/*
 * A single process-wide holder for one pending deep link. setQueryDeepLink parses the query into
 * an option id and a url and raises hasToProcess; a handler reads these values, then clear drops
 * them. urlDest is a separate slot, set and read independently of the query. Only getInstance is
 * synchronized; the fields have no locking.
 */
package es.talvera.android.oneclick.singleton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import es.talvera.android.oneclick.util.StringUtils;

/**
 * Holds the deep link received by DeeplikActivity until MainActivity handles it. The query is
 * "option=<menu option id>&url=<destination inside it>", e.g. oneclick://open?option=diag&url=start.
 */
public class DeepLink {

	private static final String PARAM_OPTION = "option";
	private static final String PARAM_URL = "url";

	private static DeepLink INSTANCE = null;

	private String query;
	private String optionId;
	private String optionUrl;
	/**
	 * A Boolean object that starts as false; only false and true are ever assigned, so callers can
	 * unbox it without a null check.
	 */
	private Boolean hasToProcess = false;
	// Destination handed to the opened option; read once by it
	private String urlDest;

	private DeepLink() {
	}

	public static synchronized DeepLink getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DeepLink();
		}
		return INSTANCE;
	}

	/**
	 * Keeps the query of the link (may be null) and marks it as pending.
	 */
	public void setQueryDeepLink(String query) {
		this.query = query;
		// Both values are reset first, so a new query without option or url does not keep the
		// values of the previous link.
		this.optionId = null;
		this.optionUrl = null;
		if (query != null) {
			// Pairs are split on & and each one at its first =, so "option=diag&url=a%2Fb" gives
			// optionId "diag" and optionUrl "a/b". A pair with no name is skipped, and a repeated
			// name keeps its last value.
			for (String param : query.split("&")) {
				int index = param.indexOf('=');
				if (index > 0) {
					String name = param.substring(0, index);
					String value = decode(param.substring(index + 1));
					if (PARAM_OPTION.equals(name)) {
						optionId = value;
					} else if (PARAM_URL.equals(name)) {
						optionUrl = value;
					}
				}
			}
		}
		// Set even for a null query, so a link without parameters is still marked as pending.
		this.hasToProcess = true;
	}

	/**
	 * Identifier of the link (hash of its query), "" when the query names no option.
	 */
	public String getQueryDeepLinkHash() {
		if (!StringUtils.hasText(optionId)) {
			return "";
		}
		// The identifier is only the query's hash, so two identical queries share it; the int is
		// shown in hex, so a hashCode of -1 gives "ffffffff".
		return Integer.toHexString(query.hashCode());
	}

	/**
	 * Name of the option the link opens, for analytics.
	 */
	public String getOption() {
		return optionId;
	}

	public Boolean getHasToProcess() {
		return hasToProcess;
	}

	public String getOptionId() {
		return optionId;
	}

	public String getOptionUrl() {
		return optionUrl;
	}

	/**
	 * Forgets the pending link. urlDest is not touched.
	 */
	public void clear() {
		query = null;
		optionId = null;
		optionUrl = null;
		hasToProcess = false;
	}

	public String getUrlDest() {
		return urlDest;
	}

	public void setUrlDest(String urlDest) {
		this.urlDest = urlDest;
	}

	private static String decode(String value) {
		try {
			// URLDecoder also turns each + into a space.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		} catch (IllegalArgumentException e) {
			// Malformed escape: keep the text as it came
			return value;
		}
	}
}
