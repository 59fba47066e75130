package com.renleza.killbill.billing.plugin.cdr;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public final class Utils {

	private Utils() {
	}

	/**
	 * Reads the whole request body as a String.
	 */
	public static String getBody(HttpServletRequest request) throws IOException {
		StringBuilder body = new StringBuilder();
		BufferedReader reader = request.getReader();
		String line;
		while ((line = reader.readLine()) != null) {
			body.append(line);
		}
		return body.toString();
	}
}
