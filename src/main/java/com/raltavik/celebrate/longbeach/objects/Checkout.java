/*
 * Carries two strings for a checkout step, transaction_id and verify, either of which may be null.
 */
package com.raltavik.celebrate.longbeach.objects;

import java.io.Serializable;

public class Checkout implements Serializable {
    private static final long serialVersionUID = -2256348746130289167L;

    public String transaction_id;
    public String verify;

}
