package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Billing stand-in for Alipay's SDK PayTask: no payment service is reached. It answers unpaid
 * in the result-string form of the SDK; only a test's own call to setResultStatus gives another
 * answer.
 */
public class PayTask {
	private static String resultStatus = "6001";

	/**
	 * Activity ignored, unlike the SDK's.
	 */
	public PayTask(Activity activity) {
	}

	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public String pay(String orderInfo) {
		return "resultStatus={" + resultStatus + "};memo={stand-in};result={" + orderInfo + "}";
	}
}
