/*
 * Carries a Member at data.member, inside a static nested Data holder beside the inherited success
 * flag and errors.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import com.raltavik.celebrate.longbeach.objects.Member;

import java.io.Serializable;

public class GetProfileResponse extends ApiResponse {

	private static final long serialVersionUID = 3300941478459423340L;

	public Data data;

	public static class Data implements Serializable {

		private static final long serialVersionUID = 4924541145485193459L;
		public Member member;
	}

}
