/*
 * Builds a signature over key/value pairs. The keys are sorted case-insensitively and joined as
 * "key:value", except that the last key's value is held back as a separate key, and both parts go
 * to EncodeString.EncodeMD5. sign turns a JSONObject's values into strings, and signJson then
 * writes the result into field "s" of that same object and returns its JSON text. signMap only
 * returns the signature.
 */
package com.kk.kkpicbook.library.util;

import com.melot.engine.utils.EncodeString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：json数据对称签名工具类
 * 
 */

public class SignUtils {
	private static final String SIGN_FIELD = "s";

	/**
	 * 对json数据生成签名，并写入签名字段
	 * 
	 * @param json
	 * @return
	 */
	public static String sign(JSONObject json) {
		if (json == null) {
			return null;
		}
		Iterator iterator = json.keys();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		while (iterator.hasNext()) {
			// Each value is stored in its toString form; a value that cannot be read is logged and
			// left out.
			String key = (String) iterator.next();
			try {
				hashMap.put(key, json.get(key).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return signJson(hashMap, json);
	}

	/**
	 * 根据map生成摘要信息，写入json并返回json字符串
	 * 
	 * @param map
	 * @return
	 */
	private static String signJson(Map<String, Object> map, JSONObject json) {
		// An empty JSONObject returns null and is left unmodified.
		if (map == null || map.size() == 0) {
			return null;
		}
		// 取出key数组，并排序
		Set<String> set = map.keySet();
		String[] keys = new String[set.size()];
		set.toArray(keys);
		Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);// 按字母升序排序
		// 用来保存签名的字符串
		StringBuilder stringBuilder = new StringBuilder();
		String signKey = "";
		// Example: {b=2, A=1, c=3} sorts to A, b, c and builds "A:1b:2c:" with signKey "3", so the
		// last key appears without its value.
		for (int i = 0; i < keys.length; i++) {
			stringBuilder.append(keys[i]).append(":");
			// 最后节点的值作为signKey
			Object obj = map.get(keys[i]);
			if (obj != null) {
				if (i == (keys.length - 1)) {
					signKey = obj.toString();
				} else {
					stringBuilder.append(obj.toString());
				}
			}

		}
		String sign = EncodeString.EncodeMD5(stringBuilder.toString(), signKey);
		try {
			// The signature is stored under "s" in the caller's own object, replacing any earlier
			// value there.
			json.put(SIGN_FIELD, sign);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 根据map生成摘要信息
	 * 
	 * @param map
	 * @return
	 */
	public static String signMap(Map<String, String> map) {
		if (map == null || map.size() == 0) {
			return null;
		}
		// 取出key数组，并排序
		Set<String> set = map.keySet();
		String[] keys = new String[set.size()];
		set.toArray(keys);
		Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);// 按字母升序排序
		// 用来保存签名的字符串
		StringBuilder stringBuilder = new StringBuilder();
		String signKey = "";
		for (int i = 0; i < keys.length; i++) {
			stringBuilder.append(keys[i]).append(":");
			// 最后节点的值作为signKey
			String obj = map.get(keys[i]);
			if (obj != null) {
				if (i == (keys.length - 1)) {
					signKey = obj.toString();
				} else {
					stringBuilder.append(obj.toString());
				}
			}

		}
		String sign = EncodeString.EncodeMD5(stringBuilder.toString(), signKey);
		return sign;
	}
}
