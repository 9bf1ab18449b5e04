/*
 * Builds a map of DirectPayment entries keyed by name from JSON. fromJson reads the "item" array
 * under the given key and passes each entry through addPayment, which keeps only payments that
 * have a name. getPayment returns a new DirectPayment when a name is unknown.
 */
package de.norlalin.htd.android.lib.util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPaymentList {

	HashMap payments;

	public DirectPaymentList() {
		payments = new HashMap();
	}

	public static DirectPaymentList fromJson(JSONObject jsonObject,
			String string) {
		try {
			DirectPaymentList list = new DirectPaymentList();

			if (!jsonObject.isNull(string)) {
				JSONObject json = jsonObject.getJSONObject(string);
				JSONArray arr = json.getJSONArray("item");
				for (int i = 0; i < arr.length(); i++) {
					DirectPayment p = DirectPayment.fromJson(arr
							.getJSONObject(i));
					list.addPayment(p);
				}
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A JSON error anywhere, such as a missing "item" array, yields an empty list and drops
		// any entries already parsed.
		return new DirectPaymentList();
	}

	public void addPayment(DirectPayment p) {
		if (p.hasName()) {
			AppLog.info(this.getClass().getName(), "addDirectPayment: " + p.toString());
			// A later payment with the same name replaces the earlier one.
			payments.put(p.getName(), p);
		}
	}

	public DirectPayment getPayment(String name) {
		DirectPayment payment = new DirectPayment();
		if (payments.containsKey(name))
			payment = (DirectPayment) payments.get(name);
		return payment;
	}

}
