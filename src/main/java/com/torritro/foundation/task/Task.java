/*
 * Runs a caller's "call" method on an AsyncTask background thread, then its "callback" method
 * after the task completes, looking both up once through MethodUtil when the task is built. The
 * background result is stored in p_result before the callback runs, so the callback can read it
 * with getP_result(). An optional ProgressDialog given to setDialog is dismissed when the task
 * finishes or is cancelled.
 */
package com.torritro.foundation.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.torritro.foundation.util.MethodUtil;

/**
 * <p>
 * <b>SDK功能描述</b>
 * <ul>
 * <li>带有重载方法类型的后台开发类
 * </ul>
 * <p>
 * <b>使用说明或注意事项：</b>
 * <ul>
 * <li>本类提供关异步线程类的操作，扩展了原有的AsynTask类。
 * <li>本类主要在android中使用。下设mDialog。
 * </ul>
 */
public class Task extends AsyncTask<String, Object, Object> {

    // 后台调用方法
    private MethodUtil _callMe;
    // 回调方法
    private MethodUtil _callbackMe;
    // 方法回调中的Object值
    private String _callParam = "";

    private String _callbackParam = "";

    protected ProgressDialog mDialog;

    protected Object p_result = null;

    protected Object p_values = null;

    public void setDialog(ProgressDialog pdialog) {
        mDialog = pdialog;
    }

    public Object getP_result() {
        return p_result;
    }

    public Object getP_values() {
        return p_values;
    }

    // 取消任务
    public void cancalTask() {

    }

    /**
     * Returns null when already cancelled or when the invoke throws; the exception is only
     * printed, so onPostExecute still runs with null.
     */
    @Override
    protected Object doInBackground(String... params) {
        Object result = null;
        // 在执行之前判断是否取消
        if (this.isCancelled())
            return result;
        try {
            result = _callMe.invoke(_callParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 调用cancal时执行
    protected void onCancelled() {
        super.onCancelled();
        if (mDialog != null)
            mDialog.dismiss();
    }

    // 后台执行完成后执行
    protected void onPostExecute(Object result) {
        // The dialog is dismissed before the callback so it closes even if the callback throws;
        // p_result is set first because the callback takes no argument carrying the result.
        try {
            if (mDialog != null)
                mDialog.dismiss();
            p_result = result;
            _callbackMe.invoke(_callbackParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始运行前执行
    protected void onPreExecute() {
        super.onPreExecute();

    }

    // 在给publishProgress方法传递值时调用
    protected void onProgressUpdate(Object... values) {
        // Values from publishProgress are kept in p_values only while the task is not cancelled.
        if (!this.isCancelled()) {
            p_values = values;
            super.onProgressUpdate(p_values);
        }
    }

    public Task(Object caller) {
        // 取调用者的call方法作为后台方法，callback方法作为回调方法（见Block）
        setMethods(caller);
    }

    public void setMethods(Object caller) {


        // A failed lookup leaves the field null; the later invoke then throws inside the try
        // blocks of doInBackground or onPostExecute and is only printed.
        try {
            // 异步载入数据
            _callMe = MethodUtil.function(caller, "call", new Object[0]);


            _callbackMe = MethodUtil.function(caller, "callback", new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消dialog显示
     */
    protected void dismiss() {
        if (mDialog != null)
            mDialog.dismiss();
    }



    /**
     * 显示dialog
     */
    protected void showDialog() {
        if (mDialog != null && !mDialog.isShowing())
            mDialog.show();
    }

}
