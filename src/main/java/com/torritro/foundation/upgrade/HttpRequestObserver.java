/*
 * Callback contract for HttpRequest plus the engine-state strings passed as its first argument.
 */
package com.torritro.foundation.upgrade;

/******************************************************************************
 @brief  http请求观察接口
 *******************************************************************************/

public interface HttpRequestObserver
{

    final public String    s_szEngineState_UnknownError = "UnknownError";

    final public String    s_szEngineState_Timeout      = "Timeout";

    final public String    s_szEngineState_BadUrl       = "BadUrl";

    final public String    s_szEngineState_NetworkError = "NetworkError";

    final public String    s_szEngineState_Successed    = "Successed";

    /**
     * szState is one of the constants above; iContentLength comes from the response header and can
     * be -1 when absent.
     */
    public void handleHttpRequest(final String szState, final String szHttpStateCode, final byte[] pContent, final int iContentLength); // 请求结束后，向观察者汇报

}
