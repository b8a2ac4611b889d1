/*
 * Checks a server for a newer app version, asks the user through NiftyDialog, downloads the APK to
 * external storage and hands it to the system installer. checkVersion fetches the version map and
 * calls either Update (manual check, always gives feedback) or aotoUpdate (automatic check,
 * honouring a forced upgrade and a stored skipped version). Both go through isUpdate, which also
 * records the server version in serviceCode for the dialogs. The download runs on
 * DownloadApkThread and reports progress and completion through mHandler, which updates the
 * NiftyDownload dialog and starts installation; cancelUpdate and value are the fields the two
 * threads share.
 */
package com.torritro.foundation.upgrade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.torritro.f.R;
import com.torritro.foundation.base.handler.HttpCallback;
import com.torritro.foundation.base.handler.HttpJsonHandler;
import com.torritro.foundation.base.handler.MapHandler;
import com.torritro.foundation.dialog.NiftyDialog;
import com.torritro.foundation.dialog.NiftyDownload;
import com.torritro.foundation.http.RestClient;
import com.torritro.foundation.util.AppUtils;
import com.torritro.foundation.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * 自动更新管理
 *
 */
@SuppressLint("HandlerLeak")
public class UpgradeManager {
    private float             serverVersion = 0;                            // 服务器版本
    private float             serviceCode   = 0;                            // 服务器版本
    private Context           mContext;                                     // 上下文对象
    private String            appName       = "ETC空中充值.apk";             // 更新下载的App名字
    private static final int  DOWNLOAD      = 1;                            // 下载中常量
    private static final int  DOWNLOAD_FINISH = 2;                          // 下载结束常量
    private String            mSavePath;                                    // 更新下载的保存路径
    private boolean           cancelUpdate  = false;                        // 取消更新标志
    private String             mDetailString = "";
    private NiftyDownload     progress;
    private String            value;
    private String            servicesurl;
    private String            updateinfo;
    private String            versionname;
    /**
     * One thread object per manager; both download paths start this same instance.
     */
    private DownloadApkThread downloadThread = new DownloadApkThread();
    
    public UpgradeManager(Context context) {
        mContext = context;
    }

