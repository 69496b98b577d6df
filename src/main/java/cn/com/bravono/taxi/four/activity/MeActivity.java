/*
 * Shows a driver's profile screen inside a parent activity. onCreate binds the views, then fills
 * name, number, phone and avatar from the session store. It then requests statistics through
 * TaxiData and fills a paged menu with four entries. An event-bus observer reruns the statistics
 * request on "taxi_realtime_state_change"; it is registered in onCreate and removed in onDestroy.
 * getParent() supplies the shared progress bar, the outer pager and back handling, so the screen
 * only works when hosted. switchOrientation flips the menu layout behind a two-stage rotation.
 */
package cn.com.bravono.taxi.four.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseFragmentActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.MenuBean;
import cn.com.bravono.taxi.bean.UserProfile;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.custom.InsideViewPager;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.four.adapter.MeFunctionAdapter;
import cn.com.bravono.taxi.library.CirclePageIndicator;
import cn.com.bravono.taxi.three.activity.Message;
import cn.com.bravono.taxi.three.activity.MyAccountActivity;
import cn.com.bravono.taxi.three.activity.OrderHistory;
import cn.com.bravono.taxi.three.activity.RechargeActivity;

import com.google.bitmapfun.ImageFetcher;
import com.google.bitmapfun.util.UIUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class MeActivity extends BaseFragmentActivity {

  ImageView avatarIv;
  TextView  nameTv;
  TextView  numberTv;

  TextView mobileTv;

  TextView ydMoneyTv;
  TextView callNumberTv;
  TextView breachNumberTv;
  TextView scoreTv;
  TextView rmbTv;

  TextView meOnlineDay;
  TextView meOnlineMonth;
  TextView meOnlineTotle;

  InsideViewPager pager;

  CirclePageIndicator mIndicator;

  MeFunctionAdapter pagerAdapter;

  List<MenuBean> datas;

  ImageFetcher imgFetcher;

  UserProfile user;
  
  /**
   * Each update on the event bus resets the online labels to zero, shows the progress bar and
   * requests fresh statistics.
   */
  private EventObserver taxiRealTimeStateChange = new EventObserver() {

    @Override
    public void update(Object data) {
      initRealtimeState();
    }
  };


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.me);
    // initView must run first, because initData writes into the bound views and fills the list and
    // adapter that initView creates.
    initView();
    initData();
    initEventListen();
  }

  private void initEventListen() {
    EventBus.getInstance().addObserver("taxi_realtime_state_change",
        taxiRealTimeStateChange);
  }

  @Override public void onPause() {
    super.onPause();
    // Flushes the image cache on every pause; the cache is closed only in onDestroy, and both
    // depend on initData having created imgFetcher.
    imgFetcher.flushCache();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    imgFetcher.closeCache();
    // Removal uses the same key string and observer instance passed to addObserver, so later
    // events no longer reach this destroyed activity.
    EventBus.getInstance().deleteObserver("taxi_realtime_state_change",
        taxiRealTimeStateChange);
  }

  private void initData() {
    imgFetcher = UIUtils.getImageFetcher(self, getSupportFragmentManager());
    imgFetcher.setImageFadeIn(false);

    initLocalInfo();

    initRealtimeState();

    initPage();
  }

  private void initLocalInfo() {
    SessionAdapter session = new SessionAdapter(self);
    nameTv.setText(session.get("_TAXI_NAME"));
    numberTv.setText(session.get("_TAXI_NUMBER"));
    mobileTv.setText(session.get("_TAXI_PHONE"));

    String avatar = session.get("_AVATAR");
    // The avatar is requested only when the session holds a non-empty value; otherwise the
    // layout's own image stays, and me_avatar serves as the placeholder while loading.
    if (!TextUtils.isEmpty(avatar)) {
      imgFetcher.loadImage(avatar, avatarIv, R.drawable.me_avatar);
    }
  }

  private void initRealtimeState() {
    // 初始化默认显示数据
    meOnlineDay.setText(getString(R.string.me_online_day, 0));
    meOnlineMonth.setText(getString(R.string.me_online_month, 0));
    meOnlineTotle.setText(getString(R.string.me_online_totle, 0));

    // 初始化拉取数据，进度条
    HeadView headView = (HeadView) getParent().findViewById(R.id.headView);
    final ProgressBar progress =headView.getProgressBar();
    progress.setVisibility(View.VISIBLE);
    TaxiData tdata = new TaxiData();
    // handle fills the labels from the result, and complete hides the progress bar that was shown
    // just before the request.
    tdata.getStatByTaxiId(new LoadCallback<Result<UserProfile>>() {

      @Override public void handle(Result<UserProfile> result) {
        // When the result is not ok, the five value labels keep their earlier text and the online
        // labels keep the zeros set above.
        if (result.ok()) {
          // Keeps the latest profile in the user field; each new successful result replaces it.
          user = result.getData();

          ydMoneyTv.setText(user.getYdMoney());
          callNumberTv.setText(user.getCallNumber());
          breachNumberTv.setText(user.getBreachCount());
          scoreTv.setText(user.getScore());
          rmbTv.setText(user.getRmb());

          // Each online value is passed as the single format argument of its string resource,
          // replacing the 0 shown before the result arrived.
          meOnlineDay.setText(getString(R.string.me_online_day,
              user.getOnLineMinuteOfToDay()));
          meOnlineMonth.setText(getString(R.string.me_online_month,
              user.getOnlineHoursOfMonth()));
          meOnlineTotle.setText(getString(R.string.me_online_totle,
              user.getOnlineDays()));
        }
      }

      @Override public void complete() {
        progress.setVisibility(View.GONE);
      }
    });
  }

  private void initPage() {
    MenuBean m = new MenuBean();
    m.setInternal(true);
    m.setId(1L);
    m.setSeq(1);
    m.setName(getString(R.string.menu_account));
    m.setImgRes(R.drawable.me_account);
    m.setActionType(2);
    m.setAction(MyAccountActivity.class.getName());
    // Entries are appended in the order account, recharge, history, messages, all with action type
    // 2 and a target activity class name.
    datas.add(m);

    MenuBean m1 = new MenuBean();
    m1.setInternal(true);
    m1.setId(1L);
    m1.setSeq(1);
    m1.setName(getString(R.string.menu_recharge));
    m1.setImgRes(R.drawable.me_recharge);
    m1.setActionType(2);
    m1.setAction(RechargeActivity.class.getName());
    datas.add(m1);

    MenuBean m2 = new MenuBean();
    m2.setInternal(true);
    m2.setId(7L);
    m2.setSeq(7);
    m2.setName(getString(R.string.menu_history));
    m2.setImgRes(R.drawable.me_order);
    m2.setActionType(2);
    m2.setAction(OrderHistory.class.getName());
    datas.add(m2);

    MenuBean m3 = new MenuBean();
    m3.setInternal(true);
    m3.setId(8L);
    m3.setSeq(8);
    m3.setName(getString(R.string.menu_msg));
    m3.setImgRes(R.drawable.me_msg);
    m3.setActionType(2);
    m3.setAction(Message.class.getName());
    datas.add(m3);

    // The adapter was built in initView on this same list instance while it was empty, so it must
    // be told the list has changed.
    pagerAdapter.notifyDataSetChanged();
  }

  private void initView() {
    avatarIv = (ImageView) findViewById(R.id.me_avatar);
    nameTv = (TextView) findViewById(R.id.me_name);
    numberTv = (TextView) findViewById(R.id.me_number);
    mobileTv = (TextView) findViewById(R.id.me_mobile);

    ydMoneyTv = (TextView) findViewById(R.id.me_line_money_val);
    callNumberTv = (TextView) findViewById(R.id.me_line_callNumber_val);
    breachNumberTv = (TextView) findViewById(R.id.me_line_breach_val);
    scoreTv = (TextView) findViewById(R.id.me_line_score_val);
    rmbTv = (TextView) findViewById(R.id.me_line_rmb_val);

    meOnlineDay = (TextView) findViewById(R.id.me_online_day);
    meOnlineMonth = (TextView) findViewById(R.id.me_online_month);
    meOnlineTotle = (TextView) findViewById(R.id.me_online_totle);

    pager = (InsideViewPager) findViewById(R.id.me_pager);
    // The pager is linked to the parent activity's R.id.viewpager, so that view must exist in the
    // parent's layout.
    pager.setViewParent((ViewParent) getParent().findViewById((R.id.viewpager)));
    // The list starts empty and is shared with the adapter; initPage adds to this same instance.
    datas = new ArrayList<MenuBean>();
    // 1 = vertical orientation
    pagerAdapter = new MeFunctionAdapter(self, datas, 1);
    pager.setAdapter(pagerAdapter);

    mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    // The indicator follows the pager's pages; SwitchAniamtion shows it only in orientation 0.
    mIndicator.setViewPager(pager);

  }

  private void switchOrientation() {
    // 0 = horizontal, 1 = vertical
    int toOrientation = pagerAdapter.getOrientation() == 0 ? 1
                                                           : 0;


    // A switch is two 300 ms animations played in turn, 600 ms in all. For orientation 0,
    // rotationY runs 0 to -90 with acceleration, then 90 to 0 with deceleration. For orientation
    // 1, rotationX runs 0 to 90, then -90 to 0.
    float fromDegress = 0f;
    AnimatorSet set = new AnimatorSet();
    List<Animator> anims = new ArrayList<Animator>();
    if (toOrientation == 0) {
      float toDegress = -90f;
      ObjectAnimator anim = ObjectAnimator.ofFloat(pager, "rotationY",
          new float[] { fromDegress, toDegress }).setDuration(300);
      anim.setInterpolator(AnimationUtils.loadInterpolator(self,
          android.R.anim.accelerate_interpolator));
      // The listener is attached only to the first half, so the adapter changes orientation while
      // the pager is turned edge-on, before it rotates back into view.
      anim.addListener(new SwitchAniamtion(toOrientation));
      anims.add(anim);
      anim = ObjectAnimator.ofFloat(pager, "rotationY",
          new float[] { -toDegress, fromDegress }).setDuration(300);
      anim.setInterpolator(AnimationUtils.loadInterpolator(self,
          android.R.anim.decelerate_interpolator));
      anims.add(anim);
    } else {
      float toDegress = 90f;
      ObjectAnimator anim = ObjectAnimator.ofFloat(pager, "rotationX",
          new float[] { fromDegress, toDegress }).setDuration(300);
      anim.setInterpolator(AnimationUtils.loadInterpolator(self,
          android.R.anim.accelerate_interpolator));
      anim.addListener(new SwitchAniamtion(toOrientation));
      anims.add(anim);
      anim = ObjectAnimator.ofFloat(pager, "rotationX",
          new float[] { -toDegress, fromDegress }).setDuration(300);
      anim.setInterpolator(AnimationUtils.loadInterpolator(self,
          android.R.anim.decelerate_interpolator));
      anims.add(anim);
    }
    // Pivots sit at the pager's centre, so it rotates in place; a width of 480 gives pivotX 240.
    ViewHelper.setPivotX(pager, pager.getWidth() / 2);
    ViewHelper.setPivotY(pager, pager.getHeight() / 2);
    set.playSequentially(anims);
    set.start();
  }

  @Override public void onBackPressed() {
    // Back presses go to the parent activity instead of finishing this one.
    getParent().onBackPressed();
  }

  /**
   * Applies the target orientation once the first half of the rotation ends.
   */
  private class SwitchAniamtion extends AnimatorListenerAdapter {

    private int toOrientation;

    public SwitchAniamtion(int toOrientation) {
      this.toOrientation = toOrientation;
    }

    @Override public void onAnimationEnd(Animator animation) {

      pagerAdapter.setOrientation(toOrientation);
      // The page indicator is visible only in orientation 0 and removed from layout in orientation
      // 1.
      mIndicator.setVisibility(toOrientation == 0 ? View.VISIBLE
                                                  : View.GONE);

    }
  }

}
