/*
 * Runs the start-up screen. It builds a full-screen image view and reads the slide duration, the
 * image asset paths and the next activity's class name from public fields of GalvolinString, then
 * fades the images in one after another. showSlide chains itself from the end of each animation.
 * After the last image, or at once when there are no images or setup throws, launchMainActivity
 * starts the named activity and finishes this one. When this activity is not the root of its task,
 * it finishes immediately without showing anything.
 */
package com.galvolin.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvolin.utils.Debug;
import com.galvolin.utils.GalvolinString;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 启动页：依次淡入展示配置的图片，展示完成后进入主 Activity。
 */
public class SplashActivity extends Activity {
    // 图片展示组件
    protected ImageView imageView;
    // 布局容器
    protected RelativeLayout container;
    // 展示的图片路径列表
    protected List<String> pagePaths;
    // 展示图片停留的时长（毫秒）
    protected long splashDuration = 3000;
    // 完成启动页展示后进入的 main activity 的类名
    protected String mainActivityClass;
    /**
     * 读取给定的 path 的位图信息。
     *
     * @param path assets 中的图片路径
     * @return 解码后的位图，读取失败时为 null
     */
    protected Bitmap loadBitmap(String path) {
        // Returns null when the asset cannot be opened or BitmapFactory cannot decode it. Callers
        // then show an empty image.
        Bitmap bitmap = null;
        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(path);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Debug.w("SplashActivity","IOException");
            Debug.w(e);
        }
        return bitmap;
    }
    /**
     * 加载全部的splash_path，这里需要注意，splash_path的键值必须以 "splash_path_" 开头，内容为其图片文件名称。
     *
     * @return 非空的图片路径列表
     */
    protected List<String> loadSplashPaths() {
        List<String> loadedStrings = new ArrayList<String>();
        // getFields returns only public fields, and Java reflection gives them in no guaranteed
        // order. The slide order follows that order, not the suffix in the field name.
        Field[] fields = GalvolinString.class.getFields();
        for (Field field : fields) {
            if (field.getName().startsWith("splash_path_")) {
                try {
                    // For a static field the object passed to get is ignored, so passing the name
                    // string works. An instance field would throw IllegalArgumentException, which
                    // is logged and skipped.
                    String loadedString = (String) field.get(field.getName());
                    // Skips null values, the literal text "null" and empty strings, so such
                    // entries produce no slide.
                    if ((loadedString!=null)&&!loadedString.equals("null")&&(loadedString.length() > 0)) loadedStrings.add(loadedString);
                } catch (IllegalArgumentException e) {
                    Debug.w("SplashActivity","IllegalArgumentException");
                    Debug.w(e);
                } catch (IllegalAccessException e) {
                    Debug.w("SplashActivity","IllegalAccessException");
                    Debug.w(e);
                }
            }
        }
        return loadedStrings;
    }
    /**
     * 按照给定的index来播放第几页目标资源。
     *
     * @param imageView
     * @param index 要显示的图片列编号。
     * @param count 总共要展示的图片列数目。
     */
    protected void showSlide(final ImageView imageView, final int index, final int count) {
        // Each slide fades from 10% to full opacity over splashDuration. With three paths and the
        // default 3000 ms, the sequence lasts about nine seconds before the main activity starts.
        AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
        alphaAnim.setDuration(splashDuration);
        setSlideImage(imageView, this.pagePaths.get(index));
        imageView.startAnimation(alphaAnim);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // index runs from 0 to count-1, and the listener of slide index starts slide
                // index+1, so only one animation runs at a time.
                if (index < count - 1) {
                    showSlide(imageView, index + 1, count);
                } else {
                    // 最后一幅图展示完成后进入 main activity
                    if ((mainActivityClass!=null)&&(mainActivityClass.length() > 0)) launchMainActivity(mainActivityClass);
                    // launchMainActivity finishes as well. This call also covers a missing class
                    // name, where no activity is launched.
                    SplashActivity.this.finish();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }
    /**
     * 将指定的参数pathString显示到图片组件上
     *
     * @param v
     * @param pathString 前景图片文件指向
     */
    protected void setSlideImage(ImageView v, String pathString) {
        try {
            // The bitmap is set on the imageView field. A null bitmap from loadBitmap just clears
            // the image.
            imageView.setImageBitmap(loadBitmap(pathString));
        } catch (Exception e) {
            Debug.w("SplashActivity","setImage");
            Debug.w(e);
        }
    }
    /**
     * 构造启动页界面，其中关键是检查是否要播放启动页。
     *
     */
    protected void buildLayout() {
        // buildLayout is called from onCreate, which already runs on the UI thread, so
        // runOnUiThread executes the runnable immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 采用相对布局来构造当前的界面显示
                    container = new RelativeLayout(SplashActivity.this);
                    setContentView(container);
                    // 创建展示用的图片组件
                    imageView = new ImageView(SplashActivity.this);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    imageView.setLayoutParams(layoutParams);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    container.addView(imageView);
                    // 每幅图片淡入动画的时长
                    splashDuration = Long.parseLong(GalvolinString.splash_duration);

                    // 加载启动页图片路径
                    pagePaths = loadSplashPaths();

                    // 记录第一个要进入的主 Activity 的名称
                    mainActivityClass = GalvolinString.main_activity;
                    // 检查是否要播放前景启动页
                    Debug.w("SplashActivity size = " + pagePaths.size());
                    // With no configured images, the main activity is launched without any
                    // animation.
                    if (pagePaths.size() > 0) {
                        showSlide(imageView, 0, pagePaths.size());
                    } else { // 没有启动图片时直接进入主 Activity
                        launchMainActivity(mainActivityClass);
                    }
                } catch (Exception ex) {
                    // mainActivityClass may not be set yet, e.g. when splash_duration is not a number
                    launchMainActivity(GalvolinString.main_activity);
                    Debug.w("SplashActivity");
                    Debug.w(ex);
                }
            }
        });
    }
    /**
     * 拉起下一级 activity
     *
     * @param activityClassName
     */
    protected void launchMainActivity(final String activityClassName) {
        // The class name is resolved inside this app's package via setClassName, and a null or
        // empty name starts nothing. overridePendingTransition(0, 0) removes the switch animation.
        // This activity finishes in every case, including a failed launch.
        try {
            if ((activityClassName!=null)&&(activityClassName.length() > 0)) {
                // 启动新的 Activity 功能模块。
                Intent intent = new Intent();
                intent.setClassName(this, activityClassName);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        } catch (Exception ex) {
            Debug.e("SplashActivity");
            Debug.e(ex);
        }
        SplashActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the task root, for example when it is started again while the
        // app's task already exists, it finishes without showing slides.
        if (!isTaskRoot()) {
            Debug.e("SdkLauncher", "isTaskRoot , then return");
            finish();
        } else {
            // The window features are set before buildLayout calls setContentView, because
            // requestWindowFeature must come first.
            Debug.i("SdkLauncher", "SplashActivity onCreate");
            // 设置无标题的全屏模式
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 构造并且展示当前的启动页。
            buildLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
