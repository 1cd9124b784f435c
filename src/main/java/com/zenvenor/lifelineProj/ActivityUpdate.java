/*
 * Drives the splash screen that checks for a new app version before the user enters. onCreate sets
 * up the views and counts daily logins in shared preferences, then conectServer starts a thread
 * that checks the version and fetches a notice page. Version results reach splashyHandler, which
 * shows the update button or a dialog. Accepting a dialog starts a download thread that posts
 * progress and completion back to the same handler, and the package is installed only after a
 * signature check. MSG_Connected and MSG_gotoLobby go out through the inherited sendMessage and
 * are handled in onHandleMessage.
 */
package com.zenvenor.lifelineProj;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import httpDownLoad.HttpDownloader;
import httpDownLoad.UpdateMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import update.App;
import update.MyActivity;

import util.DirMgr;
import util.IpMgr;

public class ActivityUpdate extends MyActivity implements View.OnClickListener {
	private long m_dwSplashTime = 3000;
	private boolean m_bSplashActive = true;
	public boolean isGotRoomList = false;
	
	private Button btnSplashSettions,btnSplashUpdate, btnEnterGame;
	private TextView htmltextView;
	/**
	 * Written by the connect thread before it posts MSG_Connected, and read on the UI thread when
	 * that message is handled.
	 */
	protected String mNoticeHtml;
	private Thread mConectThread;
	private ProgressBar progressBar1;
	/**
	 * Holds the count as read from preferences, before any increment made in onCreate.
	 */
	private int loginTimes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		try {
			loadWebView();  
        } catch (IOException e) {
            e.printStackTrace();
        }  
		loadData();
		initButton();
		
        // The "DrawSomebody" preferences file keeps the login count under "times" and the time of
        // the last counted login, in milliseconds, under "last".
        SharedPreferences settings = getSharedPreferences("DrawSomebody", MODE_PRIVATE);
        loginTimes = settings.getInt("times", 0);
        long lastLoginTime = settings.getLong("last", 0); 
        log.debug("loginTimes" + loginTimes);
        settings.getLong("lastAddShortcut", 0); 
        
        SharedPreferences.Editor editor = settings.edit();
        // 23 hours is 23*3600*1000 = 82,800,000 ms, so at most one login is counted per 23 hours;
        // if "last" is 0, the first launch always counts.
        Long logInterval = 82800000L ;//23h
        
