/*
 * Performs one HTTP GET or POST at a time on a new thread and reports the outcome to an
 * HttpRequestObserver on the thread that built the object. request sets a busy flag and starts
 * doRequest, which fills shared fields (engine state, status code, content length, body bytes).
 * doRequest always ends by scheduling a Timer whose task posts a message to m_timer_handler, and
 * that handler cancels the timer and hands the fields to the observer. getResultForHttpGet is a
 * separate, blocking GET through Apache HttpClient that returns the body as UTF-8 text.
 */
package com.torritro.foundation.upgrade;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/******************************************************************************
 @brief  http请求的包装类。请求有post/get两种、

 *******************************************************************************/

public class HttpRequest<DownloadFileObserver>
{

    // 请求成功状态码
    public static final int DOWNLOAD_OK = 200;
    private HttpRequestObserver             m_observer;
    /**
     * Guards the shared result fields for a single request; set in request and cleared when the
     * result is delivered to the observer.
     */
    private boolean                         m_bIsWorking                        = false;   // 是否正在请求

    private String                          m_szUrl                             = null;

    static final String                     s_szRequestMethod_Get               = "GET";

    static final String                     s_szRequestMethod_Post              = "POST";

    private int                             m_iHttpStateCode                    = 0;

    private String                          m_szEngineState                     = null;

    private Timer                           m_timer;

    private TimerTask                       m_timer_task;

    private Handler                         m_timer_handler;

    private int                             m_iTimeoutMillis;


    private static final String             TAG                                 = "HttpRequest";

    private DownloadFileObserver            mDownloadFileObserver;

    /**
     * No HttpRequestObserver is set here, so completed requests are not reported through
     * handleHttpRequest; the connect timeout is 6000 ms.
     */
    public HttpRequest( DownloadFileObserver downloadFileObserver)
    {
        this(null, 6000);
        mDownloadFileObserver = downloadFileObserver;
    }

    @SuppressLint("HandlerLeak")
    public HttpRequest(HttpRequestObserver observer, int timeoutMillis)
    {
        m_observer = observer;
        m_iTimeoutMillis = timeoutMillis;
        // Handler() binds to the looper of the constructing thread, so the observer callback runs
        // there rather than on the request thread.
        m_timer_handler = new Handler()
        {

            public void handleMessage(Message msg)
            {
                if (m_timer != null)
                {
                    // Cancelling on the first message turns the repeating schedule into a single
                    // delivery per request.
                    m_timer.cancel(); // 停止定时器
                    m_timer = null;
                }
                if (m_timer_task != null)
                {
                    m_timer_task.cancel(); // 停止定时任务
                    m_timer_task = null;
                }
                handleTimerDoSomething();

                super.handleMessage(msg);
            }
        };
    }

    public boolean requestGet(String url)
    {
            // Only a path is passed in; a fixed server prefix is prepended to it before the
            // request starts.
            return request(s_szRequestMethod_Get, "https://app-server.example"+url , null);
    }

    public boolean requestPost(String url, byte[] body)
    {
        // A null body is rejected with false and no thread is started.
        return ((body != null) ? request(s_szRequestMethod_Post, url, body) : false);
    }

    private boolean request(String method, String url, byte[] body)
    {
        boolean bRlt = true;

        // A call while a request is in flight returns false and leaves the running request
        // untouched.
        if (!m_bIsWorking)
        {
            m_bIsWorking = true;
            m_byteBuffer = new ByteArrayBuffer(1024);
            if (m_byteBuffer != null)
            {
                m_szUrl = url;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doRequest(method, body);
                    }
                }).start();
            }
            else
            {
                bRlt = false;
                m_bIsWorking = false;
                m_byteBuffer = null;
                m_szUrl = null;
            }
        }
        else
        {
            bRlt = false;
        }

        return bRlt;
    }

    private void doRequest(String method, byte[] body)
    {
        try
        {
            // Reset so a failed request does not report values from the previous one; a failure
            // before the response leaves code and length at 0.
            m_iContentLength = 0;
            m_iHttpStateCode = 0;
            m_byteBuffer.setLength(0);

            URL url = new URL(m_szUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);

            // For POST the body is written before the input stream is opened, which is what sends
            // the request.
            if (method.contentEquals(s_szRequestMethod_Post))
            {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(body, 0, ((body != null) ? body.length : 0));
            }
            urlConnection.setConnectTimeout(m_iTimeoutMillis);
            InputStream is = urlConnection.getInputStream();
            // getContentLength gives -1 when the response carries no length, so observers may get
            // -1 while the buffer still holds every byte read.
            m_iContentLength = urlConnection.getContentLength();
            m_iHttpStateCode = urlConnection.getResponseCode();

            int current = -1;
            // Reads one byte per call and appends it to the growable buffer until end of stream.
            while ((current = is.read()) != -1)
            {
                m_byteBuffer.append((byte) current);
            }

            m_szEngineState = HttpRequestObserver.s_szEngineState_Successed;
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException and MalformedURLException are subclasses of IOException, so
            // they are caught before it to map to their own states.
            e.printStackTrace();
            m_szEngineState = HttpRequestObserver.s_szEngineState_Timeout;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            m_szEngineState = HttpRequestObserver.s_szEngineState_BadUrl;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            m_szEngineState = HttpRequestObserver.s_szEngineState_NetworkError;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            m_szEngineState = HttpRequestObserver.s_szEngineState_UnknownError;
        }
        finally
        {
            // In finally so the observer hears about success and every failure alike; delivery
            // goes through the timer and handler, not this thread.
            setTimerForDoSomething(10);
        }
    }

    private int     m_iContentLength = 0;

    private ByteArrayBuffer m_byteBuffer             = null;

    private void handleTimerDoSomething()
    {
        if (m_observer != null)
        {
            m_bIsWorking = false;
            // The status code is sent as decimal text, e.g. "200", or "0" when no response was
            // read.
            m_observer.handleHttpRequest( m_szEngineState, (m_iHttpStateCode) + "", m_byteBuffer.toByteArray(), m_iContentLength);
        }
    }

    // 定义一个定时器的任务
    private void setTimerForDoSomething(long delayMilliseconds)
    {
        m_timer_task = new TimerTask()
        {
            public void run()
            {
                Message message = new Message();
                message.what = 1;
                m_timer_handler.sendMessage(message);
            }
        };
        m_timer = new Timer();
        // The period is 60 s plus the delay, e.g. 60010 ms for a 10 ms delay; the handler cancels
        // the timer on the first message, so the repeat is normally never reached.
        m_timer.schedule(m_timer_task, delayMilliseconds, 1000 * 60 + delayMilliseconds);
    }

    /**
     * Runs on the calling thread and blocks until the response is read; the result stays at its
     * initial value when execute fails or the status is not 200.
     */
    public String getResultForHttpGet(String uri)
    {
        String result = "";

        // HttpGet连接对象
        HttpGet httpRequest = new HttpGet(uri);
        // 取得HttpClient对象
        org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        // 请求HttpGet连接对象，取得HttpResponse
        try
        {
            httpResponse = httpclient.execute(httpRequest);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // 判断请求是否成功
        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200)
        {
            // 取得返回的数据
            HttpEntity httpEntity = httpResponse.getEntity();
            try
            {
                result = EntityUtils.toString(httpEntity, "UTF-8");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            Log.e(TAG, "result= " + result);
        }

        return result;
    }
}
