/*
 * Robolectric tests that drive MainActivity through its buttons and through the scanner activity,
 * while VendorServer serves files from stubs/vendor/site over the JVM HTTP proxy settings. Each
 * test starts from start(): a new server, an activity launched after its update threads are
 * joined, and the address field set to PC. A scan result arrives in one of two ways: a real
 * CaptureActivity reads synthetic NV21 frames, or scanned() hands over a result intent directly.
 * stop() shuts the server after every test, and a test that swaps servers must stop the old one
 * itself.
 */
package com.example.barcodetest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Address typed into the field; loaded URLs are expected to start with it, followed by
	 * "/?action=".
	 */
	private static final String PC = "http://127.0.0.1:8080";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private VendorServer vendor;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// The constructor points the proxy properties at this server, so it has to run before
		// launch() for the activity's update request to reach it.
		vendor = new VendorServer(new File("stubs/vendor/site"));
		activity = launch();
		((EditText) activity.findViewById(R.id.mypcurl)).setText(PC);
	}

	@After
	public void stop() {
		vendor.stop();
	}

	/** 打开 MainActivity, 等它的升级线程做完. */
	static MainActivity launch() throws InterruptedException {
		// setup() runs create, start and resume, which starts the update work.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Unnamed threads get names of the form "Thread-" plus a number, so every such thread is
		// joined, including the update thread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Thread-")) {
				thread.join();
			}
		}
		// Runs the main-looper tasks those threads posted, such as showing the update dialog, so
		// callers see their effect.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private String lastUrl() {
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	private static void assertDialog(String title, String message) {
		// Reads the AlertDialog created most recently in this test.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, dialog.getTitle().toString());
		assertEquals(message, dialog.getMessage().toString());
	}

	/**
	 * The scan button must start CaptureActivity for a result with request code 0. The intent is
	 * returned so a test can build the real CaptureActivity from it and deliver a result that
	 * matches it.
	 */
	private Intent clickScan() {
		click(R.id.btn_scan_barcode);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		return started.intent;
	}

	private void scanned(String text) {
		// Skips the camera and returns RESULT_OK with the text under "result", the same extra key
		// that CaptureActivity sets.
		shadowOf(activity).receiveResult(clickScan(), Activity.RESULT_OK, new Intent().putExtra("result", text));
	}

	/** 一帧 640x480 的 NV21 预览画面, 印着 text 的条码. */
	private static byte[] frame(BarcodeFormat format, String text) throws Exception {
		// NV21 layout: 640*480 = 307200 luma bytes, then half as many chroma bytes, 460800 in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, 640, 480);
		for (int i = 0; i < 640 * 480; i++) {
			// Only the Y plane is written: index i is column i%640 and row i/640 (i=641 is (1,1)).
			// A set module becomes 0 (dark) and the rest becomes 255. The chroma bytes stay 0.
			frame[i] = matrix.get(i % 640, i / 640) ? 0 : (byte) 255;
		}
		return frame;
	}

	private static Camera camera(CaptureActivity capture) {
		// Private field set in onResume and cleared in onPause.
		return ReflectionHelpers.getField(capture, "camera");
	}

	@Test
	public void startLoadsVendorPage() {
		assertEquals("http://www.barcode-vendor.example/TJAPK.HTML?action=tiaomasaomiaoqi", lastUrl());
	}

	@Test
	public void scanShowsDecodedQrCode() throws Exception {
		Intent request = clickScan();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		// Calls onPreviewFrame, which reads the frame with the preview width and height from the
		// camera parameters.
		shadowOf(camera(capture)).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, "http://127.0.0.1/qr"));
		// Passes back the code and intent CaptureActivity set before finish(), as the system
		// would.
		shadowOf(activity).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("http://127.0.0.1/qr", ((TextView) activity.findViewById(R.id.tv_scan_result)).getText().toString());
	}

	@Test
	public void scannerWaitsOnBlankFrameReadsBarcodeAndReleasesCamera() throws Exception {
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity capture = controller.get();
		Camera camera = camera(capture);
		// A uniform frame holds no barcode, so decode throws NotFoundException and the activity
		// keeps waiting.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(BarcodeFormat.CODE_128, "6901234567892"));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("6901234567892", shadowOf(capture).getResultIntent().getStringExtra("result"));
		// pause() runs onPause, which releases the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void addressFieldFillsHttpOnlyWhenEmpty() {
		EditText field = activity.findViewById(R.id.mypcurl);
		field.requestFocus();
		assertEquals(PC, field.getText().toString());
		field.clearFocus();
		field.setText("");
		field.requestFocus();
		assertEquals("http://", field.getText().toString());
	}

	@Test
	public void saveStoresAddressForNextStart() throws Exception {
		click(R.id.button1Save);
		assertEquals(PC, activity.getSharedPreferences("haoyongkuaididandayin", Activity.MODE_PRIVATE).getString("name", null));
		assertDialog("保存地址", "保存地址成功.谢谢!");
		// The new activity fills the field from the saved preference, because start() did not type
		// into it.
		assertEquals(PC, ((EditText) launch().findViewById(R.id.mypcurl)).getText().toString());
	}

	@Test
	public void testConnectionLoadsTestPage() {
		click(R.id.buttonceshilianjie);
		assertEquals(PC + "/?action=TestOk", lastUrl());
	}

	@Test
	public void sendToPcNeedsResultThenLoadsIt() {
		String start = lastUrl();
		click(R.id.gotopcok);
		assertDialog("条码为空", "条码为空,请您先点击上面[1.点击开始识别]识别条码再提交.谢谢!");
		// With no result, nothing is loaded, so the last URL stays the start page.
		assertEquals(start, lastUrl());
		scanned("6901234567892");
		click(R.id.gotopcok);
		assertEquals(PC + "/?action=6901234567892", lastUrl());
	}

	@Test
	public void openViewsResult() {
		scanned("http://127.0.0.1/qr");
		click(R.id.button1post);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/qr"), intent.getData());
		// From here on, startActivity throws when no activity resolves the intent. The last click
		// therefore passes only if a plain number does not let that exception escape.
		shadowOf(activity.getApplication()).checkActivities(true);
		scanned("6901234567892");
		click(R.id.button1post);
	}

	@Test
	public void copyPutsResultOnClipboard() {
		scanned("6901234567892");
		click(R.id.button1mycopy);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertEquals("6901234567892", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertDialog("复制成功", "识别结果复制成功。");
	}

	@Test
	public void newerVersionOffersUpdatePage() {
		// Shown by the update check in start()'s launch.
		assertDialog("程序升级", "程序有更新，请先升级程序.谢谢!");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button handler before the WebView URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.barcode-vendor.example/update.apk", lastUrl());
	}

	@Test
	public void sameVersionOrNoAnswerShowsNoDialog() throws Exception {
		// Clears the dialog left by start()'s launch, so the checks below see only the new
		// launches.
		ShadowAlertDialog.reset();
		// The old server is stopped first; the new one takes over the proxy port.
		vendor.stop();
		// First case: the server answers BarcodeUpdate.txt with this body. Second case: an empty
		// folder, so every request gets a 404.
		Files.write(folder.newFile("BarcodeUpdate.txt").toPath(), "1sepmarkhttp://127.0.0.1/".getBytes());
		vendor = new VendorServer(folder.getRoot());
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		vendor.stop();
		vendor = new VendorServer(folder.newFolder());
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
