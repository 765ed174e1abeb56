/*
 * Base of the response types, holding a public success flag and a list of error strings, and
 * Serializable for all subclasses.
 */
package com.raltavik.celebrate.longbeach.objects.responses;

import java.io.Serializable;
import java.util.List;

public class ApiResponse implements Serializable {

	/**
	 * Both constants equal the names of the two fields below.
	 */
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	private static final long serialVersionUID = -5289742751450215236L;
	public boolean success;
	public List<String> error;

}
