/*
 * One shared holder for the last IsoDep that was set; it holds null until setIsoDep is first
 * called.
 */
package com.torritro.foundation.nfc.reader;

import android.nfc.tech.IsoDep;

/**
 * 保存最近一次发现的卡片，供读卡和写卡界面共用
 */
public class IsoDepSingleton {
	private static final IsoDepSingleton instance = new IsoDepSingleton();
	private IsoDep isoDep;

	public static IsoDepSingleton getInstance() {
		return instance;
	}

	public IsoDep getIsoDep() {
		return isoDep;
	}

	public void setIsoDep(IsoDep isoDep) {
		this.isoDep = isoDep;
	}
}
