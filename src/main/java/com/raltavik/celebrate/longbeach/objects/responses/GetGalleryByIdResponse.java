/*
 * Carries a single GalleryCategory nested as data.category, reached through the static Data holder
 * alongside the inherited success flag and errors.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.GalleryCategory;

import java.io.Serializable;

public class GetGalleryByIdResponse extends ApiResponse {

	private static final long serialVersionUID = 1347654718909125777L;

	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = -6558041412566881149L;
		public GalleryCategory category;

	}
}
