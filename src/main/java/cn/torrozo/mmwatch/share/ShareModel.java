/*
 * React Native module, reached from JavaScript as NativeShare, that screenshots the current
 * activity's root view, writes the image as a PNG under external storage, and then opens the Umeng
 * share board on that file. cutAndShare crops a region given in page coordinates and writes
 * temp_image/temp_image.png; show writes the whole view to W00_PRO/W00_PRO.png. Each one runs its
 * capture inside an RxJava Observable and calls createShare with the matching folder from
 * onCompleted. configTitle edits the single shareBoardConfig that every later board uses, and
 * onActivityResult forwards activity results to UMShareAPI.
 */
package cn.torrozo.mmwatch.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.ShareBoardConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShareModel extends ReactContextBaseJavaModule  implements LifecycleEventListener, ActivityEventListener {

    private final String TAG = "ShareModel";
    private ShareAction shareAction;//友盟
    /**
     * One config object for the module's whole lifetime: configTitle changes it in place and
     * createShare hands it to every board, so a title stays set until it is changed again.
     */
    private ShareBoardConfig shareBoardConfig = new ShareBoardConfig();

    public ShareModel(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.e("ShareModel", "BingoTest");

        // Add the listener for `onHostResume`, `onHostPause` and `onHostDestroy` events
        reactContext.addLifecycleEventListener(this);

        // Add the listener for `onActivityResult`
        reactContext.addActivityEventListener(this);
    }
    private Bitmap temBitmap;
    /**
     * Last cropped capture, produced by the six-argument saveCurrentImage.
     */
    private Bitmap temCutBitmap = null;
    //分享面板配置
    @ReactMethod
    public void configTitle(String titleTxt, String titleBtnTxt) {
        // Affects only boards opened after this call.
        shareBoardConfig.setTitleText(titleTxt);
        shareBoardConfig.setCancelButtonText(titleBtnTxt);
    }
    //截取图片并保存
    public String saveCurrentImage(int x,int y,int w,int h,int pageWidth,int pageHeight) {
        int realWidth = getCurrentActivity().getWindow().getDecorView().getRootView().getWidth();
        int realHeight = getCurrentActivity().getWindow().getDecorView().getRootView().getHeight();
        temCutBitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
        View rootView = getCurrentActivity().getWindow().getDecorView().getRootView();
        // The cache must be enabled and built before getDrawingCache returns the rendered view,
        // and it stays enabled afterwards.
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        temCutBitmap = rootView.getDrawingCache();
        temCutBitmap = Bitmap.createBitmap(temCutBitmap, realWidth*x/pageWidth,(realHeight*(y+24)/pageHeight) , realWidth*w/pageWidth, realHeight*h/pageHeight);
        // When external storage isn't mounted, nothing is written and the method still returns
        // null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try{
                String fileName = "temp_image.png";
                String filePath = Environment.getExternalStorageDirectory()+"/temp_image/";
                File filedir = new File(filePath);
                if (!filedir.exists()){
                    filedir.mkdirs();
                }
                File file = new File(filePath, fileName);
                // Removing the old capture lets each run write temp_image.png under the same name
                // that createShare("temp_image") looks for.
                if(file.exists()){
                    file.delete();
                }
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 90 is ignored.
                    temCutBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // If the stream failed to open, out is still null and flush throws
                // NullPointerException, which the outer catch logs.
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    @ReactMethod
    public void cutAndShare(final int x, final int y, final int w, final int h, final int pageWidth, final int pageHeight, String url){
        try {
            Log.e(TAG,"BinTest func...");
            // subscribeOn(mainThread) runs the capture on the main thread, and observeOn(io)
            // delivers onNext and onCompleted on an IO thread, so createShare is called from that
            // thread.
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // onNext always receives null. An exception thrown by the capture goes to
                    // onError instead, which only logs, so no board opens.
                    subscriber.onNext(saveCurrentImage(x,y,w,h,pageWidth,pageHeight));
                    subscriber.onCompleted();
                }
            }).observeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                            Log.i("ShareModel", "---->>>>onCompleted");
                            // The board opens once the capture is written.
                            createShare("temp_image");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.i("ShareModel", "---->>>>onError");
                        }

                        @Override
                        public void onNext(String s) {
                            Log.i("ShareModel", "---->>>>onNext");
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @ReactMethod
    public void show() {
        try {
            Log.e(TAG,"BinTest func...");
            // Same threading as cutAndShare, but the capture covers the whole root view.
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    subscriber.onNext(saveCurrentImage());
                    subscriber.onCompleted();
                }
            }).observeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                            Log.i("ShareModel", "---->>>>onCompleted");
                            // Opens the share board with W00_PRO/W00_PRO.png, the file the
                            // no-argument saveCurrentImage has just written.
                            createShare("W00_PRO");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.i("ShareModel", "---->>>>onError");
                        }

                        @Override
                        public void onNext(String s) {
                            Log.i("ShareModel", "---->>>>onNext");
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The path is <external storage>/<folder>/<folder>.png, so the folder name is also the file's
     * base name. Each call builds a new ShareAction that replaces the previous one, and its
     * callbacks only log.
     */
    public void createShare(String folder){
        File file = new File(Environment.getExternalStorageDirectory()+"/"+folder+"/", folder+".png");
        Log.e(TAG,file.toString());
        // The board lists four platforms in this order, and the image is passed as the File on
        // disk, not the in-memory bitmap.
        shareAction = new ShareAction(getCurrentActivity()).withText("Share").withMedia(new UMImage(getReactApplicationContext(), file))
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.FACEBOOK, SHARE_MEDIA.QQ, SHARE_MEDIA.TWITTER)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        Log.e("ShareModel", "onStart---share_media");
                    }
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        Log.e("ShareModel", "onResult---share_media");
                    }
                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        Log.i("ShareModel", "onError---share_media" + throwable.getMessage());
                    }
                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        Log.e("ShareModel", "onCancel---share_media");
                    }
                });
        shareAction.open(shareBoardConfig);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "NativeShare";
    }


    /**
     * RN 拉起原生界面后回调关联生命周期
     * */
    @Override
    public void onHostResume() {
        Log.e("ShareModel", "onHostResume func");
    }
    /**
     * RN 调到其他界面回调关联生命周期
     * */
    @Override
    public void onHostPause() {
        Log.e("ShareModel", "onHostPause func");
    }
    @Override
    public void onHostDestroy() {
        Log.e("ShareModel", "onHostDestroy func");
        // The current activity can already be null when the host is destroyed, and then UMShareAPI
        // is not released here.
        if (getCurrentActivity() != null) {
            UMShareAPI.get(getCurrentActivity()).release();//正确释放操作：在对应的Activity的onDestroy方法中释放资源。
        }
    }
    /**
     * Required by ActivityEventListener; nothing is done with new intents.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * 本地保存屏幕截屏
     * */
    private String saveCurrentImage() {
        Log.i("ShareModel", "---->>>>saveCurrentImage");
        // With no current activity, nothing is captured or written. Otherwise it follows the same
        // steps as the cropping variant, without the crop.
        if(getCurrentActivity() != null){
            temBitmap = Bitmap.createBitmap(getCurrentActivity().getWindow().getDecorView().getRootView().getWidth(), getCurrentActivity().getWindow().getDecorView().getRootView().getHeight(), Bitmap.Config.ARGB_8888);
            View rootView = getCurrentActivity().getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            rootView.buildDrawingCache();
            temBitmap = rootView.getDrawingCache();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try{
                    String fileName = "W00_PRO.png";
                    String filePath = Environment.getExternalStorageDirectory()+"/W00_PRO/";
                    File filedir = new File(filePath);
                    if (!filedir.exists()){
                        filedir.mkdirs();
                    }
                    File file = new File(filePath, fileName);
                    // Replacing the old W00_PRO.png makes show share the newest capture.
                    if(file.exists()){
                        file.delete();
                    }
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        temBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i("ShareModel", "---->>>>saveCurrentImage2");
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.w("ShareModel", "<<<-----onActivityResult");
        // Passes every activity result to the share SDK so it can finish activities it started and
        // fire its share callbacks.
        UMShareAPI.get(getReactApplicationContext()).onActivityResult(requestCode, resultCode, intent);
    }
}
