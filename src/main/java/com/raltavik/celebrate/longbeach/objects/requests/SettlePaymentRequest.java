/*
 * Holds the payment fields shared by the venue and course settle requests. type is an enum, which
 * Gson writes as its constant name, venue or course.
 */
package com.raltavik.celebrate.longbeach.objects.requests;

public class SettlePaymentRequest extends ApiRequest {
    private static final long serialVersionUID = 6822256407451582014L;

    public Float amount;
    public enum Type{
        venue,course
    }
    public Type type;
    public String method;
    public String reference;
    public String member_id;
    public String remarks;
}
