/*
 * Keeps the last server IP in the "DrawSomebody" preferences with a fixed fallback, resolves host
 * names to IP strings, and fetches a page body with short timeouts. getIp catches every exception
 * and returns defaultIp instead. getHtml returns an empty string when sending the request fails or
 * the status is not 200. It returns null if reading the body fails.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import update.App;

public class IpMgr {

	public static ArrayList<String> httpUrlList = new ArrayList<String>();

	public static String defaultIp = "203.0.113.82";

	public static String getLastConnectIp() {
		SharedPreferences settings = App.instance().getSharedPreferences(
				"DrawSomebody", Context.MODE_PRIVATE);
		// This returns defaultIp until setLastConnectIp has stored a value.
		String ip = settings.getString("lastConnectIp", defaultIp);
		return ip;
	}

	public static void setLastConnectIp(String ip) {
		SharedPreferences settings = App.instance().getSharedPreferences(
				"DrawSomebody", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastConnectIp", ip);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static String getIp(String dnsStr) {
		InetAddress addr;
		String ip;
		try {
			addr = InetAddress.getByName(dnsStr);
			InetAddress.getLocalHost();
			// If resolution gives no address, the last stored IP is used. A thrown exception goes
			// to the catch and yields defaultIp instead.
			if (addr != null && addr.getHostAddress() != null) {
				ip = addr.getHostAddress();
			} else {
				ip = getLastConnectIp();
			}

		} catch (Exception e) {
			e.printStackTrace();
			ip = defaultIp;
		}
		return ip;
	}

	public static String getHtml(String httpUrl) {
		// 第二步：获取HttpGet对象
		HttpGet httpRequest = new HttpGet(httpUrl);
		HttpClient httpclient = new DefaultHttpClient();
		// 设置连接超时和 Socket 超时
		httpclient.getParams().setParameter("http.connection.timeout", 2000);
		httpclient.getParams().setParameter("http.socket.timeout", 2000);
		HttpResponse httpResponse;
		try {
			// 第三步：使用execute方法发送HTTP GET请求，并返回HttpResponse对象
			httpResponse = httpclient.execute(httpRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		String strResult;
		if (httpResponse != null
				&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			strResult = null;
			try {
				// 第四步：使用getEntity方法活得返回结果，未声明编码时按UTF-8解码
				strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			strResult = "";
		}
		// Each call creates its own client, so its connection manager is shut down before
		// returning.
		httpclient.getConnectionManager().shutdown();
		return strResult;
	}

}