    /**
     * Manual check: a newer version with storage present shows the prompt without a skip option,
     * missing storage shows a toast, and no newer version shows an "already latest" dialog.
     */
    public void Update(float ver) {
        if (isUpdate(ver)) {
            if (AppUtils.SDstate()) {
                showNoticeDialog(false);
            } else {
                Toast.makeText(mContext, "请检查SD卡是否存在", Toast.LENGTH_SHORT).show();
            }
        } else {

            final NiftyDialog dialogBuilder = new NiftyDialog(mContext, R.style.dialog_untran);
            dialogBuilder.withTitle("版本信息").withMessage("当前版本已是最新!").withButton1Text("我知道了").isCancelableOnTouchOutside(true)
                    .setButton1Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogBuilder.dismiss();
                        }
                    }).show();
        }
    }

    
    public void aotoUpdate(float ver,String details,String force) {
    	// mDetailString is appended below the prompt in showNoticeDialog; null or empty details
    	// leave it empty.
    	if(details!=null&&!details.equals("")){
    		mDetailString = "更新内容：\n"+details;
    	}
    	// Forced path: a dialog that cannot be dismissed by touching outside, whose only button
    	// starts the download; the key listener swallows Back, and the download dialog's cancel
    	// button exits the process.
    	if(force!=null&&details!=""&&force.equals("true")) {//系统升级
    		if (isUpdate(ver)) {
    			final NiftyDialog dialogBuilder = new NiftyDialog(mContext, R.style.dialog_untran);
    			dialogBuilder.withTitle("系统升级").withMessage("由于系统升级,需要更新至最新版本才能正常使用。").withButton1Text("立即更新").isCancelableOnTouchOutside(false)
    			.setButton1Click(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					
    					dialogBuilder.dismiss();
    					// 显示更新dialog
    					
    					if (AppUtils.SDstate())
    					{
    						progress = NiftyDownload.createDialog(mContext);
    						progress.setCanceledOnTouchOutside(false);
    						progress.setCancelable(false);
    						progress.setnfDownloadMessage("正在连接服务器...");
    						progress.imageGone();
    						progress.show();
    						// This path never sets cancelUpdate, so the download runs until it
    						// finishes or fails.
    						downloadThread.start();
    						progress.setButton_cancelClick(new View.OnClickListener() {
    							@Override
    							public void onClick(View v) {
    								System.exit(0);
    							}
    						});
    					}
    				}
    			}).setOnKeyListener(new DialogInterface.OnKeyListener() {//监听键盘事件,如果按返回键，不起作用。
    				
    				@Override
    				public boolean onKey(DialogInterface dialog, int keyCode,
    						KeyEvent event) {
    					if (keyCode == KeyEvent.KEYCODE_BACK) {
    						return true;
    					}
    					return false;
    				}
    			});
    			dialogBuilder.show();
    		}
    	}
    	
        // The skipped version is the one saved by the checkbox in showNoticeDialog and is compared
        // by exact float equality: a stored 1.5 silences a server 1.5, but 1.6 prompts again.
        SharedPreferences nativePreferences = mContext.getSharedPreferences("skipVersion", Context.MODE_PRIVATE);
        float nSkip = nativePreferences.getFloat("version", 0);
        // Requires force to be null, so any non-null force value bypasses the optional prompt
        // whether or not the forced dialog was shown.
        if (isUpdate(ver) && ver != nSkip && force==null) {
            if (AppUtils.SDstate()) {
                showNoticeDialog(true);
            } else {
                Toast.makeText(mContext, "请检查SD卡是否存在", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 显示更新提示对话框
     * 
     * @param isAutoUpadte
     * 
     */
    public void showNoticeDialog(boolean isAutoUpadte) {

        final NiftyDialog dialogBuilder = new NiftyDialog(mContext, R.style.dialog_untran);
        // serviceCode must already be set by isUpdate; it is shown with two decimals, e.g. 1.5
        // gives "v1.50".
        dialogBuilder.withTitle("版本更新").withMessage("发现新版本：v" + String.format("%.2f", serviceCode) + "，是否更新？\n" + mDetailString)
                .isCancelableOnTouchOutside(true).withButton1Text("更新").setButton1Click(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogBuilder.dismiss();
                        // 显示更新dialog
                        showDownloadDialog();
                    }
                });
        if (isAutoUpadte) {
            // In auto mode the second button skips; only a ticked checkbox saves serviceCode,
            // which keeps later automatic checks for that same version silent.
            dialogBuilder.withCheckbox().withButton2Text("跳过").setButton2Click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBuilder.dismiss();
                    if (dialogBuilder.isChecked()) {
                        SharedPreferences preferences = mContext.getSharedPreferences("skipVersion", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putFloat("version", serviceCode);
                        edit.commit();
                    }
                }
            });
        } else {
            dialogBuilder.withButton2Text("取消").setButton2Click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBuilder.dismiss();
                }
            });

        }
        dialogBuilder.show();
    }

    /**
     * 显示更新下载dialog
     */
    private void showDownloadDialog() {
        // 构造软件下载对话框
    	progress = NiftyDownload.createDialog(mContext);
        progress.setCanceledOnTouchOutside(false);
        progress.setnfDownloadMessage("正在连接服务器...");
        progress.imageGone();
        progress.show();
        downloadThread.start();

        // The download loop checks this flag after each chunk; cancelling ends the loop without
        // DOWNLOAD_FINISH, so nothing is installed and the partial file stays on disk.
        progress.setButton_cancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpdate = true; // 设置取消更新标记
            }
        });

    }

    // 下载新版本，下载完成后安装
    private class DownloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    // Nothing is downloaded when storage is not mounted, but the progress dialog
                    // is still dismissed below.
                    mSavePath = sdpath + "download";
                    URL url = new URL("https://app-server.example/ZHJT_ETC.apk");

                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // An existing file is deleted first so the new download starts from an empty
                    // file.
                    File apkFile = new File(mSavePath, appName);
                    // 判断文件是否存在
                    if (apkFile.exists()) {
                        apkFile.delete();// 删除文件
                    }
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    int numread = 0;
                    // Each pass reads up to 1024 bytes and publishes a progress text, e.g. 524288
                    // of 2097152 bytes gives "已下载：0.50MB/2.00MB"; length is -1 when the server
                    // sends no size.
                    do {
                        numread = is.read(buf);
                        count += numread;
                        value = String.format("已下载：%.2fMB/%.2fMB",count / 1024f/ 1024f, length / 1024f /1024f );

                        // 更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // read returns -1 at end of stream; the finish message is sent before any
                        // write, so nothing is written on that pass.
                        if (numread <= 0) {
                            // 下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);// 点击取消则停止下载
                    
                    fos.close();
                    is.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after completion, cancellation or an I/O error, so the dialog closes in each
            // case.
            if (progress != null)
                progress.dismiss();

        }
    };

    /**
     * 更新下载进度，下载完成后安装
     */
    private Handler mHandler = new Handler() {
        // The Handler is created while the manager is constructed and binds to that thread's
        // looper, so progress updates and installation run there, not on the download thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DOWNLOAD:
                // value is whatever the download thread wrote last, which may be newer than the
                // read that posted this message.
                progress.setnfDownloadMessage(value);
                break;
            case DOWNLOAD_FINISH:
                // 安装文件
                installApk();
                break;
            default:
                break;
            }
        };
    };

    /**
     * 安装新版本
     */
    private void installApk() {
        File apkfile = new File(mSavePath, appName);
        // Returns silently when no downloaded file exists, e.g. after an error before the file was
        // created.
        if (!apkfile.exists()) {
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        
        // NEW_TASK lets startActivity work when mContext is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // A file Uri with the APK MIME type directs the intent to the system package installer.
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        
        mContext.startActivity(i);
    }

    public boolean isUpdate(float ver) {

        serviceCode = ver;// 服务器版本
        // The local versionName is parsed as a float and compared: server 1.3 against "1.2"
        // returns true, while an equal or lower server version returns false.
        float myVersion = Float.parseFloat(Util.getVersionName(mContext));// 当前版本
        
        if (serviceCode <= myVersion) {
            return false;
        }
        return true;
    }
    
    /**
     * 获取服务器版本
     */
    public static void checkVersion(final Context context, final boolean isAutoUpadte) {
        String url = "https://app-server.example/zhjtmanage/do/getApkVersion";
        // The response arrives as a map; "version" is parsed with Float.valueOf, and a missing
        // "detail" or "force" gives null, which aotoUpdate treats as no details and not forced.
        RestClient.get(url, null, new HttpJsonHandler<>(context, new HttpCallback<Map<String, String>>() {
			@Override
			public void onSuccess(Map<String, String> x) {
			    // A null or empty map is ignored and no dialog is shown.
			    if (x != null && x.size() > 0) {
                    float serverVersion = Float.valueOf(x.get("version"));
                    if (isAutoUpadte) {
                        new UpgradeManager(context).aotoUpdate(serverVersion,x.get("detail"),x.get("force"));
                    } else {
                        new UpgradeManager(context).Update(serverVersion);
                    }
                }
        	}
        	
            @Override
            public void onFinish() {

            }

        }, new MapHandler()));
    	
    }
}
