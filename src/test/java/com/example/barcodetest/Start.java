/*
 * Runs as a JUnit test so that Robolectric supplies the Android runtime, and reuses
 * MainActivityTest.launch to open MainActivity. It only prints the state that the shadows recorded
 * and makes no assertions.
 */
package com.example.barcodetest;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import vendor.VendorServer;

/** 启动: 在 Robolectric 里打开 MainActivity (厂商网站用 stubs/vendor 的替身), 打印网页和弹窗. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		VendorServer vendor = new VendorServer(new File("stubs/vendor/site"));
		MainActivity activity = MainActivityTest.launch();
		// Safe to stop here: launch() has already joined the update thread and run the work it
		// posted.
		vendor.stop();
		System.out.println("网页: " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		System.out.println("弹窗: " + dialog.getTitle() + " - " + dialog.getMessage());
	}
}
