/*
 * Carries two Notice lists in Data, club_pushes and management_pushes, kept apart rather than
 * merged. Either may be null when it is not filled.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Notice;

import java.io.Serializable;
import java.util.List;

public class GetNoticesByUserResponse extends ApiResponse {

	private static final long serialVersionUID = 7743488830190210949L;

	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = -7297734759432032794L;

		public List<Notice> club_pushes;

		public List<Notice> management_pushes;

	}

}
