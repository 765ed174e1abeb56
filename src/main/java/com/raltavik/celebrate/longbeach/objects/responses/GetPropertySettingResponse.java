/*
 * Groups three values in Data: a Property, a list of Shop and a list of cover strings. Each is set
 * on its own and may be null independently of the others.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Property;
import com.raltavik.celebrate.longbeach.objects.Shop;

import java.io.Serializable;
import java.util.List;

public class GetPropertySettingResponse extends ApiResponse {

	private static final long serialVersionUID = -6879763626199697491L;

	public Data data;

	public class Data implements Serializable {

		private static final long serialVersionUID = 3606941657882693922L;
		public Property property;
		public List<Shop> shops;
		public List<String> covers;
	}

}
