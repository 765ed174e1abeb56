/*
 * Carries a list of GalleryCategory at data.gallery_categories. Data is a static nested class, so
 * it can be built without an enclosing response instance.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.GalleryCategory;

import java.io.Serializable;
import java.util.List;

public class GetGalleryCategoriesResponse extends ApiResponse {

	private static final long serialVersionUID = 8563354408093290154L;

	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = 7006753997825342251L;

		public List<GalleryCategory> gallery_categories;

	}
}
