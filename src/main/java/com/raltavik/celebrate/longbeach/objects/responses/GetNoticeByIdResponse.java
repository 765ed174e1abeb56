/*
 * Carries one Notice at data.notice, alongside the inherited success flag and error list, inside a
 * static nested holder.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Notice;

import java.io.Serializable;

public class GetNoticeByIdResponse extends ApiResponse {

	private static final long serialVersionUID = 7743488830190210949L;

	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = -7297734759432032794L;

		public Notice notice;

	}

}
