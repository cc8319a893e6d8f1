/*
 * Scans barcodes or QR codes through CaptureActivity, shows the result, and sends it to a server
 * address that the user types and saves. onCreate wires every button and loads the saved address
 * into the mypcurl box. It also starts a background thread that fetches a version file and, when
 * the version differs from the installed versionCode, offers a dialog that opens the returned
 * address in the WebView. The scan result comes back through onActivityResult into resultTextView,
 * and the send, open and copy buttons read it from there.
 */
package com.example.barcodetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {
	/**
	 * Holds the latest scan result. The send, open and copy buttons all read its text, and an
	 * empty value blocks sending.
	 */
	private TextView resultTextView;
	private EditText pcUrlEditText;
	/**
	 * Points to the same mypcurl box as pcUrlEditText. It is assigned near the end of onCreate and
	 * again on save, so the test and send buttons read whatever address is typed there at click
	 * time.
	 */
	private EditText field_name;
	private WebView webView;
	private ImageView logoimg;
	/**
	 * Written by the update thread and read later on the UI thread when the user confirms the
	 * upgrade dialog. It is assigned before the dialog is posted, so it is always set by the time
	 * that button can be pressed.
	 */
	private  String myurlupdate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		resultTextView = (TextView) this.findViewById(R.id.tv_scan_result);
		webView = (WebView) this.findViewById(R.id.webView1);
		webView.loadUrl("http://www.barcode-vendor.example/TJAPK.HTML?action=tiaomasaomiaoqi");
		
		
		//开始升级网址.
		new Thread(new Runnable() {
		@Override
		public void run() {
		try {
		
			// The reply is expected to hold a version number and an address joined by the literal
			// text sepmark. For example, a body starting with 12sepmark gives version 12.
			URL url= new URL("http://www.barcode-vendor.example/BarcodeUpdate.txt");
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			// Only the read timeout is set here; connecting has no explicit limit.
			conn.setReadTimeout(5000);
			InputStream inStream = conn.getInputStream();
			ByteArrayOutputStream myoutstream = new ByteArrayOutputStream();
			byte[] b=new byte[1024];
			try {
			// Reads in 1024-byte chunks until read returns -1 at end of stream, writing only the
			// len bytes actually filled each time.
			while(true){
				int len = -1;
				len = inStream.read(b);
				if(len == -1){
					break;
				}else{
					myoutstream.write(b, 0, len);
				}	
			}
			} finally {
			// Closes the stream and the connection even if reading throws; the exception still
			// reaches the outer catch.
			inStream.close();
			conn.disconnect();
			}
			myoutstream.toByteArray();
			String byteString =new String(myoutstream.toByteArray(), "utf-8");
			String[] arr= byteString.split("sepmark"); //用分隔符把byteString里面的内容截取出来
			//这里的arr[0]是智能手机客户端版本，arr[1]是新的网址.
			int int_version = Integer.parseInt(arr[0]);
			myurlupdate=arr[1]; 
			// Stays 0 if the package lookup fails, so any nonzero remote version then counts as an
			// update.
			int localVersion = 0;	
			try {
				PackageManager packageManager = getPackageManager();
				// 取本程序的版本号
				PackageInfo packInfo = packageManager.getPackageInfo("com.example.barcodetest", PackageManager.GET_CONFIGURATIONS);
				localVersion = packInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}
			// Any difference, higher or lower, triggers the prompt; remote 12 against installed 11
			// or 13 both show it.
			if(int_version!=localVersion){
			// Dialogs must be built on the UI thread, so the prompt is posted there from this
			// worker thread.
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
			try {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(MainActivity.this);    //弹窗的标题
	        localBuilder.setTitle("程序升级");
	        //弹窗显示的内容
	        localBuilder.setPositiveButton("确定", null);
	        localBuilder.setIcon(android.R.drawable.ic_dialog_info);  //弹窗左边小图标
	        localBuilder.setMessage("程序有更新，请先升级程序.谢谢!");
			// Replaces the earlier positive button that was set with null. Confirming loads the
			// new address in the WebView rather than installing anything directly.
			localBuilder.setPositiveButton("确定",
			new DialogInterface.OnClickListener() {  //确定按钮事件
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				webView.loadUrl(myurlupdate);
			}
			});								
			localBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			localBuilder.show();
			} catch (Exception e) {
			}
			}
			});
		}
			
			
	} catch (Exception e) {
		
	}
		}
		}).start();
		
		
		
		Button scanBarCodeButton = (Button) this
				.findViewById(R.id.btn_scan_barcode);

		scanBarCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开扫描界面扫描条形码或二维码
				Intent openCameraIntent = new Intent(MainActivity.this,
						CaptureActivity.class);
				// Request code 0 is never checked in onActivityResult, which relies only on
				// resultCode.
				startActivityForResult(openCameraIntent, 0);
			}
		});
		//创建一个imge的变量名字
		logoimg = (ImageView) this.findViewById(R.id.imageView1);
		//创建一个edittext的变量名字
		pcUrlEditText = (EditText) this.findViewById(R.id.mypcurl);
		pcUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 if(hasFocus && "".equals(pcUrlEditText.getText().toString().trim())){
					 pcUrlEditText.setText("http://");
					}
			}
		});
		
		
		
		
		
		//过一下测试连接
		Button ceshilianjieButton = (Button) findViewById(R.id.buttonceshilianjie);
		//创建一个button变量名字
		ceshilianjieButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String squrl;
				// Appends the path straight to the box text, so a host in the box becomes
				// host/?action=TestOk. A trailing slash in the box gives a double slash.
				squrl=field_name.getText().toString()+"/?action=TestOk";
				webView.loadUrl(squrl);
			}
		});
		
		
		
		
		
		
		// 应用程序用我SharedPreferences对象保存我所写的用户信息
		Button SaveButton=(Button) findViewById(R.id.button1Save);
		//创建一个button变量名字
		SaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same preferences file and key as the load at the end of onCreate, so a
				// saved address reappears on the next launch.
				SharedPreferences mySharedPreferences = getSharedPreferences("haoyongkuaididandayin", Activity.MODE_PRIVATE);      
				//实例化SharedPreferences对象（第一步）
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				//实例化SharedPreferences.Editor对象（第二步）
				//用putString的方法保存数据name服务器地址
				field_name =
						(EditText) MainActivity.this.findViewById(R.id.mypcurl);
				editor.putString("name", field_name.getText().toString());
				//提交当前数据
				editor.commit();
				
				AlertDialog.Builder myalertdialog = new AlertDialog.Builder(MainActivity.this);    //弹窗的标题
				myalertdialog.setTitle("保存地址");
		 //弹窗显示的内容
		 myalertdialog.setPositiveButton("确定", null);
		 myalertdialog.setIcon(android.R.drawable.ic_dialog_info);  //弹窗左边小图标
		 myalertdialog.setMessage("保存地址成功.谢谢!");
		 myalertdialog.show();
				
			}
		});	

		// 使用用SharedPreferences对象得到SharedPreferences对象（第三步）
		SharedPreferences sharedPreferences= getSharedPreferences("haoyongkuaididandayin", Activity.MODE_PRIVATE);
		// 使用SharedPreferences对象中的方法取出数据并进行相应的业务处理（第四步）
		String name= sharedPreferences.getString("name", "");    
		field_name =
				(EditText) this.findViewById(R.id.mypcurl);
		field_name.setText(name);
		
		
		
		
		
		
     	
