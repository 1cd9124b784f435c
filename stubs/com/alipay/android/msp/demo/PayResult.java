package com.alipay.android.msp.demo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for Alipay's sample PayResult: parses a pay result of the form
 * resultStatus={..};memo={..};result={..}.
 */
public class PayResult {
	private static final Pattern FIELD = Pattern.compile("(resultStatus|memo|result)=\\{(.*?)\\}(?=;|$)");
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		Matcher m = FIELD.matcher(rawResult == null ? "" : rawResult);
		while (m.find()) {
			if (m.group(1).equals("resultStatus")) {
				resultStatus = m.group(2);
			} else if (m.group(1).equals("memo")) {
				memo = m.group(2);
			} else {
				result = m.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
