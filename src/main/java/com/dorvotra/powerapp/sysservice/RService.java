/*
 * Maps resource names such as "R.string.app_code" to their integer IDs, read by reflection from
 * the package's R class. init must run before getRID, which returns null for unknown names.
 */
package com.dorvotra.powerapp.sysservice;

import com.dorvotra.powerapp.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class RService {
	private Map<String, Integer> mMapID = null;
	private String mPackageName = "";

	public RService() {
		mMapID = new HashMap<String, Integer>();
	}

	public void init(String sPackage) {
		mPackageName = sPackage;

		try {
			Class<?> rClass = Class.forName(mPackageName + ".R");
			for (Class<?> c : rClass.getClasses()) {
				for (Field f : c.getDeclaredFields()) {
					try {
						// Fields that are not int throw here and are skipped.
						int id = f.getInt(rClass);

						mMapID.put("R." + c.getName().substring(c.getName().indexOf("$") + 1) + "." + f.getName(), id);
					} catch (Exception tt) {

					}
				}
			}

		} catch (ClassNotFoundException e) {
			LogUtils.error(e);
		} catch (IllegalArgumentException e) {
			LogUtils.error(e);
		}
	}

	public Integer getRID(String sR) {
		return mMapID.get(sR);
	}
}