        if (System.currentTimeMillis() - lastLoginTime >logInterval){
        	//判断是否是同一天内登录
        	editor.putInt("times", loginTimes+1);
        	editor.putLong("last", System.currentTimeMillis());
        	editor.commit();
        	
        }
        log.debug("----loginTimes:" + loginTimes);
        App.instance().setExit(false);
        // Runs last because the handler code it triggers uses the buttons and progress bar that
        // initButton looks up.
        conectServer();

	}
	
	
	private void initButton(){
		btnSplashUpdate = (Button)findViewById(R.id.btnSplashUpdate);
		btnSplashUpdate.setOnClickListener(this);
		btnSplashUpdate.setVisibility(View.INVISIBLE);
		btnSplashSettions = (Button)findViewById(R.id.btnSplashSettions);
		btnSplashSettions.setOnClickListener(this);
		btnEnterGame = (Button)findViewById(R.id.btnEnterGame);
		btnEnterGame.setOnClickListener(this);
		btnEnterGame.setVisibility(View.INVISIBLE);
		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
	}
	private void loadWebView() throws IOException {
		WebView mWebView = ((WebView) findViewById(R.id.webView1));  
		mWebView.setWebViewClient(new WebViewClient());
		
		mWebView.getSettings().setJavaScriptEnabled(true); 
		//这个属性开启，javascript才可以写入localstorage值
		mWebView.getSettings().setDomStorageEnabled(true); 
		// Limits the WebView application cache to 8 MB (1024*1024*8 bytes), stored under the app's
		// cache directory.
		mWebView.getSettings().setAppCacheMaxSize(1024*1024*8); 
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath(); 
		mWebView.getSettings().setAppCachePath(appCachePath); 
		mWebView.getSettings().setAllowFileAccess(true); 
		mWebView.getSettings().setAppCacheEnabled(true); 
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); 
		// This text view, not the WebView, is where onHandleMessage later shows the notice HTML.
		htmltextView = (TextView) findViewById(R.id.htmltextView);
	}  
	@Override
	protected void onStart() {
		try {
			super.onStart();
			// isUpdateExit is set once the install intent has been started, so when this screen
			// comes back to the front afterwards the app exits.
			if(isUpdateExit){
				 this.exitApp();
			}
		} catch (Exception e) {
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Context getThisContext() {
		return this;
	}

	@Override
	public void onClick(View v) {
		try {
			switch(v.getId()){
			case R.id.btnSplashSettions:
				getToast().setText("设置菜单");
				getToast().show();
				break;
			case R.id.btnSplashUpdate:
				this.doChooseUpdate();
				break;
			case R.id.btnEnterGame:
					log.debug("---------------按钮   按下--------------------");
					// Entering the game only posts MSG_gotoLobby, and onHandleMessage answers it
					// by finishing this activity.
					sendMessage(MSG_gotoLobby);
				break;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Opens the system uninstall screen for this package through an ACTION_DELETE intent with a
	 * "package:" URI, then finishes this activity.
	 */
	public void removeSelf(){
		// 通过程序包名创建URI
		String packName = this.getPackageName();
		Uri packageURI = Uri.parse("package:" + packName);
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(packageURI);
		startActivity(intent);
		finish();
	}
	
	public void loadData() {
		// Calls instance() only so that the TimeMgr singleton exists early.
		util.TimeMgr.instance();
		log .error("HuaApplication oncreate");
	}

	
	
	////////添加自动更新的代码/////////////////////////////////////////////////////////////
	ProgressDialog pDialog;
	/**
	 * Created only when the user accepts an update dialog; the completion and error cases of
	 * splashyHandler dismiss it.
	 */
	protected ProgressDialog  pBar;
	/**
	 * Set on the download thread in httpDownload and read on the UI thread to check and install
	 * the package.
	 */
	protected String downloadFileName;
	boolean isUpdateExit = false;
	/**
	 * Message codes for splashyHandler and onHandleMessage; each value is distinct, so one switch
	 * can tell them apart. UpdateMgr.checkVersion receives splashyHandler to post the version
	 * results.
	 */
	public static final int UPDATE_Has_Update = 5435437 ;	// 有新版本
	public static final int UPDATE_FORCE = 5435438 ;	// 强制更新
	public static final int UPDATE_CHOOSE = 5435439 ;	// 提示更新
	public static final int DOWNLOAD_Complete = 5435440 ;	// 下载完成
	public static final int downLoad_progress = 5435441 ;	// 下载的进度信息
	public static final int DOWNLOAD_Error_Not_space = 5435442 ;	// 下载出错，空间不足
	public static final int MSG_gotoLobby = 12673346;//结束当前界面
	public static final int MSG_Connected = 12673347;//服务器连接
	
	/**
	 * Built without an explicit Looper while the activity is constructed, so it runs on that
	 * thread's looper, and the download thread's messages update dialogs and views there.
	 */
	public Handler splashyHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_Has_Update:		//有新版本,提示更新
				btnSplashUpdate.setVisibility(View.VISIBLE);
				break;
			case UPDATE_FORCE:		// 服务器有新版本，强制更新
				doForceUpdate();
				break;
			case UPDATE_CHOOSE:		// 服务器有新版本，选择更新
				doChooseUpdate();
				break;
			case DOWNLOAD_Complete:		// 下载完成
				{
					log.debug("arg1:" + msg.arg1 + "arg2" + msg.arg2);
					pBar.dismiss(); 
					if(msg.arg1==1){
						// If the archive's package name or signatures differ from the installed
						// app, the installer is never launched and the progress dialog stays
						// dismissed.
						if(!matchesInstalledSignature(downloadFileName)){
							log.error("安装包签名与当前应用不一致，已取消安装");
							break;
						}
						 Intent intent = new Intent(Intent.ACTION_VIEW);
						 intent.setDataAndType(Uri.fromFile(new File(downloadFileName)),
								 "application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ActivityUpdate.this.startActivity(intent);
						isUpdateExit = true;
						break;
					}else{
						break;
					}
				}
			case downLoad_progress:		// 下载的进度信息
				{
					if(pBar!=null){
						// Reads the shared downLoadProgress field rather than msg.arg1; the two
						// carry the same size.
						pBar.setProgress(downLoadProgress);
						// The secondary bar is progress*8 mod 100: at 30 it shows 240 % 100 = 40,
						// so it cycles faster than the main bar.
						pBar.setSecondaryProgress(downLoadProgress*8 % 100);
					}
					break;
				}
			case DOWNLOAD_Error_Not_space:		// 下载错误手机没有足够的空间！
				{
					// Reached whenever download() returns a result of 0 or less, whatever the
					// cause of that result.
					pBar.dismiss(); 
	        			AlertDialog alertDialog = new AlertDialog.Builder(ActivityUpdate.this)
	                        .setTitle("版本更新")
	                        .setIcon(R.drawable.icon)
	                        .setMessage(" 下载出错 ！  手机没有足够的空间！")
	                        .setPositiveButton("确定",
	                        new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                     
	                        }
	                        })
	                        .create();//创建对话框 
	        			alertDialog.show();//显示对话框 
					
					getToast().setText("下载出错 ！  手机没有足够的空间！");
					getToast().show();
					break;
				}
			}
		}
    };
    
    /**
     * Written by the download listener thread before each progress message is sent.
     */
    public Integer downLoadProgress = 0;
    
	/**
	 * Returns true only when the archive parses, names this same package, has at least one
	 * signature, and its signature array equals the installed one element by element in the same
	 * order. A package lookup failure returns false.
	 */
	private boolean matchesInstalledSignature(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
    
	/**
	 * Shows the installed version name and code and App's serverVersion. "Update" opens a
	 * non-cancelable 0–100 progress dialog and starts the download; the negative button exits the
	 * app, so the user cannot continue on the old version.
	 */
	private void doForceUpdate()
    {  
    	int verCode = UpdateMgr.getVerCode(this);
		String verName = UpdateMgr.getVerName(this);
		StringBuffer sb = new StringBuffer();  
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(" Code:");
		sb.append(verCode);
		sb.append(", 发现新版本:");
		sb.append(" Code:");
		sb.append(App.instance().serverVersion);
		sb.append( ",  服务器经过了重大修改，必须更新版本才能继续玩，\n 是否马上更新呢？?");
        Dialog dialog = new AlertDialog.Builder(ActivityUpdate.this)
        .setTitle("软件更新")
        .setIcon(R.drawable.icon)
        .setMessage(sb.toString())
        .setPositiveButton("更新",
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
             pBar = new ProgressDialog(ActivityUpdate.this);    
             pBar.setTitle("正在下载");    
             pBar.setIcon(R.drawable.icon);
             pBar.setMax(100);
             pBar.setProgress(0); 
             pBar.setSecondaryProgress(0);
             pBar.setMessage("请稍候...");    
             pBar.setIndeterminate(false);    
             pBar.setCancelable(false);    
             pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    
             pBar.show(); 
         	//下载
             downFile();
        }
        })
        .setNegativeButton("退出",
         new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
          exitApp();
         }
        }).create();//创建对话框 
       dialog.show();//显示对话框 

    }  
	
	/**
	 * Same flow as doForceUpdate, except that declining does nothing and the secondary bar starts
	 * at 50.
	 */
	private void doChooseUpdate()
    {
    	
    	int verCode = UpdateMgr.getVerCode(this);
		String verName = UpdateMgr.getVerName(this);
		StringBuffer sb = new StringBuffer();  
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(" Code:");
		sb.append(verCode);
		sb.append(", 发现新版本:");
		sb.append(" Code:");
		sb.append(App.instance().serverVersion);
		sb.append( ", 新版本更加稳定，更节省流量。是否现在更新?");
        Dialog dialog = new AlertDialog.Builder(ActivityUpdate.this)
        .setTitle("版本更新")
        .setIcon(R.drawable.icon)
        .setMessage(sb.toString())
        .setPositiveButton("更新",
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
           
           pBar = new ProgressDialog(ActivityUpdate.this);    
           pBar.setTitle("正在更新");    
           pBar.setIcon(R.drawable.icon);
           pBar.setMax(100);
           pBar.setProgress(0); 
           pBar.setSecondaryProgress(50);
           pBar.setMessage("请稍候...");    
           pBar.setIndeterminate(false);    
           pBar.setCancelable(false);    
           pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    
           pBar.show(); 
         //下载
           downFile();
        }
        })
        .setNegativeButton("下次再说",
         new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
         }
        }).create();//创建对话框 
       dialog.show();//显示对话框 
    }  
	
     /**
      * Runs httpDownload off the UI thread; its boolean result is only logged.
      */
     void downFile()   {
    	 new Thread(){
    		 public void run() {
    			boolean re = httpDownload();
    			log.info("http 下载成功：" + re);
    		}
    	 }.start();
     }

     /**
      * Returns false if no URL arrived or an exception was thrown, and true otherwise, even when
      * the download result was 0 or less. An exception posts no message to splashyHandler.
      */
     public boolean httpDownload(){
    		// 等待下载地址，最多约4秒
    		for (int i = 0; i < 20; i++) {
				if (IpMgr.httpUrlList.size() == 0) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						log.print(e);
					}
				}else{
					break;
				}
			}
    		if(IpMgr.httpUrlList.size() == 0){
 				log.error("没有得到 HTTP下载地址！");
				return false;
			}
    		// With serverVersion 12 and curVersion 11, the new file is DrawSomebody12.apk and the
    		// old one to delete is DrawSomebody11.apk.
    		String downloadFileName = "DrawSomebody" + App.instance().serverVersion + ".apk";
    		String fileUrl = IpMgr.httpUrlList.get(0);
    		String oldFileName = "DrawSomebody" + App.instance().curVersion + ".apk";
    		// Uses DirMgr's cache directory when an SD card is present, otherwise the app's
    		// internal files directory.
    		if (DirMgr.instance().hasSDcard) {
    			this.downloadFileName = DirMgr.instance().getCacheDir() + "/" + downloadFileName ;
    			oldFileName = DirMgr.instance().getCacheDir() + "/" + oldFileName ;
    		}else{
    			File dir = App.instance().getFilesDir();
    			this.downloadFileName = dir.getAbsolutePath()+ "/" + downloadFileName ;
    			oldFileName = dir.getAbsolutePath()+ "/" + oldFileName ;
    			File file = new File(this.downloadFileName);
    			if(!file.exists()){
    				try {
						// Creates the file empty with MODE_WORLD_READABLE, which makes it readable
						// by other apps, including the installer started on completion.
						FileOutputStream  fos = App.instance().openFileOutput(downloadFileName, ActivityUpdate.MODE_WORLD_READABLE);
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						log.print(e);
					} catch (IOException e) {
						log.print(e);
					}
    			}
    		}
    		
    		File oldFile = new File(oldFileName);
    		// Removes the package left by the previous update, so downloads do not pile up in
    		// storage.
    		if(oldFile.isFile() && oldFile.exists()){
    			oldFile.delete();
    		}else{
    			log.debug("老安装包删除失败");
    		}
    		try {
    			HttpDownloader httpDownloader =  new HttpDownloader(App.instance(), fileUrl , this.downloadFileName, 1 );
    			httpDownloader.getFileSize();
    			int result = httpDownloader.download(new HttpDownloader.HttpDownloadProgressListener() {
					
					@Override
					public void onDownloadSize(int size) {
						log.debug("下载进度："+size);
						downLoadProgress = size;
						Message msg = new Message();
		                msg.what = ActivityUpdate.downLoad_progress;
		                msg.arg1 = size;
		                splashyHandler.sendMessage(msg);
					}
				});
    			// A positive result counts as success; every other result is reported as the
    			// not-enough-space error.
    			if(result > 0){
    				Message msg = new Message();
    				msg.what = DOWNLOAD_Complete;
    				msg.arg1 = 1;
    				splashyHandler.sendMessage(msg);
    			}else{
    				Message msg = new Message();
    				msg.what = DOWNLOAD_Error_Not_space;
    				msg.arg1 = 1;
    				splashyHandler.sendMessage(msg);
    			}
    			return true;
    		} catch (Exception e) {
    			return false;
    		}
    	}
     
     /**
      * The thread first runs the version check, which can post update messages, then blocks
      * fetching notice2.html from the last connected IP on port 11080. mNoticeHtml is assigned
      * before MSG_Connected is sent, so the handler sees the fetched text.
      */
     public void conectServer(){
 		mConectThread = new Thread(){
 			@TargetApi(Build.VERSION_CODES.DONUT)
			public void run(){
 			     
 				log.debug("网络连接线程");
 				
 				
 				log.debug("初始化网络连接成功");
 				UpdateMgr.checkVersion(splashyHandler);
 				
 				String httpUrl = "http://" + IpMgr.getLastConnectIp() + ":11080/google/notice2.html";
 				mNoticeHtml = IpMgr.getHtml(httpUrl);
 				sendMessage(ActivityUpdate.MSG_Connected);
 				
 			}
 		};
 		mConectThread.start();
 	}

	@Override
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case ActivityUpdate.MSG_gotoLobby:
			ActivityUpdate.this.finish();
			break;
		case ActivityUpdate.MSG_Connected:
			{
				btnEnterGame.setVisibility(View.VISIBLE);
				progressBar1.setVisibility(View.INVISIBLE);
				String res = null;
				try {
					// Encodes the notice with the platform default charset and decodes it again as
					// UTF-8; on an encoding error res stays null.
					res = new String(mNoticeHtml.getBytes(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				
				// Lets a notice longer than the view scroll inside the text view.
				htmltextView.setMovementMethod(ScrollingMovementMethod.getInstance());
				htmltextView.setText(Html.fromHtml( res));
			}
			break;
		}	 		
	}
}
