/*
 * Drives a coin-collecting screen for a logged-in user. Once logged in, the user's coin and power
 * values are fetched and shown, and a timer started in onStart and cancelled in onStop asks about
 * once a minute for a batch of coins, each shown as a bobbing ball at a random spot in layoutMain.
 * Tapping a ball collects it, plays a sound, updates the coin text and emits refreshCoin; when the
 * last ball goes, the next batch is fetched. Auto mode taps the first ball once a second until
 * none remain, and login and logout events rebuild or clear the screen.
 */
package com.calrarix.gb.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrarix.gb.R;
import com.calrarix.gb.annotation.EventHandler;
import com.calrarix.gb.bean.Coin;
import com.calrarix.gb.bean.DataList;
import com.calrarix.gb.bean.Size;
import com.calrarix.gb.bean.User;
import com.calrarix.gb.interfaces.GBCallback;
import com.calrarix.gb.ui.CoinBall;
import com.calrarix.gb.util.Fn;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Set by the layout callback from initLayout; null until that callback runs.
	 */
	private Size layoutSize;
	private TextView txtCoin;
	private TextView txtPower;
	private Button btnLogin;
	private View btnRefresh;
	private View btnAuto;
	private FrameLayout layoutMain;
	/**
	 * The timer runs on its own thread; coinHandler carries each tick back to the thread that
	 * created it.
	 */
	private Timer coinTimer;
	private Handler coinHandler;
	private SoundPool soundPool;
	private int soundId;
	/**
	 * True while auto collect runs; timer ticks are skipped and the auto button stays hidden.
	 */
	private boolean isAuto;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		txtCoin = view.findViewById(R.id.txtCoin);
		txtPower = view.findViewById(R.id.txtPower);
		layoutMain = view.findViewById(R.id.layoutMain);
		btnAuto = view.findViewById(R.id.btnAuto);
		btnLogin = view.findViewById(R.id.btnLogin);
		btnRefresh = view.findViewById(R.id.btnRefresh);
		btnAuto.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		init();
		return view;
	}

	private void init() {
		// When logged out, nothing is loaded and no layout size or sound is set up; the login
		// event calls init again.
		if(!checkLogin()) return;
		loadData();
		initLayout();
		initSound();
	}

	private void initSound() {
		// SoundPool.Builder needs API 21, so on older devices soundPool stays null and
		// playCoinAudio does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				// The login event runs init again, so the pool of the last init is let go first.
				if (soundPool != null) soundPool.release();
				soundPool = new SoundPool.Builder().build();
				// load returns an id at once, and the sample may still be loading when play is
				// first called.
				soundId = soundPool.load(getActivity(), R.raw.coin, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@EventHandler("login")
	public void onLogin() {
		init();
	}

	@EventHandler("logout")
	public void onLogout() {
		txtCoin.setText("");
		txtPower.setText("");
		layoutMain.removeAllViews();
	}

	@EventHandler("refreshCoin")
	public void onRefreshCoin() {
		if(gbm.isLogin()) {
			txtCoin.setText(gbm.user.getCoinText());
		}
	}

	@Override
	public void onActive() {
		// Only the buttons are updated here; no data is reloaded.
		checkLogin();
	}

	private boolean checkLogin() {
		if(gbm.isLogin()) {
			// btnAuto is left as it is: it becomes visible only when a coin batch arrives.
			btnLogin.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
			return true;
		} else {
			btnAuto.setVisibility(View.GONE);
			btnLogin.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
			return false;
		}
	}

	private void loadData() {
		gbs.getMy().enqueue(new GBCallback<User>(){
			@Override
			public void response(User user) {
				// The reply is merged into the shared user rather than replacing it, then both
				// texts are redrawn from it.
				gbm.user.extend(user);
				renderData();
			}
		});
	}

	private void renderData() {
		txtCoin.setText(gbm.user.getCoinText());
		txtPower.setText(gbm.user.getPowerText());
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnAuto:
			getCoinInAuto();
			break;
		case R.id.btnLogin:
			ctrl.loginRequest();
			break;
		case R.id.btnRefresh:
			loadData();
			// A manual refresh also fetches a new ball batch, and its request errors are shown.
			getCoinOut(true);
			ctrl.tip("已刷新矿池");
			break;
		}
	}

	private void initLayout() {
		ctrl.onGlobalLayoutListener(layoutMain, (args)->{
			// createCoinViews reads this size to place balls.
			layoutSize = new Size(layoutMain.getWidth(), layoutMain.getHeight());
			Log.i(tag, "layoutMain calc ok");
		}, true);
	}

	@Override
	public void onStart() {
		super.onStart();
		startCoinTask();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopCoinTask();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (soundPool != null) soundPool.release();
	}

	private void startCoinTask() {
		if(coinHandler == null) {
			// Created in onStart on the main thread, so handleMessage runs there and may touch
			// views; ticks during auto mode do nothing, so the batch being collected is not
			// cleared.
			coinHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(isAuto) return;
					getCoinOut(false);
				}
			};
		}
		if(coinTimer == null) {
			coinTimer = new Timer();
			coinTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					coinHandler.sendMessage(new Message());
				}
			}, 1000, 60 * 1000);
		}
	}

	private void stopCoinTask() {
		if(coinTimer != null) {
			coinTimer.cancel();
			// Both are nulled so the next onStart builds a new timer and handler; a cancelled
			// Timer cannot be scheduled again.
			coinTimer = null;
			coinHandler = null;
		}
	}

	private void getCoinOut(boolean manual) {
		if(!gbm.isLogin()) return;
		// Old balls go before the request; detaching them cancels their animations.
		layoutMain.removeAllViews();
		gbs.getCoinOut().enqueue(new GBCallback<DataList<Coin>>(){
			@Override
			public void response(DataList<Coin> data) {
				// Once the screen is gone there is nothing to show the balls in.
				if(getActivity() == null) return;
				if(data.getList().size() == 0) {
					// An empty batch also ends auto mode.
					isAuto = false;
				} else {
					createCoinViews(data.getList());
					// The auto button appears only when balls exist and auto mode is off.
					if(!isAuto) btnAuto.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void error(int errcode, String msg) {
				// Timer-driven and chained fetches fail silently; only a tapped refresh reaches
				// the base callback's error handling.
				if(manual) super.error(errcode, msg);
			}
		});
	}

	private void getCoinIn(View view, Coin coin) {
		gbs.getCoinIn(coin.getId()).enqueue(new GBCallback<Coin>(){
			@Override
			public void response(Coin data) {
				playCoinAudio();
				// The reply's coin total becomes the user's; the refreshCoin event then redraws
				// txtCoin through onRefreshCoin.
				gbm.user.setCoin(data.getCoin());
				evm.emit("refreshCoin");
				scaleInOut(txtCoin);
			}
			@Override
			public void complete() {
				layoutMain.removeView(view);
				// Collecting the last ball fetches the next batch at once, instead of waiting for
				// the timer.
				if(layoutMain.getChildCount() == 0) {
					getCoinOut(false);
				}
			}
		});
	}

	private void playCoinAudio() {
		if(soundPool == null) return;
		try {
			// Full volume on both channels, priority 0, no loop, normal rate.
			soundPool.play(soundId, 1, 1, 0, 0, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getCoinInAuto() {
		isAuto = true;
		btnAuto.setVisibility(View.GONE);
		// The first tap comes one second after the button is pressed.
		new Handler().postDelayed(()->{
			getCoinInNext();
		}, 1000);
	}

	private void getCoinInNext() {
		// An empty layout ends auto mode, so the next batch shows the auto button again.
		if(layoutMain.getChildCount() == 0) {
			isAuto = false;
			return;
		}
		View first = layoutMain.getChildAt(0);
		// A ball still waiting for its reply stays first and is tapped again with no effect, so
		// three balls take at least three ticks, one second apart.
		first.performClick();
		new Handler().postDelayed(()->{
			getCoinInNext();
		}, 1000);
	}

	// 生成浮动的金币图标
	private void createCoinViews(List<Coin> data) {
		// With the fallback height of 400 dp, top margins are drawn from 50 dp up to 250 dp; left
		// margins run from 30 dp to the width less 80 dp.
		if(layoutSize.width <= 0 || layoutSize.height <= 0) {
			layoutSize.width = ctrl.getWidth() - ctrl.dp2px(20);
			layoutSize.height = ctrl.dp2px(400);
		}
		for(int i=0; i<data.size(); i++){
			Coin coin = data.get(i);
			CoinBall ball = new CoinBall(getActivity());
			ball.setData(coin);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = Fn.getRandomInt(ctrl.dp2px(30), layoutSize.width - ctrl.dp2px(80));
			params.topMargin = Fn.getRandomInt(ctrl.dp2px(50), layoutSize.height - ctrl.dp2px(150));
			layoutMain.addView(ball, params);
			// Each ball gets a random start delay of 1 to 1000 ms for its bobbing.
			floatAnim(ball, Fn.getRandomInt(1, 1000));
			ball.setOnClickListener((v)->{
				// One collect request a ball: later taps, by hand or by auto collect, do nothing.
				v.setOnClickListener(null);
				getCoinIn(v, coin);
			});
		}
	}

	private void floatAnim(View target, int startDelay) {
		List<Animator> animators = new ArrayList<>();

		ObjectAnimator animator;

		// Moves the ball 10 px above and below its place, one full cycle every two seconds,
		// repeating without end.
		animator = ObjectAnimator.ofFloat(target, "translationY", -10, 10, -10);
		animator.setDuration(2000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.start();
		animators.add(animator);

		final AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(animators);
		animSet.setStartDelay(startDelay);
		animSet.start();

		// A ball goes when it is collected or the pool is refreshed; its endless bobbing goes with it.
		target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				animSet.cancel();
				animator.cancel();
			}
		});
	}

	private void scaleInOut(View target) {
		AnimationSet set = new AnimationSet(true);
		float from = 1.5f;
		float to = 1f;
		// Scales from 1.5 times down to normal size about the view's centre in 200 ms; fill after
		// keeps the final scale.
		ScaleAnimation scaleAnimation = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		scaleAnimation.setDuration(200);
		set.addAnimation(scaleAnimation);
		set.setFillAfter(true);
		target.startAnimation(set);
	}

}
