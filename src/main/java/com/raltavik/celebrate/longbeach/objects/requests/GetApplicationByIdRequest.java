/*
 * Its only added field is booking_id, a nullable Integer that Gson omits when null.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class GetApplicationByIdRequest extends ApiRequest {
    private static final long serialVersionUID = 7485925350905588779L;

    public Integer booking_id;
}
