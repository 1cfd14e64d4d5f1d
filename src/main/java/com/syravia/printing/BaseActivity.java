/*
 * Shared base for the app's activities. onCreate sets the status bar color and light mode.
 * onResume and onPause report to the statistics service. Every request sent through
 * addServerRequest is tagged with this activity's own cancel marker, and onDestroy cancels by that
 * marker. It also provides alert and confirm dialogs, a runtime permission check, and window
 * dimming used while popups are shown.
 */
package com.syravia.printing;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.syravia.app.AppData;
import com.syravia.nohttp.CallServer;
import com.syravia.utils.StatusBarUtil;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;

public class BaseActivity extends AppCompatActivity{

	/**
	 * 用于取消请求的标记
	 */
	private Object cancelSign = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarUtil.setStatusBarColor(this, R.color.colorStatus);
		StatusBarUtil.StatusBarLightMode(this);
	}

	/**
	 * Adds the logged-in user's ikeid parameter when AppData.loginIKEUserID is non-empty; that
	 * value must not be null. It then tags the request for cancellation and queues it on the
	 * CallServer singleton under the given what code.
	 */
	public <T> void addServerRequest(int what, Request<T> request, OnResponseListener<T> listener) {
	    if(!AppData.loginIKEUserID.equals("")) {
            request.set("ikeid", AppData.loginIKEUserID);
        }
		request.setCancelSign(cancelSign);
		CallServer.getInstance().add(what, request, listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//statistical app
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//statistical app
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels this activity's tagged requests before teardown, so pending responses are not
		// delivered to a destroyed screen.
		CallServer.getInstance().cancelBySign(cancelSign);//移除请求
		super.onDestroy();
	}

	/**
	 * 显示消息框
	 */
	public AlertDialog showAlertMsg(String msg) {
		// With a null listener, the OK button just closes the dialog.
		return showAlertMsg(msg, null);
	}

	/**
	 * 显示消息框，确认监听
	 */
	public AlertDialog showAlertMsg(String msg, android.content.DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder alertMsg = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton("确定", positiveListener);
		return alertMsg.show();
	}

	/**
	 * 显示询问框
	 */
	public AlertDialog showConfirmMsg(String msg, android.content.DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder confirmMsg = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton("确定", positiveListener)
				.setNegativeButton("取消", null);
		return confirmMsg.show();
	}

	/**
	 * Returns true only if the permission is already granted. Otherwise it starts a request and
	 * returns false, and the outcome arrives later with mCode. If the check itself throws a
	 * RuntimeException, a toast names the permission and it returns false without requesting.
	 */
	public boolean requestPermission(final String mPermission,final int mCode) {
		int result;
		try {
			result = ActivityCompat.checkSelfPermission(this, mPermission);
		}catch (RuntimeException e) {
			Toast.makeText(this, "缺少权限：" + mPermission, Toast.LENGTH_LONG).show();
			return false;
		}
		if(result != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog comes first, and
			// the request is made only if the user taps OK.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, mPermission)) {
				showConfirmMsg("缺少权限，是否马上去打开？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ActivityCompat.requestPermissions(BaseActivity.this, new String[]{mPermission}, mCode);
					}
				});
			}else {
				ActivityCompat.requestPermissions(this, new String[]{mPermission}, mCode);
			}
			return false;
		}else {
			return true;
		}
	}

	/**
	 * 设置添加屏幕的背景透明度
	 */
	public void setMainAlpha(float alpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		if(alpha == 1f) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		getWindow().setAttributes(lp);
	}

	/**
	 * 开启百度统计（bd_mtj_key）
	 */
	public void startBaiduMtj() {
		StatService.setAppKey("YOUR_BAIDU_MTJ_APP_KEY");
		StatService.start(this);
	}
}
