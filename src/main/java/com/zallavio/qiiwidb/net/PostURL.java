package com.zallavio.qiiwidb.net;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * A POST request for HttpPostTask: the address and the form fields.
 */
public class PostURL {
	public String Url;
	/**
	 * Sent in list order; null sends an empty body.
	 */
	public List<BasicNameValuePair> Params;
}
