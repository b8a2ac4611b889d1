/*
 * On construction, reads the GBK-encoded barnch.csv asset and groups its rows by trimmed city.
 * info maps each city to its list of rows, and area keeps the cities in file order.
 */
package com.torritro.foundation.data;

import android.content.Context;
import android.content.res.AssetManager;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Barnch {
	private String strTemp = null;
	private ArrayList<String> temp = null;
	private ArrayList<ArrayList> areaList = null;
	public Map<String, ArrayList<ArrayList>> info = new HashMap<String, ArrayList<ArrayList>>();
	public ArrayList<String> area = new ArrayList<String>();

	public Barnch(Context context) {
		AssetManager am = context.getAssets();
		try {
			InputStream is = am.open("barnch.csv");
			CsvReader cr = new CsvReader(is, ',', Charset.forName("GBK"));
			cr.readHeaders();
			while (cr.readRecord()) {
				temp = new ArrayList<String>();
				if (areaList == null) {
					areaList = new ArrayList<ArrayList>();
				}
				// Each row becomes seven strings in this order: city, name, address, time, phone,
				// lat, lng.
				temp.add(cr.get("city").trim());
				temp.add(cr.get("name"));
				temp.add(cr.get("address"));
				temp.add(cr.get("time"));
				temp.add(cr.get("phone"));
				temp.add(cr.get("lat"));
				temp.add(cr.get("lng"));
				// Rows must be grouped by city. For rows A, A, B, the two A rows are stored when B
				// arrives, and B starts a new list.
				if (!cr.get("city").trim().equals(strTemp) && strTemp != null) {
					info.put(strTemp, areaList);
					area.add(strTemp);
					areaList = new ArrayList<ArrayList>();
				}
				areaList.add(temp);
				strTemp = cr.get("city").trim();
			}
			// The last city's group has no following city change, so it is stored here.
			info.put(strTemp, areaList);
			area.add(strTemp);
			cr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
