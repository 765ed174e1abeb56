/*
 * Carries one Info object at data.info, wrapped in a static nested Data holder beside the
 * inherited fields.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Info;

import java.io.Serializable;

public class GetPropertyInfoResponse extends ApiResponse {

	private static final long serialVersionUID = 6828657671121652112L;
	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = -8737051838003880305L;
		public Info info;
	}

}
