/*
 * Builds the settings screen as a vertical list of seven clickable rows and routes each tap by the
 * row's position. onCreateView runs addView, which calls initapp to fill list_bean and then
 * inflates one row per entry, giving each row its list index as its view id. The single shared
 * listener switches on that id, so the entry order in initapp and the case numbers must stay in
 * step. Taps open child fragments, the share dialog, the update check or a disclaimer dialog, and
 * the screen also writes a bundled image to external storage so the share dialog can attach it
 * from a local path.
 */
package com.torritro.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.torritro.activity.MainActivity;
import com.torritro.f.R;
import com.torritro.foundation.base.BaseFragment;
import com.torritro.foundation.bean.Item_Bean;
import com.torritro.foundation.task.Task;
import com.torritro.foundation.upgrade.UpgradeManager;
import com.torritro.foundation.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends BaseFragment{
	/**
	 * Child screens are created once with this fragment, and the same instance is passed to
	 * startFragment on every tap.
	 */
	private SemacodeFragment semacodeFragment = new SemacodeFragment();
	private HelpFragment helpFragment = new HelpFragment();
	private FeedBackFragment feedBackFragment = new FeedBackFragment();
	private AboutFragment aboutFragment=new AboutFragment();
	private Task task;
	private LayoutInflater inflater;
	private LinearLayout content_layout;
	private List<Item_Bean> list_bean;
	private String path;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.fragment_setting, container, false);
		findViews(rootview);
		addView();
		
		// When external storage is not mounted, getSDPath returns an empty string, so path becomes
		// "/util_semacode.png" at the file system root.
		path = getSDPath() + "/util_semacode.png";
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.util_semacode);
		try {
			// The image is written again on every view creation, replacing any earlier copy;
			// failures are ignored so the screen still shows.
			saveBitmapToFile(image, path);
		} catch (Exception e) {}
		return rootview;
	}
	
	/**
	 * Each entry's index in list_bean becomes its row's view id, so this order fixes cases 0 to 6
	 * in the listener: semacode, share, update, help, feedback, disclaimer, about.
	 */
	void initapp(){
		inflater = LayoutInflater.from(mContext);
		list_bean = new ArrayList<Item_Bean>();
		Item_Bean bean =new Item_Bean();
		bean.setName(getString(R.string.fragment_semacode_title));
		bean.setIcon_Rid(R.drawable.fragment_setting_semacode);
		// Only the first three rows set a top margin of 25; the rest keep whatever Item_Bean holds
		// by default.
		bean.setMarginTop(25);
		bean.setListener(listener);
		list_bean.add(bean);
		
		bean = new Item_Bean();
		bean.setName(getString(R.string.share_title));
		bean.setIcon_Rid(R.drawable.fragment_setting_share);
		bean.setMarginTop(25);
		bean.setListener(listener);
		list_bean.add(bean);
		
		bean = new Item_Bean();
		bean.setName(getString(R.string.update_title));
		bean.setIcon_Rid(R.drawable.fragment_setting_update);
		bean.setMarginTop(25);
		bean.setListener(listener);
		list_bean.add(bean);
		
		bean = new Item_Bean();
		bean.setName(getString(R.string.fragment_help_title));
		bean.setIcon_Rid(R.drawable.fragment_setting_help);
		bean.setListener(listener);
		list_bean.add(bean);
		
		bean = new Item_Bean();
		bean.setName(getString(R.string.fragment_feedback_title));
		bean.setIcon_Rid(R.drawable.fragment_setting_feedback);
		bean.setListener(listener);
		list_bean.add(bean);
		
		bean = new Item_Bean();
		bean.setName(getString(R.string.disclaimer_title));
		bean.setIcon_Rid(R.drawable.fragment_setting_disclaimer);
		bean.setListener(listener);
		list_bean.add(bean);

		bean = new Item_Bean();
		bean.setName(getString(R.string.fragment_about_title));
		bean.setIcon_Rid(R.drawable.fragment_setting_about);
		bean.setListener(listener);
		list_bean.add(bean);
	}
	
	private void findViews(View v) {
		content_layout = (LinearLayout) v.findViewById(R.id.content_layout);
	}
	
	@SuppressLint("InflateParams")
	private void addView(){
		initapp();
		
		int size = list_bean.size();
		if(size>0){
			for(int i=0;i<size;i++)
				try {
					View view=inflater.inflate(R.layout.fragment_setting_item, null);
					ImageView item_icon=(ImageView) view.findViewById(R.id.item_icon);
					TextView item_name=(TextView) view.findViewById(R.id.item_name);
					int marginTop=list_bean.get(i).getMarginTop();
					item_icon.setBackgroundDrawable(mContext.getResources().getDrawable(list_bean.get(i).getIcon_Rid()));
					item_name.setText(list_bean.get(i).getName());
					view.setOnClickListener(list_bean.get(i).getListener());
					// For example, the update row is entry 2, so its view id is 2 and a tap on it
					// reaches case 2 of the listener.
					view.setId(i);
					LinearLayout.LayoutParams lp=new
							LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0,marginTop,0,0);
					view.setLayoutParams(lp);
					content_layout.addView(view);
				} catch (Exception e) {
				}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the action bar shows this screen's title and its back button
		// switches MainActivity to tab 1.
		setActionbar(getString(R.string.fragment_setting_title));
		setBackLisener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)mContext).setTabSelection(1);
			}
		});
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 0:
				startFragment(R.id.content, semacodeFragment, null);
				break;
			case 1:
				// Share, update and disclaimer are skipped when Util.isFastDoubleClick reports a
				// rapid repeat tap; the cases that open fragments have no such check.
				if (!Util.isFastDoubleClick()) {
					showShare();
				}
				break;
			case 2:
				if (!Util.isFastDoubleClick()) {
					// 检查更新
					UpgradeManager.checkVersion(getActivity(), false);
				}
				break;
			case 3:
				startFragment(R.id.content, helpFragment, null);
				break;
			case 4:
				startFragment(R.id.content, feedBackFragment, null);
				break;
			case 5:
				if (!Util.isFastDoubleClick()) {
					showDisclaimer();
				}
				break;
			case 6:
				startFragment(R.id.content, aboutFragment, null);
				break;
			}
		}
	};
	
	/**
	 * 获取SD卡路径
	 */
	public static String getSDPath() {
		// Returns the external storage root only when its state is MEDIA_MOUNTED, otherwise an
		// empty string.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
			return sdDir.toString();
		}
		return "";
	}

	/**
	 * 保存文件到SD卡
	 * 
	 * @param b
	 *            Bitmap
	 * @param _file
	 *            String
	 */
	public static void saveBitmapToFile(Bitmap b, String _file) {
		BufferedOutputStream os = null;
		try {
			File file = new File(_file);
			// The parent directory is everything before the last separator, e.g.
			// "/storage/emulated/0/util_semacode.png" gives "/storage/emulated/0"; a path with no
			// separator makes lastIndexOf return -1, and substring then throws an exception that
			// this method does not catch.
			String _filePath = _file.substring(0, _file.lastIndexOf(File.separator));
			File filePath = new File(_filePath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			// createNewFile returns false for an existing file, and FileOutputStream then
			// truncates it, so the new PNG replaces any earlier content.
			file.createNewFile();
			os = new BufferedOutputStream(new FileOutputStream(file));
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally flushes the buffered bytes to the file, even after a failed
			// compress.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@SuppressLint("SdCardPath")
	private void showShare() {
		// The SDK is initialised on each share, before the OnekeyShare dialog is built and shown
		// with mContext.
		ShareSDK.initSDK(mContext);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
		
		//定制弹出分享界面的样式
		oks.setDialogMode();
		
		// title标题
		oks.setTitle("安徽交通卡(ETC卡)手机端上线啦!\n快来了解一下吧~");
		// titleUrl是标题的网络链接
		oks.setTitleUrl("https://pay.example");
		// text是分享文本
		oks.setText("安徽交通卡充值平台已经上线，现已支持安卓手机端、电脑端移动充值，再也不用去网点充值了~" + "\n 充值平台主页:pay.example");
		// imagePath是图片的本地路径
		oks.setImagePath("/sdcard/util_semacode.png");
		// url是分享内容的链接
		oks.setUrl("http://mp.weixin.qq.com/s?__biz=YOUR_BIZ_ID&mid=209510894&idx=1&sn=YOUR_SN&key=YOUR_KEY&ascene=7&uin=YOUR_UIN&devicetype=android-19&version=26020436&nettype=WIFI&pass_ticket=YOUR_PASS_TICKET");
		// comment是我对这条分享的评论
		oks.setComment("秒赞！速度下载啦！");
		// site是分享此内容的网站名称
		oks.setSite("点击下载");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("https://pay.example/download.jsp");

		// 启动分享GUI
		oks.show(mContext);
	}
	
	private void showDisclaimer(){
		// The message comes from the disclaimer string resource, and the single negative button
		// only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.dialog);
		builder.setTitle("");
		builder.setMessage(mActivity.getResources().getText(R.string.disclaimer));
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