/*
 * setFocusable(boolean b)
 * 设置该组件是否可以接受焦点。正常情况下，普通的组件是不接受焦点的，只有文本框、列表框、按钮等可以接受用户输入的组件才可以接受焦点。
setFocusableInTouchMode(boolean b)
 * 设置该组件在触摸模式下是否可以接受焦点。
requestFocus()
 * 尝试为该组件索取焦点。
requestFocusFromTouch()
 * 如果是在触屏模式下，该方法可以额外接受焦点。 */  
		
		
		Button sendToPcButton = (Button) findViewById(R.id.gotopcok);
		//创建一个button变量名字
		sendToPcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refuses to send while no scan result is shown yet.
				if("".equals(resultTextView.getText().toString())){
					AlertDialog.Builder localBuilder = new AlertDialog.Builder(MainActivity.this);    //弹窗的标题
		            localBuilder.setTitle("条码为空");
		            //弹窗显示的内容
		              
					localBuilder.setPositiveButton("确定", null);
					localBuilder.setIcon(android.R.drawable.ic_dialog_info);  //弹窗左边小图标
					localBuilder.setMessage("条码为空,请您先点击上面[1.点击开始识别]识别条码再提交.谢谢!");
					localBuilder.show();
				    }else{
				    	// Encodes the scan text so that spaces and symbols survive as the action
				    	// value; A B becomes A%20B.
				    	webView.loadUrl(field_name.getText().toString()+"/?action="+Uri.encode(resultTextView.getText().toString()));
				    	
				    }	

			}
		});
		
		
		Button openButton = (Button) findViewById(R.id.button1post);
		//创建一个button变量名字
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Treats the scan result itself as a URI. If no app can handle it, the
				// ActivityNotFoundException is swallowed and nothing happens.
				Intent intent = new Intent(
			    			Intent.ACTION_VIEW, Uri.parse((resultTextView.getText().toString())));
			   try {
			   startActivity(intent);
			   } catch (ActivityNotFoundException e) {
			   }

			}
		});	
		
		
		Button copyButton = (Button) findViewById(R.id.button1mycopy);
		//创建一个button变量名字
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//创建一个ClipboardManager对象：
				android.text.ClipboardManager clipboard = (ClipboardManager) 
						getSystemService
						(Context.CLIPBOARD_SERVICE);
				//将文本内容放到系统剪贴板里
				clipboard.setText(resultTextView.getText().toString());
				AlertDialog.Builder myalertdialog = new AlertDialog.Builder(MainActivity.this);    //弹窗的标题
				myalertdialog.setTitle("复制成功");  
		 //弹窗显示的内容
		 myalertdialog.setPositiveButton("确定", null);

		 myalertdialog.setIcon(android.R.drawable.ic_dialog_info);  //弹窗左边小图标
		 myalertdialog.setMessage("识别结果复制成功。");	

		 myalertdialog.show();

			}
		});	
		
		// 让扫描按钮获得焦点
		scanBarCodeButton.setFocusable(true);
		// Moving focus to the scan button last keeps the address box from holding focus when the
		// screen opens.
		scanBarCodeButton.setFocusableInTouchMode(true);
		scanBarCodeButton.requestFocus();
		scanBarCodeButton.requestFocusFromTouch();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理扫描结果（在界面上显示）
		if (resultCode == RESULT_OK) {
			// The scanner must return its text under the key result. A canceled scan skips this
			// branch and leaves the previous result shown.
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			resultTextView.setText(scanResult);
			
		
		}
	}

}
