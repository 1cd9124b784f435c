/*
 * Extends the Unity player activity with public entry points for local notifications, delayed
 * notices through TimeMgr, Alipay payment, feedback mail, version lookup and APK installation.
 * payMoney builds an order string, signs it with RSA, appends the signature and sign type, and
 * runs PayTask.pay on a new thread; the result comes back to the main thread through mHandler,
 * which shows a toast chosen by result status. delayNotice schedules a TimeMgr task that posts a
 * notification through setNotiType only while the app is in the background. m_soundEffectOn, set
 * by setSoundOn, decides whether notifications carry the custom sound.
 */
package com.zenvenor.lifelineProj;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.msp.demo.Keys;
import com.alipay.android.msp.demo.PayResult;
import com.alipay.android.msp.demo.SignUtils;
import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayerActivity;

import email.Mail;

import httpDownLoad.UpdateMgr;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class UnityTestActivity extends UnityPlayerActivity {

	Context mContext = null;
	private NotificationManager myNotiManager;
	/**
	 * Every notice uses this one id, so a new notice replaces the shown one instead of stacking.
	 */
	private int Notification_ID_BASE = 0x006e;
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Holds the unsigned order string from the latest payMoney call.
	 */
	String mLastOrderInfo;
	private String mLastOut_trade_no;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The delayed-notice task reads mContext later from the TimeMgr thread.
		mContext = this;
	}
	/**
	 * Shared prefix of the notify URL; getNewOrderInfo appends the account id, and SendPayUrl
	 * replaces it for all later orders.
	 */
	static String PAY_URL ="http://203.0.113.10:11080/LifePayServer/notify_url.jsp?DrawUid=";
	public void SendPayUrl(String url){
		PAY_URL =url;
	}
	public void SendNotice(String strTitle, String strMessage) {

		setNotiType(R.drawable.icon, strTitle, strMessage);
	}

	@SuppressLint("NewApi")
	private void setNotiType(int iconId, String strTitle, String strMessage) {
		Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
		// The component points back at this activity's own class, so tapping the notice brings the
		// app back.
		notifyIntent.setComponent(new ComponentName(getPackageName(),
				getPackageName() + "." + getLocalClassName()));
		notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// 启动新Activity
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent appIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, 0);
		Notification baseNF = new Notification();
		baseNF.icon = R.drawable.icon;
		baseNF.tickerText = strMessage;
		// The sound URI is built from the package name and the raw resource id.
		if (m_soundEffectOn) {
			baseNF.sound = Uri.parse("android.resource://" + getPackageName()
					+ "/" + R.raw.lowwarning);
		}

		// Only the default lights are added; sound comes solely from the custom URI above.
		baseNF.defaults |= Notification.DEFAULT_LIGHTS;

		// Auto-cancel removes the notice once the user taps it.
		baseNF.flags |= Notification.FLAG_AUTO_CANCEL;
		baseNF.setLatestEventInfo(this,
				strTitle, // 通知标题
				strMessage, // 通知内容(正文)
				appIntent); // 单击后跳回主Activity

		myNotiManager.notify(Notification_ID_BASE, baseNF);
	}

	@SuppressLint("NewApi")
	public void StartActivity0(String name) {

		Intent intent = new Intent(mContext, ActivityUpdate.class);
		intent.putExtra("name", name);
		startActivity(intent);
	}
	
	boolean m_soundEffectOn =true;
	public void  payMoney( String accountID, String subject, String body,String price){
		Log.i("untiy", " pay button down "+subject);  
		try { 
			Log.i("ExternalPartner", "onItemClick");
			String info = getNewOrderInfo( accountID,subject,body,price );
			mLastOrderInfo = info;
			String sign = sign(info);
			// The signature is URL-encoded before being appended, giving
			// info&sign="..."&sign_type="RSA".
			sign = URLEncoder.encode(sign);
			info += "&sign=\"" + sign + "\"&" + getSignType();

			// 完整的符合支付宝参数规范的订单信息
			final String payInfo = info;
			// PayTask.pay blocks until the payment flow ends, so it runs on a worker thread and
			// hands its result string to mHandler.
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(UnityTestActivity.this);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(payInfo);
					
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};

			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			showToast("  Failure calling remote service\t！", true);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult parses the raw result string; status 9000 means success, 8000 means
				// still being confirmed, and any other value is shown as failure.
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(UnityTestActivity.this, "支付成功", Toast.LENGTH_SHORT)
							.show();
				} else if(TextUtils.equals(resultStatus, "8000")){
					Toast.makeText(UnityTestActivity.this, "支付结果确认中", Toast.LENGTH_SHORT)
					.show();
				} else {
					Toast.makeText(UnityTestActivity.this, "支付失败", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(UnityTestActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			default:
				break;
			}
		};
	};
	
	public void showToast(final String content, final boolean isShort) {
		// Posted to the UI thread so callers on any thread can show a toast.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(UnityTestActivity.this, content,
						isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Ten date digits plus a random int, cut to 15 characters; for example "0315142530" and
	 * 1234567890 give "031514253012345".
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}
	/**
	 * create the order info. 创建订单信息
	 */
	private String getNewOrderInfo(String accountID,String subject,String body,String price) {
		// Also records the trade number in mLastOut_trade_no as a side effect.
		mLastOut_trade_no = getOutTradeNo();
		StringBuilder sb = new StringBuilder();
		// Every value is wrapped in double quotes; each append closes the previous value's quote
		// before starting the next key.
		sb.append("partner=\"");
		sb.append(Keys.DEFAULT_PARTNER);
		sb.append("\"&out_trade_no=\"");
		sb.append(mLastOut_trade_no);
		sb.append("\"&subject=\"");
		sb.append(subject);
		sb.append("\"&body=\"");
		sb.append(body);
		sb.append("\"&total_fee=\"");
		sb.append(price);
		// notify_url is PAY_URL plus the account id and a trailing "&", URL-encoded as a whole.
		sb.append("\"&notify_url=\"");

		// 网址需要做urlencode
		sb.append(URLEncoder.encode(PAY_URL+accountID+"&"));		

		sb.append("\"&service=\"mobile.securitypay.pay");
		sb.append("\"&_input_charset=\"UTF-8");
		sb.append("\"&return_url=\"");
		sb.append(URLEncoder.encode("http://m.alipay.com"));
		sb.append("\"&payment_type=\"1");
		sb.append("\"&seller_id=\"");
		sb.append(Keys.DEFAULT_SELLER);

		sb.append("\"&it_b_pay=\"1m");
		sb.append("\"");

		return new String(sb);
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		// Signs with the private key from Keys; payMoney URL-encodes the result before use.
		return SignUtils.sign(content, Keys.RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	public void delayNotice(String delayTime, final String title,final  String msg) {

		// delayTime is milliseconds as text; a non-numeric value throws NumberFormatException.
		final Long dt = Long.parseLong(delayTime);
		// The extra 1000 ms plus TimeMgr's 200 ms polling means "60000" fires about 61 to 61.2
		// seconds later.
		TimeMgr.instance().addTimer(dt+1000, new Runnable() {
			
			@Override
			public void run() {
				// Runs on the TimeMgr thread; if the app is in the foreground the notice is
				// dropped, not retried.
				if (PayUtil.isBackground(mContext)) {
					Log.i("unity", "isBackground");
					SendNotice(title,msg);
				}
				
			}
			
		});

				
	}

	public void setSoundOn(String isOn) {
		boolean  bOn;
		// Only "true", ignoring case, turns sound on; any other text, or null, turns it off.
		bOn =Boolean.parseBoolean(isOn);
		Log.i("unity", "setSoundOn:"+bOn);
		m_soundEffectOn=bOn;
		
	}
	public void ClearAllDealy() {

		// Drops every pending timer in the shared TimeMgr, including those not scheduled by
		// delayNotice.
		TimeMgr.instance().ClearAll();

	}

	public void SendMail(String accountID,String msg) {
		// The same subject and body, the message then a newline and the account id, go to two
		// recipients.
		Mail.sendMail("life建议", msg+"  \n "+accountID,"feedback-a@mail.example");
		Mail.sendMail("life建议", msg+"  \n "+accountID,"feedback-b@mail.example");
	}

	public int GetVerSionCode() {
		return UpdateMgr.getVerCode(this);
	}

	@SuppressLint("NewApi")
	public void installApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);  
	    // The APK MIME type on a file URI makes the system open its package installer for that
	    // file.
	    intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");  
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	    startActivity(intent);
	}

}
