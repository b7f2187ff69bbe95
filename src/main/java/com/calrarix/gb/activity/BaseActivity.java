/*
 * Shared base for the app's screens. On create it copies the managers, network service and
 * controller from the App singleton into protected fields for subclasses, locks the screen to
 * portrait, and registers the activity with the controller and the event manager; onDestroy undoes
 * both registrations. On resume the activity becomes the controller's current one and reports to
 * analytics. It also gives subclasses status bar toggles, a window-level loading overlay guarded
 * by a flag, and a pull-to-refresh check.
 */
package com.calrarix.gb.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.calrarix.gb.R;
import com.calrarix.gb.application.App;
import com.calrarix.gb.controller.MainController;
import com.calrarix.gb.interfaces.GBService;
import com.calrarix.gb.manager.EventManager;
import com.calrarix.gb.manager.GBManager;
import com.calrarix.gb.manager.ImageManager;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public abstract class BaseActivity extends AppCompatActivity {
  protected String tag;
  protected App app;
  protected ImageManager imm;
  protected EventManager evm;
  protected GBManager gbm;
  protected GBService gbs;
  protected MainController ctrl;
  
  private boolean loading=false;
  private View loadingView=null;
  private Integer defaultStatusBarColor=null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tag=getClass().getSimpleName();
    
    app=App.getInstance();
    imm=app.getImageManager();
    evm=app.getEventManager();
    gbm=app.getGBManager();
    // gbs comes from gbm, so gbm must be assigned first.
    gbs=gbm.getService();
    ctrl=app.getCtrl();
    
    // initView runs after ctrl is set, because it registers this activity with the controller.
    initView();
    // Paired with unregister in onDestroy, so a destroyed activity is taken off the event manager.
    evm.register(this);
  }
  
  private void initView() {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    ctrl.addActivity(this);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Each resume replaces the controller's current activity, so the screen resumed last is the
    // current one.
    ctrl.setCurrentActivity(this);
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Back from the unknown-sources setting that checkInstallPermission opened.
    if (requestCode==10086) {
      ctrl.resumeInstall();
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    ctrl.removeActivity(this);
    evm.unregister(this);
  }
  
  public void setStatusBarVisible(boolean visible) {
    // Exceptions from the window calls are printed and swallowed.
    try {
      if (visible) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void setStatusBarTransparent(boolean transparent) {
    // The status bar color APIs exist only from Lollipop on, so on older devices the call does
    // nothing.
    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    View decorView=getWindow().getDecorView();
    if (transparent) {
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      // The current color is saved before it is replaced, so a later call with false can restore
      // it. A second call with true saves the transparent color over the original one.
      defaultStatusBarColor=getWindow().getStatusBarColor();
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    } else {
      // nothing to restore if the color was never saved
      if (defaultStatusBarColor==null) {
        return;
      }
      // The saved color is kept after it is restored, so repeated calls with false restore the
      // same color.
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      getWindow().setStatusBarColor(defaultStatusBarColor);
    }
  }
  
  public void showLoading() {
    // The flag stops the same view from being added to the window a second time while the overlay
    // is showing.
    if (loading) {
      return;
    }
    loading=true;
    try {
      // A wrap-sized application window that takes neither focus nor touches, so input still
      // reaches the activity underneath. It also keeps the screen on while it is visible.
      WindowManager.LayoutParams lp=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
      WindowManager windowManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
      // The inflated view is reused until hideLoading clears it.
      if (loadingView==null) {
        LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingView=inflater.inflate(R.layout.ui_loading, null);
      }
      windowManager.addView(loadingView, lp);
    }
    catch(Exception e) {
      e.printStackTrace();
      // Reset so that a later call can try again.
      loading=false;
    }
  }
  
  public void hideLoading() {
    // The flag is cleared even if the removal below fails.
    loading=false;
    if (loadingView!=null) {
      try {
        WindowManager windowManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(loadingView);
        // The view is dropped only after a successful removal, so the next showLoading inflates a
        // new one. If removal fails, the old view is kept and reused.
        loadingView=null;
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  public boolean isLoading() {
    return loading;
  }
  
  /**
   * Delegates to the pull-to-refresh library's default check of whether the content can be pulled
   * down.
   */
  public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
  }
  
}
