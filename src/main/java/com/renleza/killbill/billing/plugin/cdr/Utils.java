package com.renleza.killbill.billing.plugin.cdr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public final class Utils {

	private Utils() {
	}

	/**
	 * Reads the whole request body as a String. It reads the input stream, not the reader: Kill
	 * Bill has already opened the stream of a plug-in request.
	 */
	public static String getBody(HttpServletRequest request) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream input = request.getInputStream();
		byte[] buffer = new byte[4096];
		for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
			body.write(buffer, 0, read);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
}
