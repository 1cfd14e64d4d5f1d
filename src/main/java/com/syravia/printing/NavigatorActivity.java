/*
 * Shows a privacy consent screen on first launch, then hands off to MainActivity. onCreate reads
 * the "has_welcome" setting, which is true when unset: true shows the consent text with a tappable
 * policy link, false goes straight to on_start_app. Agreeing hides the consent layout and starts
 * the app, which stores false so later launches skip the screen. Declining opens the home screen
 * and ends the process. A ViewPager adapter and a page-change listener for guide pages are also
 * defined here.
 */
package com.syravia.printing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syravia.utils.Settings;

import java.util.LinkedList;
import java.util.List;

public class NavigatorActivity extends Activity {

    /**
     * Dot indicators that PageChangeListener looks up by page index.
     */
    private LinkedList<ImageView> pagePoints;
    private View mPointView;

    // 第三页集成按钮
    private Button startButton;

    // 隐私政策
    private RelativeLayout privacyLayout;

    // 引导图部分
    private ViewPager pager;
    private LinkedList<View> pageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigator);

        //隐私政策设置
        privacyLayout = (RelativeLayout)findViewById(R.id.privacyMain);

        Settings settings = new Settings(this);
        boolean hasWelcome = settings.getBoolean("has_welcome", true);
        if(hasWelcome){
            initPrivacyView();
        }else{
            //进入主页
            on_start_app(null);
        }
    }


    private void initPrivacyView() {
        TextView tv = (TextView)findViewById(R.id.privacyDescTv);
        FrameLayout notAgreeBtn = (FrameLayout)findViewById(R.id.notAgreeBtn);
        FrameLayout agreeBtn = (FrameLayout)findViewById(R.id.agreeBtn);

        SpannableStringBuilder style=new SpannableStringBuilder();
        //设置文字
        style.append("请您务必认真阅读、充分理解“隐私政策和用户协议”各条款。如果同意，请点击“同意”开始使用我们的软件。");

        //设置部分文字样式
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(NavigatorActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        };
        // Offsets 14 to 23 cover the nine characters 隐私政策和用户协议 inside the quotation marks, so the
        // link and its colour apply to the policy name only. Editing the sentence means
        // recomputing both spans.
        style.setSpan(clickableSpan,14, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置部分文字颜色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#6495ED"));
        style.setSpan(foregroundColorSpan, 14, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod lets the ClickableSpan receive taps; the transparent highlight hides
        // the tap background.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
        //配置给TextView
        tv.setText(style);

        //按钮事件
        notAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeApp();
            }
        });

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyLayout.setVisibility(View.GONE);
                initMainView();
            }
        });
    }

    private void initMainView(){
        //进入主页
        on_start_app(null);
    }


    /**
     * 按钮点击事件，开始app，不需要再引导
     */
    public void on_start_app(View v) {

        //首次引导标记
        Settings settings = new Settings(this);
        // Stored false so the next launch skips the consent screen. finish() keeps this activity
        // out of the back stack.
        settings.set("has_welcome", false);

        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);
        this.finish();
    }


    /**
     * 退出APP
     */
    private void closeApp(){
        // Same exit as MainActivity's second back press: go to the home screen, then end the
        // process.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        System.exit(0);
    }


    /**
     * 引导页的ViewPager适配器
     */
    public static class PagerAdapterEx extends PagerAdapter {

        private List<View> listViews;

        public PagerAdapterEx(List<View> list) {
            // The list is kept as given; each view in it is also the key object for its page.
            listViews = list;
        }

        @Override
        public void destroyItem(View view, int position, Object obj) {
            ((ViewPager) view).removeView(listViews.get(position));
        }

        @Override
        public void finishUpdate(View v) {
        }

        @Override
        public int getCount() {
            if (listViews == null) {
                return 0;
            }
            return listViews.size();
        }

        @Override
        public Object instantiateItem(View view, int pos) {
            ((ViewPager) view).addView(listViews.get(pos), 0);
            // The page view is added at child index 0 and returned itself, so isViewFromObject's
            // identity check matches it.
            return listViews.get(pos);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void restoreState(Parcelable v, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View v) {
        }
    }

    /**
     * 面板右下小圆点改变
     *
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {
            //不做任何操作
        }

        public void onPageScrolled(int state, float rate, int offset){
            //不做任何操作
        }


        /**
         * Index 2, the third page, hides the dots and shows startButton. Any other page restores
         * the dots and makes the button invisible while it keeps its layout space.
         */
        public void onPageSelected(int index) {

            for (ImageView imageView : pagePoints) {
            }

            ImageView pagePoint = pagePoints.get(index);

            //第三页的情况
            if (index == 2) {
                mPointView.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            } else {
                mPointView.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);
            }
        }

    }
}
