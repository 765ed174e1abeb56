/*
 * Adds the course application id to the shared settle-payment fields.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class CourseSettlePaymentRequest extends SettlePaymentRequest {
    private static final long serialVersionUID = 5354390713882727718L;

    public Integer application_id;
}
