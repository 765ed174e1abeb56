/*
 * Has no fields of its own beyond the inherited success flag and error list.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

public class SetReceiveReminderResponse extends ApiResponse {

	private static final long serialVersionUID = 8619015660593081642L;

}
