/*
 * Carries a token, a preference language id, several Integer flags and a property id in Data.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import java.io.Serializable;

public class LoginResponse extends ApiResponse {

	private static final long serialVersionUID = -6006328607746883586L;

	public Data data;

	public class Data implements Serializable {

		private static final long serialVersionUID = -8345015953797081619L;

		public String token;
		public String preference_language_id;
		/**
		 * Flags are boxed Integer, so each may be null as well as numeric.
		 */
		public Integer can_book;
		public Integer can_purchase;
		public Integer is_first_login;
		public Integer force_reset_password;
		public Integer property_id;

		public Integer receive_push;
		public Integer receive_reminder;
	}

}
